/*
 * Shows the mine tab: user header, VIP state, balance, unread message count and a daily sign-in,
 * and routes taps to the account screens. Apart from the sign-in call, the data comes from
 * CommenTag and the local push message store. refreshUser runs when the view is ready, when the
 * tab becomes visible, and on RxBus 86; refreshMessage runs when the view is ready and on RxBus
 * 87. Both return early without a context or view, so calls before onCreateView or after detach do
 * nothing.
 */
package com.dranotec.snowjun.bookstore.book_mine

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norvatix.snowjun.readviewlibrary.db.helper.PushMessageHelper
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_base.CommenUrl
import com.dranotec.snowjun.bookstore.book_data.SignInData
import com.dranotec.snowjun.bookstore.book_login.LoginActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_consumption.ConsumptionRecordActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_detail.MineDetailActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.BookMineEchargeActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_message.MessageListActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recent_read.RecentReadActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record.BookMineRechargeRecordActivity
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_book_mine.view.*

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import valnera.jpxs.com.R

/**
 * Argument keys, private, so usable only within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 *  @描述：    我的界面
 */
class BookMineFragment : Fragment(), View.OnClickListener {
    private var param1: String? = null  //构造参数
    private var param2: String? = null  //构造参数
    /**
     * Set in onCreateView; every later view access goes through it, either with !! or with an
     * early return when it is null.
     */
    private var rootView: View? = null     //根视图
    /**
     * Created in receiveRxbusInfo and disposed only in onDestroy, so the RxBus refreshes stay
     * active between those two calls.
     */
    private var mDisposable: CompositeDisposable? = null
    /**
     * Guards signIn against a second request while one is pending; both callbacks reset it.
     */
    private var isSigning = false     //是否正在签到

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    //封装初始化参数
    companion object {
        /**
         * Arguments go in a Bundle so the system can recreate the fragment with them.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BookMineFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_book_mine, container, false)
        return rootView
    }

    //活动创建了
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs after onCreateView, so rootView is set before init dereferences it with !!.
        super.onActivityCreated(savedInstanceState)
        init()
        refreshUser()
        refreshMessage()
        receiveRxbusInfo()
    }

    private fun init() {
        rootView!!.fragment_book_mine_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
            }

            override fun onRightHomeClik() {
            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(context!!)
            }
        })
        rootView!!.fragment_book_mine_header.setOnClickListener(this)
        rootView!!.fragment_book_mine_recharge.setOnClickListener(this)
        rootView!!.fragment_book_mine_sign.setOnClickListener(this)
        rootView!!.fragment_book_mine_detail.setOnClickListener(this)
        rootView!!.fragment_book_mine_message.setOnClickListener(this)
        rootView!!.fragment_book_mine_recent.setOnClickListener(this)
        rootView!!.fragment_book_mine_recharge_record.setOnClickListener(this)
        rootView!!.fragment_book_mine_consumption.setOnClickListener(this)
        rootView!!.fragment_book_mine_bind_phone.setOnClickListener(this)
        rootView!!.fragment_book_mine_customer.setOnClickListener(this)
    }

    //切换到我的页时刷新
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // In a pager this can be called before the view exists; refreshUser then stops at its null
        // checks.
        if (isVisibleToUser) refreshUser()
    }

    //接收rxbus数据 86:用户信息刷新 87:消息已读
    private fun receiveRxbusInfo() {
        // Both subscriptions observe on the main thread because their handlers update views.
        mDisposable = CompositeDisposable()
        mDisposable!!.add(RxBus.getInstance()
            .toObservable(86, String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { refreshUser() })

        mDisposable!!.add(RxBus.getInstance()
            .toObservable(87, String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { refreshMessage() })
    }

    //用户信息：头像、昵称、ID、VIP、余额
    private fun refreshUser() {
        val ctx = context ?: return
        val root = rootView ?: return
        val user = CommenTag.getUserData(ctx)
        // id 0 is the guest object that CommenTag returns when no user is saved.
        if (user.id != 0) {
            root.fragment_book_mine_name.text = if (user.nickname.isNotEmpty()) user.nickname else user.username
            root.fragment_book_mine_id.text = String.format(getString(R.string.mine_page_id), user.id)
            Glide.with(ctx).load(user.img).apply(RequestOptions.circleCropTransform().override(100, 100))
                .into(root.fragment_book_mine_icon)
        } else {
            root.fragment_book_mine_name.text = getString(R.string.mine_page_login)
            root.fragment_book_mine_id.text = getString(R.string.mine_page_login_tip)
            Glide.with(ctx).clear(root.fragment_book_mine_icon)
        }
        val vipTime = CommenTag.getVipTime(ctx)
        // VIP shows only when the user flag is 1 and the saved expiry, in seconds, is still ahead.
        // An expiry 1000 seconds from now shows its date, while an expiry in the past shows
        // not-VIP even when isvip is 1.
        if (user.isvip == 1 && vipTime > System.currentTimeMillis() / 1000) {
            // Multiplies by 1000 because Date takes milliseconds.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(vipTime * 1000))
            root.fragment_book_mine_vip.text = String.format(getString(R.string.mine_page_vip), date)
        } else {
            root.fragment_book_mine_vip.text = getString(R.string.mine_page_not_vip)
        }
        // Balance is shown for guests too, using the guest object's money value.
        root.fragment_book_mine_balance.text = String.format(getString(R.string.mine_page_balance), user.money)
    }

    //未读消息数
    private fun refreshMessage() {
        val ctx = context ?: return
        val root = rootView ?: return
        // Loads the whole message list each time just to count the unread entries.
        val unread = PushMessageHelper.getsInstance(ctx).findAllMessages().count { !it.isRead }
        if (unread > 0) {
            root.fragment_book_mine_message_count.text = unread.toString()
            root.fragment_book_mine_message_count.visibility = View.VISIBLE
        } else {
            root.fragment_book_mine_message_count.visibility = View.GONE
        }
    }

    //游客先去登录
    private fun isLogin(): Boolean {
        // A guest is sent to login and the caller's action is dropped, so the user must tap again
        // after logging in.
        if (CommenTag.getUserData(context!!).id != 0) {
            return true
        }
        LoginActivity.goToLoginActivity(context!!)
        return false
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.fragment_book_mine_header, R.id.fragment_book_mine_detail -> {
                if (isLogin()) MineDetailActivity.goToMineDetailActivity(context!!, "")
            }
            R.id.fragment_book_mine_recharge -> {
                if (isLogin()) BookMineEchargeActivity.goToBookMineEchargeActivity(context!!)
            }
            R.id.fragment_book_mine_sign -> {
                if (isLogin()) signIn()
            }
            R.id.fragment_book_mine_recharge_record -> {
                if (isLogin()) BookMineRechargeRecordActivity.goToBookMineRechargeRecordActivity(context!!)
            }
            R.id.fragment_book_mine_consumption -> {
                if (isLogin()) ConsumptionRecordActivity.goToConsumptionRecordActivity(context!!)
            }
            R.id.fragment_book_mine_bind_phone -> {
                if (isLogin()) BindPhoneActivity.goToBindPhoneActivity(context!!)
            }
            // Messages, recent reading and customer service open without a login.
            R.id.fragment_book_mine_message -> MessageListActivity.goToMessageListActivity(context!!)
            R.id.fragment_book_mine_recent -> RecentReadActivity.goToRecentReadActivity(context!!)
            R.id.fragment_book_mine_customer -> CustomerServiceActivity.goToCustomerServiceActivity(context!!)
        }
    }

    //每日签到
    private fun signIn() {
        // Drops taps while a sign-in request is in flight.
        if (isSigning) {
            return
        }
        isSigning = true
        val param = JSONObject()
        param.put("id", CommenTag.getUserData(context!!).id)
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
            .getSignIn(param.toString())
            .compose(Transformer.switchSchedulers())
            .subscribe(object : RxObserver<String>() {
                override fun onSuccess(datas: String?) {
                    isSigning = false
                    // The fragment may be detached when the response arrives, and getString below
                    // needs a context.
                    if (context == null) return
                    val root = rootView ?: return
                    val data = GsonManager.getInstance().gson.fromJson(datas, SignInData::class.java) ?: return
                    // type 1:本次签到成功  其他:今天已经签到
                    var tip = String.format(getString(if (data.type == 1) R.string.mine_page_sign_ok else R.string.mine_page_sign_done), data.total)
                    if (data.type == 1 && data.money.isNotEmpty() && data.money != "0") {
                        tip += String.format(getString(R.string.mine_page_sign_money), data.money)
                    }
                    root.fragment_book_mine_sign_tip.text = tip
                }

                override fun onError(errorMsg: String?) {
                    // Resets the flag before the context check, so a later tap can retry even when
                    // this response arrived after detach.
                    isSigning = false
                    val ctx = context ?: return
                    CommenTag.sendUMMessage(ctx, CommenUrl.URL_SIGN_IN, param.toString(), errorMsg)
                    // A null error message falls back to the generic sign-in error string.
                    Toast.makeText(ctx, errorMsg ?: getString(R.string.mine_page_sign_error), Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onDestroy() {
        if (mDisposable != null) {
            // Ends the RxBus subscriptions so they no longer call back into this fragment.
            mDisposable!!.dispose()
        }
        super.onDestroy()
    }
}
