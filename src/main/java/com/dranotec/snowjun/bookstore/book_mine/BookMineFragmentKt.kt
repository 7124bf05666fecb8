@file:JvmName("BookMineFragmentKt")

package com.dranotec.snowjun.bookstore.book_mine

/**
 * Argument keys, private, so usable only within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
