/*
 * Robolectric tests of the reader: a shelf book read from its local chapters, the catalog and
 * bookmark drawer, the reading settings, a locked VIP chapter, and the chapter purchase screen.
 * Every screen is started from one plain host activity and picked up with AppHarness.follow(host).
 * Helpers build touches on the page view from fractions of its size, call seek bar listeners the
 * way a drag would, lay out a catalog recycler to get one row, and advance the clock while drawing
 * so the drawer can slide. Settings are checked both on the views and in ReadSettingManager.
 */
package com.dranotec.snowjun.bookstore.book_reader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.book_login.LoginActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.BookMineEchargeActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookChapterHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.norvatix.snowjun.readviewlibrary.page.PageLoader
import com.norvatix.snowjun.readviewlibrary.utils.ReadSettingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import valnera.jpxs.com.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    /**
     * The host is built on first use and serves only as the activity that starts the reader or the
     * purchase screen.
     */
    private val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun setUp() = AppHarness.connect()

    /**
     * The open function must start the reader from the host. The cast fails if the host started
     * anything else.
     */
    private fun reader(open: (Activity) -> Unit): BookReadActivity {
        open(host)
        return AppHarness.follow(host) as BookReadActivity
    }

    private fun book(id: String, title: String) = CollBookBean().apply { _id = id; this.title = title; author = ""; shortIntro = "" }

    /**
     * fx and fy are fractions of the page size: 0.5, 0.5 is the centre, and 0.9, 0.5 is near the
     * right edge. Down and up share the time t and the same point, so they form a tap.
     */
    private fun tap(r: BookReadActivity, fx: Float, fy: Float) {
        val page = r.findViewById<View>(R.id.activity_book_read_page)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, action, page.width * fx, page.height * fy, 0))
        }
        idle()
    }

    /**
     * The listener is called directly, as during a user drag: start tracking, a change with
     * fromUser true, then stop tracking.
     */
    private fun seek(r: BookReadActivity, id: Int, progress: Int) {
        val bar = r.findViewById<SeekBar>(id)
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onProgressChanged(bar, progress, true)
        listener.onStopTrackingTouch(bar)
        idle()
    }

    /**
     * The recycler is measured and laid out at exactly 300 by 400 so that it binds view holders.
     * The index must be among the rows bound in that space, or the !! fails on null.
     */
    private fun row(a: Activity, recyclerId: Int, index: Int): TextView {
        val recycler = a.findViewById<RecyclerView>(recyclerId)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 300, 400)
        return recycler.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.item_book_catalog_content)
    }

    /** Lets the drawer slide: advances the clock and draws the screen, as frames would. */
    private fun settle(a: Activity) {
        // The decor view must already have a non-zero size, because createBitmap rejects a zero
        // width or height.
        val root = a.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Ten steps of 100 ms, each followed by a draw, give the drawer one second of frames.
        repeat(10) { advance(100); root.draw(canvas) }
        idle()
    }

    // a shelf book opens from its local chapters, pages, changes chapters, seeks, and reopens where it was left
    @Test
    fun readShelfBook() {
        // Book 1004 and two chapters are saved locally. The chapter links carry the chapter
        // indexes 0 and 1.
        CollBookHelper.getsInstance(app).saveBook(book("1004", "北境守灯人"))
        BookChapterHelper.getsInstance(app).saveBookChaptersWithAsync(listOf("第一章 长夜", "第二章 灯油").mapIndexed { i, t ->
            BookChapterBean().apply { bookId = "1004"; title = t; link = "https://api.bookstore.example/index/index/chapterContent?bookid=1004&chapter=$i" }
        })
        val r = reader { BookReadActivity.goToBookReadActivity(it, "1004", true) }
        assertEquals(0, r.positionChapter)
        assertTrue(r.pageTotal >= 2)
        assertTrue(r.contentTag, r.contentTag.contains("北境的夜已经持续了三百年"))
        snap(r, "reader-page")
        // At chapter 0, the previous-page button shows the no-previous-chapter toast.
        r.tap(R.id.activity_book_read_last_page)
        assertEquals("已经没有上一章了", ShadowToast.getTextOfLatestToast())
        r.tap(R.id.activity_book_read_next_page)
        assertEquals(1, r.positionChapter)
        // Going back a page and forward again stays in chapter 1.
        r.tap(R.id.activity_book_read_last_page)
        r.tap(R.id.activity_book_read_next_page)
        assertEquals(1, r.positionChapter)
        // At the last chapter, the next-page button shows the no-next-chapter toast.
        r.tap(R.id.activity_book_read_next_page)
        assertEquals("已经没有下一章了", ShadowToast.getTextOfLatestToast())
        seek(r, R.id.activity_book_read_progress, r.pageTotal - 1)
        assertEquals(r.pageTotal - 1, r.mPageLoader!!.getPagePos())
        AppHarness.close(r)
        // Reopening the book returns to chapter 1 and to the last page the seek reached.
        val again = reader { BookReadActivity.goToBookReadActivity(it, "1004", true) }
        assertEquals(1, again.positionChapter)
        assertEquals(r.pageTotal - 1, again.mPageLoader!!.getPagePos())
        snap(again, "reader-reopened")
    }

    // the drawer lists chapters and bookmarks; a chapter or a bookmark jumps there, scaled after a text size change
    @Test
    fun catalogAndBookmarks() {
        // Book 1004 is opened as a new CollBookBean at chapter -1, not from the shelf saved by the
        // first test.
        val r = reader { BookReadActivity.goToBookReadActivity(it, "", book("1004", "北境守灯人"), false, -1) }
        // Large text gives more pages. The bookmark is placed on the last page, and its content is
        // kept for the check on the bookmark row.
        r.tap(R.id.view_book_read_setting_text_size_large)
        val large = r.pageTotal
        seek(r, R.id.activity_book_read_progress, large - 1)
        val marked = r.contentTag
        // In the reader, the title's right home button adds a bookmark, which the toast confirms.
        r.tap(R.id.commen_view_title_right_home)
        assertEquals("加入书签", ShadowToast.getTextOfLatestToast())
        // Normal text size shrinks the page count, so the bookmark's page has to be scaled when it
        // is used.
        r.tap(R.id.view_book_read_setting_text_size_normal)
        val drawer = r.findViewById<DrawerLayout>(R.id.activity_book_drawerLayout)
        r.tap(R.id.activity_book_read_setting_catalog)
        settle(r)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // Row index 4 is the fifth chapter. Clicking row 1 then jumps to chapter 1 and closes the
        // drawer.
        assertEquals("第五章 借灯", row(r, R.id.view_book_catalog_catalog_recycler, 4).text)
        row(r, R.id.view_book_catalog_catalog_recycler, 1).performClick()
        settle(r)
        assertEquals(1, r.positionChapter)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        // A second bookmark is added in chapter 1, so the list holds ids 0 and 1.
        r.tap(R.id.commen_view_title_right_home)
        r.tap(R.id.activity_book_read_setting_catalog)
        settle(r)
        r.tap(R.id.view_book_catalog_bookmark)
        snap(r, "reader-bookmarks")
        assertEquals(2, r.findViewById<RecyclerView>(R.id.view_book_catalog_bookmark_recycler).adapter!!.itemCount)
        assertEquals(listOf(0, 1), r.bookmarkList!!.map { it.id }.sorted())
        assertEquals(marked, row(r, R.id.view_book_catalog_bookmark_recycler, 0).text)
        row(r, R.id.view_book_catalog_bookmark_recycler, 0).performClick()
        // At most 100 main-looper tasks are run. If the jump kept queuing work, the looper would
        // never be idle and the check fails.
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue("the bookmark jump keeps reopening the chapter", looper.isIdle)
        assertEquals(0, r.positionChapter)
        // The page is scaled with integer division. For example, a bookmark on page 9 of 10
        // large-text pages, with 6 pages now, lands on 9 * 6 / 10 = 5.
        assertEquals((large - 1) * r.pageTotal / large, r.pagePostion)
    }

    // bar, day/night, text sizes, page modes, backgrounds and brightness
    @Test
    fun readerSettings() {
        val r = reader { BookReadActivity.goToBookReadActivity(it, "", book("1004", "北境守灯人"), false, -1) }
        // A centre tap shows the setting bar.
        tap(r, 0.5f, 0.5f)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.activity_book_read_setting_group).visibility)
        // The day button turns on night mode and changes its own label.
        r.tap(R.id.activity_book_read_setting_day)
        assertEquals("夜晚", r.findViewById<TextView>(R.id.activity_book_read_setting_day).text)
        assertTrue(ReadSettingManager.getInstance(app).isNightMode())
        r.tap(R.id.activity_book_read_setting_set)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.activity_book_read_setting).visibility)
        advance(600)
        snap(r, "reader-settings")
        val normal = r.pageTotal
        // Large text must give more pages than normal, and small text no more than normal. Only
        // the chosen size is marked selected.
        r.tap(R.id.view_book_read_setting_text_size_large)
        assertTrue(r.pageTotal > normal)
        r.tap(R.id.view_book_read_setting_text_size_small)
        assertTrue(r.pageTotal <= normal)
        assertTrue(r.findViewById<View>(R.id.view_book_read_setting_text_size_small).isSelected)
        assertFalse(r.findViewById<View>(R.id.view_book_read_setting_text_size_large).isSelected)
        val swatches = listOf(R.id.view_book_read_bg_ffffff, R.id.view_book_read_bg_eedabe, R.id.view_book_read_bg_fee0e, R.id.view_book_read_bg_d5e6c8, R.id.view_book_read_bg_000000)
        // Swatches are tapped from last to first. Each tap must store its index as the background
        // theme and leave only that swatch selected.
        for ((i, id) in swatches.withIndex().reversed()) {
            r.tap(id)
            assertEquals(i, ReadSettingManager.getInstance(app).getReadBgTheme())
            assertEquals(listOf(i), swatches.indices.filter { r.findViewById<View>(swatches[it]).isSelected })
        }
        r.tap(R.id.view_book_read_setting_page_normal)
        assertEquals(PageLoader.PAGE_MODE_NONE, ReadSettingManager.getInstance(app).getPageMode())
        r.tap(R.id.view_book_read_setting_page_simulation)
        assertEquals(PageLoader.PAGE_MODE_SIMULATION, ReadSettingManager.getInstance(app).getPageMode())
        // Brightness 200 sets the window brightness to 200 / 255, about 0.78, and is stored as
        // 200.
        seek(r, R.id.view_book_read_brightness_seekbar, 200)
        assertEquals(200 / 255f, r.window.attributes.screenBrightness, 0.01f)
        assertEquals(200, ReadSettingManager.getInstance(app).getBrightness())
        // The first centre tap hides the bar. The tap near the right edge then turns to page index
        // 1.
        tap(r, 0.5f, 0.5f)
        tap(r, 0.9f, 0.5f)
        assertEquals(1, r.mPageLoader!!.getPagePos())
        advance(300)
        snap(r, "reader-night-page2")
    }

    // an unpaid VIP chapter locks the page, opens the purchase screen and reloads on a centre tap
    @Test
    fun lockedChapter() {
        val user = AppHarness.login("13900001701")
        // Chapter index 2 of book 1005 is unpaid for this user. The page is locked, and the
        // purchase screen opens with the book and chapter names.
        val r = reader { BookReadActivity.goToBookReadActivity(it, "", book("1005", "第七号列车"), false, 2) }
        assertEquals(PageLoader.STATUS_PURCHASE, r.mPageLoader!!.getStatus())
        val buy = AppHarness.next(r, BuyChapterActivity::class.java)
        assertEquals("第七号列车", buy.getStringExtra(BuyChapterActivity.BUY_BOOK_NAME))
        assertEquals("第三章 红毛线", buy.getStringExtra(BuyChapterActivity.BUY_CHAPTER_NAME))
        snap(r, "reader-locked")
        // Tapping for the next page leaves the reader in the locked chapter 2.
        tap(r, 0.9f, 0.5f)
        assertEquals(PageLoader.STATUS_PURCHASE, r.mPageLoader!!.getStatus())
        assertEquals(2, r.positionChapter)
        // A centre tap shows the bar and opens the purchase screen again.
        tap(r, 0.5f, 0.5f)
        AppHarness.next(r, BuyChapterActivity::class.java)
        snap(r, "reader-bar")
        val name = r.findViewById<TextView>(R.id.activity_book_read_recommend_name).text.toString()
        assertTrue(name.isNotEmpty())
        // The recommended book opens its detail screen, and that screen's text contains the
        // recommended name.
        r.tap(R.id.activity_book_read_recommend_group)
        val detail = AppHarness.follow(r)
        assertTrue(detail is BookDetailActivity)
        advance(1000)
        assertTrue(AppHarness.visibleText(detail).contains(name))
        // VIP is granted until one hour from now, in seconds. A centre tap then reloads the
        // chapter, and its content appears.
        AppHarness.server.grantVip(user.id, System.currentTimeMillis() / 1000 + 3600)
        tap(r, 0.5f, 0.5f)
        assertEquals(PageLoader.STATUS_FINISH, r.mPageLoader!!.getStatus())
        assertTrue(r.contentTag.isNotEmpty())
    }

    // the purchase screen shows book, chapter and balance; its button goes to login for a guest, to recharge for a user
    @Test
    fun buyChapterScreen() {
        // As a guest, the purchase screen shows the book, the chapter and a balance of 0, and its
        // button leads to login.
        BuyChapterActivity.goToBuyChapterActivity(host, "北境守灯人", "第三章 入雾")
        var buy = AppHarness.follow(host)
        val text = AppHarness.visibleText(buy)
        assertTrue(text, text.contains("《北境守灯人》") && text.contains("第三章 入雾") && text.contains("账户余额：0书币"))
        snap(buy, "reader-buy-guest")
        buy.tap(R.id.activity_buy_chapter_chapter_submit)
        AppHarness.next(buy, LoginActivity::class.java)
        // After logging in with a balance of 30, the same button leads to the recharge screen.
        AppHarness.login("13900001801", 30)
        BuyChapterActivity.goToBuyChapterActivity(host, "北境守灯人", "第三章 入雾")
        buy = AppHarness.follow(host)
        assertTrue(AppHarness.visibleText(buy).contains("账户余额：30书币"))
        buy.tap(R.id.activity_buy_chapter_chapter_submit)
        AppHarness.next(buy, BookMineEchargeActivity::class.java)
    }
}
