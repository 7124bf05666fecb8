/*
 * Robolectric tests drive the reading library through a laid-out PageView and its PageLoader, and
 * through the database helpers for chapters, bookmarks and reading records. Rx io work is swapped
 * for a trampoline scheduler, so saves and queries finish before the next line runs. Work posted
 * to the main looper waits until idle() is called. open() installs a listener that appends every
 * PageLoader callback to the shared events list and every page text to pages. The assertions read
 * the order of those callbacks.
 */
package com.norvatix.snowjun.readviewlibrary

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookRecordBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookChapterHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.BookRecordHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.BookmarkHelper
import com.norvatix.snowjun.readviewlibrary.page.PageLoader
import com.norvatix.snowjun.readviewlibrary.page.PageView
import com.norvatix.snowjun.readviewlibrary.page.TxtChapter
import com.norvatix.snowjun.readviewlibrary.utils.FileUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()
    private val pages = ArrayList<String>()
    /**
     * Paragraph n repeats the phrase n % 3 + 1 times, so lengths cycle through 2, 3 and 1 copies
     * (n=1 gives 2, n=2 gives 3, n=3 gives 1). This gives pages of uneven text to split.
     */
    private val paragraphs = (1..12).map { n -> "第${n}段" + "灯塔下的小镇雾气很重守灯人每晚点灯".repeat(n % 3 + 1) }

    @Before
    fun setUp() {
        // Runs io-scheduled work on the calling thread, so blockingFirst and the async saves
        // complete in order. tearDown resets the handler so it does not leak into other tests.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Runs what is queued on the main looper; the tests call it after skipToChapter, before
     * asserting on its effects.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The link holds the book id and the index, so a load event names exactly which chapter was
     * requested, for example the link ending in s1/1.
     */
    private fun chapters(bookId: String, vararg titles: String) = titles.mapIndexed { i, t ->
        BookChapterBean().apply { this.bookId = bookId; title = t; link = "https://books.example/$bookId/$i" }
    }

    /** A 320x470 page view with a book of [cached] chapters whose text is already in the cache. */
    private fun open(bookId: String, chapterCount: Int, cached: Int = chapterCount): Pair<PageView, PageLoader> {
        // Only indices below cached get a chapter file. With cached=1, chapter 1 has no text, and
        // statusHandling relies on that.
        for (i in 0 until cached) FileUtils.getChapterFile(app, bookId, i).writeText(paragraphs.joinToString("\n"))
        val view = PageView(app)
        val loader = view.getPageLoader(app, false)
        loader.setOnPageChangeListener(object : PageLoader.OnPageChangeListener {
            override fun onCategoryFinish(chapters: List<TxtChapter>) { events += "category:${chapters.size}" }
            override fun onChapterChange(pos: Int) { events += "chapter:$pos" }
            override fun onLoadChapter(chapters: List<TxtChapter>, pos: Int) { events += "load:${chapters[0].link}" }
            override fun onPageChange(pos: Int, content: String) { events += "page:$pos"; pages += content }
            override fun onPageCountChange(count: Int) { events += "count:$count" }
            override fun onPageErrorClik() { events += "errorClick" }
            override fun onPageError() { events += "error" }
        })
        // Gives the view its size before the book is opened.
        view.layout(0, 0, 320, 470)
        loader.openBook(CollBookBean().apply { _id = bookId; bookChapters = chapters(bookId, *Array(chapterCount) { "第${it + 1}章" }) })
        return view to loader
    }

    /**
     * Reads the most recent page count. Kotlin's last throws NoSuchElementException if no count
     * event was recorded yet.
     */
    private fun count() = events.last { it.startsWith("count:") }.substringAfter(':').toInt()

    // pagination: callbacks in order, pages hold the whole text, bigger text gives more pages
    @Test
    fun pagination() {
        val (_, loader) = open("p1", 2)
        // count() is read while building the expected list, after the events exist, so this checks
        // the order and number of callbacks, not the count value.
        assertEquals(listOf("category:2", "chapter:0", "count:${count()}", "page:0"), events)
        assertTrue(count() > 1)
        // Page 0 is already in pages from opening; visiting 1 to count-1 adds the rest, so pages
        // ends up with every page in order.
        for (i in 1 until count()) loader.skipToPage(i)
        // The test expects newlines dropped and each paragraph indented by two ideographic spaces,
        // so the joined pages equal the whole chapter.
        assertEquals(paragraphs.joinToString("") { "\u3000\u3000" + it }, pages.joinToString(""))
        val normal = count()
        // Relies on setTextSize emitting a new count event. Larger glyphs fit fewer characters per
        // page.
        loader.setTextSize(40)
        assertTrue(count() > normal)
        loader.setTextSize(12)
        assertTrue(count() < normal)
    }

    // chapters keep their order; saving a book's chapters again replaces them and leaves other books alone
    @Test
    fun chapterOrder() {
        val helper = BookChapterHelper.getsInstance(app)
        helper.saveBookChaptersWithAsync(chapters("c1", "甲", "乙", "丙", "丁"))
        helper.saveBookChaptersWithAsync(chapters("c2", "子"))
        assertEquals(listOf("甲", "乙", "丙", "丁"), helper.findBookChaptersInRx("c1").blockingFirst().map { it.title })
        helper.saveBookChaptersWithAsync(chapters("c1", "一", "二"))
        assertEquals(listOf("一", "二"), helper.findBookChaptersInRx("c1").blockingFirst().map { it.title })
        assertEquals(listOf("子"), helper.findBookChaptersInRx("c2").blockingFirst().map { it.title })
    }

    // two bookmarks with the same id never overwrite each other; removal is per book
    @Test
    fun bookmarkKeys() {
        val helper = BookmarkHelper.getsInstance(app)
        for ((book, text) in listOf("m1" to "第一处", "m1" to "第二处", "m2" to "别的书")) {
            // Every bookmark is saved with id 0. The test expects both m1 entries to survive, in
            // save order, rather than the second replacing the first.
            helper.saveBookmark(BookmarkBean().apply { id = 0; bookId = book; bookContent = text })
        }
        assertEquals(listOf("第一处", "第二处"), helper.findBookmarkInRx("m1").blockingFirst().map { it.bookContent })
        helper.removeBookmark("m1")
        assertTrue(helper.findBookmarkInRx("m1").blockingFirst().isEmpty())
        assertEquals(1, helper.findBookmarkInRx("m2").blockingFirst().size)
    }

    // records: most recent first, one per book; the saved chapter and page are restored on open
    @Test
    fun recordOrder() {
        val helper = BookRecordHelper.getsInstance(app)
        // Saved r1 then r2. The later saveRecord on r1 must move it to the front without
        // duplicating it, giving the expected r1, r2.
        for (book in listOf("r1", "r2")) helper.saveRecordBook(BookRecordBean().apply { bookId = book })
        val (_, loader) = open("r1", 3)
        loader.skipToChapter(2)
        // Lets the chapter switch finish before the page jump, so page 1 refers to chapter 2.
        idle()
        loader.skipToPage(1)
        loader.saveRecord()
        assertEquals(listOf("r1", "r2"), helper.findAllRecord().map { it.bookId })
        var restored = -1
        // Same 320x470 size as open(), so pagination matches and page 1 exists again.
        val again = PageView(app).apply { layout(0, 0, 320, 470) }.getPageLoader(app, false)
        again.setOnLastTimeReadChapterListener(object : PageLoader.OnLastTimeReadChapterListener {
            override fun onLastTimeChapter(chapterPos: Int) { restored = chapterPos }
        })
        again.openBook(CollBookBean().apply { _id = "r1"; bookChapters = chapters("r1", "一", "二", "三") })
        assertEquals(2, restored)
        assertEquals(1, again.getPagePos())
    }

    // status: an uncached chapter asks for loading (status 1), an error page tap asks for a reload, status 7 stays until a new load
    @Test
    fun statusHandling() {
        val (view, loader) = open("s1", 2, cached = 1)
        loader.skipToChapter(1)
        idle()
        assertEquals("load:https://books.example/s1/1", events.last())
        assertEquals(PageLoader.STATUS_LOADING, loader.getPageStatus())
        // In the error state a tap reports onPageErrorClik instead of turning a page.
        loader.chapterError()
        val t = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same point and time form a tap at (20, 20).
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20f, 20f, 0))
        assertEquals("errorClick", events.last())
        loader.setStatus(PageLoader.STATUS_PURCHASE)
        // A new width and text size repaginate; the purchase status must survive both.
        view.layout(0, 0, 300, 470)
        loader.setTextSize(30)
        assertEquals(PageLoader.STATUS_PURCHASE, loader.getStatus())
        assertEquals(PageLoader.STATUS_PURCHASE, loader.getPageStatus())
        // Chapter 0 is cached, so loading it leaves the purchase status and reaches STATUS_FINISH.
        loader.skipToChapter(0)
        idle()
        assertEquals(PageLoader.STATUS_FINISH, loader.getStatus())
    }
}
