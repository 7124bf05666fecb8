/*
 * Binds saved push messages to RecyclerView rows, each showing a title, content, an optional date
 * header and a "more" link. Tapping "more" marks the message read in PushMessageHelper and posts
 * RxBus event 87. It then opens a web page when bookId is "-1", or otherwise the book's detail
 * screen. The list is fixed when the adapter is constructed and never replaced.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_message

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus

import valnera.jpxs.com.R

class MessageAdapter(private var ctx: Context, list: List<PushMessageBean>) : RecyclerView.Adapter<MessageHolder>() {

    /**
     * The list is nullable but only ever set from the non-null constructor argument. getItemCount
     * still treats null as zero rows.
     */
    private var list: List<PushMessageBean>? = list

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        holder.title.text = list!![position].title
        holder.content.text = list!![position].content
        // The lambda captures the position at bind time, so it acts on the item that held that
        // position when the row was bound.
        holder.more.setOnClickListener {
            PushMessageHelper.getsInstance(ctx).restIsRead(list!![position].messageId, null, true)//读取了
            // 87: message list refresh event
            RxBus.getInstance().post(87, "")

            // When bookId is "-1", the message's url is opened instead of a book. Any other bookId
            // is passed to the detail screen.
            if (list!![position].bookId == "-1") {
                WebViewActivity.goToWebViewActivity(ctx, list!![position].url)
            } else {
                BookDetailActivity.goToBookDetailActivity(ctx, list!![position].bookId)
            }
        }

        // The date label appears only when this row's time differs from the row before it in the
        // list. Consecutive rows with the same time share one label.
        // The first row always shows its date.
        val previousDate = if (position == 0) "" else list!![position - 1].time
        if (previousDate != list!![position].time) {
            holder.date.text = list!![position].time
            holder.date.visibility = View.VISIBLE
        } else {
            holder.date.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    fun CharSequence?.isNullOrEmpty(): Boolean = this == null || this.length == 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val itemView = LayoutInflater.from(ctx).inflate(R.layout.item_message, null)
        return MessageHolder(itemView)
    }
}
