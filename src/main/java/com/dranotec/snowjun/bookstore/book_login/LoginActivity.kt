/*
 * Handles phone-number login by SMS code and third-party login through QQ, WeChat or Weibo,
 * sending each to the backend through BookService and storing the returned user. For an SMS login,
 * the code button first starts a one-second Timer whose ticks reach the main-thread handler, which
 * draws the countdown on that button; getValidate then asks for the code, and submit sends phone,
 * code and channel. For social login, UMShareAPI.getPlatformInfo calls authListener, and
 * sendUserInfo maps the profile fields. Both success paths save the user, register push, and
 * finish the screen.
 */
package com.dranotec.snowjun.bookstore.book_login

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MyPushService
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.dranotec.snowjun.bookstore.book_utils.LogUtils
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.xiaomi.mipush.sdk.MiPushClient

import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

import valnera.jpxs.com.R

class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Non-null only while a countdown is running; setTimer treats null as idle and the handler
     * resets it to null when the countdown ends.
     */
    private var timer: Timer? = null
    private val TAG = LoginActivity::class.java.simpleName
    /**
     * These codes go out as the "type" field in sendUserInfo, one for each social platform.
     */
    private val TYPE_WECHAT = 2
    private val TYPE_QQ = 3
    private val TYPE_WEIBO = 4
    /**
     * Seconds left in the countdown; it is reset to 60 when the countdown ends, so every new
     * countdown starts from the same value.
     */
    private var time = 60 //倒计时等待时间
    /**
     * Built with no Looper argument on the activity's thread, so Timer ticks from the background
     * thread are turned into view updates on the UI thread.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            // 9 is the only message code, the one setTimer's task sends on each tick; any other
            // code is ignored.
            if (msg!!.what == 9) {
                // Trace: the ticks show "60s" down to "1s" and time reaches 0, so the next tick
                // restores the label, stops the Timer and resets time, about 61 ticks in all.
                if (time <= 0) {
                    findViewById<TextView>(R.id.activity_login_code).text = resources.getText(R.string.registered_code)
                    if (timer != null) {
                        timer!!.cancel()
                    }
                    timer = null
                    time = 60
                    return
                }
                findViewById<TextView>(R.id.activity_login_code).text = "${time}s"
                time--
            }
        }
    }

    override fun getIntentBundle(intent: Intent){}

    override fun init() {
        findViewById<ImageView>(R.id.activity_login_back).setOnClickListener(this)
        findViewById<TextView>(R.id.activity_login_title_registered).setOnClickListener(this)
        findViewById<TextView>(R.id.activity_login_code).setOnClickListener(this)
        findViewById<TextView>(R.id.activity_login_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.activity_login_qq).setOnClickListener(this)
        findViewById<ImageView>(R.id.activity_login_wechat).setOnClickListener(this)
        findViewById<ImageView>(R.id.activity_login_weibo).setOnClickListener(this)
    }

    override fun setRootView(): Int {
        // Draws the layout under the status bar and asks for dark status-bar icons before the base
        // class inflates the returned layout.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return R.layout.activity_login
    }

    override fun initData(){
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UMShareAPI needs this result to finish the QQ, WeChat or Weibo authorization, or
        // authListener is never called back.
        UMShareAPI.get(this@LoginActivity).onActivityResult(requestCode,resultCode,data)
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
        // Pending handler messages are dropped and the Timer is cancelled so no further tick
        // touches views after the activity is destroyed.
        UMShareAPI.get(this@LoginActivity).release()
        handler.removeCallbacksAndMessages(null)
        if (timer != null){
            timer!!.cancel()
            timer = null
        }
    }

    override fun onClick(view: View?) {
        when(view!!.id){
            R.id.activity_login_back -> finish()
            R.id.activity_login_title_registered -> {
                // The login screen closes, so leaving the registration screen does not come back
                // here.
                RegisteredActivity.goToRegisteredActivity(this@LoginActivity)
                finish()
            }
            R.id.activity_login_code -> {
                // The account must be exactly 11 characters; an empty or shorter entry fails the
                // same check.
                if (findViewById<EditText>(R.id.activity_login_account).text == null
                        || findViewById<EditText>(R.id.activity_login_account).text.length == 0 || findViewById<EditText>(R.id.activity_login_account).text.toString().length != 11){
                    if (!isFinishing){
                        Toast.makeText(this@LoginActivity,"您输入的账号有误",Toast.LENGTH_SHORT).show()
                    }
                }else{
                    // setTimer returns false while a countdown is running, so repeat taps send no
                    // extra code request; the countdown starts before the request, even if the
                    // request later fails.
                    if (setTimer()){
                        getValidate(findViewById<EditText>(R.id.activity_login_account).text.toString())
                    }
                }
            }
            R.id.activity_login_submit -> {
                if (findViewById<EditText>(R.id.activity_login_account).text == null
                        || findViewById<EditText>(R.id.activity_login_account).text.length == 0 || findViewById<EditText>(R.id.activity_login_account).text.toString().length != 11){
                    if (!isFinishing){
                        Toast.makeText(this@LoginActivity,"您输入的账号有误",Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // The code is only checked for being non-empty; its format is left to the server.
                if (findViewById<EditText>(R.id.activity_login_password).text == null
                        || findViewById<EditText>(R.id.activity_login_password).text.length == 0){
                    if (!isFinishing){
                        Toast.makeText(this@LoginActivity,"请输入验证码",Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                sumbit(findViewById<EditText>(R.id.activity_login_account).text.toString(), findViewById<EditText>(R.id.activity_login_password).text.toString())
            }
            R.id.activity_login_qq ->{
                // Each social button runs the same listener; the platform passed here is what
                // onComplete later switches on.
                UMShareAPI.get(this@LoginActivity).getPlatformInfo(this@LoginActivity,SHARE_MEDIA.QQ,authListener)
            }
            R.id.activity_login_wechat -> {
                UMShareAPI.get(this@LoginActivity).getPlatformInfo(this@LoginActivity,SHARE_MEDIA.WEIXIN, authListener)
            }
            R.id.activity_login_weibo -> {
                UMShareAPI.get(this@LoginActivity).getPlatformInfo(this@LoginActivity,SHARE_MEDIA.SINA, authListener)
            }
        }
    }

    /**
     * 获取手机验证码
     */
    private fun getValidate(phone:String){
        // The phone number is the only field sent; success or failure only shows a toast and
        // leaves the countdown running.
        val param = JSONObject()
        param.put("phone",phone)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .userValidate(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object :RxObserver<String>(){
                    override fun onSuccess(datas: String?) {
                        if (!isFinishing){
                            Toast.makeText(this@LoginActivity,"验证码已发送",Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(errorMsg: String?) {
                        if (!isFinishing){
                            Toast.makeText(this@LoginActivity,errorMsg,Toast.LENGTH_SHORT).show()
                        }
                    }

                })
    }

    private var authListener = object :UMAuthListener{

        override fun onStart(platform: SHARE_MEDIA?) {
            LogUtils.e(TAG,"授权开始 ")
        }

        // A null or empty profile map stops the login here with a toast, and nothing goes to the
        // server.
        override fun onComplete(platform: SHARE_MEDIA?, action: Int, info: MutableMap<String, String>?) {
            LogUtils.e(TAG,"授权成功 ")
            if (info == null || info.isEmpty()){
                if (!isFinishing){
                    Toast.makeText(this@LoginActivity,"未获取用户信息 ",Toast.LENGTH_SHORT).show()
                }
                return
            }
            // Only Weibo is passed true, which changes the map key used for user_id.
            when(platform){
                SHARE_MEDIA.WEIXIN ->{
                    /*微信*/
                    sendUserInfo(info,false,TYPE_WECHAT)
                }
                SHARE_MEDIA.QQ ->{
                    /*QQ*/
                    sendUserInfo(info,false,TYPE_QQ)
                }
                SHARE_MEDIA.SINA ->{
                    /*微博*/
                    sendUserInfo(info,true,TYPE_WEIBO)
                }
                else ->{}
            }
        }

        override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
            LogUtils.e(TAG,"授权取消 ")
            if (!isFinishing){
                Toast.makeText(this@LoginActivity,"授权取消 ",Toast.LENGTH_SHORT).show()
            }
        }

        override fun onError(platform: SHARE_MEDIA?, action: Int, throwable: Throwable?) {
            LogUtils.e(TAG,"授权失败")
            if (!isFinishing){
                Toast.makeText(this@LoginActivity,"授权失败 ",Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendUserInfo(userInfo:MutableMap<String,String>,isWeiBo:Boolean,type:Int){

        val param = JSONObject()
        // WeChat and QQ profiles supply the user id under "openid", and Weibo under "id".
        if (!isWeiBo){
            param.put("user_id",userInfo["openid"])
        }else{
            param.put("user_id",userInfo["id"])
        }
        param.put("user_img",userInfo["iconurl"])
        param.put("user_nickname",userInfo["name"])
        param.put("user_username",userInfo["name"])
        // "女" maps to 2; "男", a missing gender or any other value maps to 1.
        var sex = 1
        when(userInfo["gender"]){
            "女" ->{
                sex = 2
                param.put("user_sex",sex)
            }
            "男" ->{
                sex = 1
                param.put("user_sex",sex)
            }
            else ->{
                param.put("user_sex",sex)
            }
        }
        param.put("channel",Constant.DEBUG_CHANNEL)
        param.put("type",type)

        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .sendOtherInfo(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>(){
                    override fun onSuccess(datas: String?) {
                        // Parsing with !! throws if the response parses to null. This path differs
                        // from submit only in also storing the sex under "share_pre_sex".
                        val data = GsonManager.getInstance().getGson().fromJson<UserData>(datas, UserData::class.java)!!
                        CommenTag.saveUserData(this@LoginActivity,data)
                        CommenTag.saveVipTime(this@LoginActivity,data.expire_time)
                        SharedPreUtils.getInstance(this@LoginActivity).putInt("share_pre_sex",data.sex)
                        // Event 86 with an empty payload goes to RxBus subscribers once the user
                        // data is saved.
                        RxBus.getInstance().post(86,"")
                        /*设置别名*/
                        if (CommenTag.getDeviceType(this@LoginActivity) == 1){
                            // The alias is the first two characters of the channel followed by the
                            // user id, and it is set only when getDeviceType returns 1; the
                            // substring needs a channel of at least two characters.
                            MiPushClient.setAlias(this@LoginActivity,Constant.DEBUG_CHANNEL.substring(0,2)+data.id.toString(),null)
                        }
                        // The device info call runs for every device type, after the optional
                        // alias.
                        MyPushService.getInstances(this@LoginActivity).sendDeviceInfo(data.id,2,CommenTag.getDeviceType(this@LoginActivity))
                        finish()
                    }

                    override fun onError(errorMsg: String?) {
                        LogUtils.e(TAG,"登录失败 "+errorMsg)
                        if (!isFinishing){
                            // The request body and error are reported through sendUMMessage before
                            // the toast, and only while the activity is not finishing.
                            CommenTag.sendUMMessage(this@LoginActivity,"http://bookstore.example/index/index/land",param.toString(),errorMsg)
                            Toast.makeText(this@LoginActivity,errorMsg.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }

                })
    }

    /**
     * Schedules ticks with no delay and a 1000 ms period, so the first "60s" shows at once;
     * returns true only when it created a new Timer.
     */
    private fun setTimer():Boolean {
        if(timer == null){
            timer = Timer()
            timer!!.schedule(object :TimerTask(){
                override fun run() {
                    handler.sendEmptyMessage(9)
                }
            },0,1000)
            return true
        }
        return false
    }

    /**
     * Sends the phone, the SMS code and the channel; on success it saves the user as sendUserInfo
     * does, logs the expiry time, then finishes.
     */
    private fun sumbit(phone:String, code:String){
        val param = JSONObject()
        param.put("phone",phone)
        param.put("validate",code)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .userLogin(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>(){
                    override fun onSuccess(datas: String?) {
                        // As in sendUserInfo, the !! throws if the parsed user is null.
                        val data = GsonManager.getInstance().getGson().fromJson<UserData>(datas, UserData::class.java)!!
                        CommenTag.saveUserData(this@LoginActivity,data)
                        CommenTag.saveVipTime(this@LoginActivity,data.expire_time)
                        Log.e("sss",data.expire_time.toString())
                        RxBus.getInstance().post(86,"")
                        /*设置别名*/
                        if (CommenTag.getDeviceType(this@LoginActivity) == 1){
                            MiPushClient.setAlias(this@LoginActivity,Constant.DEBUG_CHANNEL.substring(0,2)+data.id.toString(),null)
                        }
                        MyPushService.getInstances(this@LoginActivity).sendDeviceInfo(data.id,2,CommenTag.getDeviceType(this@LoginActivity))
                        finish()
                    }

                    override fun onError(errorMsg: String?) {
                        LogUtils.e(TAG,errorMsg.toString())
                        if (!isFinishing){
                            // Reports the failed request body and error text before showing the
                            // error, skipped while finishing.
                            CommenTag.sendUMMessage(this@LoginActivity,"http://bookstore.example/index/index/login",param.toString(),errorMsg)
                            Toast.makeText(this@LoginActivity,errorMsg.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }

                })
    }

    companion object {
        /**
         * The plain Intent carries no extras, matching the empty getIntentBundle.
         */
        fun goToLoginActivity(ctx: Context){
            ctx.startActivity(Intent(ctx,LoginActivity::class.java))
        }
    }
}
