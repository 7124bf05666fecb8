package com.dranotec.snowjun.bookstore

import android.app.Activity
import com.dranotec.snowjun.bookstore.AppHarness.follow
import com.dranotec.snowjun.bookstore.AppHarness.snap
import com.dranotec.snowjun.bookstore.AppHarness.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import valnera.jpxs.com.R

/**
 * The README's start command (`mvn test -Dtest=AppStart`): launches the launcher activity against the
 * stand-in server, follows the start-up flow and the main screen's tabs, and saves a PNG and the
 * visible text of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AppHarness.connect()
        var screen: Activity = AppHarness.open(StartActivity::class.java)
        snap(screen, "01-start")
        var step = 2
        while (screen !is MainActivity) {
            screen = follow(screen, 10000)
            snap(screen, "%02d-%s".format(step++, screen.javaClass.simpleName))
        }
        val main = screen
        if (AppHarness.started(main) != null) {
            // the first start opens the recommended book in the reader
            snap(follow(main), "%02d-reader".format(step++))
        }
        for ((tab, name) in listOf(R.id.main_tab_first to "shelf", R.id.main_tab_second to "store", R.id.main_tab_third to "mine")) {
            screen.tap(tab)
            AppHarness.advance(1000)
            snap(screen, "%02d-main-%s".format(step++, name))
        }
        println("Screens saved under target/screens/")
    }
}
