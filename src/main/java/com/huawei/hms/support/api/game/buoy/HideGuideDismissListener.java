/*
 * Handles back-press cancel of the hide guide dialog the same way as the cancel button: the buoy
 * is shown and the hosting activity finishes.
 */
package com.huawei.hms.support.api.game.buoy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

class HideGuideDismissListener implements DialogInterface.OnCancelListener {
    /**
     * Must be an Activity, because onCancel casts it in order to finish it.
     */
    final Context context;

    HideGuideDismissListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BuoyManager.getInstance().setBuoyHidden(false);
        ((Activity)context).finish();
    }
}
