/*
 * Drives the start screen under Robolectric and checks where each kind of launch leads. On a first
 * launch the app shelves the recommended books, stores the started flag, reports a tag to the test
 * server and then opens the reader. A later launch waits before moving on to the sex-choice splash
 * or to the main screen. One case makes the recommendation call fail and checks the fallback, and
 * the last case exercises the splash choice itself. Every check of stored state goes through
 * StartKit.pref, so a key that was never written reads as -1.
 */
package com.dranotec.snowjun.bookstore

import android.view.View
import com.dranotec.snowjun.bookstore.AppHarness.advance
import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.AppHarness.failing
import com.dranotec.snowjun.bookstore.AppHarness.follow
import com.dranotec.snowjun.bookstore.AppHarness.open
import com.dranotec.snowjun.bookstore.AppHarness.server
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.started
import com.dranotec.snowjun.bookstore.AppHarness.waitFor
import com.dranotec.snowjun.bookstore.StartKit.pref
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

internal object StartKit {
    /**
     * Reads an int from the SharedPreUtils store with -1 as the default, so an expected 1 or 2 can
     * only come from a value the screens wrote.
     */
    fun pref(key: String) = SharedPreUtils.getInstance(app).getInt(key, -1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFlowTest {
    @Before
    fun setUp() = AppHarness.connect()

    @Test
    fun firstStartShelvesRecommendationSendsTagAndOpensGroundBook() {
        // Counts the matching tag reports before the start screen opens, so the waitFor below
        // passes only on a report sent during this test.
        val tags = server.tags().count { it.contains("\"tag\":\"001\"") }
        val start = open(StartActivity::class.java)
        // On a first start the first hop goes straight to MainActivity with no delay, unlike the
        // later-start case.
        assertTrue(started(start)!!.component!!.className == MainActivity::class.java.name)
        val main = follow(start)
        // The three recommended ids must all be shelved and nothing else, and comparing as sets
        // ignores the order they are stored in.
        assertEquals(setOf("1002", "1004", "1008"), CollBookHelper.getsInstance(app).findAllBooks().map { it._id }.toSet())
        assertEquals(1, pref("share_pre_start"))
        waitFor { server.tags().count { it.contains("\"tag\":\"001\"") } > tags }
        // The reader is started by MainActivity, not by the start screen, and its arguments travel
        // in a nested bundle under the key "bundle".
        val reader = follow(main)
        assertTrue(reader is BookReadActivity)
        val bundle = reader.intent.getBundleExtra("bundle")!!
        assertEquals("1004", bundle.getString(BookReadActivity.EXTRA_BOOK_ID))
        assertEquals(0, bundle.getInt(BookReadActivity.EXTRA_POSITION))
        snap(reader, "start-ground-book")
    }

    @Test
    fun laterStartWaitsThreeSecondsThenOpensSplashWithoutSexElseMain() {
        // Marks the app as already started, so this launch takes the later-start path.
        SharedPreUtils.getInstance(app).putInt("share_pre_start", 1)
        // One saved book, and the last assertion checks that a later start adds nothing to the
        // shelf.
        CollBookHelper.getsInstance(app).saveBook(CollBookBean().apply { _id = "1001"; title = "书"; author = "" })
        var start = open(StartActivity::class.java)
        // Nothing has started at 2900 ms, and 200 ms more passes three seconds, so the splash
        // opens between 2900 and 3100 ms.
        advance(2900)
        assertNull(started(start))
        assertTrue(follow(start, 200) is SplashActivity)
        // With sex 2 stored, the same later start goes to MainActivity with page 1 instead of the
        // splash.
        SharedPreUtils.getInstance(app).putInt("share_pre_sex", 2)
        start = open(StartActivity::class.java)
        val main = follow(start, 3000)
        assertTrue(main is MainActivity)
        assertEquals(1, main.intent.getIntExtra("page", -1))
        assertEquals(1, CollBookHelper.getsInstance(app).findAllBooks().size)
    }

    @Test
    fun firstStartWithoutRecommendationReportsAndFallsBackToTheSexChoiceAfterTenSeconds() {
        val reports = server.errorReports().count { it.contains("frameBook1") }
        // The edit hook turns only replies whose path ends in frameBook1 into failures, and the
        // baseline count above lets waitFor see the error report this failure causes.
        AppHarness.edit = { path, reply -> if (path.endsWith("frameBook1")) failing(reply) else reply }
        val start = open(StartActivity::class.java)
        // No activity has started by 9900 ms, and the next 200 ms reaches ten seconds, where the
        // splash opens. The started flag is stored anyway and the shelf stays empty.
        advance(9900)
        assertNull(started(start))
        assertTrue("no ground book: no book opens", follow(start, 200) is SplashActivity)
        assertEquals(1, pref("share_pre_start"))
        assertTrue(CollBookHelper.getsInstance(app).findAllBooks().isEmpty())
        waitFor { server.errorReports().count { it.contains("frameBook1") } > reports }
    }

    @Test
    fun splashStartsOnlyAfterAChoiceAndSavesIt() {
        val splash = open(SplashActivity::class.java)
        val start = splash.findViewById<View>(R.id.activity_splash_start)
        // Tapping start before any sex is chosen starts nothing and leaves the splash open.
        start.performClick()
        assertNull(started(splash))
        assertFalse(splash.isFinishing)
        splash.findViewById<View>(R.id.activity_splash_male).performClick()
        // Choosing male and then female leaves only the female marker visible and marks the start
        // button selected, so the later choice replaces the earlier one.
        splash.findViewById<View>(R.id.activity_splash_female).performClick()
        assertEquals(View.GONE, splash.findViewById<View>(R.id.activity_splash_male_selected).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.activity_splash_female_selected).visibility)
        assertTrue(start.isSelected)
        AppHarness.idle()
        snap(splash, "start-splash-chosen")
        start.performClick()
        // Female is stored as 2, the value the later-start test writes to skip the splash. Here
        // MainActivity gets page 0, while a later start passes page 1.
        assertEquals(2, pref("share_pre_sex"))
        assertTrue(splash.isFinishing)
        val main = follow(splash)
        assertTrue(main is MainActivity)
        assertEquals(0, main.intent.getIntExtra("page", -1))
    }
}
