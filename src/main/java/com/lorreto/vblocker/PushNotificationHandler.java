/*
 * Posts a message through NotificationHelper, titled with the app name and carrying an intent for
 * WelcomeScreenActivity.
 */
package com.lorreto.vblocker;

import android.content.Context;
import android.content.Intent;

import com.lorreto.vblocker.activity.WelcomeScreenActivity;
import com.lorreto.vblocker.billing.NotificationHelper;

/**
 * Shows the text of a push (the "t" extra that FirebaseDataReceiver reads) as a notification that
 * opens the app at its launcher screen.
 */
public class PushNotificationHandler {
    private final Context context;

    public PushNotificationHandler(Context context) {
        this.context = context;
    }

    public void show(Context context, String message) {
        // A null argument falls back to the context given at construction, which must then be
        // non-null.
        Context ctx = context != null ? context : this.context;
        NotificationHelper.showPushNotification(ctx, ctx.getString(R.string.app_name), message,
                new Intent(ctx, WelcomeScreenActivity.class));
    }
}
