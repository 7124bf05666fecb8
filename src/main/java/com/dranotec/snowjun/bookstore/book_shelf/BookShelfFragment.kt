/*
 * Shows the user's collected books as a three-column grid and reacts to RxBus events that reload
 * the list or switch deletion mode on and off. onCreateView stores the inflated root in rootView,
 * and onActivityCreated then wires the title bar, builds the list and adapter, and subscribes to
 * the bus, so each of those steps depends on rootView already being set. The isDelect flag is
 * shared between the bus subscriptions, which set it, and the click handlers, which check it.
 * onDestroy disposes the subscriptions and detaches the adapter.
 */
package com.dranotec.snowjun.bookstore.book_shelf

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_book_shelf.view.*

import valnera.jpxs.com.R

/**
 * Bundle keys used by newInstance to write the two arguments and by onCreate to read them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 *  @描述：    书架界面
 */
class BookShelfFragment : Fragment() {
    private var param1: String? = null  //构造参数
    private var param2: String? = null  //构造参数
    private var rootView:View?=null     //根视图
    private var listBook:MutableList<CollBookBean> =ArrayList()  //收藏书籍列表数据
    private var mDisposable:CompositeDisposable?=null
    private var adapters: ShelfBookAdapter?=null   //适配器
    /**
     * Set by bus event 84 and cleared by event 85; while it is true, the title icon, the search
     * button and the cell past the last book do nothing.
     */
    private var isDelect=false      //是否在删除书籍

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    //封装初始化参数
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BookShelfFragment().apply {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView=inflater.inflate(R.layout.fragment_book_shelf,container,false)
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    //活动创建了
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        init()   //顶部
        initData()   //初始化数据
        receiveRxbusInfo() //接收rxbus数据

    }

    //数据
    private fun initData() {
        // The list is read from storage once here and is replaced only when event 83 arrives.
        listBook= CollBookHelper.getsInstance(context).findAllBooks()
        rootView!!.fragment_book_shelf_recycler.layoutManager= GridLayoutManager(context,3)
        adapters= ShelfBookAdapter(context!!,listBook,true,true)
        rootView!!.fragment_book_shelf_recycler.adapter=adapters
        adapters!!.setItemClikListener(object : ShelfBookAdapter.OnItemClikListen{
            override fun onItemClikListener(position: Int) {
                // A position equal to the list size is the extra cell after the last book. With
                // zero books, position 0 equals size 0, so event 80 is posted even during deletion
                // mode.
                if(position==adapters!!.bookList!!.size){
                    if(!isDelect||position==0){
                        RxBus.getInstance().post(80,"")
                    }
                }else{
                    // Any other position indexes the adapter's own list, so the book id comes from
                    // the same data the grid shows.
                    BookReadActivity.goToBookReadActivity(context!!,adapters!!.bookList!![position]._id,true)
                }
            }

        })
    }

    //接收rxbus数据
    private fun receiveRxbusInfo() {
        // Every subscription goes into this one container, so a single dispose call in onDestroy
        // ends all three.
        mDisposable= CompositeDisposable()
        mDisposable!!.add(RxBus.getInstance()
            .toObservable(83,String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { listBook= CollBookHelper.getsInstance(context).findAllBooks()
                adapters!!.refreshList(listBook)
            })

        mDisposable!!.add(RxBus.getInstance()
            .toObservable(84,String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isDelect=true })

        mDisposable!!.add(RxBus.getInstance()
            .toObservable(85,String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isDelect=false })
    }

    override fun onDetach() {
        super.onDetach()
    }

    //顶部
    private fun init() {
        rootView!!.fragment_book_shelf_title.setTitleClikListener(object : CommenTitleView.TitleClikListen{
            override fun onLeftIconClik() {
                if (!isDelect){
                    RxBus.getInstance().post(82,"")
                }
            }
            override fun onRightSearchClik() {
                if(!isDelect){
                    SearchActivity.goToSearchActivity(context!!)
                }
            }
            override fun onRightHomeClik() {
            }

        })
        // The title icon is the image from the stored user data, set once when the title bar is
        // wired.
        rootView!!.fragment_book_shelf_title.setIcon(CommenTag.getUserData(context!!).img)
    }


    override fun onDestroy() {
        // mDisposable stays null until receiveRxbusInfo runs, so it is null if the fragment is
        // destroyed before onActivityCreated.
        if(mDisposable!=null){
            mDisposable!!.dispose()
        }
        // Recycles the cells, which drops their own bus subscriptions.
        rootView?.fragment_book_shelf_recycler?.adapter = null
        super.onDestroy()
    }

}
