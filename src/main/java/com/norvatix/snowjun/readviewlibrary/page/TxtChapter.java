/*
 * Plain holder for one chapter: its content is fetched by posting to link, and bookId with
 * chapterIndex name the cache file the text is saved to.
 */
package com.norvatix.snowjun.readviewlibrary.page;

/**
 * 阅读器里的一个章节：所属书、内容链接、标题、章节序号。
 */
public class TxtChapter {

    private String bookId;
    private String link;
    private String title;
    /**
     * Used as the cache file name; index 12 gives 12.txt.
     */
    private int chapterIndex;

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

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }
}
