/*
 * Drives the shelf page of the main screen: opening books, delete mode, reloading on the bus, and
 * the title bar's taps. The shelve helper writes a book together with a reading record and a
 * bookmark, so a delete can be checked to remove all three. The masked helper tells whether a cell
 * shows its delete mask. The single test runs as one sequence, and later steps depend on the state
 * earlier ones leave, such as delete mode being on or off and which books are still stored.
 */
package com.dranotec.snowjun.bookstore

import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.find
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.next
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.StoreKit.cell
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.norvatix.snowjun.readviewlibrary.db.entity.BookRecordBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookRecordHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.BookmarkHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShelfTest {
    @Before
    fun setUp() = AppHarness.connect()

    /** A shelf book with a reading record and a bookmark, as reading it would leave them. */
    private fun shelve(id: String) {
        CollBookHelper.getsInstance(app).saveBook(CollBookBean().apply { _id = id; title = "书$id"; cover = "https://api.bookstore.example/cover/$id.png" })
        BookRecordHelper.getsInstance(app).saveRecordBook(BookRecordBean().apply { bookId = id; chapter = 2 })
        BookmarkHelper.getsInstance(app).saveBookmark(BookmarkBean().apply { bookId = id; bookContent = "书签" })
    }

    private fun RecyclerView.masked(i: Int) = cell(i).findViewById<View>(R.id.item_shelf_delect).visibility == View.VISIBLE

    @Test
    fun shelfOpensBooksAndDeletesThemInDeleteMode() {
        shelve("1001")
        shelve("1002")
        val main = StoreKit.home()
        val pager = find<ViewPager>(main, R.id.main_viewpager)
        main.tap(R.id.main_tab_first)
        advance(1000)
        StoreKit.settle()
        val grid = find<RecyclerView>(main, R.id.fragment_book_shelf_recycler)
        val title = find<CommenTitleView>(main, R.id.fragment_book_shelf_title)
        // The shelf grid has three columns.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals("two books and the add cell", 3, grid.adapter!!.itemCount)
        assertNotNull("a guest still sees the avatar", title.leftIcon.drawable)
        snap(main, "store-shelf")
        // Cell 1 is the second saved book, and it opens the reader marked as collected.
        grid.cell(1).performClick()
        val bundle = next(main, BookReadActivity::class.java).getBundleExtra("bundle")!!
        assertEquals("1002", bundle.getString(BookReadActivity.EXTRA_BOOK_ID))
        assertTrue(bundle.getBoolean(BookReadActivity.EXTRA_IS_COLLECTED))
        title.rightSearch.performClick()
        next(main, SearchActivity::class.java)

        // A long press on one cell turns on delete mode for every book cell.
        grid.cell(0).performLongClick()
        idle()
        assertTrue(grid.masked(0) && grid.masked(1))
        // In delete mode the search button, the add cell and the store tab all do nothing: no
        // activity starts and the pager stays on page 0.
        title.rightSearch.performClick()
        grid.cell(2).performClick()
        main.tap(R.id.main_tab_second)
        assertNull("delete mode ignores search and the add cell", AppHarness.started(main))
        assertEquals("delete mode holds the tabs", 0, pager.currentItem)
        snap(main, "store-shelf-delete")
        // Deleting 1001 removes its shelf entry, its record and its bookmarks. It leaves 1002
        // untouched and keeps delete mode on for the remaining cell.
        grid.cell(0).findViewById<View>(R.id.item_shelf_delect).performClick()
        advance(1000)
        assertNull(CollBookHelper.getsInstance(app).findBookById("1001"))
        assertNull(BookRecordHelper.getsInstance(app).findBookRecordById("1001"))
        assertTrue(BookmarkHelper.getsInstance(app).findBookmarkInRx("1001").blockingFirst().isEmpty())
        assertNotNull(BookRecordHelper.getsInstance(app).findBookRecordById("1002"))
        assertEquals(2, grid.adapter!!.itemCount)
        assertTrue("still in delete mode", grid.masked(0))
        // Deleting the last book leaves only the add cell, a count of 1, and ends delete mode, so
        // the store tab works again.
        grid.cell(0).findViewById<View>(R.id.item_shelf_delect).performClick()
        advance(1000)
        assertEquals(1, grid.adapter!!.itemCount)
        main.tap(R.id.main_tab_second)
        assertEquals("the last delete leaves delete mode", 1, pager.currentItem)

        main.tap(R.id.main_tab_first)
        // A book saved outside the screen appears after bus code 83 is posted, giving two items
        // and no masks.
        shelve("1003")
        RxBus.getInstance().post(83, "")
        advance(1000)
        assertEquals(2, grid.adapter!!.itemCount)
        assertFalse(grid.masked(0))
        // Cell 1 is now the add cell, and tapping it switches to the store page.
        grid.cell(1).performClick()
        idle()
        assertEquals("the add cell goes to the store", 1, pager.currentItem)
        title.leftIcon.performClick()
        idle()
        assertEquals("the avatar goes to mine", 2, pager.currentItem)

        // a title built in code, with no attributes, routes its taps the same way
        var searched = false
        CommenTitleView(main).apply {
            setTitleClikListener(object : CommenTitleView.TitleClikListen {
                override fun onLeftIconClik() {}
                override fun onRightHomeClik() {}
                override fun onRightSearchClik() { searched = true }
            })
            rightSearch.performClick()
        }
        assertTrue(searched)

        // once the main screen is gone its shelf cells no longer follow the bus
        val mask = grid.cell(0).findViewById<View>(R.id.item_shelf_delect)
        AppHarness.close(main)
        RxBus.getInstance().post(84, "")
        idle()
        assertEquals(View.GONE, mask.visibility)
    }
}
