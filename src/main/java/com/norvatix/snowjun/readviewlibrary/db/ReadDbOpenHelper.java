/*
 * Creates the schema that the helper classes query. book_chapter is keyed by (book_id,
 * chapter_index), so a chapter's order is stored as its index. book_record allows one row per
 * book_id and push_message one row per message_id. Bookmark rows get their own autoincrement _key,
 * separate from the caller's id column. getInstance returns a cached helper and builds a new one
 * only when the application context differs.
 */
package com.norvatix.snowjun.readviewlibrary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 阅读库的数据库（书架、章节、书签、阅读记录、推送消息），整个应用共用一个。
 */
public class ReadDbOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "read_library.db";
    private static final int DB_VERSION = 1;

    private static ReadDbOpenHelper sInstance;
    private final Context mAppContext;

    /** 每个应用一个；应用换了（如测试）就重新打开。 */
    public static synchronized ReadDbOpenHelper getInstance(Context context) {
        // Holding the application context keeps the cached helper from retaining an activity.
        Context app = context.getApplicationContext();
        // Identity check on the application context: a different application object gets a new
        // helper for the same file name.
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new ReadDbOpenHelper(app);
        }
        return sInstance;
    }

    private ReadDbOpenHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        mAppContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE coll_book (book_id TEXT PRIMARY KEY, title TEXT, author TEXT, short_intro TEXT,"
                + " cover TEXT, lately_follower INTEGER, retention_ratio REAL, updated TEXT, chapters_count INTEGER,"
                + " last_chapter TEXT, is_update INTEGER)");
        db.execSQL("CREATE TABLE book_chapter (book_id TEXT, chapter_index INTEGER, link TEXT, title TEXT,"
                + " is_vip INTEGER, unreadble INTEGER, PRIMARY KEY (book_id, chapter_index))");
        db.execSQL("CREATE TABLE bookmark (_key INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, book_id TEXT,"
                + " book_content TEXT, bookmark_position INTEGER, chapter_position INTEGER, total_position INTEGER)");
        // UNIQUE book_id combined with an autoincrement _key lets a REPLACE insert give a book's
        // newest record the highest _key.
        db.execSQL("CREATE TABLE book_record (_key INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT UNIQUE,"
                + " chapter INTEGER, page_pos INTEGER)");
        db.execSQL("CREATE TABLE push_message (_key INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT UNIQUE,"
                + " title TEXT, content TEXT, book_id TEXT, url TEXT, time TEXT, is_read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
