/*
 * Shows the protocol layout under a shared title bar whose left icon closes the screen. The title
 * bar's two right-hand actions are given empty handlers, so they do nothing here.
 */
package com.dranotec.snowjun.bookstore.book_login

import android.content.Context
import android.content.Intent

import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import valnera.jpxs.com.R

class ProtocolActivity : BaseActivity() {

    override fun getIntentBundle(intent: Intent){}

    override fun init() {
        // Only onLeftIconClik reacts, and it closes the screen.
        findViewById<CommenTitleView>(R.id.activity_protocol_title).setTitleClikListener(object :CommenTitleView.TitleClikListen{
            override fun onRightHomeClik() {
            }

            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {
            }

        })
    }

    override fun setRootView(): Int {
        return R.layout.activity_protocol
    }

    override fun initData(){
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    companion object {
        /**
         * Starts the screen with no extras, so getIntentBundle has nothing to read.
         */
        fun goToProtocolActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, ProtocolActivity::class.java))
        }
    }
}
