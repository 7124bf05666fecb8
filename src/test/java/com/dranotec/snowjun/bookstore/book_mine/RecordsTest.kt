/*
 * Tests for the recharge-record, consumption-record and recent-read screens, plus the Mine
 * helpers. Mine builds purchase history at the server by recharging and then fetching VIP chapter
 * content, and it reads list rows as joined shown texts. AppHarness.route with paths makes those
 * endpoints fail until route() is called with none, which the paging and retry checks depend on.
 * AppHarness.advance moves the clock so that loads can finish before a test reads the lists.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.drag
import com.dranotec.snowjun.bookstore.AppHarness.follow
import com.dranotec.snowjun.bookstore.AppHarness.next
import com.dranotec.snowjun.bookstore.AppHarness.recharge
import com.dranotec.snowjun.bookstore.AppHarness.route
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.visibleText
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.StartActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_consumption.ConsumptionRecordActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recent_read.RecentReadActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record.BookMineRechargeRecordActivity
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

/** For the mine screens' tests: bought chapters set up at the server, the rows of a list, a tap on a shown text. */
internal object Mine {
    /** Eleven bought chapters of five books, one more than a page of records. */
    fun buyEleven(uid: Int) {
        // A paid Alipay recharge of 1000 funds the purchases. The chapters bought are 3 + 2 + 2 +
        // 3 + 1 = 11, one more than the 10 rows the chapter tab loads at first.
        AppHarness.recharge(uid, 1000, wechat = false)
        read(uid, "1001", 2, 3, 4)
        read(uid, "1002", 2, 3)
        read(uid, "1003", 2, 3)
        read(uid, "1004", 2, 3, 4)
        read(uid, "1005", 2)
    }

    /** Reads the VIP chapters of a book in order: the server deducts each price and records it. */
    fun read(uid: Int, bookId: String, vararg chapters: Int) = chapters.forEach {
        // Every purchase must return code 200. A failed purchase therefore stops the setup here
        // instead of showing up later as a wrong count.
        assertEquals(200, AppHarness.post("/index/index/chapterContent?bookid=$bookId&chapter=$it", """{"id":$uid,"bookid":"$bookId"}""").getInt("code"))
    }


    /**
     * Only the recycler's attached children are read, meaning the rows currently laid out, not
     * every adapter item. Each row is its shown texts joined by spaces and trimmed.
     */
    fun rows(recycler: RecyclerView): List<String> = (0 until recycler.childCount).map { i ->
        AppHarness.shownTexts(recycler.getChildAt(i)).joinToString(" ") { it.text }.trim()
    }

