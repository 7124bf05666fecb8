/*
 * Plain holder whose fields mirror the bookmark table's columns apart from _key: the caller's id,
 * the book id, the page text, the page index within the chapter, the chapter index and the
 * chapter's page count at save time. Because the table assigns _key itself, two beans with the
 * same id still become separate rows.
 */
package com.norvatix.snowjun.readviewlibrary.db.entity;

/**
 * 书签。表里另有自增主键，{@code id} 只是调用方给的编号，两个书签不会互相覆盖。
 */
public class BookmarkBean {

    private int id;
    private String bookId;
    // 书签所在页的文字
    private String bookContent;
    // 章节内的页码
    private int bookmarkPosition;
    // 章节序号
    private int chapterPostion;
    // 保存时该章的总页数
    private int totoalPostion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookContent() {
        return bookContent;
    }

    public void setBookContent(String bookContent) {
        this.bookContent = bookContent;
    }

    public int getBookmarkPosition() {
        return bookmarkPosition;
    }

    public void setBookmarkPosition(int bookmarkPosition) {
        this.bookmarkPosition = bookmarkPosition;
    }

    public int getChapterPostion() {
        return chapterPostion;
    }

    public void setChapterPostion(int chapterPostion) {
        this.chapterPostion = chapterPostion;
    }

    public int getTotoalPostion() {
        return totoalPostion;
    }

    public void setTotoalPostion(int totoalPostion) {
        this.totoalPostion = totoalPostion;
    }
}
