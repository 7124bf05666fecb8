/*
 * Draws a row of five star bitmaps and lets the user choose a rating by touch. onDraw paints five
 * outline stars, then paints over the first position stars with the red bitmap. Touch down and
 * move map the finger's x and y to a star count through getNum and redraw, while up only redraws.
 * The view's size comes from fixed pixel values in onMeasure, not from its layout.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import valnera.jpxs.com.R

class StarView : View{

    private lateinit var paint:Paint
    private var strokeStarIcon:Bitmap? = null
    private var redStarIcon:Bitmap? = null
    /**
     * Pixel layout values. The bitmaps are drawn at their decoded size, not scaled to these.
     */
    private var iconWidth:Int =100
    private var iconHeight:Int =100
    private var spacing:Int = 20
    /**
     * Number of red stars to draw. Touches set it, and drawRedStar caps it at starNum.
     */
    private var position = 0
    private val starNum = 5

    constructor(context: Context):this(context,null)

    constructor(context: Context,attributes: AttributeSet?):this(context , attributes , 0)

    constructor(context:Context,attributes: AttributeSet?,defStyleAttr:Int):super(context,attributes,defStyleAttr){
        paint = Paint()
        initPaint(context)
    }

    private fun initPaint(ctx: Context){
        paint.strokeWidth = 10f
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true

        strokeStarIcon = BitmapFactory.decodeResource(ctx.resources,R.mipmap.icon_star_stroke)
        redStarIcon = BitmapFactory.decodeResource(ctx.resources,R.mipmap.icon_star_red)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawStrokeStar(canvas)
        drawRedStar(canvas)
    }

    private fun drawStrokeStar(canvas: Canvas?){
        for(i in 0..starNum-1){
            // Star i's left edge is spacing + i*iconWidth, so with the defaults star 0 sits at 20
            // and star 4 at 420.
            canvas!!.drawBitmap(strokeStarIcon,spacing+i*iconWidth.toFloat(),0f,paint)
        }
    }

    private fun drawRedStar(canvas: Canvas?){
        // getNum can exceed starNum past the last star, for example x=580 gives 580/110+1 = 6, so
        // the count is capped at 5 here.
        if(position > starNum){
            position = starNum
        }
        for(i in 0..position-1){
            canvas!!.drawBitmap(redStarIcon,spacing+i*iconWidth.toFloat(),0f,paint)
        }
    }


    /**
     * Returning true for down keeps the move and up events of the gesture coming here. Other
     * actions, such as cancel, go to View.onTouchEvent and leave position unchanged.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event!!.action){
            MotionEvent.ACTION_DOWN->{
                position = getNum(event.x.toInt(),event.y.toInt())
                invalidate()
            }
            MotionEvent.ACTION_MOVE ->{
                position = getNum(event.x.toInt(), event.y.toInt())
                invalidate()
            }
            MotionEvent.ACTION_UP ->{
                invalidate()
            }
            else ->return super.onTouchEvent(event)
        }
        return true
    }

    /**
     * A y below iconWidth (100) gives 0, so dragging below the row clears the rating. Otherwise
     * any x > 0 counts x/110+1 stars: x=50 gives 1, x=109 gives 1, x=115 gives 2. An x of 0 or
     * less gives 0.
     */
    private fun getNum(x:Int , y:Int):Int{
        if(y > iconWidth){
            return 0
        }
        return if(x > 0) {
             x / (iconWidth + spacing / 2) + 1
        }else {
            0
        }
    }

    /**
     * Both measure specs are ignored. With the defaults the view is always (100+20)*5 = 600 by 100
     * pixels.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((iconWidth+spacing)*starNum ,iconHeight )
    }
}
