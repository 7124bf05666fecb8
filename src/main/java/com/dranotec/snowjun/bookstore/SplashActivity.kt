/*
 * First-run screen where the user picks male or female before reaching the main screen. The start
 * button's `isSelected` flag marks whether a choice has been made, and `setSelect` sets that flag.
 * When the flag is set, tapping start stores the choice under `"share_pre_sex"`, opens
 * `MainActivity` and closes this screen. Back presses are ignored, so the user must choose.
 */
package com.dranotec.snowjun.bookstore

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.norvatix.snowjun.readviewlibrary.utils.SharedPreUtils
import com.dranotec.snowjun.bookstore.book_base.BaseActivity
import valnera.jpxs.com.R

class SplashActivity : BaseActivity(), View.OnClickListener {

    /**
     * 1 for male, 2 for female; 0 until a choice is made.
     */
    private var sex = 0
    override fun getIntentBundle(intent: Intent) {
    }

    override fun setRootView(): Int = R.layout.activity_splash

    override fun init() {
        // Start begins unselected so it does nothing until `setSelect` marks it.
        findViewById<TextView>(R.id.activity_splash_start).isSelected = false
        findViewById<RelativeLayout>(R.id.activity_splash_male).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.activity_splash_female).setOnClickListener(this)
        findViewById<TextView>(R.id.activity_splash_start).setOnClickListener(this)
    }

    override fun initData() {
    }

    override fun onResumes() {
    }

    override fun onPauses() {
    }

    override fun onDestorys() {
    }

    /**
     * Left empty without calling super, so Back cannot leave this screen.
     */
    override fun onBackPressed() {
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.activity_splash_male -> setSelect(1)
            R.id.activity_splash_female -> setSelect(2)
            R.id.activity_splash_start -> {//跳转
                // For example, tapping female and then start saves 2 and moves on; tapping start
                // with no choice does nothing.
                if (findViewById<TextView>(R.id.activity_splash_start).isSelected) {
                    SharedPreUtils.getInstance(this).putInt("share_pre_sex", sex)
                    MainActivity.goToMainActivity(this, 0)
                    finish()
                }
            }
            else -> return
        }
    }

    /**
     * Both markers are hidden first so only the new choice shows.
     */
    private fun setSelect(position: Int) {
        findViewById<ImageView>(R.id.activity_splash_male_selected).visibility = View.GONE
        findViewById<ImageView>(R.id.activity_splash_female_selected).visibility = View.GONE
        sex = position
        when (position) {
            1 -> {
                findViewById<ImageView>(R.id.activity_splash_male_selected).visibility = View.VISIBLE
                findViewById<TextView>(R.id.activity_splash_start).isSelected = true
            }
            2 -> {
                findViewById<ImageView>(R.id.activity_splash_female_selected).visibility = View.VISIBLE
                findViewById<TextView>(R.id.activity_splash_start).isSelected = true
            }
        }
    }
}
