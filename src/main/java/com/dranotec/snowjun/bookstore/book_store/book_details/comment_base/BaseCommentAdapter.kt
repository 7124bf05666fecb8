/*
 * Feeds a list of comment records into a RecyclerView: each row is inflated from the comment
 * layout, wrapped in a BaseCommentHolder, and filled with the record's name and content when it is
 * bound.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.comment_base

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.dranotec.snowjun.bookstore.book_data.book_detail.CommentBaseData

import valnera.jpxs.com.R

class BaseCommentAdapter(ctx:Context,list:List<CommentBaseData>):RecyclerView.Adapter<BaseCommentHolder>() {
    var ctx:Context? = ctx
    var list:List<CommentBaseData>? = list

    override fun getItemCount(): Int {
        // A null list yields zero rows, which keeps onBindViewHolder and its list!! from being
        // reached.
        return if (list == null){
            0
        }else{
            list!!.size
        }
    }

    override fun onBindViewHolder(holder: BaseCommentHolder, position: Int) {
        holder.name.text = list!!.get(position).name
        holder.content.text = list!!.get(position).content
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCommentHolder {
        val v=LayoutInflater.from(ctx).inflate(R.layout.item_book_detail_comment_base,null)
        return BaseCommentHolder(v)
    }

}
