// Stand-in for Huawei's HMS Agent (com.huawei.android.hms.agent.HMSAgent). The HMS service is not present
// here: connect and Push.getToken answer, on the main thread, RESULT_NO_SERVICE, and no token is ever
// issued.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {

    /** The HMS service is not installed on this device. */
    public static final int RESULT_NO_SERVICE = -1005;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        return true;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(RESULT_NO_SERVICE);
            }
        });
    }

    public static final class Push {

        private Push() {
        }

        public static void getToken(final GetTokenHandler handler) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(RESULT_NO_SERVICE);
                }
            });
        }
    }
}
