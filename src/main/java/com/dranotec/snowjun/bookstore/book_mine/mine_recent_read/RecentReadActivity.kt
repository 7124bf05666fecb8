/*
 * Shows the books the user has read recently by matching locally stored reading records to locally
 * stored collected books by book id. The matches are listed with WarehouseAdapter. If there are
 * none, a no-data panel is shown that leads back to the home screen. The title bar and the no-data
 * button open MainActivity or SearchActivity through their companion helpers.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_recent_read

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookRecordHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_store.book_warehouse.WarehouseAdapter
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import valnera.jpxs.com.R

class RecentReadActivity : BaseActivity() {
    override fun init() {
        // The left icon closes this screen. The home icon opens the main home screen and then
        // finishes this one, so this screen leaves the back stack. Search opens SearchActivity and
        // keeps this screen beneath it.
        findViewById<CommenTitleView>(R.id.activity_recent_read_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@RecentReadActivity)
                finish()
            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@RecentReadActivity)
            }
        })

        // The no-data button acts like the home icon: it goes to the home screen and closes this
        // one.
        findViewById<TextView>(R.id.activity_recent_read_no_data_go).setOnClickListener {
            MainActivity.goToMainActivityHome(this@RecentReadActivity)
            finish()
        }
    }

    override fun initData() {
        findViewById<RecyclerView>(R.id.activity_recent_read_recycler).layoutManager = LinearLayoutManager(this)
        val allRecord  = BookRecordHelper.getsInstance(this).findAllRecord()
        val allBooks = CollBookHelper.getsInstance(this).findAllBooks()
        val recentRead = arrayListOf<CollBookBean>()
        // This nested loop follows the order of the records and adds a book once for each record
        // carrying its id. With records for ids A, B, A and books A and B, the list is A, B, A.
        // Books with no record are left out.
        for (record in allRecord) {
            for (book in allBooks) {
                if (record.bookId == book.get_id()) {
                    recentRead.add(book)
                }
            }
        }
        // With no matches the recycler is hidden, the no-data panel is shown and no adapter is
        // ever set.
        if (!recentRead.isEmpty()) {
            findViewById<RecyclerView>(R.id.activity_recent_read_recycler).adapter = WarehouseAdapter(this, recentRead)
        } else {
            findViewById<LinearLayout>(R.id.activity_recent_read_no_data).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.activity_recent_read_recycler).visibility = View.GONE
        }
    }

    override fun setRootView(): Int {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return R.layout.activity_recent_read
    }

    override fun getIntentBundle(intent: Intent) {
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    companion object {
        fun goToRecentReadActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, RecentReadActivity::class.java))
        }
    }
}
