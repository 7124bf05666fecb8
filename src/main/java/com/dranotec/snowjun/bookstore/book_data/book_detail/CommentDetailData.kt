/*
 * Holds one comment together with its replies; the replies list starts empty and is never null.
 */
package com.dranotec.snowjun.bookstore.book_data.book_detail

import java.io.Serializable

class CommentDetailData : Serializable {
    var id = ""
    var icon = ""
    var name = ""
    var content = ""
    var date = ""
    var isLike = 0
    var replies = ArrayList<CommentBaseData>()
}
