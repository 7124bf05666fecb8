/*
 * Checks two shared pieces directly, with no screen running: how CommenTag stores the user, and
 * how RxBus routes events by code and type.
 */
package com.dranotec.snowjun.bookstore

import com.dranotec.snowjun.bookstore.AppHarness.app
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun storedUserIsAGuestWithIdZeroUntilSavedAndEachCallGivesAFreshCopy() {
        // With nothing saved, the stored user has id 0. Changing a copy that was read but not
        // saved leaves the stored money at 20.
        assertEquals(0, CommenTag.getUserData(app).id)
        CommenTag.saveUserData(app, CommenTag.getUserData(app).apply { id = 7; money = "20" })
        CommenTag.getUserData(app).money = "0"
        assertEquals(7, CommenTag.getUserData(app).id)
        assertEquals("20", CommenTag.getUserData(app).money)
    }

    @Test
    fun busHandsEachEventOnlyToItsCodeAndTypeAndKeepsNoneForLaterSubscribers() {
        // An event posted before anyone subscribes is not replayed. Of the later posts, only the
        // String on code 81 reaches the subscriber.
        RxBus.getInstance().post(80, "")
        val got = ArrayList<String>()
        val d = RxBus.getInstance().toObservable(81, String::class.java).subscribe { got.add(it) }
        RxBus.getInstance().post(80, "store")
        RxBus.getInstance().post(81, 1)
        RxBus.getInstance().post(81, "shelf")
        d.dispose()
        assertEquals(listOf("shelf"), got)
    }
}
