/*
 * Holds a user's account profile as a Serializable object so it can be passed whole between
 * components; each field is non-null and starts with a default value.
 */
package com.dranotec.snowjun.bookstore.book_data

import java.io.Serializable

class UserData : Serializable {
    /**
     *  ID
     */
    var id: Int = -1
    /**
     *  账号名
     */
    var username: String = ""
    /**
     * 昵称
     */
    var nickname: String = ""
    /**
     * 头像
     */
    var img: String = ""
    /**
     * 介绍
     */
    var introduce: String = ""
    /**
     * 性别
     */
    var sex: Int = 1
    /**
     * 是否是VIP
     */
    var isvip: Int = 0
    /**
     * 剩余时间
     */
    var expire_time: Long = 0
    /**
     * 余额
     */
    var money: String = "0"
    /**
     * 电话号码
     */
    var phone: String = ""
}
