/*
 * Serializable bean for a book on the shelf. The coll_book table in ReadDbOpenHelper has one
 * column for each field here except bookChapters, which has no column and so exists only in memory
 * or in serialized form. The numeric fields use int, double and boolean, matching the INTEGER and
 * REAL column types.
 */
package com.norvatix.snowjun.readviewlibrary.db.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 书架上的书（收藏的书籍）。
 * Java bean on purpose: callers use both {@code _id} and {@code get_id()}.
 */
public class CollBookBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _id;
    private String title;
    private String author;
    private String shortIntro;
    private String cover;
    /**
     * int, matching the INTEGER lately_follower column.
     */
    private int latelyFollower;
    /**
     * double, matching the REAL retention_ratio column.
     */
    private double retentionRatio;
    private String updated;
    private int chaptersCount;
    private String lastChapter;
    // 是否需要从网络刷新章节列表
    private boolean isUpdate;
    // 章节列表（不存入书架表，由章节表保存）
    private List<BookChapterBean> bookChapters;

    /**
     * get_id and set_id keep the underscore field name in the accessor names.
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getShortIntro() {
        return shortIntro;
    }

    public void setShortIntro(String shortIntro) {
        this.shortIntro = shortIntro;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getLatelyFollower() {
        return latelyFollower;
    }

    public void setLatelyFollower(int latelyFollower) {
        this.latelyFollower = latelyFollower;
    }

    public double getRetentionRatio() {
        return retentionRatio;
    }

    public void setRetentionRatio(double retentionRatio) {
        this.retentionRatio = retentionRatio;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public int getChaptersCount() {
        return chaptersCount;
    }

    public void setChaptersCount(int chaptersCount) {
        this.chaptersCount = chaptersCount;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    /**
     * Boolean-style accessor pair (isUpdate and setUpdate) over the isUpdate field.
     */
    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    public List<BookChapterBean> getBookChapters() {
        return bookChapters;
    }

    public void setBookChapters(List<BookChapterBean> bookChapters) {
        this.bookChapters = bookChapters;
    }
}
