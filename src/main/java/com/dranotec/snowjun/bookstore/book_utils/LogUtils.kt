/*
 * Thin wrapper that writes a message at Android's error log level under the given tag.
 */
package com.dranotec.snowjun.bookstore.book_utils

import android.util.Log

/**
 *  说明:日志
 */
object LogUtils {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
