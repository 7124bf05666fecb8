// Stand-in for Xiaomi push's receiver base (com.xiaomi.mipush.sdk.PushMessageReceiver). The app's receiver
// extends it and is declared in the manifest for the three actions below; onReceive turns each intent
// into a MiPushMessage or MiPushCommandMessage and calls the matching callback. A run (test or start)
// delivers a push the way the service would, by a broadcast to the app's package:
//
//   action ACTION_RECEIVE_MESSAGE ("com.xiaomi.mipush.RECEIVE_MESSAGE"), extra EXTRA_TYPE ("mipush_type"):
//     TYPE_PASS_THROUGH ("pass_through")                 -> onReceivePassThroughMessage(ctx, MiPushMessage)
//     TYPE_NOTIFICATION_CLICKED ("notification_clicked") -> onNotificationMessageClicked(ctx, MiPushMessage)
//     TYPE_COMMAND ("command")                           -> a command result, see below
//   action ACTION_MESSAGE_ARRIVED ("com.xiaomi.mipush.MESSAGE_ARRIVED")
//                                                         -> onNotificationMessageArrived(ctx, MiPushMessage)
//
//   message extras:  EXTRA_MESSAGE_ID "message_id" (String), EXTRA_TITLE "title" (String),
//                    EXTRA_DESCRIPTION "description" (String), EXTRA_CONTENT "content" (String),
//                    EXTRA_EXTRA "extra" (Bundle of String values -> MiPushMessage.getExtra())
//   command extras:  EXTRA_COMMAND "command" (String, MiPushClient.COMMAND_*),
//                    EXTRA_COMMAND_ARGUMENTS "command_arguments" (ArrayList<String>),
//                    EXTRA_RESULT_CODE "result_code" (long, 0 = success)
//   a command result goes to onReceiveRegisterResult (for MiPushClient.COMMAND_REGISTER ("register") its
//   first argument is the regId).
//
// MiPushClient.registerPush answers through this same broadcast.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    public static final String EXTRA_TYPE = "mipush_type";
    public static final String TYPE_PASS_THROUGH = "pass_through";
    public static final String TYPE_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String TYPE_COMMAND = "command";

    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRA = "extra";

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
    public static final String EXTRA_RESULT_CODE = "result_code";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, readMessage(intent));
        } else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            if (TYPE_COMMAND.equals(type)) {
                onReceiveRegisterResult(context, readCommand(intent));
            } else if (TYPE_NOTIFICATION_CLICKED.equals(type)) {
                onNotificationMessageClicked(context, readMessage(intent));
            } else if (TYPE_PASS_THROUGH.equals(type)) {
                onReceivePassThroughMessage(context, readMessage(intent));
            }
        }
    }

    private static MiPushMessage readMessage(Intent intent) {
        Map<String, String> extra = new HashMap<>();
        Bundle bundle = intent.getBundleExtra(EXTRA_EXTRA);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extra.put(key, bundle.getString(key));
            }
        }
        return new MiPushMessage(intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_DESCRIPTION), intent.getStringExtra(EXTRA_CONTENT), extra);
    }

    private static MiPushCommandMessage readCommand(Intent intent) {
        List<String> arguments = intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS);
        return new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
                arguments == null ? new ArrayList<String>() : arguments,
                intent.getLongExtra(EXTRA_RESULT_CODE, 0));
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
