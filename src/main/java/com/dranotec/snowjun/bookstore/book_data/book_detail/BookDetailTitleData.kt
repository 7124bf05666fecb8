/*
 * Holds the header data of a book detail page; it is Serializable, so it can be passed whole
 * between components.
 */
package com.dranotec.snowjun.bookstore.book_data.book_detail

import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import java.io.Serializable

class BookDetailTitleData : Serializable {
    var id = ""
    var name = ""
    var icon = ""
    var type = ""
    var status = ""
    var des = ""
    var total = 0
    var news = ""
    var list: List<ShelfBookData>? = null
    var totalUrl = ""
}
