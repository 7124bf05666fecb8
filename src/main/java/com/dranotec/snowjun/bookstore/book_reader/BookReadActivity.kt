/*
 * Shows a book for reading in a full-screen page view, with a catalog and bookmark drawer, a
 * slide-in title bar and settings panel, and a recommendation card. onCreate resolves the book
 * from the launch bundle, then init wires the click and title listeners, and initData builds the
 * page loader and BookReadModel before chapters load. Chapters come from the local chapter store
 * when the book is collected, or else from VMBookContentInfo, which reports back through the
 * IBookChapters callbacks such as bookChapters and emptyChapters. PageLoader callbacks keep the
 * current chapter, page, page count and first line in fields, which later feed bookmarks, the
 * progress bar and chapter navigation.
 */
package com.dranotec.snowjun.bookstore.book_reader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.SeekBar
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.bumptech.glide.Glide
import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookChapterHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.BookmarkHelper
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper
import com.norvatix.snowjun.readviewlibrary.imp.IBookChapters
import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean
import com.norvatix.snowjun.readviewlibrary.page.NetPageLoader
import com.norvatix.snowjun.readviewlibrary.page.PageLoader
import com.norvatix.snowjun.readviewlibrary.page.PageView
import com.norvatix.snowjun.readviewlibrary.page.TxtChapter
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.norvatix.snowjun.readviewlibrary.utils.ReadSettingManager
import com.norvatix.snowjun.readviewlibrary.utils.ScreenUtils
import com.norvatix.snowjun.readviewlibrary.utils.StatusBarUtils
import com.norvatix.snowjun.readviewlibrary.utils.ToastUtils
import com.norvatix.snowjun.readviewlibrary.view_model.VMBookContentInfo
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookExchangeData
import com.dranotec.snowjun.bookstore.book_data.ReadPageRecommendData
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_utils.LogUtils
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.umeng.analytics.MobclickAgent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_book_read.*

import org.json.JSONObject

import valnera.jpxs.com.R

class BookReadActivity : AppCompatActivity() , View.OnClickListener ,IBookChapters{

    companion object {
        const val EXTRA_BOOK_ID = "book_read_coll_book"
        const val EXTRA_COLL_BOOK = "book_read_extra"
        const val EXTRA_IS_COLLECTED = "book_read_collected"
        const val EXTRA_FROM_BOOK_CATALOG = "book_read_from_book_catalog"
        const val EXTRA_POSITION = "book_read_position"

        /**
         * Passes an empty id, so getIntentBundle tries that id in the local lookup before it uses
         * the serialized bean; -1 means no chapter jump once the catalog is ready.
         */
        fun goToBookReadActivity(ctx: Context, mCollBook: CollBookBean?, isCollected: Boolean) {
            goToBookReadActivity(ctx, "", mCollBook, isCollected,-1)
        }

        /**
         * Every extra goes into one nested Bundle under the key "bundle", because getIntentBundle
         * reads only that nested Bundle; postion becomes the chapter index that onCategoryFinish
         * skips to, or -1 for none.
         */
        fun goToBookReadActivity(ctx: Context, bookId:String, mCollBook: CollBookBean?, isCollected: Boolean,postion:Int) {
            val intent = Intent(ctx, BookReadActivity::class.java)
            val bundle = Bundle()
            bundle.putString(EXTRA_BOOK_ID, bookId)
            bundle.putSerializable(EXTRA_COLL_BOOK, mCollBook)
            bundle.putBoolean(EXTRA_IS_COLLECTED, isCollected)
            bundle.putInt(EXTRA_POSITION,postion)
            intent.putExtra("bundle",bundle)
            ctx.startActivity(intent)
        }

        /**
         * Passes no bean, so the book can only open if the local lookup in getIntentBundle finds
         * this id.
         */
        fun goToBookReadActivity(ctx: Context, bookId:String, isCollected: Boolean) {
            goToBookReadActivity(ctx, bookId, null, isCollected,-1)
        }
    }

    private val TAG = BookDetailActivity::class.java.simpleName
    /**
     * When true, initBookData reads chapters from the local database first, and onPause saves the
     * reading record through the page loader.
     */
    private var isCollected ///是否已经收藏，加入到了书架
            = false

    private var mCollBook: CollBookBean? = null
    private var mWakeLock: PowerManager.WakeLock? = null
    private var isNightMode = false
    private var isShowSettingMoreGroup = false //展示设置更多
    /**
     * Set from the chapter list size in initBookData and bookChapters, and used as the upper bound
     * for the next-chapter button.
     */
    private var totalChapter = 0 //章节总数
    /**
     * Updated by onChapterChange and by the last-time-read listener; it is the chapter that
     * bookmarks, the chapter buttons, the purchase reload in center() and emptyChapters refer to.
     */
    var positionChapter = 0 //上一次阅读章节

