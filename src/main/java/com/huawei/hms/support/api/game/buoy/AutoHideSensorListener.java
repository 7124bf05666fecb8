/*
 * Detects a flip from face down to face up, using values[2] of each event, and calls the
 * controller's reverse callback when the flip finishes within 3 seconds. The listener keeps no
 * state of its own: reverseState and reverseDownTime live on the shared controller, and this class
 * reads and writes them.
 */
package com.huawei.hms.support.api.game.buoy;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.huawei.hms.support.log.LogUtil;

class AutoHideSensorListener implements SensorEventListener {
    final BuoySensorController controller;

    AutoHideSensorListener(BuoySensorController controller) {
        this.controller = controller;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // reverseState : 屏幕方向朝上(-1)，朝下(0)
        // 朝下后 3 秒内再朝上，视为一次翻转
        if (event.values[2] <= -9.8F && controller.reverseState < 0) {
            controller.reverseState = 0;
            controller.reverseDownTime = System.currentTimeMillis();
        } else if (event.values[2] >= 9.8F && controller.reverseState == 0) {
            // The state returns to -1 in either case, so a late flip needs a new face-down reading
            // before it can count.
            controller.reverseState = -1;
            boolean inTimeLimit = (System.currentTimeMillis() - controller.reverseDownTime <= 3000);
            if (inTimeLimit) {
                LogUtil.debug("BuoyAutoHideSensorManager", "mSensorCallback onReverseUp");
                if (controller.reverseCallback != null) {
                    controller.reverseCallback.onReverseUp();
                }
            } else {
                LogUtil.debug("BuoyAutoHideSensorManager", "Reverse time more than 3s.");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
