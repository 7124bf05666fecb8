/*
 * Keeps app-wide flags in one private SharedPreferences file: the user as Gson JSON, VIP expiry,
 * permission flag, last-read and notification book ids, and the push token, type and send state.
 * Each getter returns the stored value or a fixed default. Each saver writes with apply(), so a
 * read in the same process sees the new value at once while the disk write may lag. The last two
 * methods forward analytics tags and request errors to MyPushService.
 */
package com.dranotec.snowjun.bookstore

import android.content.Context
import android.content.SharedPreferences

import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.book_data.UserData

import org.json.JSONObject

/**
 *  说明:本地保存的公用标记(用户、VIP时间、权限、阅读书籍、推送设备信息)
 */
object CommenTag {

    private const val SHARE_NAME = "commen_tag"
    private const val KEY_USER = "commen_user"
    private const val KEY_VIP_TIME = "commen_vip_time"
    private const val KEY_PERMISSION = "commen_permission"
    private const val KEY_READING_BOOK = "commen_reading_book"
    private const val KEY_NOTIFICATION_BOOK = "commen_notification_book"
    private const val KEY_DEVICE_TOKEN = "commen_device_token"
    private const val KEY_DEVICE_TOKEN_SEND = "commen_device_token_send"
    private const val KEY_DEVICE_TYPE = "commen_device_type"

    /**
     * Goes through the application context, so any Context, including a broadcast receiver's, can
     * be passed.
     */
    private fun share(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE)

    /**
     * 保存的用户，每次返回新的对象；没有保存时返回游客(id为0，调用处以 id!=0 判断登录)
     */
    fun getUserData(ctx: Context): UserData {
        // A missing or empty string, or JSON that Gson parses to null, falls through to the guest
        // object below.
        val json = share(ctx).getString(KEY_USER, null)
        if (json != null && json.isNotEmpty()) {
            val user = GsonManager.getInstance().gson.fromJson(json, UserData::class.java)
            if (user != null) return user
        }
        return UserData().apply { id = 0 }
    }

    fun saveUserData(ctx: Context, user: UserData) {
        share(ctx).edit().putString(KEY_USER, GsonManager.getInstance().gson.toJson(user)).apply()
    }

    //VIP到期时间(秒)
    fun getVipTime(ctx: Context): Long = share(ctx).getLong(KEY_VIP_TIME, 0)

    /**
     * Stored in seconds; the mine page compares it with currentTimeMillis()/1000, so a millisecond
     * value would look far in the future.
     */
    fun saveVipTime(ctx: Context, time: Long) {
        share(ctx).edit().putLong(KEY_VIP_TIME, time).apply()
    }

    //权限标记 1:需要申请  -1:已允许  默认1，第一次启动就会申请
    fun getPermission(ctx: Context): Int = share(ctx).getInt(KEY_PERMISSION, 1)

    fun savePermission(ctx: Context, flag: Int) {
        share(ctx).edit().putInt(KEY_PERMISSION, flag).apply()
    }

    //最近阅读的书籍
    fun getReadingBook(ctx: Context): String = share(ctx).getString(KEY_READING_BOOK, "") ?: ""

    fun saveReadingBook(ctx: Context, bookId: String) {
        share(ctx).edit().putString(KEY_READING_BOOK, bookId).apply()
    }

    //从通知打开的书籍，退出时为"0"
    fun getNotificationBook(ctx: Context): String = share(ctx).getString(KEY_NOTIFICATION_BOOK, "0") ?: "0"

    fun saveNotificationBook(ctx: Context, bookId: String) {
        share(ctx).edit().putString(KEY_NOTIFICATION_BOOK, bookId).apply()
    }

    //推送的设备token
    fun getDeviceToken(ctx: Context): String = share(ctx).getString(KEY_DEVICE_TOKEN, "") ?: ""

    fun saveDeviceToken(ctx: Context, token: String) {
        share(ctx).edit().putString(KEY_DEVICE_TOKEN, token).apply()
    }

    //设备信息发送标记 0:未发送 1:启动页发送 2:登录后发送
    fun getDeviceTokenSendTag(ctx: Context): Int = share(ctx).getInt(KEY_DEVICE_TOKEN_SEND, 0)

    fun saveDeviceTokenSendTag(ctx: Context, type: Int) {
        share(ctx).edit().putInt(KEY_DEVICE_TOKEN_SEND, type).apply()
    }

    //推送类型 1:小米推送  0:还没有推送token
    fun getDeviceType(ctx: Context): Int = share(ctx).getInt(KEY_DEVICE_TYPE, 0)

    fun saveDeviceType(ctx: Context, type: Int) {
        share(ctx).edit().putInt(KEY_DEVICE_TYPE, type).apply()
    }

    //统计标记 001:第一次启动  002:阅读页菜单显示
    fun pushCommenTag(ctx: Context, tag: String) {
        // Sends id 0 when no user is saved, because getUserData then returns the guest.
        MyPushService.getInstances(ctx).sendCommenTag(tag, getUserData(ctx).id)
    }

    /**
     * 请求出错上报：code 为请求地址，内容为请求参数和错误信息
     */
    fun sendUMMessage(ctx: Context, url: String, param: String, errorMsg: String?) {
        // Builds {"param":..., "error":...}; a null error becomes "" so both keys are always
        // present.
        val msg = JSONObject()
        msg.put("param", param)
        msg.put("error", errorMsg ?: "")
        MyPushService.getInstances(ctx).sendMessage(url, msg.toString())
    }
}
