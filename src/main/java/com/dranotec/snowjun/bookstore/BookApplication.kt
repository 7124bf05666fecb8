/*
 * Sets up shared services once per process start. It points the RxHttpUtils client at the common
 * base URL used by later API calls, starts Umeng analytics with the debug channel, and starts
 * Huawei and Xiaomi push. The Xiaomi registration result arrives later in BookPushReceiver, which
 * stores the token.
 */
package com.dranotec.snowjun.bookstore

import android.app.Application

import com.allen.library.RxHttpUtils
import com.dranotec.snowjun.bookstore.book_base.CommenUrl
import com.huawei.android.hms.agent.HMSAgent
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.umeng.commonsdk.UMConfigure
import com.xiaomi.mipush.sdk.MiPushClient

/**
 *  说明:应用启动：网络请求配置、友盟统计、华为推送、小米推送
 */
class BookApplication : Application() {

    /**
     * Keys passed to the Umeng and Xiaomi SDKs in onCreate.
     */
    companion object {
        //各平台申请的key(占位)
        private const val UM_APP_KEY = "YOUR_UMENG_APP_KEY"
        private const val UM_PUSH_SECRET = "YOUR_UMENG_PUSH_SECRET"
        private const val MI_PUSH_APP_ID = "YOUR_MIPUSH_APP_ID"
        private const val MI_PUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY"
    }

    override fun onCreate() {
        super.onCreate()
        //所有请求共用的地址和客户端
        RxHttpUtils.getInstance().init(this).config().setBaseUrl(CommenUrl.URL_BASE)
        //友盟统计
        UMConfigure.init(this, UM_APP_KEY, Constant.DEBUG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, UM_PUSH_SECRET)
        //华为推送
        HMSAgent.init(this)
        //小米推送，注册结果(token)由 BookPushReceiver 保存
        MiPushClient.registerPush(this, MI_PUSH_APP_ID, MI_PUSH_APP_KEY)
    }
}
