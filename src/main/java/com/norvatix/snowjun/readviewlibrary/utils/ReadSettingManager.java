/*
 * Keeps reading settings in the read_setting preferences file behind one process-wide instance.
 * Each getter returns the stored value or a default, and each setter writes one key.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 阅读器保存的设置：夜间模式、背景、翻页方式、字号、亮度。
 */
public class ReadSettingManager {

    private static final String SHARED_NAME = "read_setting";
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_BG = "read_bg";
    private static final String KEY_PAGE_MODE = "page_mode";
    private static final String KEY_TEXT_SIZE = "text_size";
    private static final String KEY_BRIGHTNESS = "brightness";

    private static ReadSettingManager sInstance;
    private final Context mAppContext;
    private final SharedPreferences mPrefs;

    private ReadSettingManager(Context appContext) {
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ReadSettingManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Rebuilt whenever the application context differs from the one held, so the instance
        // never reads through an old Application.
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new ReadSettingManager(app);
        }
        return sInstance;
    }

    public boolean isNightMode() {
        return mPrefs.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void setNightMode(boolean nightMode) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // following getter already sees the new value.
        mPrefs.edit().putBoolean(KEY_NIGHT_MODE, nightMode).apply();
    }

    /** 背景序号 0..4。 */
    public int getReadBgTheme() {
        // Returned as stored; setReadBackground does not check the 0..4 range.
        return mPrefs.getInt(KEY_BG, 0);
    }

    public void setReadBackground(int bg) {
        mPrefs.edit().putInt(KEY_BG, bg).apply();
    }

    /** 翻页方式：0 仿真，3 普通。 */
    public int getPageMode() {
        // The default is 0, which the comment above calls simulation.
        return mPrefs.getInt(KEY_PAGE_MODE, 0);
    }

    public void setPageMode(int mode) {
        mPrefs.edit().putInt(KEY_PAGE_MODE, mode).apply();
    }

    /** 字号（px），0 表示未设置。 */
    public int getTextSize() {
        // A caller reading 0 has to fall back to its own default size.
        return mPrefs.getInt(KEY_TEXT_SIZE, 0);
    }

    public void setTextSize(int textSize) {
        mPrefs.edit().putInt(KEY_TEXT_SIZE, textSize).apply();
    }

    /** 亮度（亮度条的进度），-1 表示未设置（跟随系统）。 */
    public int getBrightness() {
        return mPrefs.getInt(KEY_BRIGHTNESS, -1);
    }

    public void setBrightness(int brightness) {
        mPrefs.edit().putInt(KEY_BRIGHTNESS, brightness).apply();
    }
}
