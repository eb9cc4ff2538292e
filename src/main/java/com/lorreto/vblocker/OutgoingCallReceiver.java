package com.lorreto.vblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

/**
 * Broadcast Receiver for outgoing calls; passes the dialled number
 * to {@link BlockageService}.
 */

public class OutgoingCallReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing unless the out-call window preference is on.
        if( context != null &&  PreferenceStore.isOutCallWindow(context)) {
                DebugLog.logWithTag("TEST", "OutgoingCallReceiver CALL_STATE ::" + intent.getStringExtra(TelephonyManager.EXTRA_STATE));

                if (intent != null && intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String outGoingCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    DebugLog.logWithTag("TEST", "OutgoingCallReceiver outGoingCall ::" + outGoingCall);
                    if (!TextUtils.isEmpty(outGoingCall)) {
                        // The previous outgoing popup is closed, and the call is marked handled
                        // so that idle shows no caller ID for it.
                        BlockageService.getContactStore().dismissSpamOutgoingPopup();
                        BlockageService.getContactStore().setCallBlocked(true);
                        // Spaces are removed before the number is passed on; for example "12 34 5"
                        // becomes "12345".
                        outGoingCall = outGoingCall.trim().replaceAll(" ", "");
                        BlockageService.getContactStore().showOutgoingCallerPopup(context, outGoingCall);
                    }

                }

        } else {
            DebugLog.logWithTag("TEST", "OutgoingCallReceiver Off ::");
        }
    }
}
