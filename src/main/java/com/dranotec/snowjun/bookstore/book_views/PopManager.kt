/*
 * Static helpers that build full-width PopupWindows from layouts and show them at the bottom of
 * the anchor view's window. EditTextPop shows an input hinted with "@" plus the given name,
 * focuses it and toggles the soft keyboard; its send button only dismisses the popup.
 * showChooseListPop first dims the activity through backgroundAlpha, then fills two option rows
 * from the list and reports the chosen index to the listener. Its dismiss listener sets the alpha
 * back to 1 on every way of closing. Both popups are created focusable, so they take key events
 * such as back.
 */
package com.dranotec.snowjun.bookstore.book_views

import android.app.Activity
import android.app.Service
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView

import valnera.jpxs.com.R

class PopManager {

    companion object {

        /**
         * view only serves as the anchor whose window hosts the popup.
         */
        fun EditTextPop(ctx:Context,view:View,id:String,name:String){
            val pop = LayoutInflater.from(ctx).inflate(R.layout.pop_edit_text_view, null, false)
            val popupwindow = PopupWindow(pop, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
            // A background drawable is needed for outside touches and the back key to dismiss the
            // popup; it is fully transparent.
            popupwindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupwindow.isOutsideTouchable = true
            popupwindow.isTouchable = true
            val popEditSend:EditText = pop.findViewById(R.id.pop_edit_text_view_edit)
            val popSend:TextView = pop.findViewById(R.id.pop_edit_text_view_send)
            popEditSend.setHint("@"+name)
            popEditSend.isFocusable = true
            popEditSend.isFocusableInTouchMode = true
            popEditSend.requestFocus()
            // toggleSoftInput flips the keyboard rather than forcing it open, so the result
            // depends on whether the keyboard is already showing.
            val inputManager = ctx.getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)

            //发送键
            popSend.setOnClickListener { popupwindow.dismiss() }
            popupwindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        }

        /**
         * Sets the alpha of the whole activity window, from 0 (transparent) to 1 (opaque).
         * FLAG_DIM_BEHIND is added on every call and this helper does not remove it.
         */
        fun backgroundAlpha(act:Activity,bgAlpha:Float) {
            val lp = act.window.attributes
            lp.alpha = bgAlpha  //0.0-1.0
            act.window.attributes = lp
            act.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        /**
         * Only list indices 0 and 1 are read, so the list needs at least two entries or get throws
         * IndexOutOfBoundsException. Extra entries are ignored. The listener receives 0 or 1.
         */
        fun showChooseListPop(ctx:Context, act:Activity, view: View,
                             list:List<String>, listener:PopItemClikListen){
            backgroundAlpha(act, 0.5f)
            val pop = LayoutInflater.from(ctx).inflate(R.layout.pop_choose_list_view, null, false)
            val popupwindow = PopupWindow(pop, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true)
            popupwindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupwindow.isOutsideTouchable = true
            popupwindow.isTouchable = true
            val popOne:TextView = pop.findViewById(R.id.pop_choose_list_one)
            val popTwo:TextView = pop.findViewById(R.id.pop_choose_list_two)
            val popCancel:TextView = pop.findViewById(R.id.pop_choose_list_cancel)
            popOne.setText(list.get(0))
            popTwo.setText(list.get(1))
            //点击选项1
            popOne.setOnClickListener{
                // The popup is dismissed before the callback, so the dismiss listener restores the
                // alpha before the listener's code runs.
                popupwindow.dismiss()
                listener.itemOnClik(0)
            }
            popTwo.setOnClickListener {
                popupwindow.dismiss()
                listener.itemOnClik(1)
            }
            popCancel.setOnClickListener {
                popupwindow.dismiss()
            }
            //点击外部popueWindow消失
            popupwindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    popupwindow.dismiss()
                    backgroundAlpha(act, 1f) //设置屏幕透明度
                }
            })
            popupwindow.showAtLocation(view, Gravity.BOTTOM, 0, 0)
        }
    }
}
