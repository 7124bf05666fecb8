/*
 * Holds one store banner entry: a numeric type, an id and an icon URL.
 */
package com.dranotec.snowjun.bookstore.book_data.book_store

import java.io.Serializable

class StoreBookBannerData : Serializable {
    var type = 0
    var id = ""
    var iconUrl = ""
}