    private var systemFontSize = 0 //默认字体大小

    //上一次阅读到的章节最后位置
    var pagePostion = 0

    //上一次阅读的章节总页数
    var pageTotal = 0

    //上一次阅读的最后一行内容
    var contentTag = ""

    //上一次收藏页面的位置（上一次收藏页面已经发生变化了，新内容变化）
    var bookmarkPagePosition = 0

    //上一次收藏到了多少页面
    var bookmarkPageTotal = 0

    /**
     * Holds the next bookmark id; it is set from the stored bookmark count in init and incremented
     * on each save.
     */
    private var bookmarkLength = 0

    /**
     * Set in emptyChapters just before the purchase screen opens, so the following onPause skips
     * the balance refresh; onResume clears it again.
     */
    private var isBuy: Boolean = false
    private var isEmpty: Boolean = false

    /**
     * Filled either from the database in initBookData or from the server list in bookChapters, and
     * cleared before each refill so the two sources never mix.
     */
    private var bookChapterList: MutableList<BookChapterBean> = ArrayList()

    /**
     * Loaded each time the drawer opens; bookmarkSelectedPsotion indexes into it.
     */
    var bookmarkList: List<BookmarkBean>? = null
    /**
     * The chapter list from the last onLoadChapter, kept so onPageErrorClik can request the same
     * content again.
     */
    var chapter: List<TxtChapter>? =null
    private var isShowBar = false

    var mPageLoader: PageLoader? = null

    /**
     * Chapter index to jump to once the catalog finishes loading; -1 means stay where the loader
     * opens.
     */
    var position = -1//目录跳转中转站 或者 app挂起后返回记录那个位置

    var mVmContentInfo: VMBookContentInfo?=null
    var readModel: BookReadModel? =null
    /**
     * 0 means no recommendation has loaded, and the recommend card click does nothing until
     * onSuccess sets a real id.
     */
    private  var recommendBookId=0//当前正在阅读的书籍后的推荐书籍的id

