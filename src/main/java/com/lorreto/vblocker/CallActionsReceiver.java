/*
 * Handles phone state broadcasts while both the blocking service and call blocking are on, and
 * passes each new state to the contact store held by BlockageService. On ringing it mutes and
 * blocks the number, or treats an empty or private number as a private call, and saves the current
 * ringtone. On idle it restores the audio profile and the ringtone, dismisses popups and may show
 * caller ID. On offhook it marks a call as in progress. The static lastCallState makes a repeated
 * broadcast of the same state do nothing.
 */
package com.lorreto.vblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;

public class CallActionsReceiver extends BroadcastReceiver {
    /**
     * Static so that it survives across receiver instances, since a new receiver is created for
     * each broadcast.
     */
    private static String lastCallState;
    private Uri ringtoneUri;
    /**
     * Static because the ringing and idle broadcasts reach different receiver instances. It holds
     * the ringtone URI from before the call until idle restores it and clears it.
     */
    private static String savedRingtone;
    /**
     * Set true on offhook and false on idle. Ringing reads it so that a second call during an
     * active one is not blocked.
     */
    public static boolean inCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        DebugLog.logWithTag("TEST", "CallActionsReceiver CALL_STATE ::" + state);
        if (PreferenceStore.isServiceStatus(context)) {
            // Example: the states RINGING, RINGING, IDLE handle only the first RINGING and then
            // IDLE.
            if (PreferenceStore.isCallBlockingOn(context) && !TextUtils.isEmpty(state) && !state.equals(lastCallState)) {
                lastCallState = state;
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // Read before any muting in this broadcast, then passed to the block and reset
                // calls below.
                int ringerMode = BlockageService.getContactStore().getAudioManager(context).getRingerMode();
                DebugLog.logWithTag("TEST", "CALL_STATE ::" + state + " number ::" + number + " ringerMode:" + ringerMode);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    if (!inCall) {
                        if (!TextUtils.isEmpty(number)) {
                            // Numbers the store classifies as private skip the mute step and go
                            // straight to blockPrivateCall.
                            if (!BlockageService.getContactStore().isPrivateNumber(number)) {
                                BlockageService.getContactStore().muteAudioProfile(context);
                                BlockageService.getContactStore().blockCall(context, number, ringerMode);
                            } else {
                                BlockageService.getContactStore().blockPrivateCall(context, number, ringerMode);
                            }
                        } else {
                            //private number
                            BlockageService.getContactStore().blockPrivateCall(context, number, ringerMode);
                        }
                        AppState.getInstance().setPhoneState(TelephonyManager.EXTRA_STATE_RINGING);
                        // Clears the cached spam items and caller info so that later lookups start
                        // fresh for this call.
                        CallSmsBlocker.getInstance().setCachedSpamItems(null);
                        CallSmsBlocker.getInstance().setCachedCallerInfo(null);
                        BlockageService.getContactStore().setPopupEnabled(true);
                        try {
                            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                            // Only the first ringtone is saved. While a saved value exists, later
                            // rings keep it, so idle restores the ringtone from before the call.
                            if (TextUtils.isEmpty(savedRingtone)) {
                                savedRingtone = ringtoneUri.toString();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            DebugLog.log("Get  ringtone er1->" + ex.getLocalizedMessage());
                        }
                    }
                } else {
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        inCall = false;
                        BlockageService.getContactStore().resetAudioProfile(context, ringerMode);
                        BlockageService.getContactStore().dismissPopup(true);
                        BlockageService.getContactStore().dismissCallerIdPopup();
                        BlockageService.getContactStore().dismissSpamOutgoingPopup();
                        // Caller ID is shown only for a known number, and only when the call was
                        // not blocked and popups are enabled. Setting call blocked to true then
                        // keeps this condition false until something resets it.
                        if (!TextUtils.isEmpty(number) && !BlockageService.getContactStore().getCallBlocked() && BlockageService.getContactStore().getPopupEnabled()) {
                            BlockageService.getContactStore().setCallBlocked(true);
                            BlockageService.getContactStore().setPopupEnabled(true);
                            AppState.getInstance().setPhoneState(TelephonyManager.EXTRA_STATE_IDLE);

                            BlockageService.getContactStore().showCallerId(context, number);
                        }
                        try {
                            // Failures are logged and ignored so the idle handling above still
                            // completes. Only a ringtone saved on ringing is restored, then cleared.
                            if (!TextUtils.isEmpty(savedRingtone)) {
                                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, Uri.parse(savedRingtone));
                                savedRingtone = "";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            DebugLog.log("Restore  ringtone er2->" + ex.getLocalizedMessage());
                        }
                    } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        // Offhook dismisses the popups but leaves the audio profile alone; the
                        // profile is restored only on idle.
                        AppState.getInstance().setPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
                        BlockageService.getContactStore().dismissPopup(true);
                        BlockageService.getContactStore().dismissCallerIdPopup();
                        inCall = true;
                    }
                }
            }
        }
    }
}
