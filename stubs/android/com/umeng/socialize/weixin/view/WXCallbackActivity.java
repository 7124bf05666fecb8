// Stand-in for Umeng social's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity).
// Sign-in through WeChat is not available here, so it only closes itself.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }
}
