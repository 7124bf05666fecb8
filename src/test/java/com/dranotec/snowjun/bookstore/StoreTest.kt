/*
 * Exercises the book store tab of MainActivity against the test server: the home grids and banner,
 * the error view and its retry, the change-batch buttons for each grid, and the shortcuts that
 * open other screens. StoreKit holds the shared helpers. home opens MainActivity and dismisses the
 * update banner, settle alternates short sleeps with idle so cover loads can finish, and the
 * RecyclerView extensions read item views and their name text by adapter position. The tests call
 * route with a path before they expect a network failure, and call it bare to clear that failure
 * and take a request log. Each log line holds a path, a space and a JSON body.
 */
package com.dranotec.snowjun.bookstore

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness.find
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.next
import com.dranotec.snowjun.bookstore.AppHarness.route
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_store.book_warehouse.BookWarehouseActivity
import com.dranotec.snowjun.bookstore.book_views.FlyBanner
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import com.dranotec.snowjun.bookstore.StoreKit.cell
import com.dranotec.snowjun.bookstore.StoreKit.names
import com.dranotec.snowjun.bookstore.StoreKit.settle
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

/** Helpers shared by the store-area tests (shelf, store, lists, search, detail). */
internal object StoreKit {
    /** Gives Glide's own threads time to load covers and hands their results to the screen. */
    fun settle() = repeat(40) { Thread.sleep(25); idle() }

    /** The main screen, with the update banner that the version check shows dismissed. */
    fun home(): MainActivity = AppHarness.open(MainActivity::class.java).also { find<View>(it, R.id.view_update_cancel).performClick() }

