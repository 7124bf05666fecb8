/*
 * Tests BookWarehouseActivity, one list screen that shows four kinds of list, chosen by the
 * BOOK_WAREHOUSE_TYPE extra. The open helper starts it and settles it, rows finds its recycler,
 * and pull drags its SmartRefreshLayout down as a refresh gesture. The tests call route() for a
 * log of the request lines the app sends. Before loads that should fail, they call route(path),
 * and a later route() restores normal replies. With these the tests check which endpoint each kind
 * calls and follow the error, retry, load-more and refresh paths.
 */
package com.dranotec.snowjun.bookstore

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness.drag
import com.dranotec.snowjun.bookstore.AppHarness.find
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.route
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.StoreKit.cell
import com.dranotec.snowjun.bookstore.StoreKit.settle
import com.dranotec.snowjun.bookstore.book_store.book_warehouse.BookWarehouseActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookListsTest {
    @Before
    fun setUp() = AppHarness.connect()

    private fun open(kind: Int) = AppHarness.open(BookWarehouseActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            BookWarehouseActivity::class.java).putExtra(BookWarehouseActivity.BOOK_WAREHOUSE_TYPE, kind)).also { settle() }

    private fun rows(list: BookWarehouseActivity) = find<RecyclerView>(list, R.id.activity_book_warehouse_recyclerView)

    /** A finger pulling the list down from its top. */
    private fun pull(list: BookWarehouseActivity) = drag(find<SmartRefreshLayout>(list, R.id.activity_book_warehouse_recycler), 40f, 60f, 380f)

    @Test
    fun eachListKindShowsItsBooksAndRankingHasBadges() {
        // Each kind 0 to 3 maps to its title text and its request path. The trailing space in the
        // match keeps a short path such as row from also accepting a longer path that starts with
        // it.
        for ((kind, name, path) in listOf(Triple(0, "书库", "listBooks"), Triple(1, "排行榜", "row"), Triple(2, "男生", "maleSeries"), Triple(3, "女生", "nvSeries"))) {
            // A fresh log is taken before each open, so its last line is the request made for this
            // kind.
            val sent = route()
            val list = open(kind)
            assertEquals(name, find<CommenTitleView>(list, R.id.activity_book_warehouse_title).centerText.text.toString())
            assertTrue(sent.last(), sent.last().startsWith("/index/index/$path "))
            val rows = rows(list)
            // The first page of every kind holds six books.
            assertEquals(6, rows.adapter!!.itemCount)
            val badges = (0 until 4).map { rows.cell(it).findViewById<View>(R.id.item_book_list_common_tip).visibility == View.VISIBLE }
            // Only the ranking list (kind 1) shows the badge, and only on its first three rows.
            // For every other kind the expected list is four falses.
            assertEquals(name, List(4) { kind == 1 && it < 3 }, badges)
            if (kind == 3) assertEquals("槐花落满庭", rows.cell(0).findViewById<TextView>(R.id.item_book_list_common_name).text.toString())
            if (kind == 1) snap(list, "store-list-ranking")
        }
    }

    @Test
    fun listLoadsMoreToTheEndRefreshesAndOpensDetail() {
        val list = open(0)
        val rows = rows(list)
        // Scrolling 5000 px reaches the end and loads a second page, which takes the count from 6
        // to 12.
        rows.scrollBy(0, 5000)
        idle()
        assertEquals(12, rows.adapter!!.itemCount)
        // The next load brings nothing new, so the end-of-data toast shows and the count stays at
        // 12.
        rows.scrollBy(0, 5000)
        idle()
        assertEquals("已无最新数据", toast())
        assertEquals(12, rows.adapter!!.itemCount)
        rows.scrollToPosition(0)
        idle()
        // The pull starts at the top, so the list goes back to the first page of six. A
        // translationY of 0 shows the refresh header has retracted.
        pull(list)
        assertEquals(6, rows.adapter!!.itemCount)
        assertEquals(0f, rows.translationY)
        settle()
        snap(list, "store-list-warehouse")
        // Row 1 is book 1002, and tapping it opens that book's detail.
        rows.cell(1).performClick()
        assertEquals("1002", StoreKit.detailOf(list))
    }

    @Test
    fun failedLoadsShowTheErrorViewAndRetry() {
        // Requests to the male list fail from here on, so the first open shows the error text in
        // the loading view.
        route("/index/index/maleSeries")
        val list = open(2)
        val loading = find<LoadingView>(list, R.id.activity_book_warehouse_loading)
        assertEquals("网络链接失败，请检查网络设置", loading.tip.text.toString())
        snap(list, "store-list-error")
        route()
        // With normal replies back, the loading view's retry button reloads the list and hides the
        // view.
        loading.submit.performClick()
        settle()
        assertEquals(View.GONE, loading.visibility)
        assertEquals(6, rows(list).adapter!!.itemCount)

        route("/index/index/maleSeries")
        // When a refresh fails on a list that already has data, the failure shows as a toast.
        pull(list)
        assertEquals("网络不可用", toast())
        // The log taken here counts the maleSeries requests that follow: the retry and the later
        // pull make two.
        val log = route()
        loading.submit.performClick()
        settle()
        assertEquals(View.GONE, loading.visibility)
        assertEquals("the refresh header is gone", 0f, rows(list).translationY)
        pull(list)
        assertEquals("a new pull asks again", 2, log.count { it.startsWith("/index/index/maleSeries") })
    }
}
