/*
 * Drives the book detail screen and its chapter catalog against the server that AppHarness.connect
 * sets up before each test. The detail helper opens BookDetailActivity for one book id and settles
 * it, so the rows are bound before any assertion reads them. The first test goes through the title
 * fields, the related-books strip, the expandable intro, adding to the shelf twice, and the links
 * to the reader, another detail and comment editing. The second test checks how catalog rows are
 * coloured, that the chapters are also stored locally, and that tapping a row opens the reader at
 * that chapter.
 */
package com.dranotec.snowjun.bookstore

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.find
import com.dranotec.snowjun.bookstore.AppHarness.follow
import com.dranotec.snowjun.bookstore.AppHarness.next
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.text
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.StoreKit.cell
import com.dranotec.snowjun.bookstore.StoreKit.settle
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookCommentEditActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog.BookCatalogActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.norvatix.snowjun.expandableviewlibrary.ExpandableTextView
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookChapterHelper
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookDetailTest {
    @Before
    fun setUp() = AppHarness.connect()

    private fun detail(id: String): BookDetailActivity {
        // The id reaches the activity only through the BOOK_DETAIL_ID extra, and the activity's
        // lookup of that id is what every later assertion reads.
        val screen = AppHarness.open(BookDetailActivity::class.java, Intent(app, BookDetailActivity::class.java).putExtra(BookDetailActivity.BOOK_DETAIL_ID, id))
        // Settling before returning lets callers read bound views instead of the loading state.
        settle()
        return screen
    }

    @Test
    fun detailShowsTheBookAndAddsItToTheShelfOnce() {
        val d = detail("1012")
        assertEquals("织梦师", d.text(R.id.item_book_detail_title_name))
        assertEquals("类型：幻想", d.text(R.id.item_book_detail_title_type))
        assertEquals("状态：连载中", d.text(R.id.item_book_detail_title_status))
        assertEquals("章节目录 ·共5章", d.text(R.id.item_book_detail_title_total))
        assertEquals("最新章节：第五章 灯", d.text(R.id.item_book_detail_title_new))
        val related = find<ViewGroup>(d, R.id.item_book_detail_title_book_list)
        // Book 1012 has four related books. The same count after the rebind below shows the strip
        // is rebuilt and not appended to, which would give eight.
        assertEquals(4, related.childCount)
        // the recycler binds the title row again (scrolled off and back): still four related books
        val list = find<RecyclerView>(d, R.id.activity_book_detail_recyclerView)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding position 0 again on its existing holder is what happens when the title row
        // scrolls off and back.
        adapter.bindViewHolder(list.findViewHolderForAdapterPosition(0)!!, 0)
        assertEquals(4, related.childCount)
        val intro = find<ExpandableTextView>(d, R.id.item_book_detail_title_expandable)
        // Child 1 of the ExpandableTextView is taken as its toggle label, whose caption flips
        // between the collapsed and expanded texts.
        val more = intro.getChildAt(1) as TextView
        // The height is taken before the click so it can be compared with the height after idle
        // has run the new layout.
        val collapsed = intro.height
        assertEquals("展开", more.text.toString())
        snap(d, "store-detail")
        more.performClick()
        AppHarness.idle()
        assertEquals("收起", more.text.toString())
        assertTrue(intro.height > collapsed)
        // Scrolling 300 px brings more of the expanded intro into the frame for the second
        // snapshot.
        list.scrollBy(0, 300)
        snap(d, "store-detail-expanded")

        // This test observer counts String events on bus code 83, the shelf reload signal. The
        // first add must send one, and the repeated add must send none, so the count stays at 1.
        val shelfReloads = RxBus.getInstance().toObservable(83, String::class.java).test()
        d.tap(R.id.item_book_detail_title_add)
        assertEquals("已添加至书架", toast())
        assertEquals("织梦师", CollBookHelper.getsInstance(d).findBookById("1012").title)
        shelfReloads.assertValueCount(1)
        // The second tap finds the book already stored, so it shows a different toast and posts no
        // new bus event.
        d.tap(R.id.item_book_detail_title_add)
        assertEquals("已在书架中", toast())
        shelfReloads.assertValueCount(1)

        d.tap(R.id.item_book_detail_title_read)
        // next returns the intent that started BookReadActivity. The book travels inside a Bundle
        // extra named bundle.
        val book = next(d, BookReadActivity::class.java).getBundleExtra("bundle")!!
        assertEquals("1012", (book.getSerializable(BookReadActivity.EXTRA_COLL_BOOK) as CollBookBean)._id)
        // The detail screen passes EXTRA_IS_COLLECTED as false here, even though the book was
        // added to the shelf above.
        assertFalse(book.getBoolean(BookReadActivity.EXTRA_IS_COLLECTED))
        // The first related book is 1007, which StoreKit.detailOf reads back from the detail
        // screen that was started.
        related.getChildAt(0).performClick()
        assertEquals("1007", StoreKit.detailOf(d))
        d.tap(R.id.item_book_detail_title_book_edit)
        val edit = follow(d)
        assertTrue(edit is BookCommentEditActivity)
        snap(edit, "store-comment-edit")
        edit.tap(R.id.activity_book_comment_edit_black)
        // The back control on the comment editor finishes only that activity.
        assertTrue(edit.isFinishing)
    }

    @Test
    fun catalogMarksVipChaptersKeepsThemAndOpensTheReaderAtOne() {
        val d = detail("1001")
        // Tapping the chapter-count line opens the catalog.
        d.tap(R.id.item_book_detail_title_total)
        val catalog = follow(d) as BookCatalogActivity
        val rows = find<RecyclerView>(catalog, R.id.activity_book_tab_recycler)
        // The first five rows are read as TextViews. Only four titles are pinned here; the fifth
        // is still checked by colour and against the stored list.
        val titles = (0 until 5).map { (rows.cell(it) as TextView).text.toString() }
        assertEquals(listOf("第一章 停泊", "第二章 旧信号", "第三章 离港", "第四章 采矿带"), titles.take(4))
        val grey = Color.parseColor("#999999")
        // Chapters 3 to 5 are drawn in #999999, the VIP marking, and chapters 1 and 2 are not.
        assertEquals(listOf(false, false, true, true, true), (0 until 5).map { (rows.cell(it) as TextView).currentTextColor == grey })
        // Opening the catalog stores the chapters: the saved titles for 1001 equal the five rows
        // shown, in the same order.
        assertEquals(titles, BookChapterHelper.getsInstance(d).findBookChaptersInRx("1001").blockingFirst().map { it.title })
        snap(catalog, "store-catalog")

        // Row 1 opens the reader with positionChapter 1, so the row index is passed through
        // unchanged as a zero-based chapter index.
        rows.cell(1).performClick()
        val read = follow(catalog) as BookReadActivity
        assertEquals(1, read.positionChapter)
        snap(read, "store-catalog-reader")
    }
}
