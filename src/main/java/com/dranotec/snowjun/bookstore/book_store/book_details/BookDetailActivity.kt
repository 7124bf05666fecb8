/*
 * Shows one book's detail screen. getIntentBundle reads the book id from the intent, and initData
 * posts it to the book detail service with the user id, channel and saved sex setting. A parsed
 * result replaces the loading view with a list built by DetailAdapter. A failed request switches
 * the loading view to its error state, and a retry tap there runs the same request again. The
 * companion helpers build the starting intent.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.book_detail.BookDetailTitleData
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.PopManager
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import org.json.JSONObject

import valnera.jpxs.com.R

/**
 * com.dranotec.snowjun.bookstore.book_store.book_details
 * 书籍详情页
 */
class BookDetailActivity : com.dranotec.snowjun.bookstore.book_base.BaseActivity() {

    private val TAG = BookDetailActivity::class.java.simpleName

    //书籍ID
    private var bookId = ""

    //获取书籍信息
    private fun getBookInfo() {
        // getBookInfo reads bookId, so it must run after getIntentBundle has stored it; the
        // request body is this JSON object sent as one string.
        val param = JSONObject()
        param.put("id", CommenTag.getUserData(this).id)
        param.put("bookid", bookId)
        param.put("channel", Constant.DEBUG_CHANNEL)
        // The sex value falls back to 1 when nothing has been saved under share_pre_sex.
        param.put("sex", SharedPreUtils.getInstance(this).getInt("share_pre_sex", 1))
        RxHttpUtils.getSInstance().createSApi(BookService::class.java).bookData(param.toString()).compose(Transformer.switchSchedulers()).subscribe(object : RxObserver<String>() {
            override fun onError(errorMsg: String?) {
                // The error state is shown even while the activity is finishing; its retry handler
                // in init calls getBookInfo again.
                findViewById<com.dranotec.snowjun.bookstore.book_views.LoadingView>(R.id.activity_book_detail_loading).loadingError()
                // The report and the toast are skipped once the activity is finishing.
                if (!isFinishing) {
                    CommenTag.sendUMMessage(this@BookDetailActivity, "http://books.example/index/index/bookDetails", param.toString(), errorMsg)
                    Toast.makeText(this@BookDetailActivity, "$errorMsg", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(datas: String?) {
                // A null parse result leaves the loading view in place and only shows a toast.
                val data = GsonManager.getInstance().gson.fromJson<BookDetailTitleData>(datas, BookDetailTitleData::class.java)
                if (data != null) {
                    findViewById<com.dranotec.snowjun.bookstore.book_views.LoadingView>(R.id.activity_book_detail_loading).visibility = View.GONE
                    initRecyclerTitle(data)
                } else {
                    if (!isFinishing) {
                        Toast.makeText(this@BookDetailActivity, "没有数据", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    //初始化书籍标题
    private fun initRecyclerTitle(titleData: BookDetailTitleData) {
        // Each successful load builds a new layout manager and adapter, replacing the previous
        // list.
        findViewById<RecyclerView>(R.id.activity_book_detail_recyclerView).layoutManager = LinearLayoutManager(this)
        // The two-argument constructor gives the adapter no comments, so the list holds only the
        // title row.
        val adapter = DetailAdapter(this, titleData)
        findViewById<RecyclerView>(R.id.activity_book_detail_recyclerView).adapter = adapter
        //评论点击事件;position:当前点击的评论位置;
        adapter.clikListener = object : DetailAdapter.DetailCommentClikListen {
            // The position is the adapter position, which counts the title row, so the first
            // comment arrives as 1. A tap opens an edit popup anchored on the list for that
            // comment's id and name.
            override fun onCommentClik(id: String, name: String, position: Int) {
                Log.e(TAG, "onCommentClik $position")
                PopManager.EditTextPop(this@BookDetailActivity, findViewById<RecyclerView>(R.id.activity_book_detail_recyclerView), id, name)
            }

            override fun onLikeIsChanged(isChanged: Boolean,position: Int) {
                Log.e(TAG, "onLikeIsChanged $position")
            }
        }
        // Both refresh and load-more finish at once without fetching, so pulling the list changes
        // no data.
        findViewById<SmartRefreshLayout>(R.id.activity_book_detail_recycler).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshLayout.finishRefresh()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                refreshLayout.finishLoadMore()
            }
        })
    }

    override fun setRootView(): Int {
        return R.layout.activity_book_detail
    }

    override fun onResumes() {

    }

    override fun onPauses() {

    }

    override fun onDestorys() {

    }

    override fun getIntentBundle(intent: Intent) {
        // The id is also stored through saveReadingBook as soon as the screen receives it.
        bookId = intent.getStringExtra(BOOK_DETAIL_ID)
        CommenTag.saveReadingBook(this, bookId)
    }

    override fun init() {
        findViewById<CommenTitleView>(R.id.activity_book_detail_title).setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                finish()
            }

            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@BookDetailActivity)
            }

            // Going home also finishes this screen, while opening search leaves it on the back
            // stack.
            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@BookDetailActivity)
                finish()
            }
        })
        findViewById<com.dranotec.snowjun.bookstore.book_views.LoadingView>(R.id.activity_book_detail_loading).setOnSubmitClikListener(object : com.dranotec.snowjun.bookstore.book_views.LoadingView.OnSubmitClikListener {
            override fun onClikEmpty() {

            }

            override fun onClikError() {
                getBookInfo()
            }
        })
    }

    override fun initData() {
        getBookInfo()
    }

    companion object {

        /**
         * Extra key under which the book id travels from the helpers to getIntentBundle.
         */
        const val BOOK_DETAIL_ID = "book_detail_id"

        fun goToBookDetailActivity(ctx: Context, bookId: String) {
            // Plain launch from an existing screen: no new-task flag and no notification record.
            this.goToBookDetailActivity(ctx, bookId, false)
        }

        fun goToBookDetailActivity(ctx: Context, bookId: String, isNew: Boolean) {
            val intent = Intent(ctx, BookDetailActivity::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when the starting context is not an
            // activity. The same branch records the id through saveNotificationBook.
            if (isNew) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                CommenTag.saveNotificationBook(ctx, bookId)
            }
            intent.putExtra(BOOK_DETAIL_ID, bookId)
            ctx.startActivity(intent)
        }
    }
}
