/*
 * A NestedScrollView that forwards every scroll-position change to one optional listener, after
 * the base class has handled it.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

class ScrollViewAboutListener : NestedScrollView {

    interface ScrollViewListener{
        fun onScrollChangeListen(l:Int,t:Int,oldl:Int,oldt:Int)
    }

    private var scrollChangeListener:ScrollViewListener? = null
    fun setScrollChangeListener(l:ScrollViewListener?){ scrollChangeListener = l }

    constructor(context: Context):this(context,null)

    constructor(context: Context,attributes: AttributeSet?):this(context,attributes , 0)

    constructor(context: Context,attributes: AttributeSet?,defStyleAttr:Int):super(context,attributes,defStyleAttr)

    /**
     * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt are the
     * previous ones. With no listener set, the change is handled only by NestedScrollView.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if(scrollChangeListener != null){
            scrollChangeListener!!.onScrollChangeListen(l,t,oldl,oldt)
        }
    }
}
