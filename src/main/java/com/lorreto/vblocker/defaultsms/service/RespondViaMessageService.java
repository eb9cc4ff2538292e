/*
 * Runs on the IntentService worker thread. It reads the reply text and the recipient URI from the
 * intent, splits the recipients apart, and sends the same text to each one through
 * SenderActivity.sendSms.
 */
package com.lorreto.vblocker.defaultsms.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.lorreto.vblocker.defaultsms.activity.SenderActivity;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * Sends the text that the phone app asks the default SMS app to send, as when a call is
 * declined with a quick reply. The data names the recipients, e.g. "smsto:5551234".
 */
public class RespondViaMessageService extends IntentService {

	public RespondViaMessageService() {
		super("RespondViaMessageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Nothing is sent when there are no recipients or when the text is null or empty.
		if (intent.getData() == null || TextUtils.isEmpty(text)) {
			return;
		}
		// The scheme-specific part drops "smsto:", and the split at "?" drops any query. For
		// example, "smsto:5551234,5556789?body=x" leaves "5551234,5556789" for splitByComma.
		ArrayList<String> numbers = VBlockerUtils.splitByComma(intent.getData().getSchemeSpecificPart().split("\\?")[0]);
		if (numbers != null) {
			for (String number : numbers) {
				// Each recipient gets a separate send of the same text.
				SenderActivity.sendSms(this, number, text);
			}
		}
	}
}
