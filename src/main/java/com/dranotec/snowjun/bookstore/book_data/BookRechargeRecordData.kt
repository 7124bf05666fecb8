/*
 * One recharge record, where type defaults to 1 and money and paytime are strings.
 */
package com.dranotec.snowjun.bookstore.book_data

/**
 *
 * 说明:充值记录
 *
 */
class BookRechargeRecordData {
    var type: Int = 1
    var money: String = ""
    var paytime: String = ""
}
