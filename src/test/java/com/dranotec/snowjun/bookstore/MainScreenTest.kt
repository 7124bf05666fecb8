/*
 * Exercises MainActivity: page switching by tabs, bus codes and the page extra, the
 * press-back-twice exit, the update banner and its download, and how a balance reply updates the
 * stored user's money and VIP state. The main helper launches the activity through a controller
 * with page extra 1, so tests start on the middle page. The server object is shared across tests,
 * so tearDown resets latestVersionCode and forceUpdate after each one. The user helper logs in a
 * phone user and grants VIP at the server, and nowSec is the current time in seconds, the unit in
 * which VIP times are stored and compared.
 */
package com.dranotec.snowjun.bookstore

import android.content.Intent
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.idle
import com.dranotec.snowjun.bookstore.AppHarness.launch
import com.dranotec.snowjun.bookstore.AppHarness.tap
import com.dranotec.snowjun.bookstore.AppHarness.server
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_download.DownloadService
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.EchargeResultActivity
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.google.gson.JsonParser
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @Before
    fun setUp() = AppHarness.connect()

    @After
    fun tearDown() {
        server.latestVersionCode = 2
        server.forceUpdate = false
    }

    private fun main() = launch(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("page", 1))


    /**
     * Checks the pager page and also that only the matching tab icon is selected.
     */
    private fun MainActivity.shows(page: Int) {
        assertEquals(page, findViewById<ViewPager>(R.id.main_viewpager).currentItem)
        listOf(R.id.main_tab_first_icon, R.id.main_tab_second_icon, R.id.main_tab_third_icon).forEachIndexed { i, id ->
            assertEquals("tab icon $i", i == page, findViewById<View>(id).isSelected)
        }
    }

    /** A phone user saved as LoginActivity does, with [fen] paid in at the server and VIP until [vipUntil]. */
    private fun user(phone: String, fen: Int, vipUntil: Long): UserData =
            AppHarness.login(phone, fen).also { server.grantVip(it.id, vipUntil) }

    private val nowSec get() = System.currentTimeMillis() / 1000

    @Test
    fun tabsBusCodesAndPageExtraSwitchPagesAndIcons() {
        // With version code 1 there is no newer version, so no update banner shows during this
        // test.
        server.latestVersionCode = 1
        val controller = main()
        val main = controller.get()
        main.shows(1)
        main.tap(R.id.main_tab_first)
        main.shows(0)
        main.tap(R.id.main_tab_third)
        main.shows(2)
        // Bus codes 80, 81 and 82 select pages 1, 0 and 2, whatever page is current.
        for ((code, page) in listOf(80 to 1, 81 to 0, 82 to 2)) {
            RxBus.getInstance().post(code, "")
            main.shows(page)
        }
        // a swipe that no page takes up does not turn the pager either: only the tabs do
        val pager = main.findViewById<ViewPager>(R.id.main_viewpager)
        val t = SystemClock.uptimeMillis()
        // These are five events spread from 10% to 90% of the pager width, 20 ms apart: a down,
        // three moves and an up, which together make a full horizontal swipe.
        for ((i, x) in listOf(0.1f, 0.3f, 0.5f, 0.7f, 0.9f).withIndex()) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            pager.onTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, pager.width * x, 200f, 0))
        }
        AppHarness.advance(1000)
        main.shows(2)
        AppHarness.advance(1000)
        snap(main, "start-main-mine")
        // A new intent with page 0 moves the running activity to the shelf page without
        // relaunching it.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("page", 0))
        main.shows(0)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val main = main().get()
        // The first press only shows the exit hint toast.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        // Sleeping past the two-second window makes the next press count as a first press again,
        // so that press does not exit and the press right after it does.
        Thread.sleep(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backLeavesShelfDeleteModeInsteadOfCountingTowardsExit() {
        // One stored book gives the shelf a cell that can be long-pressed into delete mode.
        CollBookHelper.getsInstance(app).saveBook(CollBookBean().apply { _id = "1003"; title = "第七号列车"; author = "陆远声" })
        val main = main().get()
        main.tap(R.id.main_tab_first)
        val cell = main.findViewById<RecyclerView>(R.id.fragment_book_shelf_recycler).getChildAt(0)
        cell.performLongClick()
        idle()
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.item_shelf_delect).visibility)
        // While delete mode is on, the store tab is ignored and the pager stays on page 0.
        main.tap(R.id.main_tab_second)
        main.shows(0)
        // Back ends delete mode instead of finishing, and after that the store tab works again.
        main.onBackPressed()
        idle()
        assertFalse(main.isFinishing)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.item_shelf_delect).visibility)
        main.tap(R.id.main_tab_second)
        main.shows(1)
    }

    @Test
    fun updateBannerShowsOnlyForNewerVersionAndCancelHidesIt() {
        server.latestVersionCode = 1
        // Each launch reads the server's current version code: with 1 no banner shows, and with 2
        // a banner offers version 1.1.0.
        assertEquals(View.GONE, main().get().findViewById<View>(R.id.main_update).visibility)
        server.latestVersionCode = 2
        val main = main().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_update).visibility)
        assertEquals("发现新版本 1.1.0\n阅读更流畅，书城更新更快", main.findViewById<TextView>(R.id.view_update_tip).text.toString())
        snap(main, "start-update-banner")
        main.tap(R.id.view_update_cancel)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_update).visibility)
    }

    @Test
    fun updateSubmitDownloadsThePackageAndStartsItsInstall() {
        val main = main().get()
        // Submitting hides the banner and starts DownloadService with the package URL in the
        // versionUrl extra.
        main.tap(R.id.view_update_submit)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_update).visibility)
        val intent = shadowOf(main).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        assertEquals("https://api.bookstore.example/download/bookstore-2.apk", intent.getStringExtra("versionUrl"))
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and given its start command here.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
        idle()
        val file = File(app.filesDir, "download/bookstore_1.1.0.apk")
        // The saved package begins with PK, the ZIP signature that every APK file carries.
        assertEquals("PK", String(file.readBytes(), 0, 2, Charsets.ISO_8859_1))
        // The service may start other activities first. The install is the first ACTION_VIEW among
        // them, typed as an APK and served through the app's FileProvider authority.
        val install = generateSequence { shadowOf(service).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("valnera.jpxs.com.fileprovider", install.data!!.authority)
    }

    @Test
    fun forcedUpdateHasNoCancelAndSubmitOpensTheBrowserAndCloses() {
        // A forced update hides cancel. Its submit opens the package URL in the browser and
        // finishes the main screen.
        server.forceUpdate = true
        val main = main().get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_update_cancel).visibility)
        main.tap(R.id.view_update_submit)
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertNotNull(opened.find { it.action == Intent.ACTION_VIEW && it.dataString == "https://api.bookstore.example/download/bookstore-2.apk" })
        assertTrue(main.isFinishing)
    }

    @Test
    fun balanceRefreshStoresMoneyAndVipAndAPassedVipTimeClearsIt() {
        // This VIP stays valid for one more day, 86400 seconds from now.
        val until = nowSec + 86400
        user("13751230501", 3000, until)
        val main = main().get()
        // Launching main refreshes the balance from the server and stores money 3000, isvip 1 and
        // the VIP end time.
        assertEquals("3000", CommenTag.getUserData(app).money)
        assertEquals(1, CommenTag.getUserData(app).isvip)
        assertEquals(until, CommenTag.getVipTime(app))
        main.tap(R.id.main_tab_third)
        assertEquals(1, CommenTag.getUserData(app).isvip)
        assertTrue(main.findViewById<TextView>(R.id.fragment_book_mine_balance).text.contains("3000"))
        // Once the stored VIP time is moved to now, switching to the shelf tab leaves isvip stored
        // as 0.
        CommenTag.saveVipTime(app, nowSec)
        main.tap(R.id.main_tab_first)
        assertEquals(0, CommenTag.getUserData(app).isvip)
    }

    @Test
    fun balanceReplyWithAnExpiredVipTimeClearsVipOnEveryRefreshingScreen() {
        // This VIP ended one minute ago.
        val expired = nowSec - 60
        val user = user("13751230502", 500, expired)
        // a server that still flags the expired VIP
        AppHarness.edit = { path, reply ->
            if (!path.endsWith("/index/index/balance")) reply else {
                // The balance reply is rebuilt with data.isvip forced to 1. A response body can be
                // read only once, so a new body is made from the edited JSON.
                val envelope = JsonParser().parse(reply.body()!!.string()).asJsonObject
                envelope["data"].asJsonObject.addProperty("isvip", 1)
                reply.newBuilder().body(ResponseBody.create(MediaType.parse("application/json"), envelope.toString())).build()
            }
        }
        val reader = Intent(app, BookReadActivity::class.java).putExtra("bundle", android.os.Bundle().apply {
            putSerializable(BookReadActivity.EXTRA_COLL_BOOK, CollBookBean().apply { _id = "1001"; title = "北境守灯人"; author = ""; shortIntro = "" })
        })
        val result = Intent(app, EchargeResultActivity::class.java).putExtra(EchargeResultActivity.RESULT, 1)
        // Each screen that refreshes the balance is opened in turn. The reader is paused and run
        // to idle before the checks.
        for ((name, open) in listOf<Pair<String, () -> Unit>>(
                "main" to { main() },
                "reader" to { launch(BookReadActivity::class.java, reader).pause(); idle() },
                "result" to { launch(EchargeResultActivity::class.java, result) })) {
            // Before each screen, the stored user is reset to VIP with no money. Each screen must
            // then fetch 500 on its own and clear VIP because of the expired time, despite the
            // flag in the reply.
            CommenTag.saveUserData(app, user.apply { isvip = 1; money = "0" })
            open()
            assertEquals(name, "500", CommenTag.getUserData(app).money)
            assertEquals(name, 0, CommenTag.getUserData(app).isvip)
            assertEquals(name, expired, CommenTag.getVipTime(app))
        }
    }
}
