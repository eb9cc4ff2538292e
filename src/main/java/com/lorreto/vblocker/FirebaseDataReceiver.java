/*
 * Receives push broadcasts and handles only the cloud-messaging RECEIVE action with a non-empty
 * "t" extra. For that action it stops further delivery of the broadcast and shows the message
 * through PushNotificationHandler. Other actions, and intents without a usable key, are only
 * logged.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.lorreto.vblocker.util.DebugLog;

public class FirebaseDataReceiver extends WakefulBroadcastReceiver {
    private final String tag = "TEST";
    private final String extraKey = "t";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logWithTag(tag, "FirebaseDataReceiver -->");
        if (context != null && intent != null) {
            // Requires the intent to carry extras, since the key is read from them directly.
            String key = intent.getExtras().getString(extraKey);
            DebugLog.logWithTag(tag, "key -->" + key);
            if (!TextUtils.isEmpty(key)) {
                switch (intent.getAction()) {
                    case "com.google.android.c2dm.intent.RECEIVE":
                        // abortBroadcast takes effect only for an ordered broadcast, where it
                        // keeps lower-priority receivers from getting this message.
                        abortBroadcast();
                        new PushNotificationHandler(context).show(context,key);
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
