/*
 * Shelf recommendation made of one ground book plus a list of ShelfBookData, both nullable.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:当前的推荐书籍数据
 *
 */
class BookShelfRecommendData : Serializable {
    var ground: BookFirstStartBookData? = null
    var list: List<ShelfBookData>?= null
}
