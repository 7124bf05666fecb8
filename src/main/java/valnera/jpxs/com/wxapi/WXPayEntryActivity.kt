/*
 * Turns WeChat payment results into a recharge result screen. getIntentBundle creates the IWXAPI
 * and hands it the launching intent, and onNewIntent hands it later intents. The SDK then calls
 * back onResp, which opens EchargeResultActivity with a status code and finishes this activity.
 */
package valnera.jpxs.com.wxapi

import android.content.Intent

import com.norvatix.snowjun.readviewlibrary.utils.LogUtils
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.EchargeResultActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import valnera.jpxs.com.R

/**
 * 微信支付回调类
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    override fun init() {}

    override fun onPauses() {}

    override fun initData() {}

    override fun onDestorys() {}

    override fun onResumes() {}

    /**
     * Null until getIntentBundle runs, and onNewIntent dereferences it with !!, so that call has
     * to come first.
     */
    private var api: IWXAPI? = null

    private val TAG = WXPayEntryActivity::class.java.simpleName

    override fun getIntentBundle(intent: Intent) {
        //通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        // Passing this as the handler makes the SDK deliver the parsed result to onReq or onResp.
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the newest delivery.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun setRootView(): Int = R.layout.activity_wxpay_entry

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // The !! means a null response throws here.
        LogUtils.d(TAG, "onPayFinish, errCode = " + resp!!.errCode)

        when (resp.errCode) {
            // On success the result screen is opened with 1.
            BaseResp.ErrCode.ERR_OK -> {
                //支付成功
                EchargeResultActivity.goToEchargeResultActivity(this, 1)
                // Finishing right after the launch means this activity is not left behind the
                // result screen.
                finish()
            }
            else -> {
                // Every code other than ERR_OK, such as a cancel or a failure, opens the result
                // screen with 2.
                EchargeResultActivity.goToEchargeResultActivity(this, 2)
                finish()
            }
        }
    }
}
