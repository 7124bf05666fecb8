/*
 * Supplies the main ViewPager with three pages, the shelf, the store and the user page at
 * positions 0, 1 and 2, matching the tab indices that MainActivity uses. Each page is created
 * through newInstance with two empty strings.
 */
package com.dranotec.snowjun.bookstore

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dranotec.snowjun.bookstore.book_mine.BookMineFragment
import com.dranotec.snowjun.bookstore.book_shelf.BookShelfFragment
import com.dranotec.snowjun.bookstore.book_store.BookStoreFragment

class MainPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
        return 3
    }

    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        when (position) {
            0 -> fragment = BookShelfFragment.newInstance("", "")
            1 -> fragment = BookStoreFragment.newInstance("", "")
            2 -> fragment = BookMineFragment.newInstance("", "")
        }
        return fragment
    }
}
