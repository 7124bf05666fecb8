/*
 * Holds every server endpoint as a full absolute URL string under one host. BookService
 * annotations reference these constants directly, so changing a string here changes where the
 * matching request goes with no other edit.
 */
package com.dranotec.snowjun.bookstore.book_base

/**
 *
 * 说明:请求接口列表
 *
 */
class CommenUrl {
    /**
     * Keeping these as const val in a companion object makes them compile-time constants, which
     * Kotlin requires for values used as annotation arguments.
     */
    companion object {

        /**
         * Ends with a slash, which Retrofit requires of a base URL.
         */
        const val URL_BASE = "https://api.bookstore.example/"
        const val URL_USER_CHANGE = "https://api.bookstore.example/index/index/upload"
        const val URL_USER_CODE = "https://api.bookstore.example/index/index/verification1"
        const val URL_SEARCH_RECOMMEND = "https://api.bookstore.example/index/index/recommend1"
        const val URL_SEARCH = "https://api.bookstore.example/index/index/search "
        const val URL_USER_LOGIN = "https://api.bookstore.example/index/index/login"
        const val URL_USER_BALANCE = "https://api.bookstore.example/index/index/balance"
        /**
         * Same string as URL_BASE, and bookChapters posts to it.
         */
        const val URL_BOOK_STORE = "https://api.bookstore.example/"
        const val URL_BOOK_STORE_REFRESH = "https://api.bookstore.example/index/index/change"
        const val URL_BOOK_SHELF_RECOMMEND = "https://api.bookstore.example/index/index/frameBook1"
        const val URL_BOOK_CATALOG = "https://api.bookstore.example/index/index/bookCatalog1 "
        const val URL_BOOK_DETAIL = "https://api.bookstore.example/index/index/bookDetails"
        const val URL_READ_PAGE_RECOMMEND = "https://api.bookstore.example/index/Book/getRecommendBook"
        const val URL_LOGIN_OTHER = "https://api.bookstore.example/index/index/land"
        const val URL_PUSH_MSG = "https://api.bookstore.example/index/Log/appLog1"
        const val URL_PUSH_COLLECTION = "https://api.bookstore.example/index/User/saveUserDevice"
        const val URL_VERSION = "https://api.bookstore.example/index/index/upgrade1"
        const val URL_COMMEN_TAG = "https://api.bookstore.example/index/Channel/recodeUserNum"
        /**
         * The four list endpoints from here to URL_BOOK_STORE_LIST_RANK appear in no BookService
         * annotation. bookWarehouseList is the one method there that accepts its URL as an
         * argument.
         */
        const val URL_BOOK_STORE_LIST_WAREHOUSE = "https://api.bookstore.example/index/index/listBooks"
        const val URL_BOOK_STORE_LIST_MALE = "https://api.bookstore.example/index/index/maleSeries"
        const val URL_BOOK_STORE_LIST_FEMALE = "https://api.bookstore.example/index/index/nvSeries "
        const val URL_BOOK_STORE_LIST_RANK = "https://api.bookstore.example/index/index/row"
        const val URL_WECHATPAY = "https://api.bookstore.example/index/pay/wx_pay"
        const val URL_ALIPAY = "https://api.bookstore.example/index/pay/re"
        const val URL_BIND_PHONE = "https://api.bookstore.example/index/index/bindingPhone"
        const val URL_CONSUMPTION_BOOK = "https://api.bookstore.example/index/index/bookConsume"
        const val URL_CONSUMPTION_CHAPTER = "https://api.bookstore.example/index/index/consume"
        const val URL_ERCHARGE_RECORD = "https://api.bookstore.example/index/index/rechargeLog "
        const val URL_SIGN_IN = "https://api.bookstore.example/index/User/userSign"

    }
}
