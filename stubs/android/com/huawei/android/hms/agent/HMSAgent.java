// Stand-in for Huawei's HMS Agent (com.huawei.android.hms.agent.HMSAgent). The HMS service is not present
// here: connect and Push.getToken answer, on the main thread, RESULT_NO_SERVICE (or RESULT_NOT_INITED
// before init), and no token is ever issued.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {

    public static final int RESULT_SUCCESS = 0;
    /** init(Application) has not been called. */
    public static final int RESULT_NOT_INITED = -1000;
    /** The HMS service is not installed on this device. */
    public static final int RESULT_NO_SERVICE = -1005;

    private static boolean inited;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        inited = true;
        return true;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        final int code = inited ? RESULT_NO_SERVICE : RESULT_NOT_INITED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onConnect(code);
            }
        });
    }

    public static final class Push {

        private Push() {
        }

        public static void getToken(final GetTokenHandler handler) {
            final int code = inited ? RESULT_NO_SERVICE : RESULT_NOT_INITED;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(code);
                }
            });
        }
    }
}
