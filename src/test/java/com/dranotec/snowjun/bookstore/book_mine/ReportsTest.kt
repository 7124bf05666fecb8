/*
 * Tests for the info pages, the reports the app sends to the AppHarness server, and the WeChat
 * login callback activity. The app sends device info, tags and error reports from worker threads,
 * so await polls the server's recorded lists until a condition holds. Tag checks drop the tags
 * recorded before the test, so only new tags count. The error-report test also checks the toast,
 * the analytics log entry, and that the failing screen stays open.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.follow
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.visibleText
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.StartActivity
import com.dranotec.snowjun.bookstore.book_login.ProtocolActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record.BookMineRechargeRecordActivity
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import valnera.jpxs.com.R
import valnera.jpxs.com.wxapi.WXEntryActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportsTest {
    @Before
    fun setUp() {
        AppHarness.connect()
    }

    /** Waits for the reports the app sends from its own worker threads. */
    private fun <T> await(what: () -> List<T>, until: (List<T>) -> Boolean): List<T> {
        // poll repeats the condition until it holds. Idling then finishes main-thread work, and
        // the list is fetched once more so the result includes anything that arrived during the
        // idle.
        AppHarness.poll { until(what()) }
        AppHarness.idle()
        return what()
    }

    @Test
    fun infoPagesShowTheirTextWithBackAndHome() {
        val service = AppHarness.open(CustomerServiceActivity::class.java)
        snap(service, "reports-customer-service")
        assertTrue(visibleText(service).startsWith("联系客服\n遇到充值、阅读或账号问题"))
        // The home button on the customer-service page opens MainActivity at page 1 and closes the
        // page.
        service.findViewById<View>(R.id.commen_view_title_right_home).performClick()
        val main = follow(service)
        assertTrue(main is MainActivity && service.isFinishing)
        assertEquals(1, main.intent.getIntExtra("page", -1))

        val protocol = AppHarness.open(ProtocolActivity::class.java)
        snap(protocol, "reports-protocol")
        assertTrue(visibleText(protocol).startsWith("用户协议\n欢迎使用本书城。"))
        // The protocol page hides the home button. Its left title icon closes the page.
        assertFalse(protocol.findViewById<View>(R.id.commen_view_title_right_home).isShown)
        protocol.findViewById<View>(R.id.commen_view_title_icon_left).performClick()
        assertTrue(protocol.isFinishing)
    }

    @Test
    fun startSendsTag001AndDeviceInfoAndReaderBarSendsTag002() {
        // Idling first lets pending main-thread work run before the device token is read. The
        // token must already be non-empty.
        AppHarness.idle()
        val token = CommenTag.getDeviceToken(app)
        assertTrue(token.isNotEmpty())
        // The tag count before the start screen opens is kept, so the later lists drop older tags
        // and examine only the new ones.
        val tagsBefore = AppHarness.server.tags().size
        var screen: Activity = AppHarness.open(StartActivity::class.java)
        while (screen !is MainActivity) screen = follow(screen, 10000)
        val infos = await({ AppHarness.server.deviceInfos().map(::JSONObject) }) { l -> l.any { it.optString("deviceToken") == token } }
        val info = infos.first { it.optString("deviceToken") == token }
        // The device info sent for this token carries uid 0 and deviceType 1. Once it is sent, the
        // stored send tag is 1.
        assertEquals(listOf(0, 1), listOf(info.getInt("uid"), info.getInt("deviceType")))
        assertEquals(1, CommenTag.getDeviceTokenSendTag(app))
        val tags = await({ AppHarness.server.tags().drop(tagsBefore).map { JSONObject(it).getString("tag") } }) { it.contains("001") }
        assertTrue(tags.toString(), tags.contains("001"))

        val reader = follow(screen) as BookReadActivity
        AppHarness.advance(1000)
        val page = reader.findViewById<View>(R.id.activity_book_read_page)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the page centre, 50 ms apart, make a tap. The tap brings up the
        // reader bar, and tag 002 is expected after it.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.width / 2f, page.height / 2f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.width / 2f, page.height / 2f, 0))
        AppHarness.advance(500)
        snap(reader, "reports-reader-bar")
        val after = await({ AppHarness.server.tags().drop(tagsBefore).map { JSONObject(it).getString("tag") } }) { it.contains("002") }
        assertTrue(after.toString(), after.contains("002"))
    }

    @Test
    fun failedRequestIsReportedWithoutBlockingTheScreen() {
        val uid = AppHarness.login("13800003001").id
        // Adding rechargeLog to AppHarness.broken makes that request fail. The screen then shows a
        // network toast.
        AppHarness.broken += "/index/index/rechargeLog"
        val screen = AppHarness.open(BookMineRechargeRecordActivity::class.java)
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast())
        // A report matches only if its code names rechargeLog and its nested param contains this
        // user's id followed by a comma. Reports from other users' requests therefore don't match.
        val mine = { r: JSONObject -> r.getString("code").contains("rechargeLog") && JSONObject(r.getString("param")).getString("param").contains("\"id\":$uid,") }
        val report = await({ AppHarness.server.errorReports().map(::JSONObject) }) { l -> l.any(mine) }.first(mine)
        assertEquals("网络不可用", JSONObject(report.getString("param")).getString("error"))
        // The failure must also appear in the log under the MobclickAgent tag, as an onEvent entry
        // naming rechargeLog.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg.startsWith("onEvent ") && it.msg.contains("rechargeLog") })
        assertFalse(screen.isFinishing)
        assertTrue(visibleText(screen).startsWith("充值记录"))
    }

    @Test
    fun weChatCanOpenTheLoginCallback() {
        val intent = Intent().setClassName(app.packageName, "${app.packageName}.wxapi.WXEntryActivity")
        // The entry activity is resolved by class name in the app's package and must be exported.
        // Opened directly, it finishes at once.
        assertTrue(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
        assertTrue(AppHarness.open(WXEntryActivity::class.java, intent).isFinishing)
    }
}
