/*
 * Groups the store page's book lists and banner entries into one Serializable object; each list
 * stays null until it is assigned.
 */
package com.dranotec.snowjun.bookstore.book_data.book_store

import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import java.io.Serializable

class StoreBookData : Serializable {
    var listWeek: List<ShelfBookData>? = null
    var listMale: List<ShelfBookData>? = null
    var listFemale: List<ShelfBookData>? = null
    var listBanner: List<StoreBookBannerData>? = null
}
