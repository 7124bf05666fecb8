/*
 * Shows a book's chapter catalog fetched from the server, and saves that catalog in the local
 * chapter store. goToBookCatalogActivity packs the book id and the CollBookBean into the intent.
 * getIntentBundle reads them back into bookId and mCollBookBean, and initData then posts that id,
 * with the user id and channel, to BookService.bookCatalog. A successful, non-empty reply hides
 * the loading view and goes to initRecycler, which fills the list through CatalogAdapter and turns
 * each chapter into a BookChapterBean row. A failure puts the loading view into its error state,
 * and its retry button calls initData again.
 */
package com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean
import com.norvatix.snowjun.readviewlibrary.db.helper.BookChapterHelper
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookChaptersData
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.LoadingView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_book_tab.*

import org.json.JSONObject

import valnera.jpxs.com.R

class BookCatalogActivity : BaseActivity() {

    companion object {
        const val BOOK_CATALOG_ID="book_catalog_book_id"
        const val BOOK_CATALOG_COLL_BOOK = "book_catalog_coll_book"

        /**
         * Both extras are written under the companion keys that getIntentBundle reads, so the keys
         * must stay in step; the CollBookBean is read back with getSerializableExtra, so it has to
         * travel as a Serializable extra.
         */
        fun goToBookCatalogActivity(ctx: Context , bookId: String,mCollBookBean: CollBookBean): Unit {
            val intent=Intent(ctx,BookCatalogActivity::class.java)
            intent.putExtra(BOOK_CATALOG_ID,bookId)
            intent.putExtra(BOOK_CATALOG_COLL_BOOK,mCollBookBean)
            ctx.startActivity(intent)
        }
    }

    private var bookId:String=""
    /**
     * Chapter rows built from the server catalog in initRecycler and handed to the local store;
     * this code only appends to it and never clears it.
     */
    private var bookChapterList = mutableListOf<BookChapterBean>()
    private var mCollBookBean: CollBookBean? = null

    override fun getIntentBundle(intent: Intent) {
        this.bookId=intent.getStringExtra(BOOK_CATALOG_ID)
        mCollBookBean = intent.getSerializableExtra(BOOK_CATALOG_COLL_BOOK) as CollBookBean

    }

    override fun onResumes() {

    }

    override fun onPauses() {

    }

    override fun onDestorys() {

    }

    override fun init() {
        activity_book_tab_title.setTitleClikListener(object : CommenTitleView.TitleClikListen {
            override fun onLeftIconClik() {

                finish()
            }

            override fun onRightSearchClik() {

            }

            override fun onRightHomeClik() {

            }
        })

        // Retry from the error state repeats the whole request, while the empty-state button does
        // nothing.
        activity_book_tab_loading.setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener {
            override fun onClikError() {
                initData()
            }

            override fun onClikEmpty() {

            }
        })
    }

    /**
     * The request body is a JSON string holding the user id from CommenTag.getUserData, the bookId
     * read in getIntentBundle and Constant.DEBUG_CHANNEL, so bookId must be set before this runs.
     */
    override fun initData() {
        val param = JSONObject()
        param.put("id", CommenTag.getUserData(this).id)
        param.put("bookid", this.bookId)
        param.put("channel", Constant.DEBUG_CHANNEL)
        RxHttpUtils
                .getSInstance()
                .createSApi(BookService::class.java)
                .bookCatalog(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    // The loading view enters its error state even while the activity is
                    // finishing; the error report and the toast are skipped once it is finishing.
                    override fun onError(errorMsg: String?) {
                        activity_book_tab_loading.loadingError()
                        if (!isFinishing) {
                            CommenTag.sendUMMessage(
                                    this@BookCatalogActivity,
                                    "http://bookstore.example/index/index/bookCatalog1 ",
                                    param.toString(),
                                    errorMsg)
                            Toast.makeText(this@BookCatalogActivity, errorMsg, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(datas: String?) {
                        // The reply is parsed with the shared Gson into BookChaptersData. Only a
                        // non-null result with at least one chapter is shown; an empty result
                        // leaves the loading view in place and shows a short toast.
                        var data = GsonManager.getInstance().gson.fromJson(datas, BookChaptersData::class.java)
                        if (data != null && data.chapters!!.isNotEmpty()) {
                            activity_book_tab_loading.visibility = View.GONE
                            initRecycler(data)
                        } else {
                            if (!isFinishing) {
                                Toast.makeText(this@BookCatalogActivity, "没有数据", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                })
    }

    /**
     * Needs mCollBookBean from getIntentBundle, because the adapter is built with it. The adapter
     * gets the chapters just as the server sent them, and each chapter is also copied into a
     * BookChapterBean keyed by data.bookid, with its link and title, and marked readable.
     */
    private fun initRecycler(data: BookChaptersData) {
        activity_book_tab_recycler.layoutManager = LinearLayoutManager(this)
        activity_book_tab_recycler.adapter = CatalogAdapter(this, data.chapters!!,mCollBookBean!!)
        data.chapters!!.forEach {
            var chapterbean = BookChapterBean()
            chapterbean.bookId = data.bookid
            chapterbean.link = it.link
            chapterbean.title = it.title
            chapterbean.unreadble = false
            bookChapterList.add(chapterbean)
        }
        // Store the catalog locally only when no chapters are saved for this book yet
        BookChapterHelper
                .getsInstance(this)
                .findBookChaptersInRx(data.bookid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The query runs on the io scheduler and answers on the main thread. A null
                    // result and an empty list both count as nothing stored, so a book that
                    // already has saved chapters keeps them and the new list is not written.
                    if (it != null) {
                        if (it.isEmpty()) {
                            BookChapterHelper.getsInstance(this@BookCatalogActivity).saveBookChaptersWithAsync(bookChapterList)
                        }
                    } else {
                        BookChapterHelper.getsInstance(this@BookCatalogActivity).saveBookChaptersWithAsync(bookChapterList)
                    }
                }

    }

    override fun setRootView(): Int {
        // Lets the layout extend under the status bar and asks for dark status-bar icons, then
        // returns the layout whose views the synthetic accessors bind.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return R.layout.activity_book_tab
    }
}
