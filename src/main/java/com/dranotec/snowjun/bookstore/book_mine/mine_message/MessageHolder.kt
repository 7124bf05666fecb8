/*
 * Holds the four text views of one message row, looked up once when the row view is created.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_message

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean

import valnera.jpxs.com.R

class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
    var date: TextView = view.findViewById<TextView>(R.id.item_message_date)
    var title: TextView = view.findViewById<TextView>(R.id.item_message_title)
    var content: TextView = view.findViewById<TextView>(R.id.item_message_content)
    var more: TextView = view.findViewById<TextView>(R.id.item_message_more)

    /**
     * Hides the date label when dates is empty and sets only the title. Content, "more" and the
     * date text are left unchanged, while MessageAdapter sets these views directly.
     */
    fun setData(data: PushMessageBean, dates: String) {
        if (dates.isEmpty()) {
            date.visibility = View.GONE
        }
        title.text = data.title
    }
}