    /**
     * Clicks the first shown text on the whole window that equals the given text exactly. If none
     * matches, it fails and names the activity class.
     */
    fun click(activity: Activity, text: String) {
        (AppHarness.shownTexts(activity.window.decorView).firstOrNull { it.text.toString() == text }
                ?: error("no \"$text\" on ${activity.javaClass.simpleName}")).performClick()
        // Idling lets the click's main-thread work finish before the caller checks anything.
        AppHarness.idle()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordsTest {
    @Before
    fun setUp() = AppHarness.connect()

    @Test
    fun rechargeRecordsListPaidOrdersNewestFirst() {
        val uid = AppHarness.login("13800002501").id
        // Two paid recharges, of 300 and 600, and one unpaid recharge of 100 are set up.
        recharge(uid, 300, wechat = false)
        recharge(uid, 600, wechat = true)
        recharge(uid, 100, wechat = false, pay = false)
        val screen = AppHarness.open(BookMineRechargeRecordActivity::class.java)
        advance(100)
        snap(screen, "records-recharge")
        val rows = Mine.rows(screen.findViewById(R.id.activity_book_mine_recharge_record_recycler))
        // The unpaid order is not listed, so only the two paid ones remain.
        assertEquals(2, rows.size)
        // Newest first: the WeChat 600 shows as "+6" in the first row, and the Alipay 300 as "+3"
        // in the second.
        assertTrue(rows[0], rows[0].startsWith(screen.getString(R.string.mine_recharge_pay_wechat)) && rows[0].endsWith("+6"))
        assertTrue(rows[1], rows[1].startsWith(screen.getString(R.string.mine_recharge_pay_alipay)) && rows[1].endsWith("+3"))
    }

    @Test
    fun noRechargeShowsEmptyStateThatGoesToTheStore() {
        AppHarness.login("13800002502")
        val screen = AppHarness.open(BookMineRechargeRecordActivity::class.java)
        advance(100)
        snap(screen, "records-recharge-empty")
        assertTrue(visibleText(screen).contains("听说充值看书可以提升魅力哦~"))
        Mine.click(screen, "去书城")
        val main = follow(screen)
        assertTrue(main is MainActivity && screen.isFinishing)
        // The store button opens MainActivity with a "page" extra of 1 and closes the records
        // screen.
        assertEquals(1, main.intent.getIntExtra("page", -1))
    }

    @Test
    fun chapterTabPagesRefreshesAndBookTabSumsPerBook() {
        val uid = AppHarness.login("13800002601").id
        Mine.buyEleven(uid)
        val screen = AppHarness.open(ConsumptionRecordActivity::class.java)
        advance(100)
        snap(screen, "records-consumption-chapter")
        val list = screen.findViewById<RecyclerView>(R.id.fragment_consumption_list)
        // The first page holds 10 of the 11 purchases.
        assertEquals(10, list.adapter!!.itemCount)
        val first = Mine.rows(list)[0]
        // The last purchase is chapter index 2 of book 1005, listed first at a price of 20.
        assertTrue(first, first.startsWith("第七号列车 第三章") && first.endsWith("-20"))
        // While the consume endpoint fails, scrolling to the end loads nothing more, and the count
        // stays at 10.
        route("/index/index/consume")
        list.scrollBy(0, 10000)
        advance(100)
        assertEquals(10, list.adapter!!.itemCount)
        route()
        // After route() restores the endpoint, an upward drag (400 to 210 to 20) on the refresh
        // layout loads the second page, bringing the count to 11.
        drag(screen.findViewById(R.id.fragment_consumption_refresh), 400f, 210f, 20f)
        assertEquals(11, list.adapter!!.itemCount)

        // This buys chapter index 3 of book 1005. The list is then scrolled to the top and dragged
        // downward (20 to 400), which reloads only the first page of 10, now headed by that new
        // purchase.
        Mine.read(uid, "1005", 3)
        list.scrollBy(0, -10000)
        drag(screen.findViewById(R.id.fragment_consumption_refresh), 20f, 210f, 400f)
        assertEquals(10, list.adapter!!.itemCount)
        val refreshed = Mine.rows(list)[0]
        assertTrue(refreshed, refreshed.startsWith("第七号列车 第四章"))

        val tabs = screen.findViewById<TabLayout>(R.id.activity_consumption_record_tab)
        assertEquals("单本记录", tabs.getTabAt(1)!!.text)
        // The book tab sums purchases per book. It shows one row for each of the five books, and
        // one of those rows must total -65.
        tabs.getTabAt(1)!!.select()
        advance(500)
        snap(screen, "records-consumption-book")
        val books = Mine.rows(screen.findViewById(R.id.fragment_consumption_book_list))
        assertEquals(5, books.size)
        assertTrue(books.toString(), books.any { it.startsWith("星港夜航") && it.endsWith("-65") })
    }

    @Test
    fun leavingBeforeTheRecordsArriveIsHarmless() {
        Mine.buyEleven(AppHarness.login("13800002603").id)
        // The test only requires that opening, closing and AppHarness.landed complete without
        // throwing. Here the book-records reply is held with late.
        AppHarness.late("/index/index/bookConsume")
        AppHarness.close(AppHarness.open(ConsumptionRecordActivity::class.java))
        AppHarness.landed()

        AppHarness.connect()
        val screen = AppHarness.open(ConsumptionRecordActivity::class.java)
        // In the second round a failing, held consume reply is set up. Scrolling to the end is
        // meant to ask for a second page just before the screen closes.
        AppHarness.late("/index/index/consume", fail = true)
        screen.findViewById<RecyclerView>(R.id.fragment_consumption_list).scrollBy(0, 10000)
        AppHarness.close(screen)
        AppHarness.landed()
    }

    @Test
    fun consumptionErrorOffersRetryAndNoPurchaseShowsEmpty() {
        AppHarness.login("13800002602")
        // Both record endpoints fail, so the chapter tab shows the error text of its loading view.
        route("/index/index/consume", "/index/index/bookConsume")
        val screen = AppHarness.open(ConsumptionRecordActivity::class.java)
        advance(100)
        snap(screen, "records-consumption-error")
        val chapterTab = screen.findViewById<View>(R.id.fragment_consumption_loading)
        assertTrue(visibleText(screen).contains("网络链接失败，请检查网络设置"))
        route()
        // Once route() clears the failures, the retry button reloads the list. The new user has no
        // purchases, so the empty state appears.
        chapterTab.findViewById<View>(R.id.view_loading_submit).performClick()
        advance(100)
        assertTrue(visibleText(screen).contains("不看书就浑身难受，快去买本书吧"))
        Mine.click(screen, "去书城")
        assertTrue(AppHarness.started(screen)!!.component!!.className == MainActivity::class.java.name && screen.isFinishing)
    }

    @Test
    fun recentReadListsReadShelfBooksAndReopensTheReader() {
        var screen: Activity = AppHarness.open(StartActivity::class.java)
        // The test follows each started activity from StartActivity, passing 10000 to follow,
        // until MainActivity is reached. MainActivity then starts the reader on its own.
        while (screen !is MainActivity) screen = follow(screen, 10000)
        val reader = follow(screen) as BookReadActivity
        advance(1000)
        AppHarness.close(reader)
        val shelf = CollBookHelper.getsInstance(screen).findAllBooks()
        // The book that was read is found on the shelf by the book id stored in the reader
        // intent's "bundle" extra.
        val readBook = shelf.first { it._id == reader.intent.getBundleExtra("bundle")!!.getString(BookReadActivity.EXTRA_BOOK_ID) }
        val recent = AppHarness.open(RecentReadActivity::class.java)
        advance(100)
        snap(recent, "records-recent")
        val rows = Mine.rows(recent.findViewById(R.id.activity_recent_read_recycler))
        // The shelf holds more than one book, yet only the book actually read is listed.
        assertTrue(shelf.size > 1)
        assertEquals(1, rows.size)
        assertTrue(rows[0], rows[0].contains(readBook.title))
        recent.findViewById<RecyclerView>(R.id.activity_recent_read_recycler).getChildAt(0).performClick()
        // Clicking the row must start the reader and close the recent-read screen.
        next(recent, BookReadActivity::class.java)
        assertTrue(recent.isFinishing)
    }

    @Test
    fun noReadingRecordShowsEmptyStateThatGoesToTheStore() {
        // With no login and nothing read, the empty state is shown and the recycler is hidden.
        val screen = AppHarness.open(RecentReadActivity::class.java)
        snap(screen, "records-recent-empty")
        assertTrue(visibleText(screen).contains("还没有阅读记录"))
        assertFalse(screen.findViewById<View>(R.id.activity_recent_read_recycler).isShown)
        Mine.click(screen, "去书城逛逛")
        val main = follow(screen)
        assertTrue(main is MainActivity && screen.isFinishing)
        assertEquals(1, main.intent.getIntExtra("page", -1))
    }
}
