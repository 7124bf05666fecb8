/*
 * An image carousel built entirely in code: a full-size ViewPager plus a bottom-centred row of dot
 * views, one dot per URL. setImagesUrl copies the list, rebuilds the dots, installs a new adapter
 * and restarts auto-play. Page changes from swipes or from the timer recolour the dots through
 * onPageSelected. Auto-play is a self-reposting Runnable on a main-thread Handler that runs only
 * while the view is attached, not being touched, and holding more than one image.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide

/**
 *  图片轮播：setImagesUrl 设置图片，每3秒翻到下一张(最后一张之后回到第一张)，底部圆点指示当前图片，
 *  点击图片回调 onItemClick(图片的序号)
 */
class FlyBanner : FrameLayout {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private val pager = ViewPager(context)
    private val points = LinearLayout(context)
    private var urls: List<String> = ArrayList()
    private var itemClickListener: OnItemClickListener? = null
    private val playHandler = Handler(Looper.getMainLooper())
    private val playDelay = 3000L

    /**
     * Advances one page and then reposts itself; the modulo wraps the last page back to the first,
     * so with 3 images item 2 goes to 0. With one image or none, it stops reposting and the loop
     * ends.
     */
    private val playTask = object : Runnable {
        override fun run() {
            if (urls.size > 1) {
                pager.currentItem = (pager.currentItem + 1) % urls.size
                playHandler.postDelayed(this, playDelay)
            }
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        points.orientation = LinearLayout.HORIZONTAL
        val pointParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        pointParams.bottomMargin = dp(8)
        addView(points, pointParams)
        // Keeps the dots in step with the pager for both swipes and timed turns.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectPoint(position)
            }
        })
    }

    fun setImagesUrl(urls: List<String>) {
        // Copied, so later edits to the caller's list cannot make getCount disagree with the dot
        // count.
        this.urls = ArrayList(urls)
        points.removeAllViews()
        for (i in this.urls.indices) {
            val point = View(context)
            val params = LinearLayout.LayoutParams(dp(6), dp(6))
            params.leftMargin = dp(3)
            params.rightMargin = dp(3)
            points.addView(point, params)
        }
        // A fresh adapter discards the pages built for the old list.
        pager.adapter = BannerAdapter()
        pager.currentItem = 0
        // Colours the dots directly, so they are right before any page change happens.
        selectPoint(0)
        startPlay()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Gives each dot a new oval drawable: opaque white for the selected index and semi-transparent
     * white for the rest.
     */
    private fun selectPoint(position: Int) {
        for (i in 0 until points.childCount) {
            val dot = GradientDrawable()
            dot.shape = GradientDrawable.OVAL
            dot.setColor(if (i == position) Color.WHITE else Color.parseColor("#88FFFFFF"))
            points.getChildAt(i).background = dot
        }
    }

    private fun startPlay() {
        // Clearing first means repeated starts (attach, touch release, new URLs) never leave two
        // timers queued.
        stopPlay()
        // windowToken is null while the view is detached, so a call from setImagesUrl before
        // attach waits for onAttachedToWindow to start play.
        if (urls.size > 1 && windowToken != null) {
            playHandler.postDelayed(playTask, playDelay)
        }
    }

    private fun stopPlay() {
        playHandler.removeCallbacks(playTask)
    }

    //手指按住时不自动翻页
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> stopPlay()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startPlay()
        }
        // The event still reaches the pager, so manual swipes keep working.
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startPlay()
    }

    override fun onDetachedFromWindow() {
        // Removing the callback stops the Handler from holding and paging a detached view.
        stopPlay()
        super.onDetachedFromWindow()
    }

    /**
     * Rounds to the nearest pixel: for example, 6 dp at density 2.75 is 16.5 + 0.5, which gives 17
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private inner class BannerAdapter : PagerAdapter() {
        override fun getCount(): Int = urls.size

        // instantiateItem returns the ImageView itself as the page key, so an identity check is
        // enough.
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setBackgroundColor(Color.parseColor("#EEEEEE"))
            // The grey background shows until Glide finishes loading the image.
            Glide.with(context).load(urls[position]).into(image)
            // The position is captured when the page is built, and it equals the image's index in
            // urls.
            image.setOnClickListener { itemClickListener?.onItemClick(position) }
            container.addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
