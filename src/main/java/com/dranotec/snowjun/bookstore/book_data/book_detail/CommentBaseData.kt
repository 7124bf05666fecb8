/*
 * Holds a comment's id, name and text, and is open so it can be subclassed.
 */
package com.dranotec.snowjun.bookstore.book_data.book_detail

import java.io.Serializable

open class CommentBaseData : Serializable {
    var id = ""
    var name = ""
    var content = ""
}
