/*
 * Backs the detail list. Row 0 is always the book's title block and every later row is one
 * comment, so the item count is the comment count plus one. onCreateViewHolder picks the layout
 * and holder by view type. onBindViewHolder fills the holder and, for comment rows, forwards the
 * holder's taps to clikListener with the row position added.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.dranotec.snowjun.bookstore.book_data.book_detail.BookDetailTitleData
import com.dranotec.snowjun.bookstore.book_data.book_detail.CommentDetailData

import valnera.jpxs.com.R

/**
 * com.dranotec.snowjun.bookstore.book_store.book_details
 * 书籍详情
 */
class DetailAdapter(private val ctx: Context,private val bookTitle: BookDetailTitleData) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Only the three-argument constructor fills this list; with two arguments it stays empty and
     * just the title row appears.
     */
    private val bookCommentList = ArrayList<CommentDetailData>()
    var clikListener: DetailCommentClikListen? = null

    constructor(ctx: Context, bookTitle: BookDetailTitleData, bookCommentList: List<CommentDetailData>) : this(ctx, bookTitle) {
        this.bookCommentList.addAll(bookCommentList)
    }

    override fun getItemCount(): Int {
        return bookCommentList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // View type 0 means the title holder and 1 a comment holder; onBindViewHolder casts by
        // position on the same rule.
        return if (position == 0)
            0
        else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Comment rows are offset by the title row: row 3 binds bookCommentList[2].
        if (position == 0) {
            (holder as DetailTitleHolder).setData(ctx, bookTitle)
        } else {
            (holder as DetailCommentHolder).setData(ctx, bookCommentList[position - 1])
            // A fresh listener is attached on every bind, replacing whatever a recycled holder
            // carried. When clikListener is null, the event is dropped.
            holder.commentClikListener = object : DetailCommentHolder.CommentClikListen {
                override fun onCommentClik(id: String, name: String) {
                    clikListener?.onCommentClik(id, name,position)
                }

                override fun onLikeIsChanged(isChanged: Boolean) {
                    clikListener?.onLikeIsChanged(isChanged,position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        if (viewType == 0) {
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_book_detail_title, null)
            holder = DetailTitleHolder(view)
        } else {
            val view = LayoutInflater.from(ctx).inflate(R.layout.item_book_detail_comment, null)
            holder = DetailCommentHolder(view)
        }
        return holder
    }

    //评论的事件监听
    interface DetailCommentClikListen {
        fun onCommentClik(id: String, name: String,position: Int)

        fun onLikeIsChanged(isChanged: Boolean,position: Int)
    }

}
