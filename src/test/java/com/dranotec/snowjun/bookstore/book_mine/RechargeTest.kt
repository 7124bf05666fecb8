/*
 * Robolectric tests for the recharge screen, the recharge result screen and the WeChat pay
 * callback, run against the AppHarness server. Each test first calls AppHarness.connect, and most
 * log in a distinct phone number so that each test's order and balance records stay separate. The
 * tests tap views by id, then check shown texts, visibility, whether screens are finishing, and
 * the server's last order id and balance. A WeChat payment result enters the app as a built intent
 * opened on WXPayEntryActivity, and the test follows the activity that WXPayEntryActivity starts.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.AppHarness.server
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.text
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.BookMineEchargeActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.EchargeResultActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R
import valnera.jpxs.com.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RechargeTest {
    @Before
    fun setUp() = AppHarness.connect()

    /**
     * This reads only the view's own visibility flag. A VISIBLE view inside a hidden parent still
     * counts as shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The intent WeChat sends back after a payment: the opensdk's message fields around a PayResp. */
    private fun wechatPayCallback(errCode: Int): Intent {
        // PayResp.toBundle writes the response fields, errCode among them, into the new bundle.
        // Those extras are then copied onto the intent, so the pay entry activity receives the
        // result code the test chose.
        val extras = Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) }
        val content = "weixin://sendresp"
        // The checksum extra comes from WxChecksum.a, called with the same content string, version
        // number and package as the other extras. Change one of those three values and the
        // checksum no longer matches the extras it was built from.
        return Intent(app, WXPayEntryActivity::class.java).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 638058496)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", WxChecksum.a(content, 638058496, "com.tencent.mm"))
    }

    /**
     * Opens WXPayEntryActivity with the built callback and returns the next activity it started.
     * That activity is the result screen the tests inspect.
     */
    private fun resultOf(callback: Intent) = AppHarness.follow(AppHarness.open(WXPayEntryActivity::class.java, callback))

    @Test
    fun alipayOrderUnpaidShowsFailureAndRetry() {
        val user = AppHarness.login("13800000231")
        val recharge = AppHarness.open(BookMineEchargeActivity::class.java)
        // A newly logged-in user starts with a balance of 0, so this tip shows 0.
        assertEquals("账户余额：0书币", recharge.text(R.id.activity_book_mine_recharge_tip))
        // Card three is chosen first, then Alipay. The next two checks confirm that only the
        // Alipay mark is visible.
        recharge.tap(R.id.activity_book_mine_recharge_type_three)
        recharge.tap(R.id.activity_book_mine_recharge_type_alipay)
        assertTrue(recharge.shown(R.id.activity_book_mine_recharge_type_alipay_selected))
        assertTrue(!recharge.shown(R.id.activity_book_mine_recharge_type_wechat_selected))
        snap(recharge, "mine-recharge")
        recharge.tap(R.id.activity_book_mine_recharge_submit)
        // The submit does not start its next activity at once, so the test waits until
        // AppHarness.started reports one before following it.
        AppHarness.waitFor { AppHarness.started(recharge) != null }
        val result = AppHarness.follow(recharge)
        assertTrue(recharge.isFinishing)
        // The server holds an order for this user, but nothing paid it. The result screen
        // therefore shows the failure tip.
        assertNotNull(server.lastOrderId(user.id))
        assertEquals("充值失败，请重新充值", result.text(R.id.activity_echarge_result_tip))
        snap(result, "mine-recharge-failed")
        // The retry button must lead back to the recharge screen and close the result screen.
        result.tap(R.id.activity_echarge_result_error_submit)
        assertTrue(AppHarness.follow(result) is BookMineEchargeActivity)
        assertTrue(result.isFinishing)
    }

    @Test
    fun wechatOrderPaidThroughCallbackShowsSuccessAndBalance() {
        val user = AppHarness.login("13800000232")
        val recharge = AppHarness.open(BookMineEchargeActivity::class.java)
        recharge.tap(R.id.activity_book_mine_recharge_type_four)
        recharge.tap(R.id.activity_book_mine_recharge_submit)
        assertTrue("no WeChat app: the order goes to the SDK and the screen closes", recharge.isFinishing)
        // payOrder marks this user's latest order as paid at the server and must return true. Only
        // after that is the success callback (errCode 0) delivered.
        assertTrue(server.payOrder(server.lastOrderId(user.id)))

        val result = resultOf(wechatPayCallback(0))
        assertEquals("充值成功", result.text(R.id.activity_echarge_result_tip))
        assertTrue(!result.shown(R.id.activity_echarge_result_error_submit))
        // Card four adds 20000 in two places: the user data saved on the device and the server
        // balance. A reopened recharge screen shows the same figure.
        assertEquals("20000", CommenTag.getUserData(result).money)
        assertEquals(20000, server.balanceOf(user.id))
        snap(result, "mine-recharge-success")
        val reopened = AppHarness.open(BookMineEchargeActivity::class.java)
        assertEquals("账户余额：20000书币", reopened.text(R.id.activity_book_mine_recharge_tip))

        // A later callback carrying the user-cancel code still shows the failure tip, even though
        // the earlier order was paid.
        val cancelled = resultOf(wechatPayCallback(BaseResp.ErrCode.ERR_USER_CANCEL))
        assertEquals("充值失败，请重新充值", cancelled.text(R.id.activity_echarge_result_tip))
    }

    @Test
    fun pendingResultRefreshesBalanceAndUnknownResultCloses() {
        AppHarness.login("13800000233")
        // The stored money is set to 9 first. The later check for "0" then proves the result
        // screen reloaded the balance instead of keeping the stored value.
        CommenTag.saveUserData(app, CommenTag.getUserData(app).apply { money = "9" })
        // A RESULT extra of 3 selects the case where the result is still being confirmed. In that
        // case the retry button stays visible.
        val pending = AppHarness.open(EchargeResultActivity::class.java,
                Intent(app, EchargeResultActivity::class.java).putExtra(EchargeResultActivity.RESULT, 3))
        assertEquals("充值结果确认中，请稍后查看余额", pending.text(R.id.activity_echarge_result_tip))
        assertTrue(pending.shown(R.id.activity_echarge_result_error_submit))
        assertEquals("0", CommenTag.getUserData(pending).money)
        snap(pending, "mine-recharge-pending")
        // Without a RESULT extra, the result screen finishes as soon as it opens.
        assertTrue(AppHarness.open(EchargeResultActivity::class.java).isFinishing)
    }

    @Test
    fun cardSixHasNoAmountSoSubmitOrdersNothingAndStaysUsable() {
        val user = AppHarness.login("13800000234")
        val recharge = AppHarness.open(BookMineEchargeActivity::class.java)
        recharge.tap(R.id.activity_book_mine_recharge_type_one)
        // Card six replaces card one as the selection. Since card six has no amount, the submit
        // creates no order, and card one's 30 is not charged either.
        recharge.tap(R.id.activity_book_mine_recharge_type_six)
        snap(recharge, "mine-recharge-card-six")
        recharge.tap(R.id.activity_book_mine_recharge_submit)
        assertNull("the 30 of card one is not charged", server.lastOrderId(user.id))
        // Choosing card two afterwards shows the screen still works: the submit places an order
        // and the screen closes.
        recharge.tap(R.id.activity_book_mine_recharge_type_two)
        recharge.tap(R.id.activity_book_mine_recharge_submit)
        assertTrue(recharge.isFinishing)
        assertNotNull(server.lastOrderId(user.id))
    }

    @Test
    fun refusedOrderShowsServerMessage() {
        // The saved id 99999 was never logged in at the server. The server refuses the order, and
        // its message appears as a toast while the screen stays open and starts nothing.
        CommenTag.saveUserData(app, UserData().apply { id = 99999 })
        val recharge = AppHarness.open(BookMineEchargeActivity::class.java)
        recharge.tap(R.id.activity_book_mine_recharge_submit)
        assertEquals("请先登录", toast())
        assertTrue(!recharge.isFinishing)
        assertNull(AppHarness.started(recharge))
    }
}
