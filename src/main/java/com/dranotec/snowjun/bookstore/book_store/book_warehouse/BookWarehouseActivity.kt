/*
 * Shows a paged book list for one of four sections chosen by an int extra. getIntentBundle sets
 * the title, endpoint url and row type, and it must run before initData, since url is empty until
 * then. initData posts the user id, page and channel and builds the list from the first response;
 * only then are refresh and load-more wired to loadMoreData. The fields url, type and page carry
 * state across these calls.
 */
package com.dranotec.snowjun.bookstore.book_store.book_warehouse

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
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
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.GsonType
import com.dranotec.snowjun.bookstore.book_utils.LogUtils
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import kotlinx.android.synthetic.main.activity_book_warehouse.*

import org.json.JSONObject

import valnera.jpxs.com.R

class BookWarehouseActivity:BaseActivity() {
    private val TAG = BookWarehouseActivity::class.java.simpleName
    /**
     * Row type handed to WarehouseAdapter: 1 only for the ranking section, 0 for the other three.
     */
    private var type = 0
    /**
     * Null until the first page arrives; loadMoreData dereferences it with !!.
     */
    private var adapter: WarehouseAdapter? = null
    /**
     * Stays empty if the extra is outside 0 to 3, since no branch of getIntentBundle matches.
     */
    private var url: String = ""
    /**
     * One-based page to request next; it advances by one only after a successful response.
     */
    private var page: Int = 1

    companion object {
        const val BOOK_WAREHOUSE_TYPE = "book_comment_tip"

        /**
         * Callers pass a section index 0 to 3 as type; getIntentBundle maps each to a title, url
         * and row type.
         */
        fun goToBookWarehouseActivity(ctx: Context, type: Int) {
            val intent = Intent(ctx, BookWarehouseActivity::class.java)
            intent.putExtra(BOOK_WAREHOUSE_TYPE, type)
            ctx.startActivity(intent)
        }
    }

    override fun setRootView(): Int {
        return R.layout.activity_book_warehouse
    }

    override fun getIntentBundle(intent: Intent) {
        // A missing extra defaults to section 0. Sections 2 and 3 reuse row type 0, so only
        // section 1 gives the adapter type 1.
        when(intent.getIntExtra(BOOK_WAREHOUSE_TYPE,0)){
            0->{
                activity_book_warehouse_title.centerText.text = getString(R.string.book_store_warehouse)
                type = 0
                url = "http://books.example/index/index/listBooks"
            }
            1->{
                activity_book_warehouse_title.centerText.text = getString(R.string.book_store_ranking)
                type = 1
                url  = "http://books.example/index/index/row"
            }
            2->{
                activity_book_warehouse_title.centerText.text = getString(R.string.book_store_male)
                type = 0
                url = "http://books.example/index/index/maleSeries"
            }
            3->{
                activity_book_warehouse_title.centerText.text = getString(R.string.book_store_female)
                type = 0
                url = "http://books.example/index/index/nvSeries "
            }
        }
    }

