/*
 * Reports push-related data to a server: a user tag, device and notification details, and coded
 * messages, each built as a JSON string and posted through a `BookService` API made by
 * `RxHttpUtils`. One shared instance, obtained through `getInstances`, holds the application
 * context that the other methods use. Each public method hands its work to a lazily built cached
 * thread pool. There the request switches schedulers through `Transformer` and its result is
 * logged. Device info goes further: on success it is recorded with
 * `CommenTag.saveDeviceTokenSendTag`, and on failure it is reported through
 * `CommenTag.sendUMMessage`.
 */
package com.dranotec.snowjun.bookstore

import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class MyPushService private constructor(context: Context) {
    private val TAG = MyPushService::class.java.simpleName
    /**
     * Set once in `init` and never cleared in this class, which the `context!!` uses below rely
     * on.
     */
    private var context:Context? = null

    init {
        this.context = context
    }

    companion object {
        /**
         * Volatile so a thread passing the unlocked null check sees a fully built instance.
         */
        @Volatile
        var instance:MyPushService? = null
        /**
         * Only the first caller's context is kept, as its application context so no activity is
         * held; later calls return that same instance whatever context they pass.
         */
        fun getInstances(context: Context):MyPushService{
            if (instance == null){
                synchronized(MyPushService::class.java){
                    if (instance == null){
                        instance = MyPushService(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Built on the first `newThread` call; idle threads are reused and new ones named
     * `newThreadPool_0`, `newThreadPool_1` and so on as needed.
     */
    private val newThreadPool: ExecutorService by lazy {
        Executors.newCachedThreadPool(object : ThreadFactory {
            var count = 0

            override fun newThread(r: Runnable?): Thread {
                return Thread(r, "newThreadPool_" + count++).apply {
                    // An exception escaping a task is printed with the thread name here instead of
                    // going to the default handler.
                    uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                        println(t.name)
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    private fun newThread(r: () -> Unit) {
        newThreadPool.execute { r() }
    }

    /**
     * Logs the event to `MobclickAgent`, then posts `{"code": code, "param": param}`; either
     * outcome is only logged.
     */
    private fun pushMessage(code:String, param:String){
        MobclickAgent.onEvent(context,code,param)
        val jsonMessgae = JSONObject()
        jsonMessgae.put("code",code)
        jsonMessgae.put("param",param)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .pushMessage(jsonMessgae.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        Log.e(TAG, "message:$errorMsg")
                    }

                    override fun onSuccess(data: String?) {
                        Log.e(TAG, "message:$data")
                    }
                })
    }


    /**
     * Posts `{"channel", "uid", "tag"}` on a pool thread.
     */
    fun sendCommenTag(tag:String,userId:Int){
        newThread {
            val json = JSONObject()
            json.put("channel", Constant.DEBUG_CHANNEL)
            json.put("uid", userId)
            json.put("tag", tag)
            RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                    .pushCommenTag(json.toString())
                    .compose(Transformer.switchSchedulers())
                    .subscribe(object : RxObserver<String>() {
                        override fun onError(errorMsg: String?) {
                            Log.e(TAG, "commenTAG:$errorMsg")
                        }

                        override fun onSuccess(data: String?) {
                            Log.e(TAG, "commenTAG:$data")
                        }
                    })
        }
    }

    fun sendDeviceInfo(userId: Int, type: Int, deviceType: Int) {
        newThread {
            val param = JSONObject()
            param.put("channel", Constant.DEBUG_CHANNEL)
            param.put("uid",userId)
            // markStatus: 1 when notifications are enabled, 0 otherwise
            val notificationsEnabled = NotificationManagerCompat.from(context!!).areNotificationsEnabled()
            if (notificationsEnabled) {
                param.put("markStatus", 1)
            }else{
                if (!notificationsEnabled) {
                    param.put("markStatus", 0)
                }
            }
            // Model, manufacturer and OS release come from `android.os.Build`.
            param.put("phoneModel", Build.MODEL)
            param.put("manufactor", Build.MANUFACTURER)
            param.put("systemVersion", Build.VERSION.RELEASE)
            param.put("deviceType", deviceType)
            param.put("deviceToken", CommenTag.getDeviceToken(context!!))
            RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                    .sendPushCollectionInfo(param.toString())
                    .compose(Transformer.switchSchedulers())
                    .subscribe(object : RxObserver<String>() {
                        override fun onError(errorMsg: String?) {
                            Log.e(TAG, "deviceInfo:$errorMsg")
                            // On failure the request path, the JSON that was sent and the error
                            // message are passed on for reporting.
                            CommenTag.sendUMMessage(context!!, "http://push.example/index/User/saveUserDevice", param.toString(), errorMsg)
                        }

                        override fun onSuccess(data: String?) {
                            Log.e(TAG, "deviceInfo:$data")
                            // `type` is used only here, after the server has accepted the info.
                            CommenTag.saveDeviceTokenSendTag(context!!, type)
                        }
                    })
        }
    }

    /**
     * `msg` is sent as the `"param"` field.
     */
    fun sendMessage(code:String,msg:String){
        newThread {
            pushMessage(code,msg)
        }
    }
}
