/*
 * Persists bookmarks in the "bookmark" table of the database returned by
 * ReadDbOpenHelper.getInstance. getsInstance creates a helper for that database. saveBookmark
 * writes a row on the caller's thread, findBookmarkInRx reads one book's rows inside an RxJava
 * Observable, and removeBookmark deletes a book's rows.
 */
package com.norvatix.snowjun.readviewlibrary.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.norvatix.snowjun.readviewlibrary.db.ReadDbOpenHelper;
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * 书签。每个书签一行（自增主键），按添加顺序列出。
 */
public class BookmarkHelper {

    /**
     * Cached helper. It is rebuilt whenever ReadDbOpenHelper.getInstance returns a different
     * object.
     */
    private static BookmarkHelper sInstance;
    private final ReadDbOpenHelper mDb;

    private BookmarkHelper(ReadDbOpenHelper db) {
        mDb = db;
    }

    /** 同一个应用内是同一个实例；应用换了（如测试）就跟着换数据库。 */
    public static synchronized BookmarkHelper getsInstance(Context context) {
        ReadDbOpenHelper db = ReadDbOpenHelper.getInstance(context);
        // This is a reference comparison, so a helper never keeps writing to a database object
        // that has since been replaced.
        if (sInstance == null || sInstance.mDb != db) {
            sInstance = new BookmarkHelper(db);
        }
        return sInstance;
    }

    public void saveBookmark(BookmarkBean bean) {
        ContentValues values = new ContentValues();
        values.put("id", bean.getId());
        values.put("book_id", bean.getBookId());
        values.put("book_content", bean.getBookContent());
        values.put("bookmark_position", bean.getBookmarkPosition());
        values.put("chapter_position", bean.getChapterPostion());
        values.put("total_position", bean.getTotoalPostion());
        // The insert runs immediately on the calling thread. This differs from the read below,
        // which waits for a subscription.
        mDb.getWritableDatabase().insert("bookmark", null, values);
    }

    public Observable<List<BookmarkBean>> findBookmarkInRx(final String bookId) {
        // fromCallable delays the query until subscription and runs it on the subscriber's
        // scheduler. Each new subscription queries again.
        return Observable.fromCallable(new Callable<List<BookmarkBean>>() {
            @Override
            public List<BookmarkBean> call() {
                List<BookmarkBean> list = new ArrayList<>();
                // Rows are sorted by the _key column. Per the class comment, that key is
                // auto-incrementing, so the list follows the order in which bookmarks were added.
                Cursor c = mDb.getReadableDatabase().query("bookmark", null, "book_id = ?", new String[]{bookId},
                        null, null, "_key");
                try {
                    while (c.moveToNext()) {
                        BookmarkBean bean = new BookmarkBean();
                        // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks
                        // a column, so a schema mismatch fails the Observable instead of returning
                        // partial beans.
                        bean.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                        bean.setBookId(c.getString(c.getColumnIndexOrThrow("book_id")));
                        bean.setBookContent(c.getString(c.getColumnIndexOrThrow("book_content")));
                        bean.setBookmarkPosition(c.getInt(c.getColumnIndexOrThrow("bookmark_position")));
                        bean.setChapterPostion(c.getInt(c.getColumnIndexOrThrow("chapter_position")));
                        bean.setTotoalPostion(c.getInt(c.getColumnIndexOrThrow("total_position")));
                        list.add(bean);
                    }
                } finally {
                    // Closing in finally releases the cursor even when a column lookup throws
                    // partway through the loop.
                    c.close();
                }
                return list;
            }
        });
    }

    /** 删除一本书的全部书签。 */
    public void removeBookmark(String bookId) {
        // If the book has no bookmarks, no rows match and nothing changes.
        mDb.getWritableDatabase().delete("bookmark", "book_id = ?", new String[]{bookId});
    }
}
