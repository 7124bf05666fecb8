/*
 * Lets a signed-in user bind a phone number by requesting an SMS code and then submitting the
 * number with that code. The send-code button starts a one-second Timer whose ticks are posted to
 * a Handler, which counts the button label down from 60 and clears the timer at zero so another
 * code can be requested. Submitting sends the user id, phone, code and channel; on success the
 * phone is written back to the stored user data and the bound-state panel is shown. The same panel
 * is shown at start-up when the stored user already has a phone.
 */
package com.dranotec.snowjun.bookstore.book_mine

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
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_bind_phone.*

import org.json.JSONObject

import valnera.jpxs.com.R

/**
 * 手机绑定
 */

class BindPhoneActivity : BaseActivity(),View.OnClickListener {

    companion object {
        /**
         * Starts this screen from any Context; it takes no extras, which is why getIntentBundle is
         * empty.
         */
        fun goToBindPhoneActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx,BindPhoneActivity::class.java))
        }
    }

    override fun getIntentBundle(intent: Intent) {

    }

    override fun init() {
        activity_bind_phone_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {

            }

            override fun onRightHomeClik() {

            }
        })
        activity_bind_phone_send_code.setOnClickListener(this)
        activity_bind_phone_submit.setOnClickListener(this)
        activity_bind_phone_black.setOnClickListener(this)
    }

    override fun initData() {
        // A null or empty stored phone means nothing is bound yet, so the input form stays as laid
        // out; otherwise the bound-state panel is shown straight away.
        val phone = CommenTag.getUserData(this).phone
        if (phone == null || phone.isEmpty()) {
            return
        }else {
            initBind()
        }
    }

    override fun onPauses() {

    }

    override fun onResumes() {

    }

    override fun onDestorys() {
        // Pending tick messages are dropped and the timer is stopped so no tick updates this
        // activity's views after it is destroyed.
        handler.removeCallbacksAndMessages(null)
        if (null != timer) {
            timer?.cancel()
            timer = null
        }
    }

    override fun setRootView(): Int {
        // Asks for dark status-bar icons and lets the layout extend under the status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        return R.layout.activity_bind_phone
    }

    private var timer: Timer? = null
    /**
     * Returns false while a countdown is already running, which onClick uses to refuse a second
     * code request. The task fires at once and then every 1000 ms on the Timer's own thread, so it
     * only posts message 8 and leaves the view work to the handler.
     */
    private fun setTimer():Boolean {
        if (null == timer) {
            timer = Timer()
            timer?.schedule(object: TimerTask() {
                override fun run() {
                    handler.sendEmptyMessage(8)
                }
            },0,1000)
            return true
        }else {
            return false
        }
    }

    /**
     * Seconds left in the countdown; it is reset to 60 when the countdown ends, ready for the next
     * request.
     */
    private var time = 60
    private var handler = object : Handler(){
        override fun handleMessage(msg: Message?) {
            if (msg!!.what == 8) {
                // The first tick shows "60s" and leaves time at 59, and the tick that shows "1s"
                // leaves it at 0. The next tick then restores the hint text, so one run spans
                // about 61 ticks.
                if (time == 0) {
                    time = 60
                    activity_bind_phone_send_code.text = resources.getText(R.string.mine_bind_phone_hint_code)
                    timer!!.cancel()
                    // Clearing the field is what lets setTimer start a new countdown.
                    timer = null
                }else {
                    activity_bind_phone_send_code.text = "${time}s"
                    time -= 1
                }
            }
        }
    }

    override fun onClick(v: View?) {

        when (v!!.id) {
            R.id.activity_bind_phone_send_code -> {
                if (activity_bind_phone_edit.text.isEmpty()) {
                    if (!isFinishing) {
                        Toast.makeText(this@BindPhoneActivity, "请输入手机号",Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // The countdown starts before the request is sent, so repeated taps during the 60
                // seconds send no extra requests.
                if (!setTimer()) {return}
                getValidate(activity_bind_phone_edit.text.toString())
            }

            R.id.activity_bind_phone_submit -> {
                if (activity_bind_phone_edit.text.isEmpty()) {
                    if (!isFinishing) {
                        Toast.makeText(this@BindPhoneActivity, "请输入手机号",Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                if (activity_bind_phone_code.text.isEmpty()) {
                    Toast.makeText(this@BindPhoneActivity, "请输入验证码",Toast.LENGTH_SHORT).show()
                    return
                }
                // Both fields must be non-empty before the bind request is sent. The server does
                // the actual check of the code.
                submit(activity_bind_phone_edit.text.toString(),activity_bind_phone_code.text.toString())
            }

            R.id.activity_bind_phone_black -> {
                finish()
            }
        }
    }

    private fun submit(phone: String,validate: String) {
        val param = JSONObject()
        param.put("id",CommenTag.getUserData(this).id)
        param.put("phone",phone)
        param.put("validate",validate)
        // Besides the phone and code, the request carries the stored user id and the build channel
        // constant.
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .bindPhone(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(data: String?) {
                        // The stored user is updated and saved first because initBind reads the
                        // phone back from storage to fill in the tip.
                        val user = CommenTag.getUserData(this@BindPhoneActivity)
                        user.phone = phone
                        CommenTag.saveUserData(this@BindPhoneActivity,user)
                        initBind()
                    }

                    override fun onError(errorMsg: String?) {
                        if (!isFinishing) {
                            // The failure is reported with the request parameters and error
                            // message before it is shown to the user.
                            CommenTag.sendUMMessage(this@BindPhoneActivity, "http://bookstore.example/index/index/bindingPhone",
                                    param.toString(), errorMsg)
                            Toast.makeText(this@BindPhoneActivity, errorMsg.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }


                })
    }

    private fun initBind() {
        activity_bind_phone_success_group.visibility = View.VISIBLE
        val tip = getString(R.string.bind_phone_tip)
        // The bind_phone_tip string is used as a format pattern with the stored phone as its
        // argument.
        activity_bind_phone_phone.text = String.format(tip,CommenTag.getUserData(this).phone)
    }

    /**
     * Sends only the phone number to ask for a code. A failure is shown as a toast, and the
     * countdown that was already started keeps running.
     */
    private fun getValidate(phone: String) {
        val param = JSONObject()
        param.put("phone",phone)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .userValidate(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(datas: String?) {
                        if (!isFinishing) {
                            Toast.makeText(this@BindPhoneActivity, "验证码已发送",Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(errorMsg: String?) {
                        if (!isFinishing) {
                            Toast.makeText(this@BindPhoneActivity, errorMsg,Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

}
