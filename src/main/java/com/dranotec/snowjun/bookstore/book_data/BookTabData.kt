/*
 * Serializable tab entry with id, title, link, an isVip string and an isSelected flag defaulting
 * to false.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:当前的tab类
 *
 */
class BookTabData : Serializable {
    var _id: String = ""
    var title: String = ""
    //资料连接路径
    var link: String = ""
    var isVip: String = ""
    var isSelected: Boolean = false
}
