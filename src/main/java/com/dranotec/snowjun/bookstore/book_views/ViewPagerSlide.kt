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
     * While isSlide is false the pager neither intercepts nor handles touches, so swipes do not
     * change page. When true, the pager swipes as usual and taps still reach the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isSlide && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return isSlide && super.onTouchEvent(ev)
    }

    fun setSlide(slide:Boolean){
        isSlide = slide
    }
}
