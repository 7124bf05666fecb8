/*
 * Shows the web page named by the web_view_url extra; the push receiver opens it for link
 * messages. The URL stored by getIntentBundle is loaded in initData. Back walks the WebView
 * history before closing, and the home button returns to the main screen.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.WebViewClient

import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import kotlinx.android.synthetic.main.activity_web_view.*

import valnera.jpxs.com.R

/**
 *  推送链接消息的网页
 */
class WebViewActivity : BaseActivity() {

    private var url: String = ""

    override fun setRootView(): Int {
        return R.layout.activity_web_view
    }

    override fun getIntentBundle(intent: Intent) {
        // A missing extra becomes an empty string, which is passed to loadUrl as it is.
        url = intent.getStringExtra(WEB_VIEW_URL) ?: ""
    }

    override fun init() {
        activity_web_view_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {
            }

            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@WebViewActivity)
                finish()
            }
        })
        //页面里的链接还在本页打开
        activity_web_view_web.webViewClient = WebViewClient()
        activity_web_view_web.settings.javaScriptEnabled = true
    }

    override fun initData() {
        activity_web_view_web.loadUrl(url)
    }

    override fun onBackPressed() {
        if (activity_web_view_web.canGoBack()) {
            activity_web_view_web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
        // Releases the WebView when the activity is destroyed.
        activity_web_view_web.destroy()
    }

    companion object {
        const val WEB_VIEW_URL = "web_view_url"

        fun goToWebViewActivity(ctx: Context, url: String) {
            val intent = Intent(ctx, WebViewActivity::class.java)
            // 从推送(非Activity)打开时需要新的任务栈
            if (ctx !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra(WEB_VIEW_URL, url)
            ctx.startActivity(intent)
        }
    }
}
