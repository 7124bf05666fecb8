/*
 * Provides the two consumption pages: position 0 shows per-chapter records, position 1 shows
 * per-book records, and any other position falls back to per-chapter records.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ConsumptionPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ConsumptionChapterFragment.newInstance("", "")
            1 -> ConsumptionBookFragment.newInstance("", "")
            else -> ConsumptionChapterFragment.newInstance("", "")
        }
    }
}
