/*
 * Shows the app's about screen: it fills read-only fields with the app name, the installed version
 * name, a contact message and a device id, and wires taps on the page's rows to open web pages.
 * onCreate runs setup in a fixed order: views are bound first because showAppInfo and
 * setClickListeners write to and attach listeners on those fields, and theme colors are applied
 * last. Each of the four info rows opens WebViewActivity only when a network connection is
 * reported; otherwise a toast explains the missing connection.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.util.VBlockerUtils;

public class AboutActivity extends Activity {

	private Context context;
	private RelativeLayout rootView, titleBarView;
	private EditText versionEditText, registerIdEditText, developedByEditText;

	private RelativeLayout blogLayout, termsLayout, privacyLayout, librariesLayout;
	private TextView websiteTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		// Kept in a field so the anonymous click listeners and helper calls can use the activity
		// as their Context; onDestroy clears it.
		context = this;

		bindViews();
		showAppInfo();
		setClickListeners();
		applyTheme();
	}

	/**
	 * Click handler matched by view id; only the back view is handled, and it closes the screen,
	 * while any other id does nothing.
	 */
	public void viewClickHandler(View view) {

		switch (view.getId()) {

		case R.id.back_view:
			finish();
			break;
		}
	}

	/**
	 * Builds the developed-by text from three parts: the name message with the app name, the
	 * version label with the installed versionName, and the response message followed by the
	 * contact address. The first two parts each end in a blank line. The package lookup runs
	 * before any setText call, so if it throws NameNotFoundException the stack trace is printed
	 * and all three fields keep whatever text they already had.
	 */
	private void showAppInfo() {
		try {

			// App Developed by

			String app_name_message = getString(R.string.app_name_message) + " " + getString(R.string.app_name) + "\n\n";

			// App Version

			String appverson = getString(R.string.app_version)
					+ " "
					+ context.getPackageManager()
							.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName + "\n\n";

			String final_client_data = getString(R.string.response_message) + "\n" + "\n"
					+ "contact@app.example";

			versionEditText.setText(getString(R.string.app_version)
					+ " "
					+ context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.GET_ACTIVITIES).versionName);
			developedByEditText.setText(app_name_message + appverson + "" + final_client_data);

			// Shows the value returned by VBlockerUtils.getAndroidId for this context.
			registerIdEditText.setText(VBlockerUtils.getAndroidId(context));
		}

		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void bindViews() {

		websiteTextView = (TextView) findViewById(R.id.website_textview);
		// LinkMovementMethod lets links inside this text view respond to taps.
		websiteTextView.setMovementMethod(LinkMovementMethod.getInstance());

		versionEditText = (EditText) findViewById(R.id.version_edittext);
		registerIdEditText = (EditText) findViewById(R.id.register_id_edittext);
		developedByEditText = (EditText) findViewById(R.id.developed_by_edittext);

		blogLayout = (RelativeLayout) findViewById(R.id.blog_layout);
		termsLayout = (RelativeLayout) findViewById(R.id.terms_of_service_layout);

		privacyLayout = (RelativeLayout) findViewById(R.id.privacy_policy_layout);
		librariesLayout = (RelativeLayout) findViewById(R.id.third_party_libraries_layout);
	}

	private void setClickListeners() {
		// This field opens its page through VBlockerUtils.openUrl directly, with no network check,
		// unlike the rows below.
		developedByEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VBlockerUtils.openUrl(context, "http://developer.example/");
			}
		});

		// The blog, libraries, privacy and terms rows share one pattern: WebViewActivity receives
		// the page address under "webview_url" and the screen title under "webview_title".
		blogLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VBlockerUtils.isNetworkConnected(context)) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("webview_url", "http://app.example/");
					intent.putExtra("webview_title", getString(R.string.app_name));
					startActivity(intent);
				} else {
					VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
				}
			}
		});

		librariesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VBlockerUtils.isNetworkConnected(context)) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("webview_url", AppConstants.THIRD_PARTY_LIBRARIES_URL);
					intent.putExtra("webview_title", getString(R.string.third_party_libraries));
					startActivity(intent);
				} else {
					VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
				}
			}
		});

		privacyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VBlockerUtils.isNetworkConnected(context)) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("webview_url", AppConstants.PRIVACY_POLICY_URL);
					intent.putExtra("webview_title", getString(R.string.privacy_policy));
					startActivity(intent);
				} else {
					VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
				}
			}
		});

		termsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VBlockerUtils.isNetworkConnected(context)) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("webview_url", AppConstants.TERMS_OF_SERVICE_URL);
					intent.putExtra("webview_title", getString(R.string.term_of_service));
					startActivity(intent);
				} else {
					VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
				}
			}
		});
	}

	/**
	 * Looks up the root and title bar views only when the fields are still null. It then colors
	 * the title bar with ThemeManager's action bar color and the root with its screen background
	 * color.
	 */
	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, Color.WHITE));
	}

	@Override
	protected void onDestroy() {
		// Drops the view and context references held by this activity.
		if (context != null) {
			rootView = null;
			titleBarView = null;
			context = null;
			super.onDestroy();
		}
	}
}
