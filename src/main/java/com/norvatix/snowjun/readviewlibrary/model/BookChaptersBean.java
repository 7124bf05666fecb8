/*
 * Plain holder for a network catalog: a book id and an ordered list of chapter entries. Each entry
 * carries a title, link, VIP value, read flag and a UI-only selection flag. It contains only
 * accessors and no logic.
 */
package com.norvatix.snowjun.readviewlibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络目录（bookCatalog1 的 data）：{"bookid":..., "chapters":[{"title","link","isVip","isRead"}]}。
 */
public class BookChaptersBean {

    private String bookid;
    /**
     * Starts as an empty list, so getChapters returns non-null until setChapters is given null.
     */
    private List<ChatpterBean> chapters = new ArrayList<>();

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public List<ChatpterBean> getChapters() {
        return chapters;
    }

    public void setChapters(List<ChatpterBean> chapters) {
        this.chapters = chapters;
    }

    /**
     * One catalog entry. Its list position inside chapters is its only ordering.
     */
    public static class ChatpterBean {
        private String title;
        private String link;
        /**
         * Kept as the raw int. No meaning for its values is defined here.
         */
        private int isVip;
        private boolean isRead;
        // 目录中的选中状态，只用于界面
        private transient boolean isSelected;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public int getIsVip() {
            return isVip;
        }

        public void setIsVip(int isVip) {
            this.isVip = isVip;
        }

        public boolean isRead() {
            return isRead;
        }

        public void setRead(boolean read) {
            isRead = read;
        }

        public boolean isSelected() {
            return isSelected;
        }

        /**
         * transient keeps the selection out of Java serialization, so it resets to false on a
         * deserialized entry.
         */
        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }
}
