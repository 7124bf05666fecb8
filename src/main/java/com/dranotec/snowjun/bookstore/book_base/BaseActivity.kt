/*
 * Abstract activity that fixes the startup order for every subclass: onCreate sets up the status
 * bar, inflates the layout id returned by setRootView, hands over the launch intent, applies
 * orientation, then calls init and finally initData. Resume and pause run the subclass hooks first
 * and then report to MobclickAgent, and onDestroy runs onDestorys before the framework teardown.
 */
package com.dranotec.snowjun.bookstore.book_base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.umeng.analytics.MobclickAgent

/**
 *
 * 说明:基类
 *
 */

abstract class BaseActivity : AppCompatActivity() {
    private var isFullScreen: Boolean = true //是否全屏
    private var isPortraitLocked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the window flags are already set when the layout is
        // inflated.
        setImmerStatusBar()
        setContentView(setRootView())
        // The intent is handed over before init and initData, so both can use values read from it.
        getIntentBundle(intent)
        setScreenOrientation()
        init()
        initData()
    }

    abstract fun setRootView(): Int

    abstract fun getIntentBundle(intent: Intent)

    //设置布局参数
    abstract fun init()

    //数据start
    abstract fun initData()

    protected override fun onResume() {
        super.onResume()
        onResumes()
        // Umeng's page session timing relies on each onResume call being paired with the onPause
        // call below.
        MobclickAgent.onResume(this)
    }

    protected override fun onPause() {
        super.onPause()
        onPauses()
        MobclickAgent.onPause(this)
    }

    abstract fun onResumes()

    abstract fun onPauses()

    override fun onDestroy() {
        // The subclass cleanup runs before super.onDestroy, while the activity is not yet torn
        // down.
        onDestorys()
        super.onDestroy()
    }

    abstract fun onDestorys()

    //沉浸式
    private fun setImmerStatusBar() {
        // Only API 19 and 20 get a translucent status bar here, and below 19 the window is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            return
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets statusBarColor take effect, and LAYOUT_FULLSCREEN
        // with LAYOUT_STABLE lets content draw under the transparent bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    //设置全屏
    private fun setFullScreen() {
        if (isFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    //设置屏幕旋转
    private fun setScreenOrientation() {
        if (isPortraitLocked) {
            //固定竖屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /****************************common method  */

    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
    }

}
