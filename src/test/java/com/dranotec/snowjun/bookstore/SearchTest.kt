/*
 * Tests SearchActivity: the recommended-word tags and their colours, then a query flow that moves
 * through a network error, a retry with results, the empty state and one more query whose row
 * opens a detail. The recommend test reads the tags and checks that a tag opens its book. The
 * query test makes search requests fail at first and uses the shared loading view to check the
 * error, retry and no-results states.
 */
package com.dranotec.snowjun.bookstore

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness.find
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.route
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.StoreKit.cell
import com.dranotec.snowjun.bookstore.StoreKit.names
import com.dranotec.snowjun.bookstore.StoreKit.settle
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    @Before
    fun setUp() = AppHarness.connect()

    @Test
    fun recommendedWordsAreColouredTagsThatOpenTheBook() {
        val search = AppHarness.open(SearchActivity::class.java)
        val group = find<ViewGroup>(search, R.id.activity_search_recommend_group)
        // Only children with click listeners count as tags, so any other child of the group is
        // skipped.
        val tags = (0 until group.childCount).map { group.getChildAt(it) as TextView }.filter { it.hasOnClickListeners() }
        assertEquals(listOf("北境守灯人", "星港夜航", "海边的花店", "第七号列车", "织梦师", "宫墙柳"), tags.map { it.text.toString() })
        // search.colors holds colour resource ids, and each tag's text colour must be one of their
        // resolved values.
        val palette = search.colors.map { search.resources.getColor(it) }
        assertTrue(tags.all { it.currentTextColor in palette })
        snap(search, "store-search")
        // Tag 1 opens the detail of 1001 and also closes the search screen.
        tags[1].performClick()
        assertEquals("1001", StoreKit.detailOf(search))
        assertTrue(search.isFinishing)
    }

    @Test
    fun queryListsResultsOrTheEmptyStateAndRetriesAfterAnError() {
        // Search requests fail until route() is called below, so the first query shows the error
        // view and a toast, and it hides the recommend group.
        route("/index/index/search")
        val search = AppHarness.open(SearchActivity::class.java)
        val box = find<SearchView>(search, R.id.activity_search_search)
        val loading = find<LoadingView>(search, R.id.activity_search_loading)
        val rows = find<RecyclerView>(search, R.id.activity_search_recycler)
        box.setQuery("海", true)
        idle()
        assertEquals(View.GONE, find<View>(search, R.id.activity_search_recommend_group).visibility)
        assertEquals("网络链接失败，请检查网络设置", loading.tip.text.toString())
        assertEquals("网络不可用", toast())

        route()
        loading.submit.performClick()
        settle()
        assertEquals(View.GONE, loading.visibility)
        assertEquals(listOf("海边的花店"), rows.names(R.id.item_book_list_common_name))
        snap(search, "store-search-results")

        // A query with no hits shows the empty message in the same loading view and hides its
        // retry button.
        box.setQuery("不存在的书", true)
        idle()
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals("抱歉，没有找到您搜索的内容~", loading.tip.text.toString())
        assertEquals(View.GONE, loading.submit.visibility)
        snap(search, "store-search-empty")

        // This query returns one book titled 北境守灯人, and its row opens detail 1004.
        box.setQuery("白砚", true)
        settle()
        assertEquals(listOf("北境守灯人"), rows.names(R.id.item_book_list_common_name))
        rows.cell(0).performClick()
        assertEquals("1004", StoreKit.detailOf(search))
    }
}
