/*
 * Handles the confirm button of the hide guide dialog. If the checkbox is ticked, it stores
 * "nomind" so that shouldShowHideGuide returns false from then on. It then reports an event and
 * finishes the activity, leaving the buoy's hidden state unchanged.
 */
package com.huawei.hms.support.api.game.buoy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.huawei.hms.support.api.game.util.EventReporter;
import com.huawei.hms.support.api.game.util.PreferencesUtil;
import com.huawei.hms.utils.ResourceLoader;

class HideGuideConfirmListener implements DialogInterface.OnClickListener {
    /**
     * The dialog's content view, which is searched for the checkbox.
     */
    final View view;

    final Context context;

    HideGuideConfirmListener(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBox checkBox = view.findViewById(ResourceLoader.getViewId("hms_game_id_buoy_hide_guide_remind"));
        if (checkBox.isChecked()) {
            PreferencesUtil.getInstance().putString(context, "hms.game.sp.buoy.hide.guide", "nomind");
        }

        // This event is reported on every confirm, whether or not the checkbox is ticked.
        EventReporter.getInstance().report(context, "15150806", "");

        ((Activity)context).finish();
    }
}
