/*
 * Plain holder for one push_message row; messageId corresponds to the table's UNIQUE message_id
 * column. time is kept non-null both by its empty default and by setTime.
 */
package com.norvatix.snowjun.readviewlibrary.db.entity;

/**
 * 推送消息。bookId 为 "-1" 表示链接消息（打开 url）。
 */
public class PushMessageBean {

    private String messageId;
    private String title;
    private String content;
    private String bookId;
    private String url;
    // 显示用的日期文字，不为 null
    private String time = "";
    // 是否已读
    private boolean isRead;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        // Maps null to empty text, so callers can display getTime() without a null check.
        this.time = time == null ? "" : time;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
}
