/*
 * Runs the reader's side panel and its brightness bar. It binds a chapter catalog, built from
 * either network chapters or local BookChapterBean rows, and a bookmark list to RecyclerViews, and
 * forwards taps on either list to the CatalogSelectedListen the caller set. The SeekBar maps
 * progress 0..255 onto the window's screenBrightness while the user drags, and saves the value
 * through ReadSettingManager when the drag ends. unregisterAll clears every listener, adapter and
 * the activity, so any later call that uses act!! throws.
 */
package com.dranotec.snowjun.bookstore.book_reader

import android.app.Activity
import android.provider.Settings
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar

import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean
import com.norvatix.snowjun.readviewlibrary.db.entity.BookmarkBean
import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean
import com.norvatix.snowjun.readviewlibrary.page.PageLoader
import com.norvatix.snowjun.readviewlibrary.utils.ReadSettingManager
import com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog.BookCatalogAdapter
import com.dranotec.snowjun.bookstore.book_store.book_details.book_catalog.BookCatalogHolder

import valnera.jpxs.com.R

/**
 *  阅读页侧边栏(目录、书签)和亮度设置
 */
class BookReadModel(private var act: Activity?, pageLoader: PageLoader) {

    private var catalogAdapter: BookCatalogAdapter? = null
    private var catalogRecycler: RecyclerView? = null
    private var bookmarkRecycler: RecyclerView? = null
    private var seekBar: SeekBar? = null
    /**
     * The catalog and bookmark click handlers read this at tap time, so it can be set after the
     * lists are bound; while it is null, taps are dropped.
     */
    private var catalogSelectedListen: CatalogSelectedListen? = null

    fun setCatalogSelectedListener(listen: CatalogSelectedListen) {
        catalogSelectedListen = listen
    }

    //亮度：进度0..255，拖动后保存在阅读设置里
    fun changeSetting(seekBar: SeekBar) {
        // Kept so unregisterAll can detach the change listener.
        this.seekBar = seekBar
        seekBar.max = 255
        val brightness = ReadSettingManager.getInstance(act).getBrightness()
        if (brightness == -1) {
            // 没有设置过：跟随系统亮度，进度条显示系统亮度
            seekBar.progress = Settings.System.getInt(act!!.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        } else {
            // A saved value is both shown and applied, so the bar and the screen agree; for
            // example, 200 gives screenBrightness 200/255 ≈ 0.78.
            seekBar.progress = brightness
            setWindowBrightness(brightness)
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code is ignored here, so only drags change the window.
                if (fromUser) {
                    setWindowBrightness(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Saved once per drag, when the finger lifts, not on every progress step.
                ReadSettingManager.getInstance(act).setBrightness(seekBar.progress)
            }
        })
    }

    /**
     * Does nothing once unregisterAll has cleared act; progress 0 becomes 5/255 ≈ 0.02 and 255
     * becomes 1.0.
     */
    private fun setWindowBrightness(brightness: Int) {
        val window = act?.window ?: return
        val lp = window.attributes
        //0 会让屏幕全黑，最低留一点亮度
        lp.screenBrightness = Math.max(brightness, 5) / 255f
        window.attributes = lp
    }

    //网络目录
    fun setCatalogAndBookmarkData(recycler: RecyclerView, position: Int, chapters: List<BookChaptersBean.ChatpterBean>) {
        // The adapter gets the network list and a null local list; the local entry point below
        // does the reverse.
        setCatalogAdapter(recycler, position, BookCatalogAdapter(act!!, chapters, null))
    }

    //本地目录
    fun setCatalogAndBookmarkDataLocal(recycler: RecyclerView, position: Int, chapters: List<BookChapterBean>) {
        setCatalogAdapter(recycler, position, BookCatalogAdapter(act!!, null, chapters))
    }

    /**
     * Shared by both catalog entry points: it remembers the recycler and adapter for
     * setCatalogPosition and unregisterAll, and routes item taps to catalogSelectedListen.
     */
    private fun setCatalogAdapter(recycler: RecyclerView, position: Int, adapter: BookCatalogAdapter) {
        catalogRecycler = recycler
        catalogAdapter = adapter
        recycler.layoutManager = LinearLayoutManager(act)
        recycler.adapter = adapter
        adapter.itemClikListen = object : BookCatalogAdapter.OnItemClikListen {
            override fun onItemClikListener(position: Int) {
                catalogSelectedListen?.catalogSelectedPosition(position)
            }
        }
        // -1 表示没有指定章节
        setCatalogPosition(position)
    }

    //目录选中当前章节
    fun setCatalogPosition(position: Int) {
        // Returns quietly if no catalog has been bound yet.
        val adapter = catalogAdapter ?: return
        // Out-of-range positions, including -1 and any position in an empty list, leave the
        // selection and the scroll unchanged; with 10 chapters, only 0..9 apply.
        if (position < 0 || position >= adapter.itemCount) {
            return
        }
        adapter.setSelected(position)
        catalogRecycler?.scrollToPosition(position)
    }

    //书签列表
    fun setBookmarkRecycler(recycler: RecyclerView, list: List<BookmarkBean>?) {
        bookmarkRecycler = recycler
        recycler.layoutManager = LinearLayoutManager(act)
        // A null bookmark list shows as an empty list.
        recycler.adapter = BookmarkAdapter(list ?: ArrayList())
    }

    /**
     * Drops every listener and reference this model holds, so the activity and its views can be
     * released.
     */
    fun unregisterAll() {
        seekBar?.setOnSeekBarChangeListener(null)
        catalogAdapter?.itemClikListen = null
        catalogRecycler?.adapter = null
        bookmarkRecycler?.adapter = null
        catalogSelectedListen = null
        catalogAdapter = null
        catalogRecycler = null
        bookmarkRecycler = null
        seekBar = null
        act = null
    }

    /**
     * Reuses the catalog row layout and holder for bookmarks; a tap reports adapterPosition, read
     * at click time so it matches the row's current place.
     */
    private inner class BookmarkAdapter(private val list: List<BookmarkBean>) : RecyclerView.Adapter<BookCatalogHolder>() {
        override fun getItemCount(): Int = list.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookCatalogHolder {
            return BookCatalogHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_book_catalog, parent, false))
        }

        override fun onBindViewHolder(holder: BookCatalogHolder, position: Int) {
            holder.setData(list[position])
            holder.content.setOnClickListener {
                catalogSelectedListen?.bookmarkSelectedPsotion(holder.adapterPosition)
            }
        }
    }
}
