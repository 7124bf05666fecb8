/*
 * Callbacks a book-detail component sends to its view: loading start and stop, arrival of the book
 * info, and completion of adding to the shelf.
 */
package com.norvatix.snowjun.readviewlibrary.imp;

import com.norvatix.snowjun.readviewlibrary.model.BookBean;

public interface IBookDetail {

    void showLoading();

    void stopLoading();

    void getBookInfo(BookBean book);

    /** 加入书架完成（每次 addBookShelf 一次，主线程）。 */
    void addBookCallback();
}