    /**
     * The four entries here are why onRequestPermissionsResult reads results only when exactly
     * four come back.
     */
    private val mPermissionList = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.REQUEST_INSTALL_PACKAGES)
    /**
     * Makes sure onPageError shows its toast and calls finish only on the first error.
     */
    var isShow=false


    /**
     * The window must be set to no-title and full-screen before setContentView, because
     * requestWindowFeature has no effect once content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_book_read)
        getIntentBundle(intent)
        // getIntentBundle may already have called finish without setting mCollBook, so every later
        // step runs only when a book was resolved; init runs before initData, and initData creates
        // mPageLoader and readModel, which the page listeners and chapter loading need.
        if (mCollBook != null) {
            CommenTag.saveReadingBook(this@BookReadActivity,mCollBook!!.get_id())

            getPermission()
            init()
            initData()

        } else {
            finish()
            return
        }

    }

    /**获取权限**/
    private fun getPermission() {
        // Runtime permission requests exist only from API 23; request code 123 is the one
        // onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    mPermissionList,
                    123)

        }
    }

    /**
     * Called from onPause unless a purchase screen is being opened; it refreshes the stored
     * balance and VIP flag of the current user.
     */
    private fun getAccountBalance() {
        var param = JSONObject()
        param.put("id", CommenTag.getUserData(this@BookReadActivity).id)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .userBalance(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        LogUtils.e(TAG, errorMsg.toString())
                        if (!this@BookReadActivity.isFinishing)
                            // The error is reported only while the activity is still running, so a
                            // callback that arrives after finish sends nothing.
                            CommenTag.sendUMMessage(this@BookReadActivity, "http://api.reader.example/index/index/balance", param.toString(), errorMsg)


                    }

                    override fun onSuccess(datas: String?) {
                        val data = GsonManager.getInstance().getGson().fromJson(datas, BookExchangeData::class.java)
                        var userData = CommenTag.getUserData(this@BookReadActivity)
                        userData.money = data.money.toString()
                        userData.isvip = data.isvip
                        // expire_time is compared with the current time in whole seconds, so it
                        // must be stored in seconds; for example, with expire_time 1000 and a
                        // current time of 1001 seconds the else branch clears isvip to 0 even if
                        // the server sent 1.
                        if (data.expire_time > (System.currentTimeMillis() / 1000)) {
                            //没有过期
                        } else {
                            //过期
                            userData.isvip = 0
                        }

                        // The expiry time is saved on its own, and then the whole user record with
                        // the corrected money and isvip is written back.
                        CommenTag.saveVipTime(this@BookReadActivity, data.expire_time)
                        CommenTag.saveUserData(this@BookReadActivity, userData)

                    }

                })
    }

    //获取推荐書籍
    private fun getRecommendData() {
        var param = JSONObject()
        param.put("uid",CommenTag.getUserData(this).id)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .getReadPageRecommend(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        Log.e(TAG, errorMsg)

                        CommenTag.sendUMMessage(this@BookReadActivity, "http://api.reader.example/index/Book/getRecommendBook", param.toString(), errorMsg)

                    }

                    override fun onSuccess(datas: String?) {
                        var data = GsonManager.getInstance().getGson().fromJson(datas, ReadPageRecommendData::class.java)

                        // The card becomes visible only on success, so after a failed request it
                        // keeps its previous state.
                        activity_book_read_recommend_group.visibility = View.VISIBLE
                        // Any exception from the Glide load is swallowed, so a failed image still
                        // leaves the title, description and id set below.
                        try {
                            Glide.with(this@BookReadActivity)
                                    .load(data.public)
                                    .into(activity_book_read_recommend_icon)
                        } catch (e: Exception) {
                        }

                        activity_book_read_recommend_name.text = data.title

                        activity_book_read_recommend_des.text = data.desc
                        // Storing the id is what enables the recommend card click in onClick.
                        recommendBookId = data.book_id

                    }

                })
    }

    //隐藏标题栏和设置栏动画
    private fun hideAnimationTitle(titleView: View) {
        // Visibility goes to GONE at once, and the animation set on the view slides it up by its
        // own height (y from 0 to -1 of itself) over 500 ms.
        titleView.visibility = View.GONE
        val set = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f)
        set.duration = 500
        titleView.animation = set
    }

    private fun hideAnimationBottom(settingView: View) {
        // Same as hideAnimationTitle, but the view slides down by its own height, which suits a
        // bar at the bottom edge.
        settingView.visibility = View.GONE
        val set = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f)
        set.duration = 500
        settingView.animation = set
    }

    //显示标题栏和底部栏动画
    private fun showAnimationTitle(titleView: View) {
        // The view starts one full height above its place (y -1 of itself) and slides down to 0
        // over 500 ms.
        titleView.visibility = View.VISIBLE
        val set = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f)
        set.duration = 500
        titleView.animation = set

    }

    private fun showAnimationBottom(settingView: View) {
        // The view starts one full height below its place and slides up into view over 500 ms.
        settingView.visibility = View.VISIBLE
        val set = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f)
        set.duration = 500
        settingView.animation = set
    }


    private fun init() {
        StatusBarUtils.transparencyBar(this)
        // Locking the drawer closed stops edge swipes from opening it, so it opens only through
        // the catalog button in onClick.
        activity_book_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED) //禁滑
        activity_book_read_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {
                this@BookReadActivity.finish()
            }

            override fun onRightHomeClik() {
                //添加书签
                var bookmarkBean = BookmarkBean()
                // The id counts on from the number of bookmarks this book had when the query in
                // init returned. It starts at 0 if a bookmark is saved before that query completes.
                bookmarkBean.id = bookmarkLength++

                bookmarkBean.bookContent = contentTag
                bookmarkBean.bookId = mCollBook!!.get_id()
                bookmarkBean.bookmarkPosition = pagePostion
                bookmarkBean.chapterPostion = positionChapter
                bookmarkBean.totoalPostion = pageTotal
                BookmarkHelper.getsInstance(this@BookReadActivity).saveBookmark(bookmarkBean)
                Toast.makeText(this@BookReadActivity, "加入书签", Toast.LENGTH_SHORT).show()
            }

            override fun onRightSearchClik() {//没有搜索了

            }

        })

        if (mCollBook != null) {
            // Sets the next bookmark id to the number of bookmarks already stored for this book;
            // the query runs on the io scheduler and the result is applied on the main thread.
            BookmarkHelper.getsInstance(this).findBookmarkInRx(mCollBook!!.get_id())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<List<BookmarkBean>> {
                        override fun accept(it: List<BookmarkBean>?) {
                            // A null result counts as no bookmarks, so ids start at 0.
                            bookmarkLength = it?.size ?: 0
                        }
                    })
        }

        activity_book_read_title.setOnClickListener(this)
        activity_book_read_setting_group.setOnClickListener(this)
        activity_book_read_setting.setOnClickListener(this)
        activity_book_read_last_page.setOnClickListener(this) //上一章节
        activity_book_read_next_page.setOnClickListener(this) //下一章节
        activity_book_read_setting_catalog.setOnClickListener(this)//目录，书签
        activity_book_read_setting_set.setOnClickListener(this)//设置
        activity_book_read_setting_day.setOnClickListener(this)//日夜
        view_book_read_setting_text_size_small.setOnClickListener(this)
        view_book_read_setting_text_size_normal.setOnClickListener(this)
        view_book_read_setting_text_size_large.setOnClickListener(this)
        view_book_read_setting_page_simulation.setOnClickListener(this)
        view_book_read_setting_page_normal.setOnClickListener(this)
        view_book_read_bg_ffffff.setOnClickListener(this)
        view_book_read_bg_eedabe.setOnClickListener(this)
        view_book_read_bg_fee0e.setOnClickListener(this)
        view_book_read_bg_d5e6c8.setOnClickListener(this)
        view_book_read_bg_000000.setOnClickListener(this)
        view_book_catalog_catalog.setOnClickListener(this)
        view_book_catalog_bookmark.setOnClickListener(this)
        activity_book_read_recommend_group.setOnClickListener(this)
    }


    @SuppressLint("InvalidWakeLockTag")
    private fun initData() {
        mVmContentInfo = VMBookContentInfo(this, this)
        // initBookData and initPageListener need the loader and model made here, so they run after
        // this.
        mPageLoader = activity_book_read_page.getPageLoader(this,false)
        readModel = BookReadModel(this, mPageLoader!!)
        readModel!!.changeSetting(view_book_read_brightness_seekbar)

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is created here but is only acquired in onResume and released in onPause.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "keep bright")
        initBookData()
        initPageListener()

        
        // The drawer opens on the catalog tab by default; the bookmark tab is shown only when its
        // header is clicked in onClick.
        view_book_catalog_catalog.isSelected = true
        view_book_catalog_bookmark.isSelected = false
        view_book_catalog_catalog_recycler.visibility = View.VISIBLE
        view_book_catalog_bookmark_recycler.visibility = View.GONE


        //页面相关

        isNightMode = ReadSettingManager.getInstance(this).isNightMode()

        // The base size is 22 sp converted to pixels; the small and large options in onClick add
        // or take away 5 pixels from this value.
        systemFontSize = ScreenUtils.spToPx(this, 22)

        mPageLoader!!.setTextSize(systemFontSize)

        view_book_read_setting_text_size_small.isSelected = false
        view_book_read_setting_text_size_normal.isSelected = true
        view_book_read_setting_text_size_large.isSelected = false
        // Index 0 matches the first background option, so the selected swatch starts out in line
        // with setBgColor(0) in onClick.
        showBgSelected(0)


    }

    private fun getIntentBundle(intent: Intent?) {
        if (null != intent) {
            val bundle = intent.getBundleExtra("bundle")
            if (bundle != null) {
                // The id from the bundle is looked up in the local book store first. The
                // serialized bean under EXTRA_COLL_BOOK is only used when that lookup yields nothing.
                mCollBook = CollBookHelper.getsInstance(applicationContext).findBookById(bundle.getString(EXTRA_BOOK_ID))
                // This finish path covers a bundle that has no serialized bean and whose id was
                // not found locally; onCreate then sees mCollBook as null and returns.
                if (mCollBook == null) {
                    if (bundle.getSerializable(EXTRA_COLL_BOOK) == null) {
                        finish()
                        return
                    }
                    mCollBook = bundle.getSerializable(EXTRA_COLL_BOOK) as CollBookBean
                    if (mCollBook == null) {
                        finish()
                        return
                    }
                }

                // Both flags default when absent: not collected, so chapters come from the
                // network, and position -1, so there is no chapter jump.
                isCollected = bundle.getBoolean(EXTRA_IS_COLLECTED, false)

                position = bundle.getInt(EXTRA_POSITION,-1)

            } else {
                finish()
            }
        } else {
            finish()
        }

    }


    /*初始化书籍*/
    private fun initBookData() {
        // When the book is not collected, the chapters arrive later through the bookChapters
        // callback, which opens the book.
        if (!isCollected) {
            //从网络中获取数据
            mVmContentInfo!!.loadChapters(CommenTag.getUserData(this).id, mCollBook!!.get_id())
        } else {
            //从数据库中获取数据
            bookChapterList.clear()
            val disposable = BookChapterHelper.getsInstance(this).findBookChaptersInRx(mCollBook!!.get_id())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<List<BookChapterBean>> {
                        override fun accept(t: List<BookChapterBean>?) {
                            // A null or empty local result falls back to the network load, so a
                            // collected book with no stored chapters still opens through
                            // bookChapters.
                            if (t != null) {
                                if (t.isNotEmpty()) {
                                    totalChapter = t.size
                                    bookChapterList.addAll(t)
                                    mCollBook!!.bookChapters = t

                                   readModel!!.setCatalogAndBookmarkDataLocal(view_book_catalog_catalog_recycler,position,t)
                                   mCollBook!!.bookChapters = t
                                   // The book opens from the stored chapters at once; when
                                   // isUpdate is set, the network request below then reaches
                                   // bookChapters, where, since the book is collected, the list is
                                   // replaced and saved instead of the book being opened again.
                                   mPageLoader!!.openBook(mCollBook)

                                   //请求更新
                                    if(mCollBook!!.isUpdate){
                                        mVmContentInfo!!.loadChapters(CommenTag.getUserData(this@BookReadActivity).id, mCollBook!!.get_id())
                                    }


                                } else {
                                    mVmContentInfo!!.loadChapters(CommenTag.getUserData(this@BookReadActivity).id, mCollBook!!.get_id())
                                }
                            } else {
                                mVmContentInfo!!.loadChapters(CommenTag.getUserData(this@BookReadActivity).id, mCollBook!!.get_id())
                            }

                        }

                    })
            // Handing the subscription to the view model keeps it in the same container as the
            // model's own requests.
            mVmContentInfo!!.addDisposadle(disposable)

        }

    }


    override fun showLoading() {

    }

    override fun stopLoading() {

    }

    private fun initPageListener() {
        mPageLoader!!.setOnPageChangeListener(
                object : PageLoader.OnPageChangeListener {
                    override fun onCategoryFinish(chapters: List<TxtChapter>) {
                        // The catalog highlight is first reset to the first chapter, and then
                        // moved to the requested chapter only when the launch bundle gave one.
                        readModel!!.setCatalogPosition(0)

                        if (position==-1){
                            return
                        }
                        mPageLoader!!.skipToChapter((position))

                    }

                    override fun onChapterChange(pos: Int) {
                        positionChapter = pos
                        readModel!!.setCatalogPosition(pos)
                    }

                    override fun onLoadChapter(chapters: List<TxtChapter>, pos: Int) {
                        // Content is requested for the chapters the loader asks for, and the list
                        // is kept in chapter so a tap on the error page can retry with it.
                        mVmContentInfo!!.loadContent(mCollBook!!.get_id(),chapters,CommenTag.getUserData(this@BookReadActivity).id)
                    this@BookReadActivity.chapter=chapters

                        // The seek bar is disabled while the page is loading or in error, and
                        // onPageCountChange enables it again once pages are counted.
                        if (mPageLoader!!.getPageStatus() == NetPageLoader.STATUS_LOADING
                        ) {
                            activity_book_read_progress.isEnabled = false
                        } else if (mPageLoader!!.getPageStatus() == NetPageLoader.STATUS_ERROR) {
                            activity_book_read_progress.isEnabled = false
                        }

                        //进度条的设置
                        activity_book_read_progress.progress = 0

                    }

                    override fun onPageChange(pos: Int,content:String) {
                        // The normal case: no bookmark jump is pending, or the pending target page
                        // has been reached, so the page, progress and first line are recorded and
                        // the pending jump is cleared.
                        if(bookmarkPageTotal==0||bookmarkPagePosition==0||bookmarkPagePosition==pos){
                            activity_book_read_progress.post {
                                activity_book_read_progress.progress = pos
                            }
                            contentTag = content
                            pagePostion = pos
                            bookmarkPageTotal = 0
                            bookmarkPagePosition = 0
                        }else{
                            // 按书签保存时的总页数换算到当前分页下的位置
                            var scaledPosition: Double = (bookmarkPagePosition.toDouble()) * pageTotal / bookmarkPageTotal
                            var scaledPos: Int = scaledPosition.toInt()
                            // The pending target becomes the scaled page, so when onPageChange
                            // reports pos 10 in the example the first branch runs and the jump
                            // ends.
                            bookmarkPagePosition = scaledPos//换算后的位置到达时结束跳转
                            // A whole or a fractional result both pass the truncated value to
                            // openChapter, posted so it runs after this callback returns.
                            if(scaledPosition.rem(1.0)==0.0){
                                activity_book_read_page.post{
                                    mPageLoader!!.openChapter(scaledPos)
                                }
                            }else{
                                activity_book_read_page.post{
                                    mPageLoader!!.openChapter(scaledPos)
                                }
                            }

                        }



                    }


                    override fun onPageCountChange(count: Int) {
                        // With 12 pages the seek bar max becomes 11, so progress 0 to 11 maps one
                        // to one onto page indexes.
                        pageTotal = count
                        activity_book_read_progress.isEnabled = true
                        activity_book_read_progress.max = (count - 1)
                        activity_book_read_progress.progress = 0
                    }

                    override fun onPageErrorClik() {
                        mVmContentInfo!!.loadContent(mCollBook!!.get_id(),chapter,CommenTag.getUserData(this@BookReadActivity).id)
                    }

                    override fun onPageError() {
                        //莫名其妙的錯誤,退出重新
                        if(!isShow) {
                            Toast.makeText(this@BookReadActivity, "数据异常，请重试！！", Toast.LENGTH_SHORT).show()
                            isShow = true
                            finish()
                        }
                    }
                })
        activity_book_read_page.setTouchListener(object : PageView.TouchListener {
            override fun cancel() {

            }

            override fun center() {
                //点击加载上一次的章节
                if (mPageLoader!!.getStatus()==PageLoader.STATUS_PURCHASE){
                    mPageLoader!!.skipToChapter(positionChapter)
                    isEmpty=false
                }

                // A center tap toggles the title and settings bars, fetching a fresh
                // recommendation each time they are shown.
                if (!isShowBar) {
                    if (!isShowBar) {
                        getRecommendData()
                        showBar()
                    }

                } else {

                    hideBar()
                }
                // The extended settings panel opened from onClick is always hidden by a center
                // tap, whether the bars open or close.
                if (isShowSettingMoreGroup) {
                    hideAnimationBottom(activity_book_read_setting)
                    isShowSettingMoreGroup = false
                }
            }

            override fun nextPage(): Boolean {
                // Returning false blocks turning forward while the purchase page is shown.
                if (mPageLoader!!.getStatus()==PageLoader.STATUS_PURCHASE){
                    return false
                }
                return true
            }

            override fun onTouch(): Boolean {
                return true
            }

            override fun prePage(): Boolean {
                return true
            }

        })

        mPageLoader!!.setOnLastTimeReadChapterListener(object : PageLoader.OnLastTimeReadChapterListener {
            override fun onLastTimeChapter(chapterPos: Int) {
                positionChapter = chapterPos

            }

        })

        //进度设置监听
        activity_book_read_progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {


            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                var pageProgress = activity_book_read_progress.progress

                // A jump happens only when the user drops the thumb on a page other than the
                // current one, so releasing it in place does not reload the page.
                if(pageProgress !=mPageLoader!!.getPagePos()){
                    mPageLoader!!.skipToPage(pageProgress)
                }

            }

        })

        readModel!!.setCatalogSelectedListener(object : CatalogSelectedListen {
            override fun bookmarkSelectedPsotion(position: Int) {
                // bookmarkList is filled in onDrawerOpened, and bookmark rows are shown inside the
                // drawer, so the list exists by the time a row is selected.
                var bookmarkBean = bookmarkList!![position]
                mPageLoader!!.skipToChapter(bookmarkBean.chapterPostion)
                // These two values are set after the chapter skip, so the following onPageChange
                // calls take the scaling branch and move to the saved page.
                bookmarkPagePosition = bookmarkBean.bookmarkPosition
                bookmarkPageTotal = bookmarkBean.totoalPostion
            }

            // A catalog choice jumps and closes the drawer; a bookmark choice leaves the drawer
            // open.
            override fun catalogSelectedPosition(position: Int) {
                mPageLoader!!.skipToChapter((position))
                activity_book_drawerLayout.closeDrawer(Gravity.START)
            }
        })

        activity_book_drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerOpened(drawerView: View) {
                // The bookmark list is queried again on each opening, so bookmarks added while
                // reading appear without restarting the screen.
                BookmarkHelper.getsInstance(this@BookReadActivity).findBookmarkInRx(mCollBook!!.get_id())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<List<BookmarkBean>> {
                            override fun accept(t: List<BookmarkBean>?) {
                                bookmarkList = t
                                readModel!!.setBookmarkRecycler(view_book_catalog_bookmark_recycler, bookmarkList)
                            }

                        })
            }

        })


    }

    private fun showBar() {

        // The string "002" is passed as it stands each time the bars are shown.
        CommenTag.pushCommenTag(this@BookReadActivity, "002")

        isShowBar = true
        showAnimationTitle(activity_book_read_title)
        showAnimationBottom(activity_book_read_setting_group)

    }

    private fun hideBar() {
        isShowBar = false
        hideAnimationTitle(activity_book_read_title)
        hideAnimationBottom(activity_book_read_setting_group)
    }


    override fun onClick(v: View?) {

        when (v!!.id) {
            R.id.activity_book_read_last_page -> {//上一章节
                // Chapter indexes start at 0, so index 0 has no previous chapter.
                if (positionChapter - 1 < 0) {
                    ToastUtils.show(this, "已经没有上一章了")
                } else {
                    mPageLoader!!.skipToChapter((positionChapter - 1))
                }
            }
            R.id.activity_book_read_next_page -> {//下一章节
                // With 20 chapters the last index is 19, so from chapter 19 the check 20 >= 20
                // shows the toast instead of skipping.
                if (positionChapter + 1 >= totalChapter) {
                    ToastUtils.show(this, "已经没有下一章了")
                } else {
                    mPageLoader!!.skipToChapter((positionChapter + 1))
                }
            }
            R.id.activity_book_read_setting_catalog -> {//目录，书签
                hideBar()
                activity_book_drawerLayout.openDrawer(Gravity.START)
            }
            R.id.activity_book_read_setting_day -> {//日夜
                // Labels, icon and loader mode flip together; the starting mode comes from
                // ReadSettingManager in initData.
                if (isNightMode) {
                    activity_book_read_setting_day.text = "白天"
                    activity_book_read_setting_day.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_day), null, null)
                    mPageLoader!!.setNightMode(false)
                    isNightMode = false
                } else {
                    activity_book_read_setting_day.text = "夜晚"
                    activity_book_read_setting_day.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.icon_night), null, null)
                    isNightMode = true
                    mPageLoader!!.setNightMode(true)
                }
            }
            R.id.view_book_read_setting_text_size_small -> {//字体小
                // Each size button selects only its own view, so exactly one of the three shows as
                // selected.
                mPageLoader!!.setTextSize(systemFontSize - 5)
                view_book_read_setting_text_size_small.isSelected = true
                view_book_read_setting_text_size_normal.isSelected = false
                view_book_read_setting_text_size_large.isSelected = false
            }
            R.id.view_book_read_setting_text_size_normal -> {//字体普通
                mPageLoader!!.setTextSize(systemFontSize)
                view_book_read_setting_text_size_small.isSelected = false
                view_book_read_setting_text_size_normal.isSelected = true
                view_book_read_setting_text_size_large.isSelected = false

            }
            R.id.view_book_read_setting_text_size_large -> {//字体大一点
                mPageLoader!!.setTextSize(systemFontSize + 5)
                view_book_read_setting_text_size_small.isSelected = false
                view_book_read_setting_text_size_normal.isSelected = false
                view_book_read_setting_text_size_large.isSelected = true
            }
            R.id.view_book_read_setting_page_simulation -> {//翻页仿真
                view_book_read_setting_page_simulation.isSelected = true
                view_book_read_setting_page_normal.isSelected = false
                // The two page-mode buttons update their selection and the loader mode together,
                // so the highlighted button matches the active mode.
                mPageLoader!!.setPageMode(PageLoader.PAGE_MODE_SIMULATION)
            }
            R.id.view_book_read_setting_page_normal -> {//翻页普通
                view_book_read_setting_page_simulation.isSelected = false
                view_book_read_setting_page_normal.isSelected = true
                mPageLoader!!.setPageMode(PageLoader.PAGE_MODE_NONE)
            }
            R.id.view_book_read_bg_ffffff -> {//白色背景
                // Background indexes 0 to 4 are passed both to the loader and to showBgSelected,
                // so the highlighted swatch always matches the applied index.
                mPageLoader!!.setBgColor(0)
                showBgSelected(0)
            }
            R.id.view_book_read_bg_eedabe -> {
                mPageLoader!!.setBgColor(1)
                showBgSelected(1)
            }
            R.id.view_book_read_bg_fee0e -> {
                mPageLoader!!.setBgColor(2)
                showBgSelected(2)
            }
            R.id.view_book_read_bg_d5e6c8 -> {
                mPageLoader!!.setBgColor(3)
                showBgSelected(3)
            }
            R.id.view_book_read_bg_000000 -> {
                mPageLoader!!.setBgColor(4)
                showBgSelected(4)
            }
            R.id.view_book_catalog_catalog -> {//目录
                view_book_catalog_catalog.isSelected = true
                view_book_catalog_bookmark.isSelected = false
                view_book_catalog_catalog_recycler.visibility = View.VISIBLE
                view_book_catalog_bookmark_recycler.visibility = View.GONE

            }
            R.id.view_book_catalog_bookmark -> {//书签
                view_book_catalog_catalog.isSelected = false
                view_book_catalog_bookmark.isSelected = true
                view_book_catalog_catalog_recycler.visibility = View.GONE
                view_book_catalog_bookmark_recycler.visibility = View.VISIBLE
            }
            R.id.activity_book_read_setting_set -> {//设置
                // The main settings bar is hidden at once without animation, and then the extended
                // panel slides in; isShowSettingMoreGroup lets the next center tap hide it.
                if (activity_book_read_setting_group.visibility != View.GONE) {
                    activity_book_read_setting_group.visibility = View.GONE
                }
                showAnimationBottom(activity_book_read_setting)
                isShowSettingMoreGroup = true
            }
            R.id.activity_book_read_recommend_group -> {
                //以书籍詳情的形式显示出来
                if(recommendBookId!=0){
                    BookDetailActivity.goToBookDetailActivity(this,recommendBookId.toString())
                }

            }
        }

    }

    private fun showBgSelected(position: Int) {
        // All five swatches are cleared first, so one is selected for index 0 to 4 and none for
        // any other value.
        view_book_read_bg_ffffff.isSelected = false
        view_book_read_bg_eedabe.isSelected = false
        view_book_read_bg_fee0e.isSelected = false
        view_book_read_bg_d5e6c8.isSelected = false
        view_book_read_bg_000000.isSelected = false

        when (position) {
            0 -> view_book_read_bg_ffffff.isSelected = true
            1 -> view_book_read_bg_eedabe.isSelected = true
            2 -> view_book_read_bg_fee0e.isSelected = true
            3 -> view_book_read_bg_d5e6c8.isSelected = true
            4 -> view_book_read_bg_000000.isSelected = true
            else -> {
            }

        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // mWakeLock exists here because onCreate finishes before initData only when no book
        // resolved, and in that case onResume is not reached.
        mWakeLock!!.acquire()
        //重置购买为false
        isBuy = false
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        mWakeLock!!.release()

        // The reading record is saved only for collected books.
        if (isCollected) {
            mPageLoader!!.saveRecord()
        }
        // When emptyChapters has just launched the purchase screen, isBuy is true and the refresh
        // is skipped; for any other pause the balance is fetched again.
        if(!isBuy){
            //刷新账户余额
            getAccountBalance()
        }
    }

    override fun onDestroy() {
        // readModel is null-checked because onCreate may finish before initData creates it.
        readModel?.unregisterAll()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            123 -> {
                // An empty result array, which comes back when the request is cancelled, is
                // ignored.
                if (grantResults.isEmpty()) {
                    return
                }
                // Only a result with exactly four entries, one per mPermissionList item, is read,
                // and only its first entry decides: granted stores -1, denied stores 1 and closes
                // the screen.
                if (grantResults.size == 4) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CommenTag.savePermission(this, -1)
                    } else {
                        CommenTag.savePermission(this, 1)
                        finish()
                    }
                }

            }
            else -> {
                return
            }
        }
    }

    override fun bookChapters(bookChaptersBean: BookChaptersBean?) {

        // The catalog recycler gets the server chapters, with position as the chapter to mark.
        readModel!!.setCatalogAndBookmarkData(view_book_catalog_catalog_recycler, position, bookChaptersBean!!.chapters)

        bookChapterList.clear()
        // Each server chapter is copied into a BookChapterBean with the book id from the response,
        // so the list can go to the loader or be saved to the chapter store.
        for (serverChapter in bookChaptersBean.chapters) {
            var bookChapterBean = BookChapterBean()
            bookChapterBean.bookId = bookChaptersBean.bookid
            bookChapterBean.link = serverChapter.link
            bookChapterBean.title = serverChapter.title
            bookChapterBean.isVip = serverChapter.isVip
            bookChapterBean.isUnreadble = serverChapter.isRead
            bookChapterList.add(bookChapterBean)
        }
        // totalChapter is refreshed here so the next-chapter bound matches the newly loaded list.
        totalChapter = bookChapterList.size
        mCollBook!!.bookChapters = bookChapterList//将所有章节保存起来，查询方便

        // A collected book that was already opened from local chapters in initBookData only gets
        // its chapter list replaced and saved; every other case opens the book with the new list.
        if (mCollBook!!.isUpdate && isCollected) {
            mPageLoader!!.setChapterList(bookChapterList)
            BookChapterHelper.getsInstance(this).saveBookChaptersWithAsync(bookChapterList)
        } else {
            mPageLoader!!.openBook(mCollBook)
        }


    }

    override fun emptyChapters() {//购买章节
        // Setting the purchase status makes center() reload the chapter and nextPage() refuse to
        // turn forward until the status changes.
        mPageLoader!!.setStatus(PageLoader.STATUS_PURCHASE)
        activity_book_read_page.drawCurPage(false)
        // isBuy stops the onPause caused by the purchase screen from refreshing the balance.
        isBuy=true
        isEmpty=true
        // The book title and the title of the chapter at positionChapter are passed to the
        // purchase screen.
        BuyChapterActivity.goToBuyChapterActivity(this,mCollBook!!.title!!,bookChapterList[positionChapter].title)

        activity_book_read_page.drawCurPage(false)
    }

    override fun errorChapters() {
        mPageLoader!!.chapterError()
    }

    override fun finishChapters() {
        // The first chapter is opened only while the page is still in the loading state, posted so
        // it runs after this callback returns.
        if(mPageLoader!!.getPageStatus()==PageLoader.STATUS_LOADING){
            activity_book_read_page.post {
                mPageLoader!!.openChapter(0)
            }
        }
    }
}
