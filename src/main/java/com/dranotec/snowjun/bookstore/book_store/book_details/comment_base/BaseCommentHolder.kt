/*
 * Holds the name and content text views of one comment row, looked up once at construction so
 * BaseCommentAdapter can fill them on each bind.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.comment_base

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import valnera.jpxs.com.R

class BaseCommentHolder: RecyclerView.ViewHolder{
    var name:TextView
    var content:TextView
    constructor(view: View):super(view){
        name=view.findViewById(R.id.item_book_detail_comment_base_name)
        content=view.findViewById(R.id.item_book_detail_comment_base_content)
    }
}
