/*
 * Runs a book search screen that first loads a list of recommended words from the server. Each
 * word is shown as a colored, tappable label that opens that book's details. Submitting a
 * non-empty query hides the recommendations, records the query in lastQuery and calls
 * searchLoading. searchLoading clears earlier results and posts the query with the user id and
 * channel. Results fill a WarehouseAdapter list, while the LoadingView shows error or empty
 * states, and its retry runs the search again.
 */
package com.dranotec.snowjun.bookstore.book_search

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import com.allen.library.RxHttpUtils
import com.allen.library.interceptor.Transformer
import com.allen.library.utils.RxObserver
import com.google.gson.reflect.TypeToken
import com.norvatix.snowjun.readviewlibrary.utils.Constant
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager
import com.dranotec.snowjun.bookstore.CommenTag
import com.dranotec.snowjun.bookstore.MainActivity
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import com.dranotec.snowjun.bookstore.book_base.BookService
import com.dranotec.snowjun.bookstore.book_data.BookSearchRecommendData
import com.dranotec.snowjun.bookstore.book_data.ShelfBookData
import com.dranotec.snowjun.bookstore.book_store.book_details.BookDetailActivity
import com.dranotec.snowjun.bookstore.book_store.book_warehouse.WarehouseAdapter
import com.dranotec.snowjun.bookstore.book_views.CommenTitleView
import com.dranotec.snowjun.bookstore.book_views.LoadingView

import java.util.Random

import kotlinx.android.synthetic.main.activity_search.*

import org.json.JSONObject

import valnera.jpxs.com.R

class SearchActivity : BaseActivity() {

    /**
     * Created in init and used with a non-null assertion by searchLoading, so searches must come
     * after init.
     */
    private var adapter: WarehouseAdapter? = null

    /**
     * Five label colors; setRecommendData picks one at random by index 0 to 4.
     */
    var colors : List<Int> = listOf(R.color.color_6a8fe2,R.color.color_3972ff,R.color.color_2cb479,R.color.color_e2756a,R.color.color_fecb0f)

    private fun recommendLoading () {
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .bookSearchRecommend(Constant.DEBUG_CHANNEL)
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>() {
                    override fun onError(errorMsg: String?) {
                        if (!isFinishing) {
                            CommenTag.sendUMMessage(this@SearchActivity, "http://api.bookstore.example/index/index/recommend1", Constant.DEBUG_CHANNEL, errorMsg)
                            Toast.makeText(this@SearchActivity, "$errorMsg", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(data: String?) {
                        // A null body is ignored, and no labels are added.
                        if (data != null) {
                            val type = object : TypeToken<List<BookSearchRecommendData>>() {

                            }.type
                            val list: List<BookSearchRecommendData> = GsonManager.getInstance().gson.fromJson(data, type)
                            setRecommendData(list)
                        }
                    }
                })
    }

    /**
     * Adds one TextView per recommended entry and makes the group visible, even when the list is
     * empty.
     */
    private fun setRecommendData(data : List<BookSearchRecommendData>) {
        activity_search_recommend_group.visibility = View.VISIBLE
        for (bean in data){
            val textView = TextView(this)
            textView.setText(bean.word)
            textView.setSingleLine()
            textView.textSize = 12F
            // nextInt(5) yields 0 to 4, which matches the five colors; for example, 2 picks
            // color_2cb479.
            textView.setTextColor(resources.getColor(colors.get(Random().nextInt(5))))

            textView.setOnClickListener{
                // Tapping a label opens the detail page for that entry's bookId and closes the
                // search screen.
                BookDetailActivity.goToBookDetailActivity(this,bean.bookId)
                finish()
            }
            textView.setPadding(30, 30, 30, 30)
            activity_search_recommend_group.addView(textView)
        }
    }

    override fun getIntentBundle(intent: Intent) {
    }

    override fun init() {
        activity_search_title.setTitleClikListener(object  : CommenTitleView.TitleClikListen{
            override fun onRightHomeClik() {
                MainActivity.goToMainActivityHome(this@SearchActivity)
                finish()
            }

            override fun onRightSearchClik() {
            }

            override fun onLeftIconClik() {
                finish()
            }
        })

        activity_search_loading.setOnSubmitClikListener(object : LoadingView.OnSubmitClikListener{
            override fun onClikError() {
                // Retries with the last submitted query, kept in lastQuery.
                searchLoading(lastQuery)
            }

            override fun onClikEmpty() {
            }
        })

        activity_search_recycler.layoutManager = LinearLayoutManager(this)
        // The adapter starts with no data; results are added later through loadMoreData.
        adapter = WarehouseAdapter(this, null,0)
        activity_search_recycler.adapter = adapter

        // Recommendations load once, when the screen is set up.
        recommendLoading()
    }

    /**
     * Set only on submit; searchLoading compares each reply's query against it.
     */
    private var lastQuery = ""

    private fun searchLoading(query : String){
        // Clears earlier results first, so a retry or a new search never adds to an old list.
        adapter!!.cleanData()
        val param = JSONObject()
        param.put("id",CommenTag.getUserData(this).id)
        param.put("word",query)
        param.put("channel",Constant.DEBUG_CHANNEL)
        RxHttpUtils.getSInstance()
                .createSApi(BookService::class.java)
                .bookSearch(param.toString())
                .compose(Transformer.switchSchedulers())
                .subscribe(object : RxObserver<String>(){
                    override fun onError(errorMsg: String?) {
                        // The error state is set before the isFinishing check, so it runs even
                        // while the screen is closing.
                        findViewById<LoadingView>(R.id.activity_search_loading).loadingError()
                        if (!this@SearchActivity.isFinishing){
                            CommenTag.sendUMMessage(this@SearchActivity, "http://api.bookstore.example/index/index/search ", param.toString(), errorMsg)
                            Toast.makeText(this@SearchActivity,"$errorMsg",Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(datas: String?) {
                        // A reply to an older query is dropped, so two searches never mix.
                        if (query != lastQuery) return
                        val type = object : TypeToken<List<ShelfBookData>>() {

                        }.type
                        // datas is asserted non-null here, and parsing expects a JSON array of
                        // books.
                        val list: List<ShelfBookData> = GsonManager.getInstance().gson.fromJson(datas!!, type)
                        // A non-empty list hides the loading view and shows the books; an empty
                        // list switches to the empty state with the search-empty icon.
                        if (!list.isEmpty()) {
                            activity_search_loading.visibility = View.GONE
                            adapter!!.loadMoreData(list)
                        }else{
                            activity_search_loading.loadingEmpty(R.mipmap.icon_search_empty,"抱歉，没有找到您搜索的内容~","",false)
                        }
                    }

                })
    }

    override fun initData() {
        activity_search_search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing alone never starts a search; only a submit does.
                return false

            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null or empty query returns false, so nothing is searched and SearchView keeps
                // its default handling.
                if (query == null || query.isEmpty()){

                    return false
                }

                activity_search_recommend_group.visibility = View.GONE
                // lastQuery is set before the request starts, so the reply check in searchLoading
                // accepts this query's answer.
                lastQuery = query
                activity_search_loading.visibility = View.VISIBLE
                searchLoading(query)
                // Returning true marks the submit as handled.
                return true

            }
        })
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    companion object {

        fun goToSearchActivity(ctx : Context){
            ctx.startActivity(Intent(ctx,SearchActivity::class.java))
        }
    }

    override fun setRootView() : Int = R.layout.activity_search
}
