/*
 * Builds the hide guide dialog from an inflated layout and picks its text by whether a sensor
 * exists. It wires the confirm button, the cancel button and back-press cancel to the listeners
 * that record the choice and finish the activity. getThemeId picks the dialog theme from the Emui
 * theme lookup and the API level.
 */
package com.huawei.hms.support.api.game.buoy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.huawei.hms.support.api.game.util.ScreenUtil;
import com.huawei.hms.utils.ResourceLoader;

public class HideGuideDialogs {

    /**
     * Returns 0 when the Emui theme resource resolves and the API level is 16 or higher, which
     * makes AlertDialog.Builder fall back to the context's default alert dialog theme. In all
     * other cases it returns the Material light alert theme.
     */
    protected static int getThemeId(Context context) {
        if (getEmuiThemeId(context) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    private static int getEmuiThemeId(Context context) {
        if (context != null) {
            // getIdentifier returns 0 when the resource is not found; a null context also yields
            // 0.
            return context.getResources().getIdentifier("androidhwext:style/Theme.Emui", null, null);
        }
        return 0;
    }

    public static AlertDialog createHideGuideDialog(Context context, boolean hasSensor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, getThemeId(context));
        builder.setTitle(ResourceLoader.getStringId("hms_game_hide_guide_title"));
        View view = View.inflate(context, ResourceLoader.getLayoutId("hms_game_buoy_hide_guide_dialog"), null);

        // Without a sensor, the text switches to the no-sensor message, gains 16dp of bottom
        // padding and the flip animation is hidden.
        if (!hasSensor) {
            // 切到换NO SENSOR的文案
            TextView content = view.findViewById(ResourceLoader.getViewId("hms_game_id_buoy_hide_guide_text"));
            content.setText(ResourceLoader.getString("hms_game_hide_guide_content_nosensor"));
            content.setPadding(0, 0, 0, ScreenUtil.dp2px(context, 16.0F));
            // 没有sensor时隐藏翻转提示的动图
            view.findViewById(ResourceLoader.getViewId("hms_game_id_buoy_hide_guide_gif")).setVisibility(View.GONE);
        } else {
            // 有sensor时加载对应的文案
            TextView content = view.findViewById(ResourceLoader.getViewId("hms_game_id_buoy_hide_guide_text"));
            content.setText(ResourceLoader.getString("hms_game_hide_guide_content_sensor"));
        }
        builder.setView(view);

        builder.setPositiveButton(ResourceLoader.getStringId("hms_game_hide_guide_btn_confirm"),
            new HideGuideConfirmListener(view, context));
        builder.setNegativeButton(ResourceLoader.getStringId("hms_game_hide_guide_btn_cancel"),
            new HideGuideCancelListener(context));
        // Back press can cancel the dialog because it is cancelable, and that cancel goes to
        // HideGuideDismissListener. A touch outside cannot cancel it, because of the setting
        // below.
        builder.setOnCancelListener(new HideGuideDismissListener(context));

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        return dialog;
    }

}
