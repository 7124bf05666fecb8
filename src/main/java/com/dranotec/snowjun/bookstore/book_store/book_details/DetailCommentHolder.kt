/*
 * Binds one comment row: avatar, name, text, date, the like icon's state and a nested list of
 * replies shown through BaseCommentAdapter. Taps on the like and comment icons go to
 * commentClikListener, which DetailAdapter sets after each setData call. The holder keeps oldLike,
 * the like state from the last bind, so a tap can report whether the icon now differs from the
 * data.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dranotec.snowjun.bookstore.book_data.book_detail.CommentDetailData
import com.dranotec.snowjun.bookstore.book_store.book_details.comment_base.BaseCommentAdapter

import valnera.jpxs.com.R

/**
 * com.dranotec.snowjun.bookstore.book_store.book_details
 * 评论项
 */
class DetailCommentHolder(view: View) : RecyclerView.ViewHolder(view) {
    var icon: ImageView = view.findViewById(R.id.item_book_detail_comment_icon)
    var name: TextView = view.findViewById(R.id.item_book_detail_comment_name)
    var content: TextView = view.findViewById(R.id.item_book_detail_comment_content)
    var date: TextView = view.findViewById(R.id.item_book_detail_comment_date)
    var like: ImageView = view.findViewById(R.id.item_book_detail_comment_like)
    var comment: ImageView = view.findViewById(R.id.item_book_detail_comment_comment)
    var commentList: RecyclerView = view.findViewById(R.id.item_book_detail_comment_recycler)
    /**
     * Avatars load circle-cropped and sized to 100 by 100 pixels.
     */
    private val options = RequestOptions.circleCropTransform().override(100, 100)
    /**
     * Like state as bound from the data, compared against the icon on each tap.
     */
    private var oldLike = false
    var commentClikListener: CommentClikListen? = null

    fun setData(ctx: Context, data: CommentDetailData) {
        Glide.with(ctx).load(data.icon).apply(options).into(icon)
        name.text = data.name
        content.text = data.content
        date.text = data.date
        // Only isLike values 0 and 1 are handled. Any other value leaves the icon and oldLike as a
        // previous bind of this recycled holder set them.
        when {
            data.isLike == 0 -> {
                like.isSelected = false
                oldLike = false
            }
            data.isLike == 1 -> {
                like.isSelected = true
                oldLike = true
            }
        }
        // Each bind builds a new layout manager and reply adapter for the nested list.
        commentList.layoutManager = LinearLayoutManager(ctx)
        val adapter = BaseCommentAdapter(ctx, data.replies)
        commentList.adapter = adapter
        // The tap only flips the icon locally and reports whether the state now differs from the
        // bound one: with oldLike = false, selecting reports true and unselecting reports false.
        // With oldLike = true, unselecting reports true and selecting reports false.
        like.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!like.isSelected) {
                    like.isSelected = true
                    commentClikListener?.onLikeIsChanged(!oldLike)
                } else {
                    like.isSelected = false
                    commentClikListener?.onLikeIsChanged(oldLike)
                }
            }
        })
        // Reports the comment's own id and name, which BookDetailActivity passes to its reply
        // popup.
        comment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                commentClikListener?.onCommentClik(data.id, data.name)
            }
        })
    }

    //评论的事件监听
    interface CommentClikListen {
        fun onCommentClik(id: String, name: String)

        fun onLikeIsChanged(isChanged: Boolean)
    }
}
