/*
 * A white FrameLayout that centres an inflated icon, tip text and button, and switches between a
 * loading state, an error state and an empty state. loading hides the button. loadingError and
 * loadingEmpty show it and install a fresh click handler, so a tap calls onClikError or
 * onClikEmpty on the registered listener. Each click reads the listener at that moment, and
 * nothing happens while it is null. The three child views are looked up once in the constructor,
 * and every state method relies on them.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import valnera.jpxs.com.R

class LoadingView : FrameLayout{

    /**
     * Which callback fires depends on which state method last set the button's click handler.
     */
    interface OnSubmitClikListener{
        fun onClikEmpty()
        fun onClikError()
    }

    private var ctx:Context?= null
    lateinit var icon:ImageView
    lateinit var tip:TextView
    lateinit var submit:TextView
    private var onSubmitClikListener:OnSubmitClikListener? = null
    fun setOnSubmitClikListener(l:OnSubmitClikListener?){ onSubmitClikListener = l }

    constructor(ctx: Context):this(ctx,null)

    constructor(ctx: Context,attributeSet: AttributeSet?):this(ctx,attributeSet,0)

    /**
     * Both shorter constructors chain here, so every construction path inflates and looks up the
     * views. Inflating with a null root drops the layout root's own params, and the centred
     * WRAP_CONTENT params below are used instead.
     */
    constructor(ctx: Context,attributeSet: AttributeSet?,defStyleAttr:Int):super(ctx,attributeSet,defStyleAttr){
        this.ctx = ctx
        val inflate = LayoutInflater.from(ctx).inflate(R.layout.view_loading, null)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        addView(inflate,params)
        setBackgroundColor(Color.WHITE)
        icon = inflate.findViewById(R.id.view_loading_icon)
        tip = inflate.findViewById(R.id.view_loading_tip)
        submit = inflate.findViewById(R.id.view_loading_submit)
    }

    /**
     * Only the button's visibility changes here. Its text and click handler stay as the last error
     * or empty call left them.
     */
    fun loading(){
        submit.visibility = View.GONE
        icon.setImageResource(R.mipmap.icon_loading)
        tip.text = "正在加载，请稍后..."
    }

    fun loadingError(){
        icon.setImageResource(R.mipmap.icon_loading_error)
        tip.text = "网络链接失败，请检查网络设置"
        // An earlier empty state may have relabelled the button.
        submit.text = "重新加载"
        submit.visibility = View.VISIBLE
        submit.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if(onSubmitClikListener != null) {
                    onSubmitClikListener!!.onClikError()
                }
            }
        })
    }

    /**
     * Shortcut for the empty state with the button always shown.
     */
    fun loadingEmpty(res:Int,tipText:String,sumbitTip:String){
        loadingEmpty(res, tipText, sumbitTip,true)
    }

    /**
     * res is a drawable resource id for the icon. When submitIsShow is false, the button is hidden
     * but keeps its earlier text and click handler.
     */
    fun loadingEmpty(res:Int,tipText:String,sumbitTip:String,submitIsShow:Boolean){
        icon.setImageResource(res)
        tip.text = tipText
        if(submitIsShow){
            submit.visibility = View.VISIBLE
            submit.text = sumbitTip
            submit.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    if(onSubmitClikListener != null){
                        onSubmitClikListener!!.onClikEmpty()
                    }
                }
            })
        }else{
            submit.visibility = View.GONE
        }
    }
}
