/*
 * Serializable search suggestion holding a word with its bookId, both empty by default.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:搜索的推荐词
 *
 */
class BookSearchRecommendData : Serializable {
    var word: String=""
    var bookId: String = ""
}
