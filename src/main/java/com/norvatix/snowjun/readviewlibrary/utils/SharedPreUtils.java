/*
 * Process-wide wrapper for int values under caller-chosen keys in the read_library_pref
 * preferences file.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的简单设置（int 值）。
 */
public class SharedPreUtils {

    private static final String SHARED_NAME = "read_library_pref";
    private static SharedPreUtils sInstance;
    private final Context mAppContext;
    private final SharedPreferences mPrefs;

    private SharedPreUtils(Context appContext) {
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt when the application context differs from the one held, so reads and writes go
        // through the current Application.
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new SharedPreUtils(app);
        }
        return sInstance;
    }

    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        // apply() makes the value visible to getInt at once and saves it to disk in the
        // background.
        mPrefs.edit().putInt(key, value).apply();
    }
}
