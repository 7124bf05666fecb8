/*
 * Shows the bookstore home page. When the activity is created, it sets up the click handlers and
 * requests the store payload through BookService.bookChapters. The decoded StoreBookData fills a
 * banner and three three-column grids. The title bar's alpha follows the page's scroll position.
 * Each refresh button spins its icon and asks bookRecommend for another page of the matching list.
 * The isRefresh flag and animationView are shared by all three buttons, so a second refresh cannot
 * start while one is waiting for its reply.
 */
package com.dranotec.snowjun.bookstore.book_store

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.google.gson.reflect.TypeToken
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_data.book_store.StoreBookData
import com.dranotec.snowjun.bookstore.book_search.SearchActivity
import com.dranotec.snowjun.bookstore.book_shelf.ShelfRecyclerAdapter
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_store.book_warehouse.BookWarehouseActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus
import com.dranotec.snowjun.bookstore.book_views.FlyBanner
import com.dranotec.snowjun.bookstore.book_views.LoadingView
import com.dranotec.snowjun.bookstore.book_views.ScrollViewAboutListener

import kotlinx.android.synthetic.main.fragment_book_store.view.*

import org.json.JSONObject

import valnera.jpxs.com.R

/**
 * The fragment is its own click listener, so every button wired in onActivityCreated ends up in
 * onClick, which branches on the view id.
 */
