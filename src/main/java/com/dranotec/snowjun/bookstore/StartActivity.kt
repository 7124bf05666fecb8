/*
 * Launch screen that decides where the app goes next and may seed the bookshelf first. onCreate
 * goes fullscreen, connects HMS, may send device info, then calls getBook. getBook builds a view
 * model whose addBookCallback counts `total` down. It also posts a delayed message to
 * TransitionHandler: 10 s when the local shelf is empty (after requesting recommendations), 3 s
 * otherwise. Whichever comes first moves on: total reaching zero opens MainActivity on
 * bookId/chapterId, or the handler routes by the first-start flag and the sex preference.
 */
package com.dranotec.snowjun.bookstore

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Window
import android.view.WindowManager

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.norvatix.snowjun.readviewlibrary.imp.IBookDetail
import com.norvatix.snowjun.readviewlibrary.model.BookBean
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import com.norvatix.snowjun.readviewlibrary.view_model.VMBookDetailInfo
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookShelfRecommendData
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.umeng.analytics.MobclickAgent

import java.lang.ref.WeakReference

import valnera.jpxs.com.R

class StartActivity : AppCompatActivity() {
    /**
     * Created in getBook before getShelfRecommend is called, which its network callback needs
     * because it dereferences this with !!.
     */
    private var mModel: VMBookDetailInfo? = null
    /**
     * Count of addBookShelf calls still waiting for addBookCallback. For example, 3 listed books
     * plus a ground book not in the list gives 4, and the fourth callback brings it to 0.
     */
    private var total: Int = 0
    /**
     * The handler keeps only a weak reference to this activity; onDestroy clears its pending
     * messages.
     */
    private val handler = TransitionHandler(this)
    /**
     * Stays empty unless a first-start response carries a ground book; TransitionHandler compares
     * it with "" to choose between opening a book and the normal route.
     */
    private var bookId = ""
    /**
     * Set to the server's zid minus one, so zid 5 becomes 4.
     */
    private var chapterId = -1

    /**
     * Returns -1 when the key was never written, which marks a first start; both exit paths write
     * 1.
     */
    private fun checkFirstStart(): Int {
        return SharedPreUtils.getInstance(this).getInt("share_pre_start", -1)
    }

    /**
     * 1 and 2 both lead to MainActivity; any other value, including the -1 default, leads to
     * SplashActivity.
     */
    private fun checkSex(): Int {
        return SharedPreUtils.getInstance(this).getInt("share_pre_sex", -1)
    }

    /**
     * Maps server shelf data onto a local book entry: shortIntro takes the content URL, and the
     * remaining stats get fixed values.
     */
    private fun createCollBook(data: ShelfBookData): CollBookBean {
        val book = CollBookBean()
        book._id = data.bookId
        book.title = data.bookName
        book.author = data.bookAuthor
        book.shortIntro = data.bookContenUrl
        book.cover = data.bookIconUrl
        book.latelyFollower = 15
        book.retentionRatio = 1.0
        book.updated = "false"
        book.chaptersCount = 0
        book.lastChapter = ""
        return book
    }

    private fun getBook() {
        mModel = VMBookDetailInfo(this, object : IBookDetail {
            override fun showLoading() {}

            override fun getBookInfo(book: BookBean?) {}

            override fun stopLoading() {}

            // Runs once per completed shelf add. When the last add finishes, it records that
            // startup happened and opens the reader directly, without waiting for the timer.
            override fun addBookCallback() {
                total--
                if (total == 0) {
                    SharedPreUtils.getInstance(this@StartActivity).putInt("share_pre_start", 1)
                    MainActivity.goToMainActivityOpenBook(this@StartActivity, bookId, chapterId)
                    finish()
                }
            }
        })
        // On an empty shelf, recommendations are fetched and the timer gets 10 s to let the adds
        // finish; a non-empty shelf gets only 3 s.
        val list = CollBookHelper.getsInstance(this).findAllBooks()
        if (list == null || list.isEmpty()) {
            getShelfRecommend()
            handler.sendEmptyMessageDelayed(1, 10000)
        } else {
            handler.sendEmptyMessageDelayed(1, 3000)
        }
    }

