/*
 * Runs the wallet top-up screen: the user picks one of six amount tiles and either Alipay or
 * WeChat, then submit asks the server for an order and hands it to the chosen payment SDK. Every
 * tap lands in onClick, which routes tiles to setPriceBg and method rows to setPayBg; these write
 * the shared price and payType fields that submit reads. The isSumbit flag blocks a second request
 * until the server callback clears it. Alipay runs its blocking payment on a worker thread and
 * opens a result screen with a status code. WeChat sends a PayReq through the API object
 * registered in init and closes this screen at once.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_echarge

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.observer.StringObserver
import com.alipay.sdk.app.PayTask
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.IpGetUtil
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

import valnera.jpxs.com.R

/**
 * Acts as its own click listener: init attaches this activity to all nine clickable views, so
 * every tap is handled in onClick.
 */
class BookMineEchargeActivity : BaseActivity(), View.OnClickListener {
    /**
     * Left empty, so these base lifecycle hooks do no work on this screen.
     */
    override fun onDestorys() {

    }

    override fun onResumes() {

    }

    override fun onPauses() {

    }

    /**
     * Layout that holds every view looked up by findViewById in this class.
     */
    override fun setRootView(): Int = R.layout.activity_book_mine_recharge

    /**
     * Shows the stored balance when the intent is handled; onNewIntent repeats this so the figure
     * is refreshed when the activity is brought back.
     */
    override fun getIntentBundle(intent: Intent) {
        setTip(CommenTag.getUserData(this).money)
    }

    /**
     * 充值金额
     */
    private var price: Int = 0;

    /**
     * 充值方式
     * 0 支付宝
     * 1 微信
     */
    private var payType: Int = 1;



    /**
     * Created and registered in init; payWechatpay dereferences it with !!, so init must run
     * before any WeChat submit.
     */
    private var msgApi: IWXAPI? = null

    /**
     * True from submit until the request's callback fires; onClick ignores submit while it is set,
     * so repeated taps make one request. The payment methods also reset it when no user id is
     * stored.
     */
    private var isSumbit: Boolean = false

