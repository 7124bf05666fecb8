/*
 * Pairs a bookid with its chapters list of BookTabData, which stays null until set.
 */
package com.dranotec.snowjun.bookstore.book_data

/**
 *
 * 说明:书籍章节列表
 *
 */
class BookChaptersData {
    var bookid: String = ""
    var chapters: List<BookTabData>?= null
}
