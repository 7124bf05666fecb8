/*
 * Reads and writes reading positions in book_record. saveRecordBook inserts with REPLACE on the
 * UNIQUE book_id, which removes a book's old row and adds a new one with a fresh, higher _key.
 * query sorts by _key in descending order, so findAllRecord lists the most recently saved books
 * first, and findBookRecordById returns the one matching row or null.
 */
package com.norvatix.snowjun.readviewlibrary.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvatix.snowjun.readviewlibrary.db.ReadDbOpenHelper;
import com.norvatix.snowjun.readviewlibrary.db.entity.BookRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读记录：一本书一条，最近保存的排在最前。
 */
public class BookRecordHelper {

    private static BookRecordHelper sInstance;
    private final ReadDbOpenHelper mDb;

    private BookRecordHelper(ReadDbOpenHelper db) {
        mDb = db;
    }

    /** 同一个应用内是同一个实例；应用换了（如测试）就跟着换数据库。 */
    public static synchronized BookRecordHelper getsInstance(Context context) {
        // Compared by identity with the cached helper's database helper; a different one builds a
        // new instance.
        ReadDbOpenHelper db = ReadDbOpenHelper.getInstance(context);
        if (sInstance == null || sInstance.mDb != db) {
            sInstance = new BookRecordHelper(db);
        }
        return sInstance;
    }

    /** 保存记录；同一本书的旧记录被替换，新记录排到最前。 */
    public void saveRecordBook(BookRecordBean bean) {
        ContentValues values = new ContentValues();
        values.put("book_id", bean.getBookId());
        values.put("chapter", bean.getChapter());
        values.put("page_pos", bean.getPagePos());
        // For example, saving book A, then B, then A again gives A the highest _key, so A comes
        // before B in findAllRecord.
        mDb.getWritableDatabase().insertWithOnConflict("book_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public BookRecordBean findBookRecordById(String bookId) {
        List<BookRecordBean> list = query("book_id = ?", new String[]{bookId});
        // null when the book has no record; UNIQUE book_id allows at most one row.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 全部记录，最近的在前；从不返回 null。 */
    public List<BookRecordBean> findAllRecord() {
        return query(null, null);
    }

    /**
     * Deleting a book that has no record changes nothing.
     */
    public void removeBook(String bookId) {
        mDb.getWritableDatabase().delete("book_record", "book_id = ?", new String[]{bookId});
    }

    private List<BookRecordBean> query(String selection, String[] args) {
        List<BookRecordBean> list = new ArrayList<>();
        // A null selection and null args return every row.
        Cursor c = mDb.getReadableDatabase().query("book_record", null, selection, args, null, null, "_key DESC");
        try {
            while (c.moveToNext()) {
                BookRecordBean bean = new BookRecordBean();
                bean.setBookId(c.getString(c.getColumnIndexOrThrow("book_id")));
                bean.setChapter(c.getInt(c.getColumnIndexOrThrow("chapter")));
                bean.setPagePos(c.getInt(c.getColumnIndexOrThrow("page_pos")));
                list.add(bean);
            }
        } finally {
            // Closed in finally, even if a column lookup throws.
            c.close();
        }
        return list;
    }
}