class BookStoreFragment : Fragment(), View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    private var mContext:Context?=null
    var rootView: View?=null
    var data:StoreBookData?=null
    private var animationView:View?=null
    private var isRefresh:Boolean=false

    private var maleAdapter: ShelfRecyclerAdapter?=null
    private var femaleAdapter: ShelfRecyclerAdapter?=null
    private var weekAdapter:ShelfRecyclerAdapter?=null

    private var weekPage:Int=2
    private var malePage:Int=2
    private var femalePage:Int=2

    /**
     * Arguments are optional; with no bundle, param1 and param2 stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_book_store, container, false)
        return rootView
    }

    /**
     * mContext is kept from attach time; only the error path of initData reads it, and that path
     * checks it for null first.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.mContext=context
    }
    /**
     * initTitle and the click wiring come before initData, so the scroll fade and the buttons are
     * ready before the request's reply fills the lists.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //设置标题栏渐变效果
        initTitle()

        rootView!!.fragment_book_store_loading.setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener {
            override fun onClikEmpty() {

            }
            override fun onClikError() {
                // Tapping the loading view's error state repeats the whole store request.
                initData()
            }
        })
        rootView!!.fragment_book_store_search.setOnClickListener(this)

        rootView!!.fragment_book_store_store.setOnClickListener(this)
        rootView!!.fragment_book_store_warehouse.setOnClickListener(this)
        rootView!!.fragment_book_store_ranking.setOnClickListener(this)
        rootView!!.fragment_book_store_male.setOnClickListener(this)
        rootView!!.fragment_book_store_female.setOnClickListener(this)

        rootView!!.fragment_book_store_week_refresh.setOnClickListener(this)
        rootView!!.fragment_book_store_male_refresh.setOnClickListener(this)
        rootView!!.fragment_book_store_female_refresh.setOnClickListener(this)

        initData()
    }
    /**
     * 标题栏滚动渐变
     */
    private fun initTitle() {
        rootView!!.fragment_book_store_scroll.setScrollChangeListener(object : ScrollViewAboutListener.ScrollViewListener {
            override fun onScrollChangeListen(l: Int, t: Int, oldl: Int, oldt: Int) {
                // When t equals oldt, the inner condition fails and the alpha is left unchanged.
                if (t <= oldt) {
                    // Scrolling up within the top 500 px sets alpha to (1000 - t) / 1000. For
                    // example, t = 200 gives 0.8. Nothing changes once the alpha has already
                    // reached 1.
                    if (t < oldt && t <= 500) {
                        if (rootView!!.fragment_book_store_title.alpha>=1f){
                            return
                        }
                        rootView!!.fragment_book_store_title.alpha = (1000 - t)/1000f*1f
                    }
                } else {
                    // Scrolling down within the top 500 px uses the same formula. For example, t =
                    // 400 gives 0.6. Nothing changes once the alpha is at or below 0.5. Positions
                    // beyond 500 px never change the alpha in either direction.
                    if (t <= 500) {
                        if (rootView!!.fragment_book_store_title.alpha<=0.5){
                            return
                        }
                        rootView!!.fragment_book_store_title.alpha = (1000 - t)/1000f*1f
                    }
                }
            }
        })
    }
    /**
     * Data initialization interface
     */
    private fun initData(){
        // The request carries the user id, the saved sex preference (1 when none is stored) and
        // the channel constant.
        val param= JSONObject()
        param.put("id", CommenTag.getUserData(context!!).id)
        param.put("sex", SharedPreUtils.getInstance(context).getInt("share_pre_sex", 1))
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .bookChapters(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>(){
                    // The loading view switches to its error state, which offers the retry above.
                    // The report and the toast go out only while mContext is set.
                    override fun onError(errorMsg: String?) {
                        rootView!!.fragment_book_store_loading.loadingError()
                        if (mContext!=null){
                            CommenTag.sendUMMessage(mContext!!,"http://books.example/",param.toString(),errorMsg)
                            Toast.makeText(mContext,errorMsg.toString(),Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onSuccess(datas: String?) {
                        // The decoded payload is stored in the field before it is checked, so data
                        // holds even a rejected reply.
                        var data=GsonManager.getInstance().gson.fromJson(datas,StoreBookData::class.java)
                        this@BookStoreFragment.data=data
                        //如果其中任一为空则不显示书城
                        if (data.listBanner==null){
                            rootView!!.fragment_book_store_loading.loadingError()
                            return
                        }
                        if (data.listWeek==null){
                            rootView!!.fragment_book_store_loading.loadingError()
                            return
                        }
                        if (data.listMale==null){
                            rootView!!.fragment_book_store_loading.loadingError()
                            return
                        }
                        if (data.listFemale==null){
                            rootView!!.fragment_book_store_loading.loadingError()
                            return
                        }
                        // The reply can arrive after the fragment has been detached. Building
                        // adapters then would need a context, so the error state is shown instead.
                        if (context!=null){
                            rootView!!.fragment_book_store_loading.visibility= View.GONE
                            initBanner()
                            // The non-null assertions hold because each list was checked above.
                            initWeekHotGroup(data.listWeek!!)
                            initMaleHotGroup(data.listMale!!)
                            initFemaleHotGroup(data.listFemale!!)
                        }else{
                            rootView!!.fragment_book_store_loading.loadingError()
                            return
                        }

                    }
                })
    }

    /**
     * Initialize the banner carousel
     */
    private fun initBanner() {
        // The URLs are added in listBanner order, so a click position from the banner indexes the
        // same entry in listBanner.
        var list=ArrayList<String>()

        for (i in 0 until data!!.listBanner!!.size){
            list.add(data!!.listBanner!!.get(i).iconUrl)
        }

        rootView!!.fragment_book_store_banner.setImagesUrl(list)
        rootView!!.fragment_book_store_banner.setOnItemClickListener(object :FlyBanner.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // The banner position picks which book's id opens the detail page.
                BookDetailActivity.goToBookDetailActivity(context!!,data!!.listBanner!![position].id)
            }
        })
    }

    /**
     * Male hot list initialization
     */
    private fun initMaleHotGroup(listMale: List<ShelfBookData>) {
        // Each grid shows three books per row. Nested scrolling is turned off so the grid scrolls
        // together with the enclosing page instead of on its own.
        maleAdapter=ShelfRecyclerAdapter(context!!,listMale,false)
        rootView!!.fragment_book_store_male_recycler.layoutManager=GridLayoutManager(context,3)
        rootView!!.fragment_book_store_male_recycler.adapter=maleAdapter

        rootView!!.fragment_book_store_male_recycler.isNestedScrollingEnabled=false

    }

    /**
     * Female hot list initialization
     */
    private fun initFemaleHotGroup(listFemale: List<ShelfBookData>) {
        // The female list gets the same three-column grid setup as the male list.
        femaleAdapter=ShelfRecyclerAdapter(context!!,listFemale,false)
        rootView!!.fragment_book_store_female_recycler.layoutManager=GridLayoutManager(context,3)
        rootView!!.fragment_book_store_female_recycler.adapter=femaleAdapter

        rootView!!.fragment_book_store_female_recycler.isNestedScrollingEnabled=false

    }

    /**
     * Weekly hot list initialization
     */
    private fun initWeekHotGroup(listWeek: List<ShelfBookData>) {
        // The weekly list keeps its adapter in weekAdapter, which is refreshed for both type 3 and
        // type 4.
        weekAdapter= ShelfRecyclerAdapter(context!!,listWeek,false)
        rootView!!.fragment_book_store_week_recycler.layoutManager=GridLayoutManager(context,3)
        rootView!!.fragment_book_store_week_recycler.adapter=weekAdapter

        rootView!!.fragment_book_store_week_recycler.isNestedScrollingEnabled=false

    }

    override fun onClick(v: View?) {
        // Every view registered with this listener has an id that matches one of the branches
        // below.
        when(v!!.id){
            //搜索
            R.id.fragment_book_store_search->{
                SearchActivity.goToSearchActivity(context!!)
            }
            //书库
            R.id.fragment_book_store_store->{
                // The store button posts event 81 with an empty payload on RxBus instead of
                // opening a screen itself.
                RxBus.getInstance().post(81,"")
            }
            //仓库
            R.id.fragment_book_store_warehouse->{
                // The four category buttons open the same activity and differ only in the value
                // passed, 0 through 3.
                BookWarehouseActivity.goToBookWarehouseActivity(context!!,0)
            }
            //排行
            R.id.fragment_book_store_ranking->{
                BookWarehouseActivity.goToBookWarehouseActivity(context!!,1)
            }
            //男生
            R.id.fragment_book_store_male->{
                BookWarehouseActivity.goToBookWarehouseActivity(context!!,2)
            }
            //女生
            R.id.fragment_book_store_female->{
                BookWarehouseActivity.goToBookWarehouseActivity(context!!,3)
            }
            //本周热更新
            R.id.fragment_book_store_week_refresh->{
                // While any refresh is running, taps on all three refresh buttons are ignored.
                if (!isRefresh){
                    refreshAnimationStart(rootView!!.fragment_book_store_week_refresh_icon)

                    // The weekly list's request type follows the stored sex: 1 gives type 3 and 2
                    // gives type 4. Any other value sends no request.
                    when(SharedPreUtils.getInstance(context).getInt("share_pre_sex", 1)){
                        1->{
                            refreshData(3)
                        }
                        2->{
                            refreshData(4)
                        }
                    }
                }
            }
            //男生更新
            R.id.fragment_book_store_male_refresh->{
                if (!isRefresh){
                    refreshAnimationStart(rootView!!.fragment_book_store_male_refresh_icon)
                    refreshData(1)
                }
            }
            //女生更新
            R.id.fragment_book_store_female_refresh->{
                if (!isRefresh){
                    refreshAnimationStart(rootView!!.fragment_book_store_female_refresh_icon)
                    refreshData(2)
                }
            }
        }
    }
    /**
     * 刷新数据
     * 1：男生更新
     * 2：女生更新
     * 3：本周热更新  男
     * 4：本周热更新  女
     */
    private fun refreshData(type:Int){
        // The type is sent unchanged. Types 3 and 4 both read weekPage, so they share one page
        // cycle.
        var param=JSONObject()
        param.put("id", CommenTag.getUserData(context!!).id)
        param.put("channel", Constant.DEBUG_CHANNEL)
        when(type){
            1->{
                param.put("type",1)
                param.put("page",malePage)
            }
            2->{
                param.put("type",2)
                param.put("page",femalePage)
            }
            3->{
                param.put("type",3)
                param.put("page",weekPage)
            }
            4->{
                param.put("type",4)
                param.put("page",weekPage)
            }
        }

        RxHttpUtils.getSInstance().createSApi(BookService::class.java)
                .bookRecommend(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>(){
                    override fun onSuccess(datas: String?) {
                        var listType=object :
                                TypeToken<List<ShelfBookData>>(){}.type
                        // The reply is decoded as a list of ShelfBookData through the TypeToken
                        // and then cast to that type.
                        var list:List<ShelfBookData>?=GsonManager.getInstance().gson.fromJson<Any>(datas!!,listType) as List<ShelfBookData>
                        // The animation is stopped before the list is checked, so the refresh flag
                        // clears even when the decoded list is null.
                        refreshAnimationCance()

                        if (list!=null){
                            when(type){
                                1->{
                                    // The new page replaces the grid's contents, and the counter
                                    // moves on. The counters start at 2 and go 2, 3, 1, 2…; for
                                    // example, malePage 3 becomes 4, which is above 3, so it
                                    // resets to 1.
                                    maleAdapter!!.refreshList(list!!)
                                    malePage+=1
                                    if (malePage>3){
                                        malePage=1
                                    }
                                }
                                2->{
                                    femaleAdapter!!.refreshList(list!!)
                                    femalePage+=1
                                    if (femalePage>3){
                                        femalePage=1
                                    }
                                }
                                3->{
                                    // Refreshing the weekly list for type 3 advances weekPage, so
                                    // a later type 4 request continues from the same page number.
                                    weekAdapter!!.refreshList(list!!)
                                    weekPage+=1
                                    if (weekPage>3){
                                        weekPage=1
                                    }
                                }
                                4->{
                                    // Type 4 updates the same adapter and counter as type 3.
                                    weekAdapter!!.refreshList(list!!)
                                    weekPage+=1
                                    if (weekPage>3){
                                        weekPage=1
                                    }
                                }
                            }
                        }

                    }

                    override fun onError(errorMsg: String?) {
                        // On failure the page counter does not move, so the next tap asks for the
                        // same page again.
                        refreshAnimationCance()
                        // The reply can arrive after the fragment has lost its context.
                        if (context!=null){
                            Toast.makeText(context,errorMsg.toString(),Toast.LENGTH_SHORT).show()
                            CommenTag.sendUMMessage(context!!,"http://books.example/index/index/change",param.toString(),errorMsg)
                        }
                    }
                })
    }
    /**刷新动画播放*/
    private fun refreshAnimationStart(view:View){
        // The flag is set before the animation starts, and the view is remembered so that
        // refreshAnimationCance can stop this exact icon.
        isRefresh=true
        animationView=view
        var animationPlay=AnimationUtils.loadAnimation(context,R.anim.anim_refresh_rotate)
        // The linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        animationPlay!!.interpolator=LinearInterpolator()
        if (animationPlay!=null){
            animationView!!.startAnimation(animationPlay)
        }
    }
    /**刷新动画取消*/
    private fun refreshAnimationCance(){
        // Only one icon is tracked at a time. Clearing it to null means a second call just resets
        // the flag and does nothing else.
        isRefresh=false
        if (animationView!=null){
            animationView!!.clearAnimation()
            animationView=null
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment BookStoreFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                BookStoreFragment().apply {
                    // These keys must match the ones read back in onCreate.
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }
}
