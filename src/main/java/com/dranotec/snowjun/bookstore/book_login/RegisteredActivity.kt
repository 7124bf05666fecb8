/*
 * Registers a user by phone number and SMS code. Tapping the code button checks for an 11-digit
 * phone, starts a 60-second countdown and requests a code. The countdown runs on a Timer thread
 * that posts message 9 each second to a main-thread handler, which updates the button text.
 * Submitting sends phone, code and channel; on success the user and VIP time are saved, RxBus 86
 * refreshes the mine page, the push alias and device info are sent, and the screen closes.
 */
package com.dranotec.snowjun.bookstore.book_login

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MyPushService
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_base.CommenUrl
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_utils.LogUtils
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.xiaomi.mipush.sdk.MiPushClient

import kotlinx.android.synthetic.main.activity_registered.*

import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

import valnera.jpxs.com.R

/**
 *  注册：手机号 + 验证码，走和登录相同的验证码、登录接口
 */
class RegisteredActivity : BaseActivity(), View.OnClickListener {

    /**
     * Non-null while a countdown runs; setTimer checks it to refuse a second start.
     */
    private var timer: Timer? = null
    private val TAG = RegisteredActivity::class.java.simpleName
    /**
     * Seconds left; the handler shows this value, decrements it, and resets it to 60 when the
     * countdown ends.
     */
    private var time = 60 //倒计时等待时间
    /**
     * Created on the main thread, so messages sent from the Timer thread are handled there and may
     * touch views.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 9) {
                // Trace: the first tick shows 60s, then 59s down to 1s, and the 61st tick, about
                // 60 seconds in, sees 0, restores the label, cancels the timer and resets time to
                // 60 so a new code can be requested.
                if (time <= 0) {
                    activity_registered_code.text = resources.getText(R.string.registered_code)
                    if (timer != null) {
                        timer!!.cancel()
                    }
                    timer = null
                    time = 60
                    return
                }
                activity_registered_code.text = "${time}s"
                time--
            }
        }
    }

    override fun setRootView(): Int {
        return R.layout.activity_registered
    }

    override fun getIntentBundle(intent: Intent) {}

    override fun init() {
        activity_registered_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightHomeClik() {
            }

            override fun onRightSearchClik() {
            }
        })
        activity_registered_code.setOnClickListener(this)
        activity_registered_submit.setOnClickListener(this)
        activity_registered_protocol.setOnClickListener(this)
    }

    override fun initData() {
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
        // Drops queued ticks and stops the timer so no tick reaches a destroyed view.
        handler.removeCallbacksAndMessages(null)
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    //手机号需要11位
    private fun getPhone(): String? {
        val phone = activity_registered_phone.text.toString()
        // Checks length only; "12345" is rejected with a toast, and null is returned.
        if (phone.length != 11) {
            if (!isFinishing) {
                Toast.makeText(this, R.string.registered_phone_error, Toast.LENGTH_SHORT).show()
            }
            return null
        }
        return phone
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.activity_registered_code -> {
                // A code is requested only when a new countdown starts, so taps during a countdown
                // do nothing.
                val phone = getPhone() ?: return
                if (setTimer()) {
                    getValidate(phone)
                }
            }
            R.id.activity_registered_submit -> {
                val phone = getPhone() ?: return
                val code = activity_registered_code_edit.text.toString()
                if (code.isEmpty()) {
                    if (!isFinishing) {
                        Toast.makeText(this, R.string.registered_code_empty, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                sumbit(phone, code)
            }
            R.id.activity_registered_protocol -> ProtocolActivity.goToProtocolActivity(this)
        }
    }

    /**
     * Returns true only when no countdown is running; the first tick fires at once, with delay 0,
     * then every 1000 ms.
     */
    private fun setTimer(): Boolean {
        if (timer == null) {
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.sendEmptyMessage(9)
                }
            }, 0, 1000)
            return true
        }
        return false
    }

    /**
     * 获取手机验证码
     */
    private fun getValidate(phone: String) {
        val param = JSONObject()
        param.put("phone", phone)
        // On success only a toast is shown; the countdown keeps running even when this request
        // fails.
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .userValidate(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(datas: String?) {
                        if (!isFinishing) {
                            Toast.makeText(this@RegisteredActivity, R.string.registered_code_sent, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(errorMsg: String?) {
                        if (!isFinishing) {
                            Toast.makeText(this@RegisteredActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * 注册并登录：保存用户、VIP时间，刷新我的页，发送设备信息
     */
    private fun sumbit(phone: String, code: String) {
        val param = JSONObject()
        param.put("phone", phone)
        param.put("validate", code)
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .userLogin(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(datas: String?) {
                        val data = GsonManager.getInstance().gson.fromJson<UserData>(datas, UserData::class.java)!!
                        CommenTag.saveUserData(this@RegisteredActivity, data)
                        CommenTag.saveVipTime(this@RegisteredActivity, data.expire_time)
                        // Event 86 makes BookMineFragment reload the saved user.
                        RxBus.getInstance().post(86, "")
                        /*设置别名*/
                        if (CommenTag.getDeviceType(this@RegisteredActivity) == 1) {
                            // Runs only when Xiaomi push has registered (type 1); the alias is the
                            // first two characters of the channel followed by the user id.
                            MiPushClient.setAlias(this@RegisteredActivity, Constant.DEBUG_CHANNEL.substring(0, 2) + data.id.toString(), null)
                        }
                        // 2 is the after-login send tag listed in CommenTag; the device type is
                        // passed as stored, which is 0 when there is no token yet.
                        MyPushService.getInstances(this@RegisteredActivity).sendDeviceInfo(data.id, 2, CommenTag.getDeviceType(this@RegisteredActivity))
                        finish()
                    }

                    override fun onError(errorMsg: String?) {
                        LogUtils.e(TAG, errorMsg.toString())
                        if (!isFinishing) {
                            // Reports the failed login with its parameters only while the activity
                            // is not finishing.
                            CommenTag.sendUMMessage(this@RegisteredActivity, CommenUrl.URL_USER_LOGIN, param.toString(), errorMsg)
                            Toast.makeText(this@RegisteredActivity, errorMsg.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    companion object {
        fun goToRegisteredActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, RegisteredActivity::class.java))
        }
    }
}
