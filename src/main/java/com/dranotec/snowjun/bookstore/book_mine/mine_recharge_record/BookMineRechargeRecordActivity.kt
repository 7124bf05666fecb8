/*
 * Lists the signed-in user's recharge history fetched from the server. initData first hides the
 * list and puts the loading view in its empty state. getData then posts the user id and channel as
 * a JSON string through BookService. Only a non-empty parsed list replaces the empty state with a
 * RecyclerView backed by RechargeRecodeAdapter. A failed request is reported through CommenTag and
 * shown as a toast, while the empty state stays on screen.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_recharge_record

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookRechargeRecordData
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.GsonType
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.LoadingView

import org.json.JSONObject

import valnera.jpxs.com.R

class BookMineRechargeRecordActivity : BaseActivity() {
    override fun init() {
        // In the title bar, back finishes this screen and home opens the main home screen and then
        // finishes. Search opens SearchActivity on top of this screen.
        findViewById<CommenTitleView>(R.id.activity_book_mine_recharge_record_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@BookMineRechargeRecordActivity)
                finish()
            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@BookMineRechargeRecordActivity)
            }
        })

        // The empty state's action button goes to the home screen and closes this one. The error
        // button has no action.
        findViewById<LoadingView>(R.id.activity_book_mine_recharge_record_loading).setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener {
            override fun onClikEmpty() {
                MainActivity.goToMainActivityHome(this@BookMineRechargeRecordActivity)
                finish()
            }

            override fun onClikError() {
            }
        })
    }

    override fun initData() {
        // The empty state is set before the request is sent, so the user sees it while waiting and
        // whenever no records come back.
        findViewById<RecyclerView>(R.id.activity_book_mine_recharge_record_recycler).visibility = View.GONE
        findViewById<LoadingView>(R.id.activity_book_mine_recharge_record_loading).loadingEmpty(R.mipmap.icon_recharge_empty, "听说充值看书可以提升魅力哦~", "去书城")
        getData()

    }
    private fun getData() {
        val param = JSONObject()
        // The request body is a JSON object holding the current user's id and the debug channel
        // constant, sent as a string. The same string is passed on when an error is reported.
        param.put("id", CommenTag.getUserData(this@BookMineRechargeRecordActivity).id)
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .getErchargeRecord(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String?>() {
                    override fun onSuccess(datas: String?) {
                        // The response is parsed as a JSON array of BookRechargeRecordData through
                        // a generic type token. A null or empty result returns early and keeps the
                        // empty state.
                        val type = GsonType.genericType<List<BookRechargeRecordData>>()
                        val listRecharge: List<BookRechargeRecordData>? = GsonManager.getInstance().gson.fromJson<List<BookRechargeRecordData>>(datas, type)
                        if (listRecharge == null || listRecharge.isEmpty()) {
                            return
                        }
                        // Only here is the loading view hidden and the list shown. Each successful
                        // load sets a fresh layout manager and adapter.
                        findViewById<LoadingView>(R.id.activity_book_mine_recharge_record_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.activity_book_mine_recharge_record_recycler).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.activity_book_mine_recharge_record_recycler).layoutManager =
                                LinearLayoutManager(this@BookMineRechargeRecordActivity)
                        findViewById<RecyclerView>(R.id.activity_book_mine_recharge_record_recycler).adapter = RechargeRecodeAdapter(this@BookMineRechargeRecordActivity, listRecharge)
                    }

                    override fun onError(errorMsg: String?) {
                        // Nothing happens while the activity is finishing, so a closing screen
                        // gets no toast. Otherwise the endpoint, the request body and the error
                        // message go to CommenTag.sendUMMessage before the toast is shown.
                        if (!isFinishing) {
                            CommenTag.sendUMMessage(this@BookMineRechargeRecordActivity, "http://books.example/index/index/rechargeLog ", param.toString(), errorMsg)
                            Toast.makeText(this@BookMineRechargeRecordActivity, errorMsg.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    override fun setRootView(): Int {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        return R.layout.activity_book_mine_recharge_record
    }

    override fun getIntentBundle(intent: Intent) {
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    companion object {
        fun goToBookMineRechargeRecordActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, BookMineRechargeRecordActivity::class.java))
        }
    }
}
