/*
 * Hosts the consumption record screen, which has a title bar, a tab bar and a two-page ViewPager.
 * init wires the title bar: back closes the screen, while home and search open their screens and
 * then close this one. initData attaches ConsumptionPagerAdapter, links the TabLayout to the pager
 * and then replaces the tab titles with fixed labels. setRootView sets the window's layout flags
 * and supplies the layout resource.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.content.Context
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import valnera.jpxs.com.R

class ConsumptionRecordActivity : BaseActivity() {
    override fun getIntentBundle(intent: Intent) {

    }

    override fun init() {
        findViewById<CommenTitleView>(R.id.activity_consumption_record_title).setTitleClikListener(object :
            CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightHomeClik() {
                MainActivity.goToMainActivity(this@ConsumptionRecordActivity, 1)
                finish()
            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@ConsumptionRecordActivity)
                finish()
            }

        })
    }

    override fun initData() {
        // The pager adapter is set before setupWithViewPager, because the tabs are built from the
        // adapter's page count.
        findViewById<ViewPager>(R.id.activity_consumption_record_viewpager).adapter =
                ConsumptionPagerAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.activity_consumption_record_tab)
            .setupWithViewPager(findViewById(R.id.activity_consumption_record_viewpager))
        // Labels are in adapter position order, chapter records first and book records second. The
        // loop bound of 2 matches the adapter's getCount, and getTabAt(i)!! depends on both tabs
        // already existing.
        val label = arrayListOf("单章记录", "单本记录")
        for (i in 0 until 2) {
            findViewById<TabLayout>(R.id.activity_consumption_record_tab).getTabAt(i)!!.text = label.get(i)
        }
        findViewById<TabLayout>(R.id.activity_consumption_record_tab).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab!!.tag = "单章记录"
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

        })
    }

    override fun onDestorys() {
    }

    override fun onPauses() {
    }

    override fun onResumes() {
    }

    override fun setRootView(): Int {
        // Lets the content lay out behind the status bar and asks for dark status bar icons over a
        // light background.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return R.layout.activity_consumption_record
    }

    companion object {
        /**
         * Starts this screen from any Context with an Intent that carries no extras.
         */
        fun goToConsumptionRecordActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, ConsumptionRecordActivity::class.java))
        }
    }
}
