/*
 * Shows the comment editing screen: the base activity inflates the layout from setRootView, init
 * makes this activity the click listener for the back and send views, and onClick closes the
 * screen when the back view is tapped. The companion helper starts it with a plain intent carrying
 * no extras.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import valnera.jpxs.com.R

/**
 * com.dranotec.snowjun.bookstore.book_store.book_details
 */
class BookCommentEditActivity : com.dranotec.snowjun.bookstore.book_base.BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.activity_book_comment_edit_black -> {
                finish()
            }
        }
    }

    override fun setRootView(): Int {
        return R.layout.activity_book_comment_edit
    }

    override fun onResumes() {

    }

    override fun onPauses() {

    }

    override fun onDestorys() {

    }

    override fun getIntentBundle(intent: Intent) {

    }

    override fun init() {
        findViewById<ImageView>(R.id.activity_book_comment_edit_black).setOnClickListener(this)
        findViewById<TextView>(R.id.activity_book_comment_edit_send).setOnClickListener(this)
    }

    override fun initData() {

    }

    companion object {

        /**
         * No extras are put on the intent, so getIntentBundle has nothing to read.
         */
        fun goToBookCommentEditActivity(ctx: Context) {
            val intent = Intent(ctx, BookCommentEditActivity::class.java)
            ctx.startActivity(intent)
        }
    }
}
