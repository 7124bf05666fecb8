/*
 * Shows the result of a recharge, picked by an integer extra, and then refreshes the locally
 * stored account. goToEchargeResultActivity stores the code under RESULT. getIntentBundle reads it
 * and sets the icon, tip text and retry button. For codes 1 and 3 it also calls getAccountBalance,
 * which posts the user id and channel to BookService.userBalance and writes the returned balance,
 * VIP flag and expiry back through CommenTag. The retry button and the title bar's back and home
 * icons each finish this screen, after any navigation they start.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_echarge

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookExchangeData
import com.dranotec.snowjun.bookstore.book_utils.LogUtils
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import org.json.JSONObject

import valnera.jpxs.com.R

class EchargeResultActivity : BaseActivity(), View.OnClickListener {

    private val TAG = EchargeResultActivity::class.java.simpleName

    companion object {
        const val RESULT: String = "echarge_result"
        /**
         * The result should be 1, 2 or 3; any other value makes the new screen finish at once in
         * getIntentBundle.
         */
        fun goToEchargeResultActivity(ctx: Context, result: Int) {
            val intent: Intent = Intent(ctx, EchargeResultActivity::class.java)
            intent.putExtra(RESULT, result)
            ctx.startActivity(intent)
        }
    }

    override fun onPauses() {

    }

    override fun onResumes() {

    }

    override fun onDestorys() {

    }

    override fun setRootView(): Int {
        return R.layout.activity_echarge_result
    }

    override fun getIntentBundle(intent: Intent) {
        // A missing extra reads as 0, falls to the else branch and closes the screen. Code 1 shows
        // the success icon, hides retry and refreshes the balance. Code 2 shows the error tip with
        // retry and does not refresh. Code 3 shows the other tip with retry and still refreshes,
        // as code 1 does.
        when (intent.getIntExtra(RESULT, 0)) {
            1 -> {
                findViewById<ImageView>(R.id.activity_echarge_result_icon).setImageResource(R.mipmap.icon_selected_red)
                findViewById<TextView>(R.id.activity_echarge_result_tip).setText(R.string.recharge_result_succeed_tip)
                findViewById<TextView>(R.id.activity_echarge_result_error_submit).visibility = View.GONE
                getAccountBalance()
            }

            2 -> {
                findViewById<ImageView>(R.id.activity_echarge_result_icon).setImageResource(R.mipmap.icon_error)
                findViewById<TextView>(R.id.activity_echarge_result_tip).setText(R.string.recharge_result_error_tip)
                findViewById<TextView>(R.id.activity_echarge_result_error_submit).visibility = View.VISIBLE
            }

            3 -> {
                findViewById<ImageView>(R.id.activity_echarge_result_icon).setImageResource(R.mipmap.icon_error)
                findViewById<TextView>(R.id.activity_echarge_result_tip).setText(R.string.recharge_result_other_tip)
                findViewById<TextView>(R.id.activity_echarge_result_error_submit).visibility = View.VISIBLE
                getAccountBalance()
            }

            else -> finish()
        }
    }

    /**
     * 获取用户账户余额
     */
    private fun getAccountBalance() {
        // The same JSON string is sent as the request body and, on failure, passed to the error
        // report in onError.
        val param: JSONObject = JSONObject()
        param.put("id", CommenTag.getUserData(this).id)
        param.put("channel", Constant.DEBUG_CHANNEL)

        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .userBalance(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    // The parsed money is stored on the user record as a string, and the server's
                    // VIP flag is copied before the expiry check below can override it.
                    override fun onSuccess(datas: String?) {
                        val data: BookExchangeData = GsonManager.getInstance().gson.fromJson(datas, BookExchangeData::class.java)

                        val userData = CommenTag.getUserData(this@EchargeResultActivity)
                        userData.money = data.money.toString()
                        userData.isvip = data.isvip
                        // expire_time is compared in seconds. With currentTimeMillis at
                        // 1_700_000_000_500, now is 1_700_000_000. An expire_time of 1_700_000_000
                        // therefore forces isvip to 0, even if the server sent 1.
                        if (data.expire_time <= System.currentTimeMillis() / 1000) {
                            userData.isvip = 0
                        }

                        // The expiry is saved as received, even when it has already passed and VIP
                        // was cleared above.
                        CommenTag.saveVipTime(this@EchargeResultActivity, data.expire_time)
                        CommenTag.saveUserData(this@EchargeResultActivity, userData)
                    }

                    override fun onError(errorMsg: String?) {
                        LogUtils.e(TAG, errorMsg.toString())
                        // The log line is always written, but the error is reported only while
                        // this activity is not finishing.
                        if (!isFinishing) {
                            CommenTag.sendUMMessage(this@EchargeResultActivity, "http://bookstore.example/index/index/balance", param.toString(), errorMsg)
                        }
                    }
                })
    }

    override fun init() {
        // The back icon just finishes. The home icon opens the main screen's home page, then
        // finishes. The search icon does nothing.
        findViewById<CommenTitleView>(R.id.activity_echarge_result_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {}

            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@EchargeResultActivity)
                finish()
            }
        })

        // The retry button is the only view routed to this activity's onClick.
        findViewById<TextView>(R.id.activity_echarge_result_error_submit).setOnClickListener(this)
    }

    override fun initData() {

    }

    override fun onClick(v: View?) {
        // v is not checked, since the retry button is the only view registered here. The recharge
        // screen is reopened and this one closed.
        BookMineEchargeActivity.goToBookMineEchargeActivity(this)
        finish()
    }

    /**
     * finish() is called directly instead of the default back handling, which matches the title
     * bar's back icon.
     */
    override fun onBackPressed() {
        finish()
    }
}
