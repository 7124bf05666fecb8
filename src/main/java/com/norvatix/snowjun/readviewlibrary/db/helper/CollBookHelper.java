/*
 * Manages the bookshelf table "coll_book" through a per-database helper instance. saveBook upserts
 * one book, findBookById and findAllBooks share the private query mapper, and removeBookInRx
 * deletes a book together with its rows in "book_chapter". Reads and saves run on the caller's
 * thread. Removal is deferred into an RxJava Observable.
 */
package com.norvatix.snowjun.readviewlibrary.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvatix.snowjun.readviewlibrary.db.ReadDbOpenHelper;
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * 书架（收藏的书）。
 */
public class CollBookHelper {

    /**
     * Cached helper. It is replaced when ReadDbOpenHelper.getInstance returns a different object.
     */
    private static CollBookHelper sInstance;
    private final ReadDbOpenHelper mDb;

    private CollBookHelper(ReadDbOpenHelper db) {
        mDb = db;
    }

    /** 同一个应用内是同一个实例；应用换了（如测试）就跟着换数据库。 */
    public static synchronized CollBookHelper getsInstance(Context context) {
        ReadDbOpenHelper db = ReadDbOpenHelper.getInstance(context);
        // This reference check ties the helper to the current database object.
        if (sInstance == null || sInstance.mDb != db) {
            sInstance = new CollBookHelper(db);
        }
        return sInstance;
    }

    /** 保存（已有则覆盖）。 */
    public void saveBook(CollBookBean bean) {
        ContentValues values = new ContentValues();
        // The bean's _id is stored as book_id. That column is the key used by every lookup and
        // delete in this class.
        values.put("book_id", bean.get_id());
        values.put("title", bean.getTitle());
        values.put("author", bean.getAuthor());
        values.put("short_intro", bean.getShortIntro());
        values.put("cover", bean.getCover());
        values.put("lately_follower", bean.getLatelyFollower());
        values.put("retention_ratio", bean.getRetentionRatio());
        values.put("updated", bean.getUpdated());
        values.put("chapters_count", bean.getChaptersCount());
        values.put("last_chapter", bean.getLastChapter());
        // The boolean is stored as 1 or 0, and query reads it back by comparing with 1.
        values.put("is_update", bean.isUpdate() ? 1 : 0);
        // With CONFLICT_REPLACE, SQLite deletes the conflicting row and inserts a new one. Any
        // column not put here then takes its default, and the new row gets a new rowid, so a
        // re-saved book moves to the end of findAllBooks.
        mDb.getWritableDatabase().insertWithOnConflict("coll_book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 书架上该 id 的书；未知、空或 null 的 id 返回 null。 */
    public CollBookBean findBookById(String bookId) {
        // Skipping the query for null or empty ids also avoids binding a null argument to "book_id
        // = ?".
        if (bookId == null || bookId.isEmpty()) {
            return null;
        }
        List<CollBookBean> list = query("book_id = ?", new String[]{bookId});
        // Only the first match is returned. If there are duplicates, the first one in rowid order
        // wins.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 书架上的全部书，按加入顺序；从不返回 null。 */
    public List<CollBookBean> findAllBooks() {
        // A null selection and null arguments select every row. An empty table gives an empty
        // list.
        return query(null, null);
    }

    /** 删除书架上的书及其章节。 */
    public Observable<CollBookBean> removeBookInRx(final CollBookBean bean) {
        // Nothing is deleted until subscription. The Observable then emits the same bean it was
        // given, so the subscriber can tell which book was removed.
        return Observable.fromCallable(new Callable<CollBookBean>() {
            @Override
            public CollBookBean call() {
                SQLiteDatabase db = mDb.getWritableDatabase();
                // The shelf row is deleted first, then the chapter rows. The bean is emitted only
                // after both deletes return.
                db.delete("coll_book", "book_id = ?", new String[]{bean.get_id()});
                db.delete("book_chapter", "book_id = ?", new String[]{bean.get_id()});
                return bean;
            }
        });
    }

    /**
     * Shared mapper: it runs a query on coll_book with an optional selection and turns each cursor
     * row into a new CollBookBean.
     */
    private List<CollBookBean> query(String selection, String[] args) {
        List<CollBookBean> list = new ArrayList<>();
        // Ordering by rowid gives insertion order. A book re-saved through REPLACE counts as newly
        // inserted.
        Cursor c = mDb.getReadableDatabase().query("coll_book", null, selection, args, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                CollBookBean bean = new CollBookBean();
                bean.set_id(c.getString(c.getColumnIndexOrThrow("book_id")));
                bean.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                bean.setAuthor(c.getString(c.getColumnIndexOrThrow("author")));
                bean.setShortIntro(c.getString(c.getColumnIndexOrThrow("short_intro")));
                bean.setCover(c.getString(c.getColumnIndexOrThrow("cover")));
                bean.setLatelyFollower(c.getInt(c.getColumnIndexOrThrow("lately_follower")));
                // retention_ratio is read as a double, which matches the value put in saveBook.
                bean.setRetentionRatio(c.getDouble(c.getColumnIndexOrThrow("retention_ratio")));
                bean.setUpdated(c.getString(c.getColumnIndexOrThrow("updated")));
                bean.setChaptersCount(c.getInt(c.getColumnIndexOrThrow("chapters_count")));
                bean.setLastChapter(c.getString(c.getColumnIndexOrThrow("last_chapter")));
                bean.setUpdate(c.getInt(c.getColumnIndexOrThrow("is_update")) == 1);
                list.add(bean);
            }
        } finally {
            // The cursor is closed in finally, so a missing column does not leak it.
            c.close();
        }
        return list;
    }
}
