/*
 * Covers the Mine tab of MainActivity and the screens it leads to: the guest redirect to login,
 * the signed-in header, sign-in, the unread count, phone binding and profile editing with an
 * avatar from the gallery or the camera. mineTab opens MainActivity, switches to the third tab and
 * dismisses the update banner if it is shown. It then drains the queue of started activities, so
 * later checks see only the starts they cause. startedBy pops one start per tap. Users are created
 * through AppHarness.login or the land endpoint, and the server's stored user JSON shows whether
 * an edit was uploaded.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.countdown
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.server
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.text
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.AppHarness.type
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_login.LoginActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_consumption.ConsumptionRecordActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_detail.MineDetailActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.BookMineEchargeActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_message.MessageListActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recent_read.RecentReadActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record.BookMineRechargeRecordActivity
import com.google.gson.Gson
import com.norvatix.snowjun.readviewlibrary.db.entity.PushMessageBean
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MinePageTest {
    @Before
    fun setUp() = AppHarness.connect()

    private fun mineTab(): MainActivity {
        val main = AppHarness.open(MainActivity::class.java)
        main.tap(R.id.main_tab_third)
        advance(500)
        main.findViewById<View>(R.id.view_update_cancel)?.takeIf { it.isShown }?.performClick()
        while (AppHarness.started(main) != null) shadowOf(main).nextStartedActivity
        return main
    }

    /**
     * Pops the next started activity and returns its class name, or null when nothing was started.
     */
    private fun startedBy(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    @Test
    fun guestGoesToLoginAndPageRefreshesAfterLogin() {
        val main = mineTab()
        assertEquals("点击登录", main.text(R.id.fragment_book_mine_name))
        snap(main, "mine-guest")
        // Every entry that needs an account sends a guest to LoginActivity. The header does too,
        // and the test follows it into the login flow.
        for (id in listOf(R.id.fragment_book_mine_recharge, R.id.fragment_book_mine_sign, R.id.fragment_book_mine_detail,
                R.id.fragment_book_mine_bind_phone, R.id.fragment_book_mine_recharge_record, R.id.fragment_book_mine_consumption)) {
            main.tap(id)
            assertEquals(LoginActivity::class.java.name, startedBy(main))
        }
        main.tap(R.id.fragment_book_mine_header)
        val login = AppHarness.follow(main)
        val phone = "13800000211"
        login.type(R.id.activity_login_account, phone)
        login.tap(R.id.activity_login_code)
        login.type(R.id.activity_login_password, server.lastCode(phone)!!)
        login.tap(R.id.activity_login_submit)
        assertTrue(login.isFinishing)
        // After the login screen finishes, the tab shows the new user without being reopened: the
        // name prefix plus the phone's last four digits (0211), the id, and a zero balance.
        assertEquals("书友0211", main.text(R.id.fragment_book_mine_name))
        assertEquals("ID：${CommenTag.getUserData(main).id}", main.text(R.id.fragment_book_mine_id))
        assertEquals("余额：0 书币", main.text(R.id.fragment_book_mine_balance))
    }

    @Test
    fun pageShowsUserSignsInAndOpensEveryScreen() {
        val user = AppHarness.login("13800000212")
        server.grantVip(user.id, 4102444800)
        AppHarness.recharge(user.id, 3000, wechat = true)
        // Logging in again reloads the user, so the granted VIP time and the 3000 recharge reach
        // the stored data that the tab reads.
        AppHarness.login("13800000212")
        val main = mineTab()
        assertEquals("VIP会员 到期：2100-01-01", main.text(R.id.fragment_book_mine_vip))
        assertEquals("余额：3000 书币", main.text(R.id.fragment_book_mine_balance))
        // The first sign-in succeeds with a total of one day. A second tap on the same day is
        // refused, and the total stays at 1.
        main.tap(R.id.fragment_book_mine_sign)
        assertEquals("签到成功，累计签到1天", main.text(R.id.fragment_book_mine_sign_tip))
        snap(main, "mine-page")
        main.tap(R.id.fragment_book_mine_sign)
        assertEquals("今天已经签到过了，累计签到1天", main.text(R.id.fragment_book_mine_sign_tip))

        // A signed-in user reaches each screen directly, and both the header and the detail entry
        // open MineDetailActivity.
        val entries = mapOf(R.id.fragment_book_mine_header to MineDetailActivity::class.java,
                R.id.fragment_book_mine_detail to MineDetailActivity::class.java,
                R.id.fragment_book_mine_recharge to BookMineEchargeActivity::class.java,
                R.id.fragment_book_mine_message to MessageListActivity::class.java,
                R.id.fragment_book_mine_recent to RecentReadActivity::class.java,
                R.id.fragment_book_mine_recharge_record to BookMineRechargeRecordActivity::class.java,
                R.id.fragment_book_mine_consumption to ConsumptionRecordActivity::class.java,
                R.id.fragment_book_mine_bind_phone to BindPhoneActivity::class.java,
                R.id.fragment_book_mine_customer to CustomerServiceActivity::class.java)
        for ((id, screen) in entries) {
            main.tap(id)
            assertEquals(screen.name, startedBy(main))
        }
    }

    @Test
    fun balanceChangedElsewhereShowsWhenTabIsShownAgain() {
        AppHarness.login("13800000213")
        val main = mineTab()
        // Switching away and back makes the tab read the saved user again, so a balance of 700
        // written while it was hidden shows on return.
        main.tap(R.id.main_tab_second)
        CommenTag.saveUserData(main, CommenTag.getUserData(main).apply { money = "700" })
        main.tap(R.id.main_tab_third)
        assertEquals("余额：700 书币", main.text(R.id.fragment_book_mine_balance))
    }

    @Test
    fun unreadMessagesCountDownWhenOneIsRead() {
        val messages = PushMessageHelper.getsInstance(app)
        // Two unread messages give a badge of 2.
        for (n in 1..2) messages.savePushMessage(PushMessageBean().apply {
            messageId = "m$n"; title = "新书上架$n"; content = "快来看看"; bookId = "1001"; url = ""; time = "2024-05-0$n"
        })
        val main = mineTab()
        assertEquals("2", main.text(R.id.fragment_book_mine_message_count))
        main.tap(R.id.fragment_book_mine_message)
        val list = AppHarness.follow(main)
        val recycler = list.findViewById<android.support.v7.widget.RecyclerView>(R.id.activity_message_list_recycler)
        // The list is measured and laid out by hand so that the holder at position 0 exists.
        // Opening that message marks it read, and the badge on the main tab drops to 1.
        recycler.measure(0, 0); recycler.layout(0, 0, 320, 470)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_message_more).performClick()
        idle()
        assertEquals("1", main.text(R.id.fragment_book_mine_message_count))
    }

    @Test
    fun bindPhoneFormThenBoundPanel() {
        // Creates a user through the land endpoint with no phone number and stores the returned
        // data as the current user, so the bind screen first shows its form.
        val data = AppHarness.post("/index/index/land", """{"user_id":"wx-214","user_nickname":"微信书友","user_username":"微信书友","user_sex":2,"type":2}""").getJSONObject("data").toString()
        CommenTag.saveUserData(app, Gson().fromJson(data, UserData::class.java))
        val bind = AppHarness.open(BindPhoneActivity::class.java)
        val bound = bind.findViewById<View>(R.id.activity_bind_phone_success_group)
        assertEquals(View.GONE, bound.visibility)
        // Without a phone, the code tap only shows a toast. Once a phone is typed, the tap starts
        // the countdown.
        bind.tap(R.id.activity_bind_phone_send_code)
        assertEquals("请输入手机号", toast())
        val phone = "13800000214"
        bind.type(R.id.activity_bind_phone_edit, phone)
        bind.tap(R.id.activity_bind_phone_send_code)
        bind.countdown(R.id.activity_bind_phone_send_code)
        bind.tap(R.id.activity_bind_phone_submit)
        assertEquals("请输入验证码", toast())
        bind.type(R.id.activity_bind_phone_code, server.lastCode(phone)!!)
        snap(bind, "mine-bind-form")
        // A correct code swaps the form for the bound panel and writes the phone into the server
        // record. A freshly opened bind screen then shows the panel at once.
        bind.tap(R.id.activity_bind_phone_submit)
        assertEquals(View.VISIBLE, bound.visibility)
        assertEquals("您已绑定手机号：$phone", bind.text(R.id.activity_bind_phone_phone))
        assertTrue(server.userJson(CommenTag.getUserData(bind).id)!!.contains("\"phone\":\"$phone\""))
        snap(bind, "mine-bind-bound")
        val again = AppHarness.open(BindPhoneActivity::class.java)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.activity_bind_phone_success_group).visibility)
    }

    @Test
    fun editProfileUploadsAndReturnsToMineTab() {
        val user = AppHarness.login("13800000215")
        // MainActivity is launched, then paused and stopped so it sits behind the detail screen.
        // Later it receives the intent that the detail screen starts after saving.
        val home = AppHarness.launch(MainActivity::class.java)
        home.pause().stop()
        val detail = AppHarness.open(MineDetailActivity::class.java)
        assertEquals(user.username, detail.text(R.id.activity_mine_detail_name))
        assertEquals("男", detail.text(R.id.activity_mine_detail_sex))

        detail.tap(R.id.activity_mine_detail_icon)
        // The first option of the icon popup starts ACTION_PICK for a result. An 8×8 red PNG
        // written to the cache dir is returned as the picked file.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.pop_choose_list_one).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val png = File(app.cacheDir, "avatar.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()

        detail.tap(R.id.activity_mine_detail_tag_text)
        detail.type(R.id.activity_mine_detail_tag_edit, "新昵称")
        detail.tap(R.id.activity_mine_detail_sex)
        // The second option of the sex popup sets the female label, and the saved JSON then holds
        // sex 2.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.pop_choose_list_two).performClick()
        assertEquals("女", detail.text(R.id.activity_mine_detail_sex))
        detail.type(R.id.activity_mine_detail_introduction, "爱读书")
        // The counter shows length over 60, so three characters give 3/60 and sixty give 60/60.
        assertEquals("3/60", detail.text(R.id.activity_mine_detail_introduction_num))
        detail.type(R.id.activity_mine_detail_introduction, "书".repeat(60))
        assertEquals("60/60", detail.text(R.id.activity_mine_detail_introduction_num))
        snap(detail, "mine-detail")

        // Saving uploads the nickname, an avatar path named by the user id and the sex, then
        // starts MainActivity and finishes the detail screen.
        detail.tap(R.id.activity_mine_detail_save)
        val saved = server.userJson(user.id)!!
        assertTrue(saved, saved.contains("\"nickname\":\"新昵称\"") && saved.contains("/avatar/${user.id}.png") && saved.contains("\"sex\":2"))
        val back = shadowOf(detail).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(detail.isFinishing)
        // Delivering that intent to the stopped MainActivity and resuming it lands on pager page
        // 2, the Mine tab, with the new nickname shown.
        home.newIntent(back).restart().start().resume()
        advance(500)
        assertEquals(2, home.get().findViewById<android.support.v4.view.ViewPager>(R.id.main_viewpager).currentItem)
        assertEquals("新昵称", home.get().text(R.id.fragment_book_mine_name))
    }

    @Test
    fun cameraPictureIsUploadedAsAvatar() {
        val user = AppHarness.login("13800000216")
        val detail = AppHarness.open(MineDetailActivity::class.java)
        // The second option of the avatar popup starts ACTION_IMAGE_CAPTURE with an output uri.
        // The test writes a PNG to the matching file under external storage, using the part of the
        // uri path after /external/, and then returns RESULT_OK with no data intent.
        detail.tap(R.id.activity_mine_detail_icon_more)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.pop_choose_list_two).performClick()
        val capture = shadowOf(detail).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(Environment.getExternalStorageDirectory(), output.path!!.substringAfter("/external/")).outputStream()
                .use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(detail).receiveResult(capture.intent, Activity.RESULT_OK, null)
        idle()
        detail.tap(R.id.activity_mine_detail_save)
        // The avatar uploaded from the camera file is stored with the ?v=1 suffix after the user's
        // avatar path.
        assertTrue(server.userJson(user.id)!!.contains("/avatar/${user.id}.png?v=1"))
    }
}
