/*
 * Serializable item of the read-page recommendation list.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:阅读页推荐子数据
 *
 */
class ReadPageRecommendData : Serializable {
    var book_id: Int = 0
    var desc: String = ""
    /**
     * Backticks let the property use the name public, which Kotlin treats as a modifier.
     */
    var `public`: String = ""
    var title: String = ""
}
