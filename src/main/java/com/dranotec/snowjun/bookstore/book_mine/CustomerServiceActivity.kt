/*
 * Shows a static customer-service page with a common title bar. The left icon closes the page, and
 * the home icon opens the main screen's home and then closes this page. The page loads no data and
 * keeps no state.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.content.Context
import android.content.Intent

import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import kotlinx.android.synthetic.main.activity_customer_service.*

import valnera.jpxs.com.R

class CustomerServiceActivity : BaseActivity() {
    override fun getIntentBundle(intent: Intent) {

    }

    override fun init() {
        activity_customer_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {

            }

            override fun onRightHomeClik() {
                // This activity is finished after the main screen opens, so going back from home
                // does not return here.
                MainActivity.goToMainActivityHome(this@CustomerServiceActivity)
                finish()
            }

        })
    }

    override fun initData() {
    }

    override fun onPauses() {

    }

    override fun onResumes() {

    }

    override fun onDestorys() {

    }

    override fun setRootView(): Int {
        return R.layout.activity_customer_service
    }

    companion object {
        /**
         * Starts this page from any Context with no extras.
         */
        fun goToCustomerServiceActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx,CustomerServiceActivity::class.java))
        }
    }
}
