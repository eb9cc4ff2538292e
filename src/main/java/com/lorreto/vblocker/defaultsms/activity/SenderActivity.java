/*
 * The compose screen fills its recipients from the link's scheme part and its body from the
 * "sms_body" extra. The number field suggests contacts through ContactSuggestionAdapter and
 * accepts several comma-separated numbers. On send it checks that there is at least one number and
 * a non-blank body, then calls sendSms once per number and closes right away. The send results
 * arrive later in SmsReceiver through the MESSAGE_SENT intent.
 */
package com.lorreto.vblocker.defaultsms.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.SmsReceiver;
import com.lorreto.vblocker.defaultsms.SmsCounterWatcher;
import com.lorreto.vblocker.defaultsms.adapter.ContactSuggestionAdapter;
import com.lorreto.vblocker.defaultsms.util.SmsConstants;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * Writes and sends an SMS to one or more numbers, with contact suggestions; the app's screen for
 * sms:, smsto:, mms: and mmsto: links.
 */
public class SenderActivity extends Activity {
	/** The SMS provider; BlockerApplication enables this screen only where it answers. */
	public static final Uri CONTENT_URI = Uri.parse(SmsConstants.smsUri);

	private MultiAutoCompleteTextView numberEdit;
	private EditText messageEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sender_layout);
		numberEdit = (MultiAutoCompleteTextView) findViewById(R.id.sender_number_edittext);
		messageEdit = (EditText) findViewById(R.id.sender_message_edittext);

		// The flag is static and shared with other screens, so it is turned on here before the
		// adapter is attached.
		ContactSuggestionAdapter.setSuggestionsEnabled(true);
		numberEdit.setAdapter(new ContactSuggestionAdapter(this));
		// A comma ends each recipient, so suggestions apply to the number being typed, not the
		// whole field.
		numberEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		messageEdit.addTextChangedListener(new SmsCounterWatcher(this,
				(TextView) findViewById(R.id.sender_paste_textview), (TextView) findViewById(R.id.sender_counter_textview)));

		// The link names the recipients, e.g. "smsto:5551234,5556789?body=Hi" gives "5551234,5556789".
		Uri data = getIntent().getData();
		if (data != null && data.getSchemeSpecificPart() != null) {
			numberEdit.setText(data.getSchemeSpecificPart().split("\\?")[0]);
		}
		// Without the extra this sets null, which leaves the field empty.
		messageEdit.setText(getIntent().getStringExtra("sms_body"));

		findViewById(R.id.sender_send_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed field is split at commas into separate numbers.
				ArrayList<String> numbers = VBlockerUtils.splitByComma(numberEdit.getText().toString());
				String body = messageEdit.getText().toString();
				if (numbers == null || numbers.isEmpty()) {
					VBlockerUtils.showToast(SenderActivity.this, getString(R.string.valid_number));
				} else if (TextUtils.isEmpty(body.trim())) {
					VBlockerUtils.showToast(SenderActivity.this, getString(R.string.compose_email_msg_empty));
				} else {
					// Each number gets its own send and its own sent-box entry.
					for (String number : numbers) {
						sendSms(SenderActivity.this, number, body);
					}
					VBlockerUtils.showToast(SenderActivity.this, getString(R.string.sending_sms));
					// The screen closes without waiting for the results.
					finish();
				}
			}
		});
	}

	/**
	 * Stores the message in the sent box and sends it, in parts when it is long. The last part
	 * reports MESSAGE_SENT for the stored message to SmsReceiver, which marks it failed if the
	 * send did not succeed.
	 */
	public static void sendSms(Context context, String number, String body) {
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		// Marked read so that the stored sent message does not count as unread.
		values.put("read", 1);
		// Stays null when the insert fails, and then the sent intent carries no data.
		Uri uri = null;
		try {
			uri = context.getContentResolver().insert(Uri.parse(SmsConstants.sentSmsUri), values);
		} catch (Exception e) {
			// Not the default SMS app: the system stores the sent message itself.
		}
		// The explicit component means only SmsReceiver gets this broadcast.
		Intent sent = new Intent("com.android.mms.transaction.MESSAGE_SENT", uri, context, SmsReceiver.class);
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(body);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			// Only the last part reports, so SmsReceiver hears once per message; e.g. three parts
			// give null, null and then the PendingIntent.
			sentIntents.add(i < parts.size() - 1 ? null
					: PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		}
		// No delivery reports are requested.
		smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
	}
}
