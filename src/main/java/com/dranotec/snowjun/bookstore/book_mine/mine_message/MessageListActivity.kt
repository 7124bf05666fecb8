/*
 * Lists the messages returned by PushMessageHelper.findAllMessages, or shows an empty-state image
 * and tip when there are none. init wires the title bar and loads the messages into list. initData
 * then either hides the RecyclerView, or hides the empty views and attaches a vertical
 * LinearLayoutManager with a MessageAdapter. Because initData only reads list, it must run after
 * init, or the empty state shows even when messages exist.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_message

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import valnera.jpxs.com.R

class MessageListActivity : BaseActivity() {


    companion object {
        fun goToMessageListActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, MessageListActivity::class.java))
        }
    }

    override fun onPauses() {

    }

    override fun onResumes() {

    }

    override fun onDestorys() {

    }

    override fun setRootView(): Int {
        return R.layout.activity_message_list
    }

    /**
     * Null until init loads it. It is read once by initData and handed to the adapter.
     */
    private var list: List<PushMessageBean>? = null

    override fun getIntentBundle(intent: Intent) {

    }

    override fun init() {
        findViewById<CommenTitleView>(R.id.activity_message_list_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {}

            override fun onRightHomeClik() {
                // The home icon opens MainActivity with 1, then finishes this screen.
                MainActivity.goToMainActivity(this@MessageListActivity, 1)
                finish()
            }
        })

        list = PushMessageHelper.getsInstance(this).findAllMessages()
    }

    override fun initData() {
        // Null and empty lists both leave the empty image and tip visible as the layout declares
        // them, hiding only the recycler.
        if (list == null || list!!.isEmpty()) {
            findViewById<RecyclerView>(R.id.activity_message_list_recycler).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.activity_message_list_empty).visibility = View.GONE
            findViewById<TextView>(R.id.activity_message_list_empty_tip).visibility = View.GONE

            findViewById<RecyclerView>(R.id.activity_message_list_recycler).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.activity_message_list_recycler).adapter = MessageAdapter(this, list!!)
        }
    }
}
