/*
 * Serializable bean matching a book_chapter row without its index column. BookChapterHelper writes
 * unreadble as 1 or 0 and reads it back as true only for 1.
 */
package com.norvatix.snowjun.readviewlibrary.db.entity;

import java.io.Serializable;

/**
 * 一本书的一个章节。章节在列表中的位置就是章节序号。
 * Java bean on purpose: callers write both {@code unreadble} and {@code isUnreadble}.
 */
public class BookChapterBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private String link;
    private String title;
    /**
     * Kept as an int and copied straight into the is_vip column.
     */
    private int isVip;
    private boolean unreadble;
    // 目录中的选中状态，只用于界面，不保存
    private transient boolean isSelected;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    /**
     * Both this accessor and isUnreadble read the same field.
     */
    public boolean getUnreadble() {
        return unreadble;
    }

    public boolean isUnreadble() {
        return unreadble;
    }

    public void setUnreadble(boolean unreadble) {
        this.unreadble = unreadble;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
