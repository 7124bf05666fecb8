/*
 * Serializable consumption record holding bid, a time string and the zshu count.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

/**
 *
 * 说明:消费记录
 *
 */
class BookConsumptionData : Serializable {
    var bid: String = ""
    var time: String = ""
    var zshu: Int = 0
}
