package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * This activity is responsible to take user feedback and send it via email.
 * 
 */
public class FeedBackActivity extends Activity {
	private Context context = null;
	private TextView appNameTextView = null;
	private TextView appVersionTextView = null;
	private TextView deviceNameTextView = null;
	private TextView androidVersionTextView = null;
	private EditText messageEditText = null;
	private EditText subjectEditText = null;
	private TextView registerIdTextView = null;
	private String advertiseSubject = null;
	private String contactSupport = null;
	private EditText fromEditText = null;
	private EditText toEditText = null;
	private RelativeLayout attachView = null;
	private RelativeLayout sendView = null;
	private RelativeLayout rootView = null;
	private RelativeLayout titleBarView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);

		this.context = this;
		TrackerManager.getInstance().trackScreen(context, "Feedback");

		//Get extra's values
		Bundle bundle = this.getIntent().getExtras();
		// Without extras both fields stay null and the default subject is used.
		if (bundle != null) {
			advertiseSubject = bundle.getString("advertise_subject");
			contactSupport = bundle.getString("contact_support");
		}

		//Initialize views and it's on click listeners
		bindViews();

		//Populate views with data.
		populateFields();

		// Must run after setContentView, because it finds views in this layout.
		applyTheme();
	}

	/**
	 * Initialize views and set it's click listeners.
	 */
	private void bindViews() {
		toEditText = (EditText) findViewById(R.id.to_edittext);
		fromEditText = (EditText) findViewById(R.id.from_edittext);
		subjectEditText = (EditText) findViewById(R.id.subject_edittext);
		appNameTextView = (TextView) findViewById(R.id.app_name_textview);
		appVersionTextView = (TextView) findViewById(R.id.app_version_textview);
		deviceNameTextView = (TextView) findViewById(R.id.device_name_textview);
		androidVersionTextView = (TextView) findViewById(R.id.android_version_textview);
		registerIdTextView = (TextView) findViewById(R.id.android_register_id_textview);
		messageEditText = (EditText) findViewById(R.id.message_edittext);
		sendView = (RelativeLayout) findViewById(R.id.send_view);
		sendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = messageEditText.getText().toString().trim();
				// The text is trimmed first, so a whitespace-only message shows the toast and
				// keeps this screen open.
				if (!TextUtils.isEmpty(message)) {
					sendEmail(message);
				} else {
					VBlockerUtils.showToast(context, getString(R.string.compose_email_msg_empty));
				}
			}
		});
		attachView = (RelativeLayout) findViewById(R.id.attach_view);
		attachView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No action.
			}
		});
	}

	/**
	 * Populate fields with device information's.
	 */
	private void populateFields() {
		String appName = getString(R.string.app_name_feedback) + " " + getString(R.string.app_name);
		String deviceName = android.os.Build.MODEL;
		deviceName = getString(R.string.device_name_feedback) + " " + deviceName;
		String androidVersion = android.os.Build.VERSION.RELEASE;
		androidVersion = getString(R.string.os_version) + " " + androidVersion;
		String registerId = getString(R.string.register_id) + ": " + VBlockerUtils.getAndroidId(context);
		// The version lookup is inside this try, so if it throws, none of the fields below are
		// filled, including subject, to and from.
		try {
			// Get app version
			String appVersion = getString(R.string.app_version) + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			String subject = getString(R.string.feedback_about) + " " + getString(R.string.app_name) + " " + appVersion;
			// Check value's are there or not
			if (!TextUtils.isEmpty(advertiseSubject)) {
				subjectEditText.setText(advertiseSubject);
			} else if (!TextUtils.isEmpty(contactSupport)) {
				subjectEditText.setText(contactSupport);
			} else {
				subjectEditText.setText(subject);
			}

			// Set value to text fields.
			registerIdTextView.setText(registerId);
			appNameTextView.setText(appName);
			appVersionTextView.setText(appVersion);
			deviceNameTextView.setText(deviceName);
			androidVersionTextView.setText(androidVersion);
			toEditText.setText("feedback@mail.example");
			fromEditText.setText(VBlockerUtils.getDeviceAccountEmail(context));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is responsible to compose email body text content and
	 * redirect to default it client with prepopulated fields.
	 * 
	 * @param message
	 *            user message to be shared.
	 */
	private void sendEmail(String message) {
		try {
			// Build message body text.
			String messageText = "";
			String appVersionName = "";
			try {
				String simCountryIso = VBlockerUtils.getSimCountryIso2(context);
				String country = CountryMap.getCountryName(simCountryIso);
				String country_code_str = getString(R.string.country_code) + ": " + country;
				String register_str = getString(R.string.register_id) + ": " + VBlockerUtils.getAndroidId(context);
				String model = android.os.Build.MODEL;
				String android_os_str = android.os.Build.VERSION.RELEASE;
				appVersionName = getString(R.string.app_version) + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
				// Body order: app name, version, model, OS release, register id, country, then the
				// user's message last. Each entry is separated by a blank line.
				messageText = "" + getString(R.string.app_name_feedback) + " "
						+ getString(R.string.app_name) //app name
						+ " \n\n" + appVersionName //app version
						+ "\n\n" + getString(R.string.device_name_feedback) + " " + model //device model name
						+ " \n\n" + getString(R.string.os_version) + " " + android_os_str //android version
						+ "\n\n" + register_str // register Id
						+ "\n\n" + country_code_str //country name
						+ "\n\n" + getString(R.string.your_message) + " " + message; //user message
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while gathering device details sends only the user's message rather
				// than a partial set of details.
				messageText = getString(R.string.your_message) + " " + message;
			}

			// Create email intent
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
			// The subject is read from subjectEditText; if it is empty it is rebuilt from resources.
			String subjectText = subjectEditText.getText().toString();
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, !TextUtils.isEmpty(subjectText) ? subjectText : getString(R.string.feedback_about) + " " + getString(R.string.app_name) + " " + appVersionName);
			emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(emailIntent);
			// Finishes right after handing off to the mail app, so going back from it does
			// not return here. This is skipped when starting the mail app fails.
			FeedBackActivity.this.finish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TEST", "Error:" + e.getMessage());
			VBlockerUtils.showToast(context, getString(R.string.no_email_client));
		}
	}

	/**
	 * Apply theme to activity's views.
	 */
	private void applyTheme() {
		// The lookups are cached, so repeated calls reuse the same views.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		// Apply theme to action bar.
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		// Apply theme to screen background.
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
	}

	/**
	 * Handling view's click listener.
	 * 
	 * @param v
	 *            view on which click is performed.
	 */
	public void viewClickHandler(View v) {
		// Only back_view is handled. Every other id is ignored.
		switch (v.getId()) {
		// Back button clicked. Finish this activity.
		case R.id.back_view:
			FeedBackActivity.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (context != null) {
			rootView = null;
			toEditText = null;
			fromEditText = null;
			messageEditText = null;
			subjectEditText = null;
			appNameTextView = null;
			appVersionTextView = null;
			deviceNameTextView = null;
			androidVersionTextView = null;
			sendView = null;
			messageEditText = null;
			context = null;
			super.onDestroy();
		}
	}

}