    override fun init() {
        findViewById<CommenTitleView>(R.id.activity_book_mine_recharge_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish();
            }

            override fun onRightHomeClik() {

            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@BookMineEchargeActivity);
            }

        });


        // Preselects the second tile, so price starts at 50 and, with payType defaulting to 1, a
        // submit with no taps orders 50 through WeChat.
        setPriceBg(1);

        // Registers the app with the WeChat SDK here, before payWechatpay can send any PayReq
        // through msgApi.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi!!.registerApp("YOUR_WECHAT_APP_ID");

        Log.e("mm", CommenTag.getNotificationBook(this));

        // The six amount tiles; onClick maps them in order to positions 0 to 5 of setPriceBg.
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_one).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_two).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_three).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_four).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_five).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_six).setOnClickListener(this);

        // The two method rows and the submit button share the same listener as the tiles.
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_alipay).setOnClickListener(this);
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_wechat).setOnClickListener(this);
        findViewById<TextView>(R.id.activity_book_mine_recharge_submit).setOnClickListener(this);
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.activity_book_mine_recharge_type_one -> {
                setPriceBg(0);
            }
            R.id.activity_book_mine_recharge_type_two -> {
                setPriceBg(1);
            }
            R.id.activity_book_mine_recharge_type_three -> {
                setPriceBg(2);
            }
            R.id.activity_book_mine_recharge_type_four -> {
                setPriceBg(3);
            }
            R.id.activity_book_mine_recharge_type_five -> {
                setPriceBg(4);
            }
            R.id.activity_book_mine_recharge_type_six -> {
                setPriceBg(5);
            }
            R.id.activity_book_mine_recharge_type_alipay -> {
                setPayBg(0);
            }
            R.id.activity_book_mine_recharge_type_wechat -> {
                setPayBg(1);
            }
            R.id.activity_book_mine_recharge_submit -> {
                // Submit proceeds only when no request is pending and price is nonzero; choosing
                // the sixth tile sets price 0, so submit then does nothing.
                if (!isSumbit) {
                    when (payType) {
                        0 -> {
                            if (price != 0) {
                                // The flag is set before the call so a quick second tap is
                                // dropped; each path in the payment method clears it again.
                                isSumbit = true;
                                payAlipay(price)
                            }
                        }
                        1 -> {
                            if (price != 0) {
                                isSumbit = true;
                                payWechatpay(price)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the tile value unscaled as total_amount (the 50 tile sends 50), receives an order
     * string and passes it to the Alipay SDK on a worker thread.
     */
    private fun payAlipay(totalPrice: Int) {
        // With a user id of 0, no request is made and the submit flag is cleared again.
        if (CommenTag.getUserData(this).id != 0) {
            val param = JSONObject()
            param.put("id", CommenTag.getUserData(this).id)
            // The book currently being read travels with the order, alongside the user id and
            // channel.
            param.put("bookId", CommenTag.getReadingBook(this))
            param.put("total_amount", totalPrice)
            param.put("channel", Constant.DEBUG_CHANNEL)

            RxHttpUtils.createApi(BookService::class.java)
                    .getAlipay(param.toString())
                    .compose(Transformer.switchSchedulers())
                    .subscribe(object : StringObserver() {
                        override fun onError(errorMsg: String?) {
                            // Cleared first so a retry is possible even if the screen is closing;
                            // the toast and the report are skipped once the activity is finishing.
                            isSumbit = false
                            if (isFinishing) {
                                return
                            }
                            Toast.makeText(this@BookMineEchargeActivity, "提交出错，请重新提交", Toast.LENGTH_SHORT).show()
                            // Reports the endpoint, the request payload and the error message
                            // through sendUMMessage.
                            CommenTag.sendUMMessage(this@BookMineEchargeActivity, "http://api.example/index/pay/re", param.toString(), errorMsg)
                        }

                        override fun onSuccess(data: String?) {
                            isSumbit = false
                            // A null body ends the flow with the flag already cleared and no
                            // result screen opened.
                            if (data == null) {
                                return
                            }
                            val jsonObject = JSONObject(data);
                            // The == compares the parsed value with equals, so it matches only
                            // when code parses as the integer 404; then msg is shown and no
                            // payment starts.
                            if (jsonObject["code"] == 404) {
                                if (isFinishing) {
                                    return
                                }
                                Toast.makeText(this@BookMineEchargeActivity, jsonObject["msg"] as String, Toast.LENGTH_SHORT).show()
                                return
                            }
                            // data must be a JSON string holding the order info; any other type
                            // makes this cast throw.
                            val orderInfo = jsonObject.get("data") as String;

                            // PayTask blocks, so the payment runs off the main thread
                            val runnable = Runnable() {
                                val alipay = PayTask(this@BookMineEchargeActivity)
                                val result = alipay.payV2(orderInfo, true)
                                Log.i("msp", result.toString())

                                // Status mapping: 9000 opens the result screen with 1, 8000 and
                                // 6004 with 3, and any other or missing status falls through to 2.
                                // Every branch finishes this screen afterwards.
                                val resultStatus = result["resultStatus"]
                                if (resultStatus != null) {
                                    when (resultStatus) {
                                        "9000" -> {
                                            EchargeResultActivity.goToEchargeResultActivity(this@BookMineEchargeActivity, 1)
                                            finish()
                                            return@Runnable
                                        }
                                        "8000" -> {
                                            EchargeResultActivity.goToEchargeResultActivity(this@BookMineEchargeActivity, 3)
                                            finish()
                                            return@Runnable
                                        }
                                        "6004" -> {
                                            EchargeResultActivity.goToEchargeResultActivity(this@BookMineEchargeActivity, 3)
                                            finish()
                                            return@Runnable
                                        }
                                    }
                                }
                                EchargeResultActivity.goToEchargeResultActivity(this@BookMineEchargeActivity, 2)
                                finish()
                            }
                            // One worker thread per successful order; this screen stays open until
                            // payV2 returns and a result screen is opened.
                            Thread(runnable).start()
                        }
                    })
        } else isSumbit = false
    }

    /**
     * Sends price times 100 as amount, so the 50 tile sends 5000, plus the device IP; the reply's
     * data object fills a PayReq that goes to WeChat through msgApi.
     */
    private fun payWechatpay(totalPrice: Int) {
        if (CommenTag.getUserData(this).id != 0) {
            val param = JSONObject()
            param.put("id", CommenTag.getUserData(this).id)
            // Scaled by 100 here, while the Alipay path sends the plain tile value as
            // total_amount.
            param.put("amount", totalPrice * 100)
            param.put("bookId", CommenTag.getReadingBook(this))
            param.put("ip", IpGetUtil.getIPAddress(this))
            param.put("channel", Constant.DEBUG_CHANNEL)

            RxHttpUtils.createApi(BookService::class.java)
                    .getWechatpay(param.toString())
                    .compose(Transformer.switchSchedulers())
                    .subscribe(object : StringObserver() {
                        override fun onError(errorMsg: String?) {
                            isSumbit = false
                            if (isFinishing) {
                                return
                            }
                            Toast.makeText(this@BookMineEchargeActivity, "提交出错，请重新提交", Toast.LENGTH_SHORT).show()
                            CommenTag.sendUMMessage(this@BookMineEchargeActivity, "http://api.example/index/pay/wx_pay", param.toString(), errorMsg)
                        }

                        override fun onSuccess(data: String?) {
                            isSumbit = false
                            val jsonObject = JSONObject(data);
                            // Same check as the Alipay path: an integer code of 404 shows msg and
                            // stops before any PayReq is built.
                            if (jsonObject["code"] == 404) {
                                if (isFinishing) {
                                    return
                                }
                                Toast.makeText(this@BookMineEchargeActivity, jsonObject["msg"] as String, Toast.LENGTH_SHORT).show()
                                return
                            }
                            // data must be a nested JSON object; each getString below throws
                            // JSONException if its key is absent, which ends the callback before
                            // sendReq.
                            val payData = jsonObject["data"] as JSONObject;

                            val request = PayReq();
                            request.appId = payData.getString("appid");
                            request.partnerId = payData.getString("partnerid");
                            request.prepayId = payData.getString("prepayid");
                            request.nonceStr = payData.getString("noncestr");
                            request.timeStamp = payData.getString("timestamp");
                            request.packageValue = payData.getString("package");
                            request.sign = payData.getString("sign");
                            // This screen closes right after the request is handed to WeChat,
                            // without waiting for the payment outcome.
                            msgApi!!.sendReq(request)
                            finish()
                        }
                    })
        } else isSumbit = false
    }

    /**
     * 0 支付宝
     * 1 微信
     */
    private fun setPayBg(postion: Int) {
        // Both ticks are hidden first so at most one shows; payType is stored before the when, so
        // submit reads the new method straight away.
        findViewById<ImageView>(R.id.activity_book_mine_recharge_type_alipay_selected).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.activity_book_mine_recharge_type_wechat_selected).visibility = View.INVISIBLE
        payType = postion;
        when (postion) {
            0 -> {
                findViewById<ImageView>(R.id.activity_book_mine_recharge_type_alipay_selected).visibility = View.VISIBLE
            }
            1 -> {
                findViewById<ImageView>(R.id.activity_book_mine_recharge_type_wechat_selected).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Clears every highlight, then highlights the chosen option and sets price. Positions map as 0
     * to 30, 1 to 50, 2 to 100, 3 to 200 and 4 to 365. Position 5 has no amount: price 0, which
     * submit does not order.
     */
    private fun setPriceBg(position: Int) {
        // Resets all six tiles to plain; tiles five and six only lose their background, since only
        // tiles one to four have their text recoloured.
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_one).background = null;
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_one_one).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_one_two).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_two).background = null;
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_two_one).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_two_two).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_three).background = null;
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_three_one).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_three_two).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_four).background = null;
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_four_one).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<TextView>(R.id.activity_book_mine_recharge_type_four_two).setTextColor(resources.getColor(R.color.color_666666))
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_five).background = null;
        findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_six).background = null;

        // Any position outside 0 to 5 leaves every tile plain and keeps the previous price.
        when (position) {
            0 -> {
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_one).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_one_one).setTextColor(resources.getColor(R.color.color_2cb479))
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_one_two).setTextColor(resources.getColor(R.color.color_2cb479))
                price = 30;
            }
            1 -> {
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_two).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_two_one).setTextColor(resources.getColor(R.color.color_2cb479))
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_two_two).setTextColor(resources.getColor(R.color.color_2cb479))
                price = 50;
            }
            2 -> {
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_three).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_three_one).setTextColor(resources.getColor(R.color.color_2cb479))
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_three_two).setTextColor(resources.getColor(R.color.color_2cb479))
                price = 100;
            }
            3 -> {
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_four).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_four_one).setTextColor(resources.getColor(R.color.color_2cb479))
                findViewById<TextView>(R.id.activity_book_mine_recharge_type_four_two).setTextColor(resources.getColor(R.color.color_2cb479))
                price = 200;
            }
            4 -> {
                // Tile five gets only the highlight background; nothing recolours its text here.
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_five).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                price = 365;
            }
            5 -> {
                findViewById<LinearLayout>(R.id.activity_book_mine_recharge_type_six).setBackgroundResource(R.drawable.bg_2cb479_stroke_line_corners_10)
                price = 0;
            }
        }
    }

    override fun initData() {

    }

    /**
     * Called when an intent is delivered to the running activity; refreshes the balance tip, since
     * the stored balance may have changed.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setTip(CommenTag.getUserData(this).money)
    }

    /**
     * Formats the balance into the tip, then colours it in three spans: indices 0 to 5 grey, 5 to
     * length minus 2 green and the last two grey. For a 12-character tip the green span covers
     * indices 5 to 9. The tip must be at least 7 characters long, or the middle span's start
     * passes its end.
     */
    private fun setTip(balance: String) {
        var tipText: String = String.format(resources.getString(R.string.mine_recharge_tip), balance);
        val tip = SpannableStringBuilder(tipText)
        val content666 = ForegroundColorSpan(resources.getColor(R.color.color_666666))
        val content2CB479 = ForegroundColorSpan(resources.getColor(R.color.color_2cb479))
        val content666End = ForegroundColorSpan(resources.getColor(R.color.color_666666))
        tip.setSpan(content666, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tip.setSpan(content2CB479, 5, tipText.length - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tip.setSpan(content666End, tipText.length - 2, tipText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.activity_book_mine_recharge_tip).text = tip;
    }

    companion object {
        /**
         * Starts the screen with no extras; getIntentBundle reads the balance from stored user
         * data, not from the intent.
         */
        fun goToBookMineEchargeActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, BookMineEchargeActivity::class.java));
        }
    }
}
