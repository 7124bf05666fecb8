/*
 * Walks LoginActivity and RegisteredActivity through their forms against the test server, which
 * issues SMS codes that server.lastCode reads back. The phone test goes through each validation
 * toast in turn: a bad account, the countdown that blocks a second code, an empty code and a wrong
 * code. It ends with a correct login that finishes the screen, saves the user through CommenTag
 * and reports device info. The other tests check that a later login stores the VIP time, that the
 * third-party buttons only toast, and that the register screen signs up.
 */
package com.dranotec.snowjun.bookstore.book_login

import com.dranotec.snowjun.bookstore.AppHarness
import com.dranotec.snowjun.bookstore.AppHarness.countdown
import com.dranotec.snowjun.bookstore.AppHarness.poll
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.AppHarness.server
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.toast
import com.dranotec.snowjun.bookstore.AppHarness.type
import com.dranotec.snowjun.bookstore.CommenTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import valnera.jpxs.com.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    @Before
    fun setUp() = AppHarness.connect()

    @Test
    fun phoneLoginSavesUserAndReportsDevice() {
        val phone = "13800000191"
        val login = AppHarness.open(LoginActivity::class.java)
        // A seven-digit account is rejected before any request, so the server holds no code for
        // it.
        login.type(R.id.activity_login_account, "1380000")
        login.tap(R.id.activity_login_code)
        assertEquals("您输入的账号有误", toast())
        assertNull(server.lastCode("1380000"))

        login.type(R.id.activity_login_account, phone)
        login.tap(R.id.activity_login_code)
        // countdown runs right after the code tap. A tap during it leaves the same last code,
        // which shows that no second code was issued.
        login.countdown(R.id.activity_login_code)
        assertEquals("验证码已发送", toast())
        val code = server.lastCode(phone)!!
        login.tap(R.id.activity_login_code)
        assertEquals("a second tap during the countdown sends no new code", code, server.lastCode(phone))

        login.tap(R.id.activity_login_submit)
        assertEquals("请输入验证码", toast())
        // Picks a code that differs from the real one: 000000, unless that is the real code, in
        // which case 111111. This attempt therefore always fails.
        login.type(R.id.activity_login_password, "000000".takeIf { it != code } ?: "111111")
        login.tap(R.id.activity_login_submit)
        assertEquals("验证码错误", toast())
        // A failed login leaves the stored user id at 0.
        assertEquals(0, CommenTag.getUserData(login).id)

        login.type(R.id.activity_login_password, code)
        snap(login, "mine-login")
        login.tap(R.id.activity_login_submit)
        assertTrue(login.isFinishing)
        val user = CommenTag.getUserData(login)
        assertEquals(phone, user.phone)
        assertTrue(user.id > 0)
        // poll retries the check until a device payload with this uid appears. The trailing comma
        // keeps a uid such as 12 from matching 123. The whole list is the failure message.
        val reported = poll { server.deviceInfos().any { it.contains("\"uid\":${user.id},") } }
        assertTrue(server.deviceInfos().toString(), reported)
    }

    @Test
    fun loginSavesVipTime() {
        val phone = "13800000192"
        fun login() = AppHarness.open(LoginActivity::class.java).apply {
            type(R.id.activity_login_account, phone)
            tap(R.id.activity_login_code)
            type(R.id.activity_login_password, server.lastCode(phone)!!)
            tap(R.id.activity_login_submit)
        }
        // A VIP end one day ahead, in epoch seconds. The first login only supplies the user id for
        // the grant, and the second login must store that time and set isvip to 1.
        val until = System.currentTimeMillis() / 1000 + 86400
        server.grantVip(CommenTag.getUserData(login()).id, until)
        val again = login()
        assertEquals(until, CommenTag.getVipTime(again))
        assertEquals(1, CommenTag.getUserData(again).isvip)
    }

    @Test
    fun otherPlatformsAnswerUnavailable() {
        val login = AppHarness.open(LoginActivity::class.java)
        for (id in listOf(R.id.activity_login_qq, R.id.activity_login_wechat, R.id.activity_login_weibo)) {
            // Toasts are reset before each tap, so toast reads only the message from that button.
            ShadowToast.reset()
            login.tap(id)
            assertEquals("授权失败 ", toast())
        }
        assertEquals(0, CommenTag.getUserData(login).id)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun registerScreenSignsUp() {
        val phone = "13800000193"
        val login = AppHarness.open(LoginActivity::class.java)
        // The register link finishes the login screen and starts RegisteredActivity.
        login.tap(R.id.activity_login_title_registered)
        val register = AppHarness.follow(login)
        assertTrue(login.isFinishing)
        assertTrue(register is RegisteredActivity)
        // A three-digit phone gets the phone error string, and submitting without a code gets the
        // empty-code string.
        register.type(R.id.activity_registered_phone, "138")
        register.tap(R.id.activity_registered_code)
        assertEquals(register.getString(R.string.registered_phone_error), toast())
        register.type(R.id.activity_registered_phone, phone)
        register.tap(R.id.activity_registered_code)
        register.countdown(R.id.activity_registered_code)
        register.tap(R.id.activity_registered_submit)
        assertEquals(register.getString(R.string.registered_code_empty), toast())
        register.type(R.id.activity_registered_code_edit, server.lastCode(phone)!!)
        snap(register, "mine-register")
        register.tap(R.id.activity_registered_submit)
        assertTrue(register.isFinishing)
        assertEquals(phone, CommenTag.getUserData(register).phone)
    }
}
