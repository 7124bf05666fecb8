/*
 * Serializable holder for isvip, expire_time and money, all defaulting to zero.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

class BookExchangeData : Serializable {
    var isvip: Int = 0
    var expire_time: Long = 0
    var money: Int = 0
}
