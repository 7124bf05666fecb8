package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class ViewPagerSlide : ViewPager{

    private var isSlide = false

    constructor(context: Context) : super(context)

    constructor(context: Context,attrs:AttributeSet) : super(context,attrs)

    /**
     * While isSlide is false the pager never intercepts, so swipes do not change page. When true,
     * every gesture is taken from the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isSlide
    }

    fun setSlide(slide:Boolean){
        isSlide = slide
    }
}