    override fun init() {
        activity_book_warehouse_title.setTitleClikListener(object : CommenTitleView.TitleClikListen{
            override fun onRightSearchClik() {
                SearchActivity.goToSearchActivity(this@BookWarehouseActivity)
            }

            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@BookWarehouseActivity)
                finish()
            }

            override fun onLeftIconClik() {
                finish()
            }
        })

        activity_book_warehouse_loading.setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener{
            override fun onClikEmpty() {
            }

            override fun onClikError() {
                // Retry comes from the error state that a failed first load leaves; page is still
                // 1 then, so initData asks for the first page again.
                activity_book_warehouse_loading.loading()
                initData()
            }
        })
    }

    override fun onPauses() {
    }

    override fun onResumes() {
    }

    override fun onDestorys() {
    }

    /**
     * Loads the first page. On success it builds the list and moves page to 2.
     */
    override fun initData() {
        // The body is a JSON object string with keys id, page and channel; loadMoreData builds the
        // same body, differing only in the page value at the time.
        val param = JSONObject()
        param.put("id", CommenTag.getUserData(this@BookWarehouseActivity).id)
        param.put("page", page)
        param.put("channel", Constant.DEBUG_CHANNEL)

        LogUtils.e(TAG, "initData param[page] = " + param.get("page"))

        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .bookWarehouseList(url,param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        // On failure no list is built and page stays 1, so the loading view's
                        // retry repeats the same request.
                        activity_book_warehouse_loading.loadingError()
                        CommenTag.sendUMMessage(this@BookWarehouseActivity,
                                url,
                                param.toString(),
                                errorMsg)
                    }
                    override fun onSuccess(datas: String?) {
                        val listType = GsonType.genericType<List<ShelfBookData>>()
                        // The body must be a JSON array of ShelfBookData; a null body throws at
                        // datas!!.
                        val data = GsonManager.getInstance().gson.fromJson<Any>(datas!!, listType!!) as List<ShelfBookData>
                        activity_book_warehouse_loading.visibility = View.GONE
                        // initRecycler installs a new adapter and the refresh/load-more listener,
                        // so that listener exists only once a first page has loaded.
                        initRecycler(data)
                        page += 1
                    }
                })
    }

    private fun initRecycler(list: List<ShelfBookData>) {
        // Each call installs a fresh layout manager and adapter, so any rows shown before are
        // discarded.
        activity_book_warehouse_recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = WarehouseAdapter(this, list, type)
        activity_book_warehouse_recyclerView.adapter = adapter
        activity_book_warehouse_recycler.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadMoreData()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Resetting page to 1 is what makes loadMoreData replace rows instead of
                // appending. E.g. after pages 1 and 2 have loaded, page is 3: load-more asks for
                // page 3, while refresh asks for page 1 and leaves page at 2 on success.
                page = 1
                loadMoreData()
            }
        })
    }

    /**
     * Fetches the next page. Whether the response replaces the list or appends to it depends on
     * page when the response arrives.
     */
    private fun loadMoreData() {
        val param = JSONObject()
        param.put("id", CommenTag.getUserData(this).id)
        param.put("page", page)
        param.put("channel", Constant.DEBUG_CHANNEL)

        LogUtils.e(TAG, "initData param[page] = " + param.get("page"))

        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .bookWarehouseList(url, param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onSuccess(datas: String?) {
                        val listType = GsonType.genericType<List<ShelfBookData>>()
                        val data = GsonManager.getInstance().gson.fromJson<Any>(datas!!, listType!!) as List<ShelfBookData>
                        // page is 1 here only after a refresh, so this branch replaces the rows
                        // and ends the refresh animation.
                        if (page == 1) {
                            // Hides the loading view again, since a failed page-1 request calls
                            // loadingError on it.
                            activity_book_warehouse_loading.visibility = View.GONE
                            activity_book_warehouse_recycler.finishRefresh()
                            adapter!!.refreshData(data)
                            // the next load-more request must ask for page 2
                            page += 1
                        } else {
                            activity_book_warehouse_recycler.finishLoadMore()
                            // A null or empty page shows the "no newer data" toast. It is still
                            // passed to the adapter, and page still advances.
                            if (data == null) {
                                Toast.makeText(this@BookWarehouseActivity, "已无最新数据", Toast.LENGTH_SHORT).show()
                            } else if (data.isEmpty()) {
                                Toast.makeText(this@BookWarehouseActivity, "已无最新数据", Toast.LENGTH_SHORT).show()
                            }
                            adapter!!.loadMoreData(data)
                            page += 1
                        }
                    }
                    override fun onError(errorMsg: String?) {
                        CommenTag.sendUMMessage(this@BookWarehouseActivity,
                                url,
                                param.toString(),
                                errorMsg)
                        // Only a failed refresh brings back the error view and ends the refresh
                        // animation; a failed load-more keeps the current rows. page is not
                        // advanced on failure, so the next attempt asks for the same page.
                        if (page == 1) {
                            activity_book_warehouse_loading.loadingError()
                            activity_book_warehouse_recycler.finishRefresh()
                        }
                        activity_book_warehouse_recycler.finishLoadMore()
                        Toast.makeText(this@BookWarehouseActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }

                })
    }
}
