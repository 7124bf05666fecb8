/*
 * Checks how push messages reach the message list and which screens they open. push builds the
 * intent a push broadcast carries, sends it to the app's own package and idles, so the receiver
 * has stored the message or acted on it before the next step. The list test feeds two messages
 * plus a repeated id, then checks the date headers, the links and the read flags. The notification
 * test checks that a clicked notification starts a book detail in a new task, or a web page. The
 * last test checks the empty state.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.visibleText
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_mine.mine_message.MessageListActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_message.WebViewActivity
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {
    @Before
    fun setUp() = AppHarness.connect()

    /** Delivers a push the way the push service does: a broadcast to the app's receiver. */
    private fun push(action: String, type: String?, id: String, title: String, vararg extra: Pair<String, String>) {
        // setPackage limits the broadcast to this app. The extras bundle carries bookId or url,
        // which decide where the message leads.
        val intent = Intent(action).setPackage(app.packageName)
                .putExtra(PushMessageReceiver.EXTRA_TYPE, type)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_ID, id)
                .putExtra(PushMessageReceiver.EXTRA_TITLE, title)
                .putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "$title 的内容")
                .putExtra(PushMessageReceiver.EXTRA_EXTRA, Bundle().apply { extra.forEach { putString(it.first, it.second) } })
        app.sendBroadcast(intent)
        AppHarness.idle()
    }

    @Test
    fun pushedMessagesAreListedUnderTheirDateAndMoreOpensBookOrPage() {
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.TYPE_PASS_THROUGH, "m1", "新书上架", "bookId" to "1003")
        push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, null, "m2", "活动通知", "url" to "https://books.example/notice/2.html")
        // m1 arrives a second time through another action, yet the list must still show it only
        // once.
        push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, null, "m1", "新书上架", "bookId" to "1003")
        val screen = AppHarness.open(MessageListActivity::class.java)
        advance(100)
        snap(screen, "messages-list")
        val list = screen.findViewById<RecyclerView>(R.id.activity_message_list_recycler)
        val rows = Mine.rows(list)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The rows come out m2 first and then m1, and only the first row under a date shows that
        // date.
        assertEquals(listOf("$today 活动通知 活动通知 的内容 查看详情 >", "新书上架 新书上架 的内容 查看详情 >"), rows)
        assertFalse(visibleText(screen).contains("暂无消息"))
        // scrolling back up binds the first row after the second: it keeps its date
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding position 1 and then position 0 into one holder mimics reuse when scrolling up.
        // The date must be visible again, so binding has to set the date's visibility for every
        // position.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.item_message_date).visibility)

        // Row 0 has a url, so its link opens WebViewActivity, which loads that url. Row 1 has
        // bookId 1003, so its link opens the book detail.
        list.getChildAt(0).findViewById<View>(R.id.item_message_more).performClick()
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        val web = AppHarness.open(WebViewActivity::class.java, page)
        assertEquals("https://books.example/notice/2.html", shadowOf(web.findViewById<WebView>(R.id.activity_web_view_web)).lastLoadedUrl)

        list.getChildAt(1).findViewById<View>(R.id.item_message_more).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1003", detail.getStringExtra(BookDetailActivity.BOOK_DETAIL_ID))
        // Opening both messages marks every stored message read.
        assertTrue(PushMessageHelper.getsInstance(app).findAllMessages().all { it.isRead })
    }

    @Test
    fun tappedNotificationOpensItsBookInANewTaskOrItsPage() {
        // A clicked notification opens its target at once from the application context, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK. The book id is also stored for
        // CommenTag.getNotificationBook.
        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED, "n1", "限时免费", "bookId" to "1005")
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(BookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1005", detail.getStringExtra(BookDetailActivity.BOOK_DETAIL_ID))
        assertTrue(detail.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("1005", CommenTag.getNotificationBook(app))

        push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED, "n2", "公告", "url" to "https://books.example/notice/3.html")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://books.example/notice/3.html", page.getStringExtra(WebViewActivity.WEB_VIEW_URL))
        // The stored messages list n2 before n1, and both are marked read.
        assertEquals(listOf("n2" to true, "n1" to true), PushMessageHelper.getsInstance(app).findAllMessages().map { it.messageId to it.isRead })
    }

    @Test
    fun noMessageShowsTheEmptyState() {
        // With no pushes, the empty text shows and the list is not shown.
        val screen = AppHarness.open(MessageListActivity::class.java)
        snap(screen, "messages-empty")
        assertTrue(visibleText(screen).contains("暂无消息"))
        assertFalse(screen.findViewById<View>(R.id.activity_message_list_recycler).isShown)
    }
}
