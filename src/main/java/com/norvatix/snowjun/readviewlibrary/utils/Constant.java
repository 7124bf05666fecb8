/*
 * Holds the channel code sent in every request body and builds the root of the book cache inside
 * the app's own cache directory.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;

import java.io.File;

/**
 * 阅读库的常量。
 */
public class Constant {

    /** 渠道号，随每个请求发送（至少两个字符：登录时取前两位做推送别名前缀）。 */
    public static final String DEBUG_CHANNEL = "sj01";

    /** 书籍缓存的根目录，以分隔符结尾。 */
    public static String getBookCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "book_cache" + File.separator;
    }
}
