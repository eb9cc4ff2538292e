/*
 * Takes the SMS broadcasts passed to it and turns them into SMS provider writes. handleIntent
 * picks the case by action. A delivered SMS has its PDUs decoded, its parts joined and the result
 * inserted into the inbox. A sent-message result updates the type of the row named by the intent's
 * data URI. onReceive itself only logs the action.
 */
package com.lorreto.vblocker.defaultsms.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lorreto.vblocker.SmsReceiver;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * What the app does as the default SMS app with the SMS that SmsReceiver hands on: stores
 * delivered messages in the inbox and marks sent ones. As a manifest receiver it takes the
 * WAP push (MMS) broadcast that the default SMS app must receive; MMS is not downloaded.
 */
public class DefaultSmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs; the storing and marking happen in the static handleIntent, which takes the
		// SmsReceiver that got the broadcast.
		DebugLog.log("DefaultSmsReceiver action -> " + intent.getAction());
	}

	/**
	 * SMS_DELIVER is stored in the inbox; MESSAGE_SENT marks the message of its data URI as
	 * sent, or as failed when the send did not succeed. Other actions are left alone.
	 */
	public static void handleIntent(SmsReceiver receiver, Context context, Intent intent) {
		if ("android.provider.Telephony.SMS_DELIVER".equals(intent.getAction())) {
			handleIncomingSms(receiver, context, intent);
		} else if ("com.android.mms.transaction.MESSAGE_SENT".equals(intent.getAction()) && intent.getData() != null) {
			ContentValues values = new ContentValues();
			// Telephony.Sms.MESSAGE_TYPE_SENT (2) or MESSAGE_TYPE_FAILED (5)
			values.put("type", receiver.getResultCode() == Activity.RESULT_OK ? 2 : 5);
			// The data URI names a single row, so no selection or arguments are given and only its
			// type column changes.
			context.getContentResolver().update(intent.getData(), values, null, null);
		}
	}

	/** Stores the delivered message, its parts joined, in the inbox as unread. */
	public static void handleIncomingSms(SmsReceiver receiver, Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Without extras there are no PDUs, so nothing is stored.
		if (bundle == null) {
			return;
		}
		// One byte array per part of the message; a long SMS arrives as several parts.
		Object[] pdus = (Object[]) bundle.get("pdus");
		String address = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			// Overwritten on each part, so the sender of the last part is the one stored.
			address = message.getOriginatingAddress();
			// Parts are joined in array order, e.g. parts "Hel" and "lo" give "Hello".
			body.append(message.getMessageBody());
		}
		// A date of today is stored with the current time.
		VBlockerUtils.insertSmsToInbox(context, address, body.toString(), VBlockerUtils.getDateString());
	}
}
