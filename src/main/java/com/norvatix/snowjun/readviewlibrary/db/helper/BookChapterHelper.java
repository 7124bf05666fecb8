/*
 * Stores and loads a book's chapter list in the book_chapter table. saveBookChaptersWithAsync
 * copies the list and hands it to RxJava's io scheduler. saveBookChapters then, in one
 * transaction, deletes the existing rows for each book id in the list and inserts each chapter
 * with its list position as chapter_index. findBookChaptersInRx defers findBookChapters until
 * subscription and returns the rows ordered by that index, so the loaded list keeps the saved
 * order.
 */
package com.norvatix.snowjun.readviewlibrary.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvatix.snowjun.readviewlibrary.db.ReadDbOpenHelper;
import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 章节列表。序号列保存章节顺序；再次保存一本书的章节时替换这本书原有的章节。
 */
public class BookChapterHelper {

    private static BookChapterHelper sInstance;
    private final ReadDbOpenHelper mDb;

    private BookChapterHelper(ReadDbOpenHelper db) {
        mDb = db;
    }

    /** 同一个应用内是同一个实例；应用换了（如测试）就跟着换数据库。 */
    public static synchronized BookChapterHelper getsInstance(Context context) {
        ReadDbOpenHelper db = ReadDbOpenHelper.getInstance(context);
        // Rebuilt whenever ReadDbOpenHelper returns a different helper, so writes never go through
        // an outdated one.
        if (sInstance == null || sInstance.mDb != db) {
            sInstance = new BookChapterHelper(db);
        }
        return sInstance;
    }

    /** 在后台线程保存章节。 */
    public void saveBookChaptersWithAsync(List<BookChapterBean> chapters) {
        // Copied on the caller's thread, so later edits to the caller's list cannot race the
        // background write.
        final List<BookChapterBean> copy = new ArrayList<>(chapters);
        // Fire-and-forget: no completion or error is reported back to the caller.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                saveBookChapters(copy);
            }
        });
    }

    void saveBookChapters(List<BookChapterBean> chapters) {
        SQLiteDatabase db = mDb.getWritableDatabase();
        // One transaction makes the delete and the inserts all or nothing; if an exception skips
        // setTransactionSuccessful, endTransaction rolls everything back.
        db.beginTransaction();
        try {
            // LinkedHashSet deletes each distinct book id once, in the order first seen.
            Set<String> bookIds = new LinkedHashSet<>();
            for (BookChapterBean bean : chapters) {
                bookIds.add(bean.getBookId());
            }
            for (String bookId : bookIds) {
                db.delete("book_chapter", "book_id = ?", new String[]{bookId});
            }
            for (int i = 0; i < chapters.size(); i++) {
                BookChapterBean bean = chapters.get(i);
                ContentValues values = new ContentValues();
                values.put("book_id", bean.getBookId());
                // The index is the position in the passed list; for example, chapters [A, B, C] of
                // one book get 0, 1, 2.
                values.put("chapter_index", i);
                values.put("link", bean.getLink());
                values.put("title", bean.getTitle());
                values.put("is_vip", bean.getIsVip());
                // The boolean is stored as 1 or 0; findBookChapters reads only 1 back as true.
                values.put("unreadble", bean.isUnreadble() ? 1 : 0);
                // REPLACE overwrites any row with the same (book_id, chapter_index) instead of
                // failing.
                db.insertWithOnConflict("book_chapter", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 一本书的章节，按章节顺序；没有时为空列表。 */
    public Observable<List<BookChapterBean>> findBookChaptersInRx(final String bookId) {
        // Nothing runs until subscription, and the query runs on the subscribing thread unless the
        // caller adds subscribeOn.
        return Observable.fromCallable(new Callable<List<BookChapterBean>>() {
            @Override
            public List<BookChapterBean> call() {
                return findBookChapters(bookId);
            }
        });
    }

    List<BookChapterBean> findBookChapters(String bookId) {
        List<BookChapterBean> list = new ArrayList<>();
        // Ordered by chapter_index, so each list position equals the stored index.
        Cursor c = mDb.getReadableDatabase().query("book_chapter", null, "book_id = ?", new String[]{bookId},
                null, null, "chapter_index");
        try {
            while (c.moveToNext()) {
                BookChapterBean bean = new BookChapterBean();
                bean.setBookId(c.getString(c.getColumnIndexOrThrow("book_id")));
                bean.setLink(c.getString(c.getColumnIndexOrThrow("link")));
                bean.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                bean.setIsVip(c.getInt(c.getColumnIndexOrThrow("is_vip")));
                bean.setUnreadble(c.getInt(c.getColumnIndexOrThrow("unreadble")) == 1);
                list.add(bean);
            }
        } finally {
            // Closed in finally, even if a column lookup throws.
            c.close();
        }
        return list;
    }
}
