/*
 * Open, serializable shelf book record whose fields are all Strings defaulting to empty, bookNum
 * included, so subclasses can add fields.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:书架上的书籍数据类
 *
 */
open class ShelfBookData : Serializable {
    var bookId: String = ""
    var bookType: String = ""
    var bookIconUrl: String = ""
    var bookName: String = ""
    var bookAuthor: String = ""
    var bookContenUrl: String = ""
    var bookNum: String = ""
}
