/*
 * Stores push messages in the "push_message" table through a per-database helper instance.
 * savePushMessage inserts a message and leaves an existing row alone on conflict, findAllMessages
 * lists them newest first, and restIsRead updates the read flag by message id. All work runs on
 * the caller's thread.
 */
package com.norvatix.snowjun.readviewlibrary.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvatix.snowjun.readviewlibrary.db.ReadDbOpenHelper;
import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息：由推送接收器保存，消息列表读取。
 */
public class PushMessageHelper {

    /**
     * Cached helper. It is rebuilt when the database object from ReadDbOpenHelper.getInstance
     * changes.
     */
    private static PushMessageHelper sInstance;
    private final ReadDbOpenHelper mDb;

    private PushMessageHelper(ReadDbOpenHelper db) {
        mDb = db;
    }

    /** 同一个应用内是同一个实例；应用换了（如测试）就跟着换数据库。 */
    public static synchronized PushMessageHelper getsInstance(Context context) {
        ReadDbOpenHelper db = ReadDbOpenHelper.getInstance(context);
        // This reference comparison keeps the helper bound to the current database object.
        if (sInstance == null || sInstance.mDb != db) {
            sInstance = new PushMessageHelper(db);
        }
        return sInstance;
    }

    /** 保存一条到达的消息；同一 messageId 的重复到达不改变已有的一条。 */
    public void savePushMessage(PushMessageBean bean) {
        ContentValues values = new ContentValues();
        values.put("message_id", bean.getMessageId());
        values.put("title", bean.getTitle());
        values.put("content", bean.getContent());
        values.put("book_id", bean.getBookId());
        values.put("url", bean.getUrl());
        values.put("time", bean.getTime());
        // The read flag is stored as 1 or 0 and decoded with == 1 in findAllMessages.
        values.put("is_read", bean.isRead() ? 1 : 0);
        // With CONFLICT_IGNORE, a row that would violate a unique constraint is skipped. The
        // stored copy, including its is_read value, is therefore kept.
        mDb.getWritableDatabase().insertWithOnConflict("push_message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** 全部消息，按时间从新到旧。 */
    public List<PushMessageBean> findAllMessages() {
        List<PushMessageBean> list = new ArrayList<>();
        // time is stored and read as a string, so the sort is by text. That gives chronological
        // order only if all time strings share a format that sorts that way. _key DESC orders
        // messages with equal time, the later-inserted row first.
        Cursor c = mDb.getReadableDatabase().query("push_message", null, null, null, null, null,
                "time DESC, _key DESC");
        try {
            while (c.moveToNext()) {
                PushMessageBean bean = new PushMessageBean();
                bean.setMessageId(c.getString(c.getColumnIndexOrThrow("message_id")));
                bean.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                bean.setContent(c.getString(c.getColumnIndexOrThrow("content")));
                bean.setBookId(c.getString(c.getColumnIndexOrThrow("book_id")));
                bean.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                bean.setTime(c.getString(c.getColumnIndexOrThrow("time")));
                bean.setRead(c.getInt(c.getColumnIndexOrThrow("is_read")) == 1);
                list.add(bean);
            }
        } finally {
            // The cursor is closed in finally even if mapping a row throws.
            c.close();
        }
        return list;
    }

    /**
     * 设置一条消息的已读状态。第二个参数调用方总是传 null，不使用。
     */
    public void restIsRead(String messageId, String unused, boolean isRead) {
        // Only is_read is put, so the other columns of the matching rows are left as they are.
        ContentValues values = new ContentValues();
        values.put("is_read", isRead ? 1 : 0);
        // Every row with this message_id is updated. An unknown id matches nothing, and the update
        // does nothing.
        mDb.getWritableDatabase().update("push_message", values, "message_id = ?", new String[]{messageId});
    }
}