    /**
     * Returns the item view bound at adapter position i. The !! throws when that position has no
     * view holder, for example when it is not laid out.
     */
    fun RecyclerView.cell(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    /** The book names a grid or list shows, in order. */
    fun RecyclerView.names(id: Int) = (0 until adapter!!.itemCount).map { cell(it).findViewById<TextView>(id).text.toString() }

    /**
     * Takes the next BookDetailActivity started from the given activity and returns the book id it
     * was given.
     */
    fun detailOf(from: Activity) = next(from, BookDetailActivity::class.java).getStringExtra(BookDetailActivity.BOOK_DETAIL_ID)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreTest {
    @Before
    fun setUp() = AppHarness.connect()

    /**
     * Reads the names from the grid with the given id, taking each cell's item_shelf_name text.
     */
    private fun Activity.grid(id: Int) = find<RecyclerView>(this, id).names(R.id.item_shelf_name)

    /**
     * Grid ids of the week, male and female sections, shared by the tests below.
     */
    private val week = R.id.fragment_book_store_week_recycler
    private val male = R.id.fragment_book_store_male_recycler
    private val female = R.id.fragment_book_store_female_recycler

    @Test
    fun storeHomeShowsBannerAndGridsThatOpenDetails() {
        val main = StoreKit.home()
        settle()
        // The loading view is gone once the store data has arrived and the covers have settled.
        assertEquals(View.GONE, find<View>(main, R.id.fragment_book_store_loading).visibility)
        assertEquals(listOf("北境守灯人", "星港夜航", "第七号列车"), main.grid(week))
        assertEquals(listOf("星港夜航", "山河剑录", "青砖巷的修表人"), main.grid(male))
        assertEquals(listOf("槐花落满庭", "海边的花店", "云上药园"), main.grid(female))
        snap(main, "store-home")
        // Tapping cell 1 of the female grid opens the detail screen for book 1008.
        find<RecyclerView>(main, female).cell(1).performClick()
        assertEquals("1008", StoreKit.detailOf(main))
        // FlyBanner's first child is its ViewPager. It must hold three pages, and tapping the
        // first page view opens book 1004.
        val banner = find<FlyBanner>(main, R.id.fragment_book_store_banner).getChildAt(0) as ViewPager
        assertEquals(3, banner.adapter!!.count)
        banner.getChildAt(0).performClick()
        assertEquals("1004", StoreKit.detailOf(main))

        val title = find<View>(main, R.id.fragment_book_store_title)
        // Each pair is a scroll offset and the title alpha it should give: 100 gives 0.9, 200
        // gives 0.8 and 400 gives 0.6. Scrolling back to 100 must restore 0.9, so the alpha
        // follows the offset and does not ratchet.
        for ((y, alpha) in listOf(200 to 0.8f, 400 to 0.6f, 100 to 0.9f)) {
            find<NestedScrollView>(main, R.id.fragment_book_store_scroll).scrollTo(0, y)
            assertEquals("alpha at $y", alpha, title.alpha, 0.01f)
        }
    }

    @Test
    fun failedStoreLoadShowsErrorAndRetries() {
        // With route set to the root path, the first store load fails, so the loading view shows
        // its network error text and the network toast appears.
        route("/")
        val main = StoreKit.home()
        val loading = find<LoadingView>(main, R.id.fragment_book_store_loading)
        assertEquals("网络链接失败，请检查网络设置", loading.tip.text.toString())
        assertEquals("网络不可用", toast())
        snap(main, "store-home-error")
        // Clearing the route before the retry tap lets the second load succeed, hide the loading
        // view and fill the male grid with three books.
        route()
        loading.submit.performClick()
        idle()
        assertEquals(View.GONE, loading.visibility)
        assertEquals(3, main.grid(male).size)
    }

    @Test
    fun changeBatchReplacesOneGridAtATimeAndCyclesPages() {
        // Picks the change-batch requests out of a log and reads the page number from the JSON
        // after the first space of each line.
        fun pages(log: List<String>) = log.filter { it.startsWith("/index/index/change") }.map { JSONObject(it.substringAfter(' ')).getInt("page") }
        val first = route()
        val main = StoreKit.home()
        val icon = find<View>(main, R.id.fragment_book_store_male_refresh_icon)
        // The first male tap starts a load and spins the refresh icon. A female tap while that
        // load runs must send nothing, so the log holds only page 2 and the female grid keeps its
        // first batch.
        find<View>(main, R.id.fragment_book_store_male_refresh).performClick()
        assertNotNull("spinner while loading", icon.animation)
        main.tap(R.id.fragment_book_store_female_refresh)
        assertNull(icon.animation)
        assertEquals("the female tap during the load sent nothing", listOf(2), pages(first))
        assertEquals(listOf("北境守灯人", "第七号列车", "少年棋手"), main.grid(male))
        assertEquals(listOf("槐花落满庭", "海边的花店", "云上药园"), main.grid(female))

        // With the change path failing, a male tap shows the network toast and stops the spinner.
        route("/index/index/change")
        main.tap(R.id.fragment_book_store_male_refresh)
        assertEquals("网络不可用", toast())
        assertNull(icon.animation)
        val log = route()
        // Three more taps request pages 3, 1 and 2. The failed request did not advance past page
        // 2, and after 3 the page wraps to 1. The batch shown at the end equals the page-2 batch
        // from the first tap.
        repeat(3) { main.tap(R.id.fragment_book_store_male_refresh) }
        assertEquals(listOf(3, 1, 2), pages(log))
        assertEquals(listOf("北境守灯人", "第七号列车", "少年棋手"), main.grid(male))

        // Storing sex 2 makes the week refresh send type 4 and show a different week batch.
        SharedPreUtils.getInstance(main).putInt("share_pre_sex", 2)
        main.tap(R.id.fragment_book_store_week_refresh)
        assertEquals(4, JSONObject(log.last().substringAfter(' ')).getInt("type"))
        assertEquals(listOf("她的天文台", "云上药园", "宫墙柳"), main.grid(week))
        find<NestedScrollView>(main, R.id.fragment_book_store_scroll).scrollTo(0, 380)
        settle()
        snap(main, "store-home-batch")

        // the user leaves before a failed batch reply comes back
        AppHarness.late("/index/index/change", fail = true)
        find<View>(main, R.id.fragment_book_store_male_refresh).performClick()
        AppHarness.close(main)
        AppHarness.landed()
    }

    @Test
    fun shortcutsOpenShelfTabListsAndSearch() {
        val main = StoreKit.home()
        // The store shortcut keeps the main pager on page 0.
        main.tap(R.id.fragment_book_store_store)
        assertEquals(0, find<ViewPager>(main, R.id.main_viewpager).currentItem)
        // Each shortcut opens BookWarehouseActivity with its own type: warehouse 0, ranking 1,
        // male 2 and female 3.
        for ((id, kind) in listOf(R.id.fragment_book_store_warehouse to 0, R.id.fragment_book_store_ranking to 1,
                R.id.fragment_book_store_male to 2, R.id.fragment_book_store_female to 3)) {
            main.tap(id)
            assertEquals(kind, next(main, BookWarehouseActivity::class.java).getIntExtra(BookWarehouseActivity.BOOK_WAREHOUSE_TYPE, -1))
        }
        main.tap(R.id.fragment_book_store_search)
        next(main, SearchActivity::class.java)
    }
}
