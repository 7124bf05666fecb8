/*
 * Hosts the app's three-page main screen, where a ViewPager and three tab buttons switch between
 * the pages and refreshTab keeps the tab icons and status-bar flags in step with the selected
 * page. When the launching intent carries a book and chapter, the reader opens instead and
 * initWidget is skipped. Otherwise initWidget checks for a new app version and refreshes the
 * user's balance and VIP state. Each resume requests permissions if needed and subscribes to RxBus
 * keys 80 to 85 into mDisposable, which moves pages or sets isDelect; pausing clears those
 * subscriptions and destroying disposes the container.
 */
package com.dranotec.snowjun.bookstore

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.push.handler.GetTokenHandler
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookExchangeData
import com.dranotec.snowjun.bookstore.book_data.VersionData
import com.dranotec.snowjun.bookstore.book_download.DownloadService
import com.dranotec.snowjun.bookstore.book_reader.BookReadActivity
import com.dranotec.snowjun.bookstore.book_utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

import valnera.jpxs.com.R

class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * A stored permission flag of 1 is what onRequestPermissionsResult saves after a refusal, so
     * the request is repeated on the next resume. receiveRxbusInfo runs on every resume because
     * onPauses drops the previous subscriptions.
     */
    override fun onResumes() {
        if (CommenTag.getPermission(this) == 1)
            getPermission()

        receiveRxbusInfo()
        //我的页 刷新
        if (lastPage == 2) {
            RxBus.getInstance().post(86, "")
        }
    }

    override fun onPauses() {
        // onResumes subscribes again, so the RxBus handlers do not pile up.
        mDisposable?.clear()
    }

    /**
     * After dispose() the CompositeDisposable cannot be reused, since anything added later is
     * disposed at once.
     */
    override fun onDestorys() {
        if (mDisposable != null)
            mDisposable!!.dispose()
    }

    companion object {

        private val TAG_PAGE = "page"
        private val TAG_BOOK = "book"
        private val TAG_Chapter = "chapter"

        /**
         * The page index must be 0, 1 or 2 to have any effect, since onNewIntent ignores other
         * values.
         */
        fun goToMainActivity(ctx: Context, page: Int) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra(TAG_PAGE, page)
            ctx.startActivity(intent)
        }

        fun goToMainActivityHome(ctx: Context) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra(TAG_PAGE, 1)
            ctx.startActivity(intent)
        }

        /**
         * No page extra is set here, so onNewIntent returns early for this intent and only
         * getIntentBundle acts on the book and chapter extras.
         */
        fun goToMainActivityOpenBook(ctx: Context, bookId: String, chapterId: Int) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.putExtra(TAG_BOOK, bookId)
            intent.putExtra(TAG_Chapter, chapterId)
            ctx.startActivity(intent)
        }
    }

    private val TAG = MainActivity::class.java.simpleName

    /**
     * Requested together under code 123, and onRequestPermissionsResult only acts when exactly
     * these four results come back.
     */
    private val mPermissionList = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.REQUEST_INSTALL_PACKAGES
    )

    /**
     * Index of the page last shown by refreshTab, which onResumes reads to decide whether to post
     * key 86.
     */
    private var lastPage: Int = 0

    /**
     * Time in milliseconds of the first back press, used for the two-second double-press exit, and
     * 0 until the first press.
     */
    private var cacheTime: Long = 0
    /**
     * True while RxBus key 84 has put the screen into a selection mode. It blocks tab clicks and
     * turns the next back press into a cancel.
     */
    private var isDelect: Boolean = false

    private var mDisposable: CompositeDisposable? = null

    /**
     * Set only by a successful checkVersion that needs an update; showVersionTip dereferences it
     * with !!.
     */
    private var versionData: VersionData? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null) return
        // Only the page extra is handled here; intents without it, such as the one from
        // goToMainActivityOpenBook, are ignored.
        if (intent.extras?.get(TAG_PAGE) == null) return

        when (intent.extras.get(TAG_PAGE)) {
            //跳转书架
            0 -> {
                if (main_viewpager == null) return
                // Changing the ViewPager item fires onPageSelected, which updates the tab icons
                // through refreshTab.
                main_viewpager.setCurrentItem(0)
            }
            //跳转书城
            1 -> {
                if (main_viewpager == null) return
                main_viewpager.setCurrentItem(1)
            }
            2 -> {
                if (main_viewpager == null) return
                main_viewpager.setCurrentItem(2)
            }
        }
    }

    override fun onBackPressed() {
        // In selection mode the press only leaves that mode and does not count toward exiting.
        if (!isDelect) {
            // For example, a first press at 10000 ms stores cacheTime. A second press at 11500 ms
            // is 1500 ms later and exits, while one at 12500 ms is 2500 ms later, so it restarts
            // the window and shows the toast again.
            if ((cacheTime != 0L)
                && (System.currentTimeMillis() - cacheTime <= 2000)
            ) {
                CommenTag.saveNotificationBook(this, "0")
                super.onBackPressed()
            } else {
                cacheTime = System.currentTimeMillis()
                if (!isFinishing)
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Posting key 85 also reaches this activity's own key-85 subscriber, which clears
            // isDelect again.
            RxBus.getInstance().post(85, "")
            isDelect = false
        }
    }

    override fun onClick(v: View?) {
        // While isDelect is true, every click is swallowed, including those on the update dialog.
        if (isDelect) return

        // main_update is registered as a listener but has no branch here, so clicks on it do
        // nothing.
        when (v!!.id) {
            //选择书架
            R.id.main_tab_first -> {
                main_viewpager.setCurrentItem(0)
                refreshTab(0)
            }
            //选择书城
            R.id.main_tab_second -> {
                main_viewpager.setCurrentItem(1)
                refreshTab(1)
            }
            //选择我的
            R.id.main_tab_third -> {
                main_viewpager.setCurrentItem(2)
                refreshTab(2)
            }
            //取消更新
            R.id.view_update_cancel -> main_update.visibility = View.GONE
            //跳转更新
            R.id.view_update_submit -> {
                // versionData is assigned before main_update is shown, so the submit button can
                // only be reached once it is set.
                showVersionTip()
                main_update.visibility = View.GONE
            }
        }
    }

    override fun getIntentBundle(intent: Intent) {
        HMSAgent.Push.getToken(GetTokenHandler { rst -> Log.e("SS", "get token: end" + rst) })
        Log.e("MMMMM", "${intent.data}")
        // Must exist before onResumes, because receiveRxbusInfo adds to it through !!.
        mDisposable = CompositeDisposable()
        // A chapter of -1 is the default for a missing extra, so the reader opens only when both a
        // non-empty book id and a chapter are present. In that case the version check and VIP
        // fetch are skipped.
        if ((intent.getStringExtra(TAG_BOOK) != null) && (intent.getStringExtra(TAG_BOOK) != "") && (intent.getIntExtra(TAG_Chapter, -1) != -1)) {
            BookReadActivity.goToBookReadActivity(this, intent.getStringExtra(TAG_BOOK), null, true, intent.getIntExtra(TAG_Chapter, -1))
        } else {
            initWidget()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            123 -> {
                // Four results correspond to the four entries in mPermissionList. Only
                // grantResults[0], the write-storage entry, decides whether the activity stays
                // open or finishes after saving the refusal flag 1.
                if (grantResults.size == 4) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CommenTag.savePermission(this, -1)
                    } else {
                        CommenTag.savePermission(this, 1)
                        finish()
                    }
                }
            }
        }
    }

    override fun setRootView(): Int {
        return R.layout.activity_main
    }

    override fun init() {
        main_tab_first.setOnClickListener(this)
        main_tab_second.setOnClickListener(this)
        main_tab_third.setOnClickListener(this)

        //更新版本
        main_update.setOnClickListener(this)
        view_update_cancel.setOnClickListener(this)
        view_update_submit.setOnClickListener(this)
    }

    override fun initData() {
        //initialView
        main_viewpager.adapter = MainPagerAdapter(supportFragmentManager)
        // onPageSelected fires on swipes and on setCurrentItem calls, so every page change
        // refreshes the tabs and checks VIP expiry.
        main_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                refreshTab(position)
                // The stored VIP time is compared in seconds, so any page change after the expiry
                // moment saves the user with isvip set to 0.
                if (CommenTag.getVipTime(this@MainActivity) <= System.currentTimeMillis() / 1000) {
                    CommenTag.getUserData(this@MainActivity).apply {
                        isvip = 0
                        CommenTag.saveUserData(this@MainActivity, this)
                    }
                }
            }
        })

        //initTab(书城)
        refreshTab(1)
        //jump(书城)
        main_viewpager.setCurrentItem(1)
    }

    private fun initWidget() {
        //检查更新
        checkVersion()
        //获取会员时间
        getVipTime()
    }

    private fun refreshTab(position: Int) {
        // Read back by onResumes to decide whether to post key 86.
        lastPage = position

        main_tab_first_icon.isSelected = false
        main_tab_second_icon.isSelected = false
        main_tab_third_icon.isSelected = false

        when (position) {
            0 -> {
                // Pages 0 and 2 request dark status-bar icons, and only on API 23 and above where
                // that flag exists. Page 1 applies its flags on every version and clears the
                // light-status-bar flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                window.decorView.findViewById<View>(android.R.id.content)
                    .setPadding(0, 0, 0, 0)
                main_tab_first_icon.isSelected = true
            }
            1 -> {
                window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                window.decorView.findViewById<View>(android.R.id.content)
                    .setPadding(0, 0, 0, 0)
                main_tab_second_icon.isSelected = true
            }
            2 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                window.decorView.findViewById<View>(android.R.id.content)
                    .setPadding(0, 0, 0, 0)
                main_tab_third_icon.isSelected = true
            }
        }
    }

    private fun showVersionTip() {
        versionData!!.apply {
            // A forced update opens versionUrl in a browser and closes this activity. An optional
            // one hands the URL and name to DownloadService and keeps the app running.
            if (versionForce == 1) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = Uri.parse(versionUrl)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this@MainActivity, DownloadService::class.java)
                intent.putExtra("versionUrl", versionUrl)
                intent.putExtra("versionName", versionName)
                startService(intent)
            }
        }
    }

    private fun checkVersion() {
        // The literal 1 is sent with the channel constant. onSuccess compares the reply's
        // versionCode against the same literal 1.
        RxHttpUtils.createApi(BookService::class.java).checkVersion(
            1,
            Constant.DEBUG_CHANNEL
        )
            .compose(Transformer.switchSchedulers())
            .subscribe(object : RxObserver<String>() {
                override fun onError(errorMsg: String?) {
                    CommenTag.sendUMMessage(
                        this@MainActivity,
                        "http://api.example/index/index/upgrade1",
                        1.toString() + "/n" + Constant.DEBUG_CHANNEL,
                        errorMsg
                    )
                }

                override fun onSuccess(datas: String?) {
                    if (datas == null) return
                    // Gson returns null for JSON null or empty input. The next line then
                    // dereferences the result without a check.
                    val data = GsonManager.getInstance().getGson().fromJson(
                        datas,
                        VersionData::class.java
                    )
                    // A versionCode of 1 means no prompt; any other value shows the update panel.
                    if (data.versionCode == 1) {
                        return
                    } else {
                        main_update.visibility = View.VISIBLE

                        versionData = data

                        // The tip arrives with the two characters backslash and n, which are
                        // turned into real line breaks.
                        view_update_tip.text = data.versionTip.replace("\\n", "\n")

                        // A forced update hides the cancel button, so the only way out of the
                        // panel is the submit button.
                        if (data.versionForce == 1) {
                            view_update_cancel.visibility = View.GONE
                        }
                    }
                }
            })
    }


    private fun receiveRxbusInfo() {
        var disposable: Disposable

        // Keys 80, 81 and 82 switch to pages 1, 0 and 2 and are delivered on the posting thread.
        // Keys 84 and 85 are moved to the main thread before they touch isDelect.
        disposable = RxBus.getInstance().toObservable(80, String::class.java).subscribe(object :
            Consumer<String> {
            override fun accept(t: String?) {
                main_viewpager.setCurrentItem(1)
            }
        })

        mDisposable!!.add(disposable)

        //设置消息
        disposable = RxBus.getInstance().toObservable(81, String::class.java).subscribe(object :
            Consumer<String> {

            override fun accept(t: String?) {
                main_viewpager.setCurrentItem(0)
            }
        })

        mDisposable!!.add(disposable)

        //设置消息
        disposable = RxBus.getInstance().toObservable(82, String::class.java).subscribe(object :
            Consumer<String> {
            override fun accept(t: String?) {
                main_viewpager.setCurrentItem(2)
            }
        })

        mDisposable!!.add(disposable)

        //选择
        disposable = RxBus.getInstance().toObservable(84, String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
                override fun accept(t: String?) {
                    isDelect = true
                }
            })

        mDisposable!!.add(disposable)

        disposable = RxBus.getInstance().toObservable(85, String::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<String> {
                override fun accept(t: String?) {
                    isDelect = false
                }
            })

        mDisposable!!.add(disposable)
    }

    private fun getPermission() {
        // Runtime permissions exist only from API 23. Below that, the request is skipped and
        // onRequestPermissionsResult never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this@MainActivity, mPermissionList, 123)
        }
    }

    private fun getVipTime() {
        // The JSON object carrying the user id and channel is sent as a string body, and the same
        // text is reused in the error report.
        JSONObject().apply {
            put("id", CommenTag.getUserData(this@MainActivity).id)
            put("channel", Constant.DEBUG_CHANNEL)

            RxHttpUtils.getSInstance().createSApi(BookService::class.java).userBalance(
                this.toString()
            )
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        if (!isFinishing)
                            CommenTag.sendUMMessage(
                                this@MainActivity,
                                "http://api.example/index/index/balance",
                                this@apply.toString(),
                                errorMsg
                            )
                    }

                    override fun onSuccess(datas: String?) {
                        // A null parse result ends the update, so the stored user data stays
                        // unchanged.
                        val data = GsonManager.getInstance().getGson().fromJson(
                            datas,
                            BookExchangeData::class.java
                        ) ?: return
                        val userData = CommenTag.getUserData(this@MainActivity)

                        userData.money = data.money.toString()
                        userData.isvip = data.isvip

                        // expire_time is in seconds. For example, an expire_time of 1000 against a
                        // current 1500 s forces isvip to 0 even when the server reports VIP.
                        if (data.expire_time <= System.currentTimeMillis() / 1000)
                            userData.isvip = 0

                        // The saved expiry is what onPageSelected checks later to drop VIP status
                        // on page changes.
                        CommenTag.saveVipTime(this@MainActivity, data.expire_time)

                        CommenTag.saveUserData(this@MainActivity, userData)
                    }
                })
        }
    }
}