    private fun getShelfRecommend() {
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .bookShelfRecomend(Constant.DEBUG_CHANNEL)
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(data: String?) {
                        Log.i("Test", "data:" + data)
                        // Returns without adding anything if Gson yields null, which leaves
                        // navigation to the delayed message.
                        val shelfRecommend = GsonManager.getInstance().gson.fromJson(data!!, BookShelfRecommendData::class.java)
                                ?: return
                        // Not a first start, so only the recommended list is added; bookId stays
                        // empty and no ground book is handled.
                        if (checkFirstStart() != -1) {
                            total = shelfRecommend.list!!.size
                            shelfRecommend.list!!.forEach { mModel!!.addBookShelf(this@StartActivity, createCollBook(it), CommenTag.getUserData(this@StartActivity).id) }
                            return
                        }
                        // On first start the tag "001" is pushed before any books are added.
                        CommenTag.pushCommenTag(this@StartActivity, "001")
                        total = shelfRecommend.list!!.size
                        for (i in shelfRecommend.list!!.indices) {
                            mModel!!.addBookShelf(this@StartActivity, createCollBook(shelfRecommend.list!![i]), CommenTag.getUserData(this@StartActivity).id)
                        }
                        // A ground book with id 0 or missing is ignored. Otherwise bookId and
                        // chapterId are set to it, so the reader opens it later.
                        if (shelfRecommend.ground != null && shelfRecommend.ground!!.bookId.toInt() != 0) {
                            bookId = shelfRecommend.ground!!.bookId
                            chapterId = shelfRecommend.ground!!.zid - 1
                            // If the ground book already appears in the list, return here so it is
                            // not added twice and total still matches the pending adds.
                            for (i in shelfRecommend.list!!.indices) {
                                if (shelfRecommend.ground!!.bookId == shelfRecommend.list!![i].bookId) {
                                    return
                                }
                            }
                            // Incremented before the add so the extra callback is counted.
                            total++
                            mModel!!.addBookShelf(this@StartActivity, createCollBook(shelfRecommend.ground!!), CommenTag.getUserData(this@StartActivity).id)
                        }
                    }

                    // A failure is only reported; the delayed handler message still moves the user
                    // on.
                    override fun onError(errorMsg: String?) {
                        CommenTag.sendUMMessage(this@StartActivity, "http://books.example/index/index/frameBook1", Constant.DEBUG_CHANNEL, errorMsg)
                    }
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_start)
        //连接华为HMS
        HMSAgent.connect(this, ConnectHandler { })
        // Sends device info only while the sent-flag is 0 and a device token exists.
        if (CommenTag.getDeviceTokenSendTag(this) == 0 && CommenTag.getDeviceToken(this).isNotEmpty()) {
            MyPushService.getInstances(this).sendDeviceInfo(CommenTag.getUserData(this).id, 1, CommenTag.getDeviceType(this))
        }
        getBook()
    }

    /**
     * Left empty, so Back cannot leave this screen before it routes the user.
     */
    override fun onBackPressed() {}

    override fun onDestroy() {
        // Drops the pending navigation message so it cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }


    class TransitionHandler(activity: StartActivity) : Handler() {
        private val wr: WeakReference<StartActivity>

        init {
            wr = WeakReference(activity)
        }

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg!!.what == 1) {
                // First start: mark it done, then open the recommended ground book if the response
                // set one; otherwise route by the sex preference.
                when (wr.get()!!.checkFirstStart()) {
                    -1 ->{
                        SharedPreUtils.getInstance(wr.get()).putInt("share_pre_start", 1)
                        if (wr.get()!!.bookId != "") {
                            MainActivity.goToMainActivityOpenBook(wr.get()!!, wr.get()!!.bookId, wr.get()!!.chapterId)
                            wr.get()!!.finish()
                        } else {
                            when (wr.get()!!.checkSex()) {
                                1 -> {
                                    MainActivity.goToMainActivity(wr.get()!!, 1)
                                    wr.get()!!.finish()
                                }
                                2 -> {
                                    MainActivity.goToMainActivity(wr.get()!!, 1)
                                    wr.get()!!.finish()
                                }
                                else -> {
                                    wr.get()!!.startActivity(Intent(wr.get(), SplashActivity::class.java))
                                    wr.get()!!.finish()
                                }
                            }
                        }
                    }
                    else -> {
                        // Returning user: route only by the saved sex preference.
                        when (wr.get()!!.checkSex()) {
                            1 -> {
                                MainActivity.goToMainActivity(wr.get()!!, 1)
                                wr.get()!!.finish()
                            }
                            2 -> {
                                MainActivity.goToMainActivity(wr.get()!!, 1)
                                wr.get()!!.finish()
                            }
                            else -> {
                                wr.get()!!.startActivity(Intent(wr.get(), SplashActivity::class.java))
                                wr.get()!!.finish()
                            }
                        }
                    }
                }
            }
        }
    }

}
