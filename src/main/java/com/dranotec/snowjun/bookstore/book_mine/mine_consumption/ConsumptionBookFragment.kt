/*
 * Shows the signed-in user's book purchase records in a list. onCreateView inflates root, then
 * onActivityCreated sets up the list and the loading view's buttons and calls initData. initData
 * posts the user id and channel as JSON to BookService.consumptionWithBook and parses the string
 * reply into BookConsumptionData items. A reply with items hides the loading view and sets a new
 * adapter, an empty reply shows the empty state, and a failure shows the error state, whose retry
 * button calls initData again.
 */
package com.dranotec.snowjun.bookstore.book_mine.mine_consumption

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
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

import kotlinx.android.synthetic.main.fragment_consumption_book.view.*

import org.json.JSONObject

import valnera.jpxs.com.R

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [ConsumptionBookFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ConsumptionBookFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onCreateView; onActivityCreated and both request callbacks dereference it with !!, so
     * they depend on onCreateView having run first.
     */
    private var root:View?=null
    private var adapter:ConsumptionAdapter?=null

    private fun initData(){
        val param=JSONObject()
        // The request body is the user's id plus the channel constant, serialised as a JSON
        // string.
        param.put("id",CommenTag.getUserData(context!!).id)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
            .createSApi(BookService::class.java)
            .consumptionWithBook(
                param.toString()
            ).compose(Transformer.switchSchedulers<String>())
            .subscribe(object :RxObserver<String>(){
                override fun onSuccess(datas: String?) {
                    // The TypeToken keeps the generic element type, so Gson builds
                    // BookConsumptionData objects rather than untyped maps.
                    val type=object :TypeToken<MutableList<BookConsumptionData>>() {}.type
                    var list=GsonManager.getInstance().gson.fromJson<MutableList<BookConsumptionData>>(datas,type)
                    // A null parse result and an empty array both take this branch and show the
                    // empty state with its purchase icon, message and store button.
                    if (list == null || list.isEmpty()){
                        root!!.fragment_consumption_book_loading
                            .loadingEmpty(R.mipmap.icon_consumption_empty,"不看书就浑身难受，快去买本书吧","去书城")
                        return
                    }
                    // The loading view is hidden only when there are rows; the empty branch keeps
                    // it visible so its message shows.
                    root!!.fragment_consumption_book_loading.visibility=View.GONE

                    // Each successful load sets a new adapter, so a retry shows only the latest
                    // response rather than appending to it. A reply after the fragment has left
                    // its screen is dropped.
                    root!!.fragment_consumption_book_list.adapter=ConsumptionAdapter(context ?: return,list)
                }

                override fun onError(errorMsg: String?) {
                    // Shows the error state; its retry button reruns initData.
                    root!!.fragment_consumption_book_loading.loadingError()
                    // Reports the request body and error message; this step is skipped once the
                    // fragment has no context.
                    CommenTag.sendUMMessage(context ?: return,"http://service.example/index/index/bookConsume",param.toString(),errorMsg)
                }

            })


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The layout manager is set before the first request, so the adapter assigned in the
        // success callback already has one to lay out its rows.
        root!!.fragment_consumption_book_list.layoutManager=LinearLayoutManager(context!!)
        // view is the root returned from onCreateView, so this is the same loading view that the
        // callbacks update.
        view!!.fragment_consumption_book_loading.setOnSubmitClikListener(object :LoadingView.OnSubmitClikListener{
            override fun onClikEmpty() {
                // The empty-state button opens the main activity's home and then finishes the
                // current activity.
                MainActivity.goToMainActivityHome(context!!)
                activity!!.finish()
            }

            override fun onClikError() {
                // Repeats the request; a later success replaces the adapter rather than adding to
                // it.
                initData()
            }

        })
        // First load, started only after the listeners are in place so the error button can retry.
        initData()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments may be absent when the fragment is created without newInstance, and then
        // both params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root=inflater.inflate(R.layout.fragment_consumption_book, container, false)
        return root
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ConsumptionBookFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ConsumptionBookFragment().apply {
                // The values go into the fragment's arguments, so onCreate can read them back
                // after the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
