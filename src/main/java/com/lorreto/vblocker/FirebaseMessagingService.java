/*
 * Logs the sender of each received cloud message. When the message carries a notification payload,
 * it also logs that payload's body. The handler takes no other action.
 */
package com.lorreto.vblocker;

import com.google.firebase.messaging.RemoteMessage;
import com.lorreto.vblocker.util.DebugLog;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DebugLog.logWithTag("TEST", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            DebugLog.logWithTag("TEST", "Notification Message Body: " + remoteMessage.getNotification().getBody());
            remoteMessage.getNotification().getBody();
        }
    }
}
