/*
 * Shows a prompt to buy a chapter, titled with the book name and naming the chapter, both read
 * from launch extras. Each time the screen resumes, it asks the server for the user's balance. It
 * writes the money, VIP flag and expiry into the locally stored user data and shows the amount.
 * The submit button sends a logged-in user to the recharge screen and anyone else to login. Coming
 * back from either screen resumes this one and runs a fresh balance check.
 */
package com.dranotec.snowjun.bookstore.book_reader

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookExchangeData
import com.dranotec.snowjun.bookstore.book_login.LoginActivity
import com.dranotec.snowjun.bookstore.book_mine.mine_echarge.BookMineEchargeActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import kotlinx.android.synthetic.main.activity_buy_chapter.*

import org.json.JSONObject

import valnera.jpxs.com.R

class BuyChapterActivity : BaseActivity(), View.OnClickListener {

    private var bookName : String = ""
    private var chapterName : String = ""
    /**
     * Last balance received from the server; it stays 0 until the first successful reply.
     */
    private var balance : Int = 0

    override fun getIntentBundle(intent: Intent) {
        // Reads the two extras that goToBuyChapterActivity puts on the intent.
        bookName = intent.getStringExtra(BUY_BOOK_NAME)
        chapterName = intent.getStringExtra(BUY_CHAPTER_NAME)
    }

    override fun init() {
        activity_buy_chapter_title.setTitleClikListener(object  : CommenTitleView.TitleClikListen{
            override fun onRightHomeClik() {
                // Passes 1 to MainActivity.goToMainActivity; unlike the left icon, this does not
                // finish the current screen.
                MainActivity.goToMainActivity(this@BuyChapterActivity,1)
            }

            override fun onRightSearchClik() {
            }

            override fun onLeftIconClik() {
                finish()
            }
        })

        activity_buy_chapter_chapter_submit.setOnClickListener(this)
    }

    override fun initData() {
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.activity_buy_chapter_chapter_submit ->{
                // A stored user id of 0 is treated as not logged in, so that user is sent to login
                // instead of recharge.
                if (CommenTag.getUserData(this).id != 0){
                    BookMineEchargeActivity.goToBookMineEchargeActivity(this)
                }else{
                    LoginActivity.goToLoginActivity(this)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Re-reads the extras when a running instance is handed a new intent, so the next
        // onResumes shows the new book and chapter.
        bookName = intent!!.getStringExtra(BUY_BOOK_NAME)
        chapterName = intent.getStringExtra(BUY_CHAPTER_NAME)
    }

    override fun onResumes() {
        // The title and chapter are redrawn on each resume, which also picks up values replaced in
        // onNewIntent.
        activity_buy_chapter_title.centerText.setText(String.format(getString(R.string.book_buy_book_title),bookName))
        activity_buy_chapter_chapter_name.setText(chapterName)

        val param = JSONObject()
        // The request carries the stored user id and the channel, serialized as one JSON string; a
        // logged-out user sends id 0.
        param.put("id",CommenTag.getUserData(this).id)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .userBalance(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : com.allen.library.utils.RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        if (!this@BuyChapterActivity.isFinishing){
                            // The failure is reported and toasted only while the activity is not
                            // finishing.
                            CommenTag.sendUMMessage(this@BuyChapterActivity, "http://api.bookstore.example/index/index/balance", param.toString(), errorMsg)
                            Toast.makeText(this@BuyChapterActivity,"$errorMsg",Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(datas: String?) {
                        val  balanceData = GsonManager.getInstance().gson.fromJson(datas,BookExchangeData::class.java)
                        val user = CommenTag.getUserData(this@BuyChapterActivity)
                        // The fresh balance and VIP state overwrite the cached user record before
                        // it is saved, so later reads through CommenTag see the new values.
                        user.money = balanceData.money.toString()
                        user.isvip = balanceData.isvip
                        CommenTag.saveVipTime(this@BuyChapterActivity, balanceData.expire_time)
                        CommenTag.saveUserData(this@BuyChapterActivity, user)

                        // A balance above 34 closes this screen: 35 finishes it, while 34 keeps it
                        // open with the price line updated.
                        if (balanceData.money > 34){
                            finish()
                        }

                        balance = balanceData.money
                        // Shows the balance through the book_buy_book_price_two format string.
                        activity_buy_chapter_chapter_price.setText(String.format(getString(R.string.book_buy_book_price_two),balanceData.money))
                    }
                })
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    companion object {
        const val BUY_BOOK_NAME = "buy_book_name"
        const val BUY_CHAPTER_NAME = "buy_chapter_name"

        /**
         * Builds the launch intent with both extras that getIntentBundle and onNewIntent read.
         */
        fun goToBuyChapterActivity(ctx : Context,bookName : String,chapterName : String){
            val intent = Intent(ctx,BuyChapterActivity::class.java)
            intent.putExtra(BUY_BOOK_NAME,bookName)
            intent.putExtra(BUY_CHAPTER_NAME,chapterName)
            ctx.startActivity(intent)
        }
    }

    override fun setRootView(): Int = R.layout.activity_buy_chapter
}
