/*
 * Handles incoming, delivered and sent SMS broadcasts. When the service and SMS blocking are
 * enabled, it decodes the message parts and hands the sender and body to the shared contact store,
 * which decides on blocking. Which action triggers this depends on whether the device runs KitKat
 * or newer. When blocking is off, intents are still forwarded to DefaultSmsReceiver on KitKat and
 * newer if this app is the default SMS app. For users not yet verified, every received intent is
 * also checked for a PIN verification message.
 */
package com.lorreto.vblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.defaultsms.service.DefaultSmsReceiver;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * SmsReceiver class receives all the SMS notifications and
 * passes control to {@link BlockageService} for further processing if
 * block service and SMS blocking is enabled.
 */

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("SmsReceiver action -> " + intent.getAction());

        // The blocking path runs only when the service and SMS blocking are both on.
        if (PreferenceStore.isServiceStatus(context) && PreferenceStore.isSmsBlockingOn(context)) {
            // The ringer mode is read once and passed down, so blocking uses the mode as it was
            // when the broadcast arrived.
            final int ringerMode = BlockageService.getContactStore().getAudioManager(context).getRingerMode();
            
            // Before KitKat the app reacts to SMS_RECEIVED. From KitKat on, only SMS_DELIVER is
            // processed, and it is sent only to the default SMS app, so a message is not handled
            // twice on newer devices.
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()) && !VBlockerUtils.isKitKatOrHigher()) {
                processSms(context, intent, ringerMode);
            } else if (intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")) {
                if (VBlockerUtils.isKitKatOrHigher()) {
                    processSms(context, intent, ringerMode);
                }
            } else if (intent.getAction().equals("com.android.mms.transaction.MESSAGE_SENT")) {
                // Sent-message results are passed on only on KitKat and newer.
                if (VBlockerUtils.isKitKatOrHigher()) {
                    DefaultSmsReceiver.handleIntent(SmsReceiver.this, context, intent);
                }
            }
        } else {
            if (VBlockerUtils.isKitKatOrHigher() && context != null) {
                try {
                    // A null default package means no default app is set; the catch covers
                    // failures in these checks and in the handler.
                    if( Telephony.Sms.getDefaultSmsPackage(context) != null &&  Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
                        DefaultSmsReceiver.handleIntent(SmsReceiver.this, context, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs whatever the blocking settings and action are, so any intent carrying PDUs can
        // complete verification.
        if (!PreferenceStore.isVerifiedUser(context)) {
            checkVerifyMessage(context, intent);
        }
    }

    /**
     * Joins all PDU parts into one body, each part followed by a newline; the sender comes from
     * the last part. Example: parts "Hel" and "lo" give "Hel\nlo\n".
     */
    private void processSms(Context context, Intent intent, int ringerMode) {
        String msgFrom = null;
        String msgBody = "";
        try {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null) {
                // A bundle without "pdus" leaves pdus null and throws here; the catch below logs
                // it, and nothing is blocked.
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    msgFrom = msgs[i].getOriginatingAddress();
                    msgBody += msgs[i].getMessageBody().toString();
                    msgBody += "\n";
                }
                // An empty sender goes to blockPrivateSms. Only blockSms receives the trimmed
                // body.
                if (!TextUtils.isEmpty(msgFrom)) {
                    // Numbers the contact store treats as private also go to blockPrivateSms,
                    // again with the untrimmed body.
                    if (!BlockageService.getContactStore().isPrivateNumber(msgFrom)) {
                        BlockageService.getContactStore().blockSms(context, this, msgFrom, msgBody.trim(), intent, ringerMode);
                    } else {
                        BlockageService.getContactStore().blockPrivateSms(context, msgFrom, msgBody, ringerMode, this, intent);
                    }
                } else {
                    BlockageService.getContactStore().blockPrivateSms(context, msgFrom, msgBody, ringerMode, this, intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("smsFilter ERR->" + e.getMessage());
        }
    }

    /**
     * Builds the body the same way processSms does, then checks it for the formatted verification
     * prefix and for the stored PIN.
     */
    private void checkVerifyMessage(Context context, Intent intent) {
        String msgBody = "";
        try {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            if (bundle != null) {
                final Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int pdusCount = 0; pdusCount < msgs.length; pdusCount++) {
                    msgs[pdusCount] = SmsMessage.createFromPdu((byte[]) pdus[pdusCount]);

                    msgBody += msgs[pdusCount].getMessageBody().toString();
                    msgBody += "\n";
                }
                if(context != null && !TextUtils.isEmpty(msgBody)) {
                    // The prefix is the pin_verify_message resource with the app name filled in;
                    // both the prefix and the body are upper-cased, so case differences do not
                    // matter.
                    if(msgBody.toUpperCase().startsWith(String.format(context.getString(R.string.pin_verify_message), context.getString(R.string.app_name)).toUpperCase())) {
                        // The PIN may appear anywhere in the body and is matched against the body
                        // as received, without upper-casing.
                        if(msgBody.contains(PreferenceStore.getVerifyPin(context))) {
                            DebugLog.log("sendBroadcast ACTION_SHOW_VERIFY_MESSAGE");
                            TrackerManager.getInstance().trackScreen(context,"Pin Verify - Pin received");
                            // Other parts of the app learn of the match through this broadcast,
                            // which carries no data.
                            context.sendBroadcast(new Intent("vblocker.intent.action.SHOW_VERIFY_MESSAGE"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log("smsVerifyProcess ERR->" + e.getMessage());
        }
    }
}
