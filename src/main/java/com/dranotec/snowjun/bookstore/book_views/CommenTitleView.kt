/*
 * A reusable title bar that inflates a layout with a left icon, left text, center text, and search
 * and home icons, fills them from XML attributes, and forwards taps on the three icons to one
 * listener. Construction runs in a fixed order: inflate and find the views, read attributes if any
 * were given, copy the attribute fields onto the views, then attach click handling. The attribute
 * fields are applied only once, in the constructor, so changing them later does not update the
 * views. setIcon can later replace the left icon with an image loaded from a URL.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import valnera.jpxs.com.R

/**
 *  公用的标题
 */
class CommenTitleView : RelativeLayout, View.OnClickListener {

    /**
     * Assigned in initView; touching any of these before init runs throws an
     * uninitialized-property exception.
     */
    lateinit var leftIcon: ImageView
    lateinit var leftText: TextView
    lateinit var centerText: TextView
    lateinit var rightSearch: ImageView
    lateinit var rightHome: ImageView

    /**
     * These fields are read only by setConfig; when attrs is null, the defaults written here are
     * what the views get.
     */
    var leftIconAttribute: Int = 0
    var leftTextAttribute: String? = null
    var centerTextAttribute: String? = null
    var centerTextColorAttribute: Int = R.color.colorPrimary
    var leftIconVisibilityAttribute: Int = View.VISIBLE
    var leftTextVisibilityAttribute: Int = View.VISIBLE
    var centerTextVisibilityAttribute: Int = View.VISIBLE
    var rightHomeVisibilityAttribute: Int = View.VISIBLE
    var rightSearchVisibilityAttribute: Int = View.VISIBLE
    /**
     * Also used as fallbacks in getAttribute when the matching attribute is unset.
     */
    var rightSearchBgAttribute: Int = R.mipmap.icon_search
    var rightHomeBgAttribute: Int = R.mipmap.icon_home

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The views are inflated before attributes are read, because setConfig and bindClik use the
     * lateinit views. When attrs is null, which the one-argument constructor always passes, the
     * field defaults are applied.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
        if (attrs != null) {
            getAttribute(context, attrs)
        }
        setConfig()
        bindClik()
    }

    /**
     * Only the three image views get the listener, so taps on either text are not reported.
     */
    private fun bindClik() {
        leftIcon.setOnClickListener(this)
        rightHome.setOnClickListener(this)
        rightSearch.setOnClickListener(this)
    }

    private fun getAttribute(ctx: Context, attrs: AttributeSet) {
        val ta = ctx.obtainStyledAttributes(attrs, R.styleable.CommenTitleView)

        // Unset is 0, which setImageResource takes as no icon.
        leftIconAttribute = ta.getResourceId(R.styleable.CommenTitleView_leftIcon, 0)

        // Visibility values are used directly as View visibility, so the default View.VISIBLE
        // shows each part unless set.
        leftIconVisibilityAttribute = ta.getInteger(R.styleable.CommenTitleView_leftIconVisibility, View.VISIBLE)

        leftTextAttribute = ta.getString(R.styleable.CommenTitleView_leftText)
        // A missing string becomes an empty string, so the TextView shows nothing rather than the
        // layout's own text.
        if (leftTextAttribute == null) leftTextAttribute = ""

        leftTextVisibilityAttribute = ta.getInteger(R.styleable.CommenTitleView_leftTextVisibility, View.VISIBLE)

        centerTextAttribute = ta.getString(R.styleable.CommenTitleView_centerText)
        if (centerTextAttribute == null) centerTextAttribute = ""

        // The fallback is colorPrimary resolved to a color value, because getColor returns a
        // color, not a resource id.
        centerTextColorAttribute = ta.getColor(R.styleable.CommenTitleView_centerTextColor, ctx.resources.getColor(R.color.colorPrimary))

        centerTextVisibilityAttribute = ta.getInteger(R.styleable.CommenTitleView_centerTextVisibility, View.VISIBLE)
        rightHomeVisibilityAttribute = ta.getInteger(R.styleable.CommenTitleView_rightHomeVisibility, View.VISIBLE)
        rightSearchVisibilityAttribute = ta.getInteger(R.styleable.CommenTitleView_rightSearchVisibility, View.VISIBLE)

        rightSearchBgAttribute = ta.getResourceId(R.styleable.CommenTitleView_rightSearchBg, 0)
        // An unset value (0) restores the default icon, so a layout cannot blank this icon through
        // rightSearchBg; hide it with rightSearchVisibility instead.
        if (rightSearchBgAttribute == 0) rightSearchBgAttribute = R.mipmap.icon_search

        rightHomeBgAttribute = ta.getResourceId(R.styleable.CommenTitleView_rightHomeBg, 0)
        if (rightHomeBgAttribute == 0) rightHomeBgAttribute = R.mipmap.icon_home

        // Must come after every read, since the TypedArray is returned to a shared pool.
        ta.recycle()
    }

    private fun init(ctx: Context) {
        // Inflated without a parent, so the root's own layout params are dropped; addView supplies
        // full width and wrap-content height.
        var view =
            LayoutInflater.from(ctx).inflate(R.layout.commen_view_title, null)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        initView(view)
    }

    private fun initView(inflate: View) {
        leftIcon = inflate.findViewById(R.id.commen_view_title_icon_left)
        leftText = inflate.findViewById(R.id.commen_view_title_text_left)
        centerText = inflate.findViewById(R.id.commen_view_title_text_center)
        rightSearch = inflate.findViewById(R.id.commen_view_title_right_search)
        rightHome = inflate.findViewById(R.id.commen_view_title_right_home)
    }

    /**
     * Visibility ints are assigned as-is, so values other than VISIBLE, INVISIBLE or GONE are not
     * filtered here.
     */
    private fun setConfig() {
        leftIcon.setImageResource(leftIconAttribute)
        leftIcon.visibility = leftIconVisibilityAttribute
        leftText.text = leftTextAttribute
        leftText.visibility = leftTextVisibilityAttribute
        centerText.text = centerTextAttribute
        centerText.visibility = centerTextVisibilityAttribute
        centerText.setTextColor(centerTextColorAttribute)
        rightSearch.setImageResource(rightSearchBgAttribute)
        rightHome.setImageResource(rightHomeBgAttribute)
        rightHome.visibility = rightHomeVisibilityAttribute
        rightSearch.visibility = rightSearchVisibilityAttribute
    }

    private var titleClikListener: TitleClikListen? = null
    fun setTitleClikListener(l: TitleClikListen?) { titleClikListener = l }
    /**
     * Dispatches on the tapped view's id; with no listener set, taps are ignored. A null view
     * would throw on v!!.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.commen_view_title_icon_left -> if (titleClikListener != null) titleClikListener!!.onLeftIconClik()
            R.id.commen_view_title_right_home -> if (titleClikListener != null) titleClikListener!!.onRightHomeClik()
            R.id.commen_view_title_right_search -> if (titleClikListener != null) titleClikListener!!.onRightSearchClik()
        }
    }

    fun setIcon(iconUrl: String) {
        // Crops to a circle at 100×100 px and keeps the current drawable as placeholder, so the
        // configured icon stays until loading finishes.
        Glide.with(context).load(iconUrl).apply(RequestOptions.circleCropTransform().override(100, 100).placeholder(leftIcon.drawable))
            .into(leftIcon)
    }

    // 定义view发生的点击时间接口，跟一个监听器
    interface TitleClikListen {
        /**
         * Implementers must handle all three callbacks, one per clickable icon.
         */
        fun onLeftIconClik()
        fun onRightHomeClik()
        fun onRightSearchClik()
    }
}
