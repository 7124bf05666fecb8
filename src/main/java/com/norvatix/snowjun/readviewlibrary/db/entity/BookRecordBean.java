/*
 * Plain holder for one book_record row: the book id, the chapter index and the page position
 * within that chapter, as written and read by BookRecordHelper.
 */
package com.norvatix.snowjun.readviewlibrary.db.entity;

/**
 * 阅读记录：一本书一条，记录最后读到的章节和页码。
 */
public class BookRecordBean {

    private String bookId;
    private int chapter;
    private int pagePos;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPagePos() {
        return pagePos;
    }

    public void setPagePos(int pagePos) {
        this.pagePos = pagePos;
    }
}
