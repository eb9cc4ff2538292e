/*
 * Shows and dismisses the caller popup from phone state broadcasts, but only while the blocking
 * service status is off, which is the opposite of CallActionsReceiver's check. Its own static
 * lastCallState drops repeats of the same state. Outgoing call broadcasts are skipped.
 */
package com.lorreto.vblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

public class CallerPopupCallReceiver extends BroadcastReceiver {
    private static String lastCallState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceStore.isServiceStatus(context)) {
            DebugLog.log("CallerPopupCallReceiver ");
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (!TextUtils.isEmpty(state) && !state.equals(lastCallState)) {
                lastCallState = state;
                // Outgoing call intents do nothing here, although they have already updated
                // lastCallState above.
                if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (!TextUtils.isEmpty(number)) {
                        // Spaces are removed; for example " +1 555 0100 " becomes "+15550100".
                        number = number.trim().replaceAll(" ", "");
                        DebugLog.logWithTag("TEST", "POP UP CALL_STATE ::" + state + " number ::" + number);
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                            BlockageService.getContactStore().showCallerPopup(context, number);
                            // The caller ID popup is dismissed right after the caller popup is
                            // shown.
                            BlockageService.getContactStore().dismissCallerIdPopup();
                        } else {
                            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                                BlockageService.getContactStore().dismissPopup(true);
                                BlockageService.getContactStore().dismissSpamOutgoingPopup();
                            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                                BlockageService.getContactStore().dismissPopup(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
