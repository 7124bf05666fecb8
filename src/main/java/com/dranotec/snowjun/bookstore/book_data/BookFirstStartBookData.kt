/*
 * Adds the chapter to open, default 1, to the shelf book fields.
 */
package com.dranotec.snowjun.bookstore.book_data

/**
 *
 * 说明:第一次启动打开的推荐书籍，zid 是要打开的章节(从1开始)
 *
 */
class BookFirstStartBookData : ShelfBookData() {
    var zid: Int = 1
}
