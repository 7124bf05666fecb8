/*
 * Loads the current user's paged per-chapter consumption records and shows them in a RecyclerView
 * inside a pull-to-refresh layout. onActivityCreated sets up the list, the adapter, the loading
 * view's buttons and the refresh and load-more listeners, then calls initData for the first page.
 * initData posts the user id, page and channel as JSON and parses the reply into a
 * BookConsumptionData list. A first page replaces the adapter's rows through onRefresh, and any
 * later page is appended through onLoadMore. The shared page counter links these steps, and root
 * must be set by onCreateView before any view lookup.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.google.gson.reflect.TypeToken
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookConsumptionData
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import org.json.JSONObject
import valnera.jpxs.com.R

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ConsumptionChapterFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private var root: View? = null

    /**
     * One-based number of the page last requested. Refresh and retry reset it to 1, and load-more
     * increments it before the request. A failed later page steps it back, so if page 3 fails it
     * returns to 2 and the next swipe asks for 3 again.
     */
    private var page = 1

    /**
     * Created in onActivityCreated before the first initData call, because the response callbacks
     * dereference it with !!.
     */
    private var adapter: ConsumptionAdapter? = null

    /**
     * Sends one request for the current page and routes the result by page: page 1 drives the
     * refresh state and the loading view, while later pages only touch the load-more state and the
     * list.
     */
    fun initData() {
        var param = JSONObject()
        // Needs the fragment attached to a context, because user data is read through context!!.
        param.put("id", CommenTag.getUserData(context!!).id)
        param.put("page", page)
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
            .consumptionWithChapter(param.toString())
            .compose(Transformer.switchSchedulers())
            .subscribe(object : RxObserver<String>() {
                override fun onError(errorMsg: String?) {
                    // A failed later page leaves the rows already shown in place and only ends the
                    // load-more animation, returning before the loading view is changed.
                    if (page != 1) {
                        page--
                        if (root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh) != null)
                            root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh)
                                .finishLoadMore()
                        // The error is reported only while the fragment still has a host activity
                        // that is not finishing.
                        if (activity?.isFinishing == false)
                            CommenTag.sendUMMessage(
                                context!!,
                                "http://api.example/index/index/consume",
                                param.toString(),
                                errorMsg
                            )
                        return
                    }
                    // A failed first page ends the refresh and switches the loading view to its
                    // error state, whose button leads to onClikError.
                    if (root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh) != null)
                        root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh)
                            .finishRefresh()
                    root!!.findViewById<LoadingView>(R.id.fragment_consumption_loading)
                        .loadingError()
                }

                override fun onSuccess(datas: String?) {
                    // The TypeToken keeps the generic element type so that Gson builds a list of
                    // BookConsumptionData rather than raw maps.
                    var list =
                        GsonManager.getInstance().gson.fromJson<MutableList<BookConsumptionData>>(
                            datas,
                            object : TypeToken<MutableList<BookConsumptionData>>() {}.type
                        )
                    if (page != 1) {
                        adapter!!.onLoadMore(list!!)
                        if (root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh) != null)
                            root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh)
                                .finishLoadMore()
                        return
                    }
                    if (root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh) != null)
                        root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh)
                            .finishRefresh()
                    // An empty or null first page shows the empty state, whose button leads to
                    // onClikEmpty.
                    if (list == null || list.isEmpty()) {
                        root!!.findViewById<LoadingView>(R.id.fragment_consumption_loading)
                            .loadingEmpty(
                                R.mipmap.icon_consumption_empty,
                                "不看书就浑身难受，快去买本书吧",
                                "去书城"
                            )
                        return
                    }
                    // The loading overlay is hidden only once a first page with rows has arrived.
                    root!!.findViewById<LoadingView>(R.id.fragment_consumption_loading)
                        .visibility = View.GONE
                    adapter!!.onRefresh(list)
                }
            })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        root!!.findViewById<RecyclerView>(R.id.fragment_consumption_list)
            .layoutManager = LinearLayoutManager(context)
        // Starts with no data; rows arrive through onRefresh or onLoadMore.
        adapter = ConsumptionAdapter(context!!, null)
        root!!.findViewById<RecyclerView>(R.id.fragment_consumption_list)
            .adapter = adapter
        root!!.findViewById<LoadingView>(R.id.fragment_consumption_loading)
            .setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener {
                override fun onClikError() {
                    // Retrying from the error state always restarts at the first page.
                    page = 1
                    initData()
                }

                override fun onClikEmpty() {
                    // The empty-state button opens the main screen's home and closes the host
                    // activity.
                    MainActivity.goToMainActivityHome(context!!)
                    activity!!.finish()
                }
            })
        // One listener object handles both gestures, and each gesture sets page before it calls
        // initData.
        root!!.findViewById<SmartRefreshLayout>(R.id.fragment_consumption_refresh).setOnRefreshLoadMoreListener(object :
            OnLoadMoreListener, OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                page++
                initData()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                page = 1
                initData()
            }

        })
        // First load, with page still at its initial value of 1.
        initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container, and kept in root for every later
        // findViewById.
        root = inflater.inflate(R.layout.fragment_consumption_one, container, false)
        return root
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ConsumptionChapterFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
