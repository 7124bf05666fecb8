/*
 * Holds one Gson created when the class loads; every caller gets that same instance through
 * getInstance().getGson().
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import com.google.gson.Gson;

/**
 * 全应用共用的一个 Gson。
 */
public class GsonManager {

    private static final GsonManager INSTANCE = new GsonManager();
    private final Gson gson = new Gson();

    private GsonManager() {
    }

    public static GsonManager getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
