/*
 * Keeps one notice view in an app window pinned to the top of the screen at full width, and lets
 * callers add it, show it, hide it, reposition it, test touches against it and remove it. All
 * callers share the single instance, so they all work on the same notice field. showNotice must
 * run first: show, hide, setShowBackground and isInNoticeArea skip their work while the field is
 * null, and removeNotice sets it back to null. If adding the view throws, the view is hidden and
 * removeNotice runs, which resets the field. shouldShowHideGuide reads a stored preference and
 * does not touch the view.
 */
package com.huawei.hms.support.api.game.buoy;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.huawei.hms.support.api.game.util.PreferencesUtil;
import com.huawei.hms.support.log.LogUtil;

public class AutoHideNoticeManager {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static AutoHideNoticeManager instance = new AutoHideNoticeManager();

    /**
     * Null until showNotice succeeds or after removeNotice; each showNotice call assigns a new
     * view here.
     */
    private BuoyNoticeView notice;

    /**
     * 获取单例的对象
     * 
     * @return AutoHideNoticeManager
     */
    public static AutoHideNoticeManager getInstance() {
        return instance;
    }

    /**
     * The view is full width, wraps its height and sits at the top. FLAG_NOT_FOCUSABLE leaves key
     * input with the window underneath, and TRANSLUCENT keeps transparent pixels see-through.
     */
    private LayoutParams createLayoutParams() {
        LayoutParams params = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        return params;

    }

    private WindowManager getWindowManager(Context context) {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 创建 notice 并添加到窗口，初始为隐藏状态
     * 
     * @param context Context
     */
    public void showNotice(Context context) {
        if (null == context) {
            LogUtil.error("BuoyAutoHideNoiceManager", "createNotice error, activity is null!");
            return;
        }

        // Only an Activity can be checked for finishing; other contexts go straight to adding the
        // view.
        if (context instanceof Activity) {
            if (((Activity)context).isFinishing()) {
                LogUtil.error("BuoyAutoHideNoiceManager", "createNotice error, activity is finishing!");
                return;
            }
        }

        try {
            LogUtil.info("BuoyAutoHideNoiceManager", "start createNotice");
            notice = new BuoyNoticeView(context);
            // The view is added while gone, so nothing appears until show is called.
            notice.setVisibility(View.GONE);
            LayoutParams params = createLayoutParams();
            getWindowManager(context).addView(notice, params);
            LogUtil.info("BuoyAutoHideNoiceManager", "end createNotice");
        } catch (Exception e) {
            LogUtil.logException("BuoyAutoHideNoiceManager", "createNotice exception:", e);
            if (null != notice) {
                notice.setVisibility(View.GONE);
            }
            removeNotice(context);
        }
    }

    /**
     * 根据所在view重置位置
     * 
     * @param view View
     */
    public void refreshNotice(View view) {
        if (null != view) {
            Context context = view.getContext();
            // Fresh params are applied through the window manager of the given view's context. The
            // notice is hidden afterwards, so the caller must call show again.
            LayoutParams params = createLayoutParams();
            getWindowManager(context).updateViewLayout(notice, params);
            hide();
        }
    }

    /**
     * notice 是否显示背景
     * 
     * @param showBackground boolean
     */
    public void setShowBackground(boolean showBackground) {
        if (null != notice) {
            notice.setShowBackground(showBackground);
        }
    }

    /**
     * 判断某个坐标是否在notice view中
     * 
     * @param x float
     * @param y float
     * @return boolean
     */
    public boolean isInNoticeArea(float x, float y) {
        if (null != notice) {
            int[] location = new int[2];
            // Only the x coordinate from location[0] is used; the y bound comes from the height
            // alone.
            notice.getNoticeView().getLocationOnScreen(location);
            int noticeX = location[0];
            // Only the notice height, already in px, bounds y, so any point from the screen top
            // down to that height counts. For x, a view at 40 with width 300 accepts 40 to 340.
            int noticeY = notice.getNoticeView().getHeight();

            if (x >= noticeX && x <= noticeX + notice.getNoticeView().getWidth() && y <= noticeY) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示出来
     */
    public void show() {
        if (null != notice) {
            notice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从所在view移除 notice
     * 
     * @param context Context
     */
    public void removeNotice(Context context) {
        if (null == context) {
            LogUtil.error("BuoyAutoHideNoiceManager", "removeNotice error, activity is null!");
            return;
        }

        // A finishing activity still removes its notice, so the window is not leaked at teardown.
        if (context instanceof Activity) {
            if (((Activity)context).isFinishing()) {
                LogUtil.info("BuoyAutoHideNoiceManager", "removeNotice, activity is finishing");
            }
        }

        // The finally block nulls the field even if removeView throws, so a later showNotice
        // starts from a clean state.
        if (null != notice) {
            try {
                getWindowManager(context).removeView(notice);
            } catch (Exception e) {
                LogUtil.logException("BuoyAutoHideNoiceManager", "removeNotice exception:", e);
            } finally {
                notice = null;
            }
        }
    }

    /**
     * 隐藏构成 gone
     */
    public void hide() {
        if (null != notice) {
            notice.setVisibility(View.GONE);
        }
    }

    /**
     * 获取是否显示弹窗
     * 
     * @param context Context
     * @return boolean
     */
    public boolean shouldShowHideGuide(Context context) {
        // Any stored value other than "nomind", including none, means the guide is shown.
        // HideGuideConfirmListener stores "nomind" when its checkbox is ticked.
        String cfg = PreferencesUtil.getInstance().getString(context, "hms.game.sp.buoy.hide.guide");
        return !"nomind".equals(cfg);
    }
}
