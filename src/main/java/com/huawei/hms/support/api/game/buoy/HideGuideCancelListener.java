/*
 * Handles the cancel button of the hide guide dialog: it marks the buoy as not hidden, then
 * finishes the hosting activity.
 */
package com.huawei.hms.support.api.game.buoy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class HideGuideCancelListener implements DialogInterface.OnClickListener {
    /**
     * Must be an Activity, because onClick casts it in order to finish it.
     */
    final Context context;

    HideGuideCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BuoyManager.getInstance().setBuoyHidden(false);
        ((Activity)context).finish();
    }
}
