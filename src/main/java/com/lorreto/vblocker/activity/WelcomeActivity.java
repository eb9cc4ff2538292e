/*
 * Welcome screen that logs a screen-view event, shows a message built around the app name, and
 * offers two buttons that open fixed external video addresses. Tapping the done view or the back
 * view runs openNextScreen. That method first opens PasswordActivity (type 4, request code 502)
 * when a premium purchase exists and a password is both enabled and set, and otherwise goes
 * straight to HomeActivity. onActivityResult opens HomeActivity only for an OK result on 502, and
 * any result that is not OK closes this screen. applyTheme colours the title bar, background and
 * buttons from ThemeManager after setupViews has found the buttons.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.util.PreferenceStore;

public class WelcomeActivity extends Activity {

	/**
	 * Set to null in onDestroy, where it also marks whether teardown has already run.
	 */
	private Context context;
	private TextView messageView;
	private TextView doneButton;
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private Button watchButton;
	private Button moreInfoButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);

		context = WelcomeActivity.this;

		TrackerManager.getInstance().trackScreen(context, "App installed");
		setupViews();
		applyTheme();

	}

	/**
	 * To check which view is clicked
	 * 
	 * @param v
	 */
	public void viewClickHandler(View v) {

		switch (v.getId()) {

		case R.id.back_view:
			openNextScreen();
			break;

		case R.id.im_done:
			openNextScreen();
			break;

		default:
			break;
		}
	}

	private void openNextScreen() {

		// The password gate applies only to premium purchasers; everyone else goes straight to the
		// home screen.
		if (PreferenceStore.isPremium1Purchased(context)) {

			if (PreferenceStore.isPasswordEnabled(context)
					&& PreferenceStore.isPasswordSet(context)) {

				/**
				 * password verification
				 */
				Intent passwordIntent = new Intent(context,
						PasswordActivity.class);
				passwordIntent.putExtra("type", 4);
				// Request code 502 must match the check in onActivityResult, which opens the home
				// screen once the password is verified.
				startActivityForResult(passwordIntent, 502);

			} else {

				/**
				 * no need to verify password
				 */
				Intent i = new Intent(context, HomeActivity.class);
				startActivity(i);
				// finish removes this screen so that going back from the home screen does not
				// return here.
				finish();

			}

		} else {

			/**
			 * no need to verify password
			 */
			Intent i = new Intent(context, HomeActivity.class);
			startActivity(i);
			finish();

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Any result that is not OK, such as leaving the password screen without verifying, closes
		// this screen without opening home.
		if (resultCode == Activity.RESULT_OK) {

			if (502 == requestCode) {

				/**
				 * password verification done start home activity
				 */
				Intent i = new Intent(context, HomeActivity.class);
				startActivity(i);
				finish();

			}

		} else {
			finish();
		}
	}

	private void setupViews() {

		messageView = (TextView) findViewById(R.id.message_textview);
		// The welcome_message string is formatted with the app name as its single argument.
		String messge = String.format(getString(R.string.welcome_message),
				getString(R.string.app_name));
		messageView.setText(messge);

		doneButton = (TextView) findViewById(R.id.im_done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openNextScreen();
			}
		});

		watchButton = (Button) findViewById(R.id.watch_button);
		watchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If no app can open the address, the exception is swallowed and the tap does
				// nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://youtu.be/u9Jgwo6WSak")));
				} catch (Exception e) {
				}

			}
		});

		moreInfoButton = (Button) findViewById(R.id.moreinfo_button);
		moreInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://youtu.be/owqdmrMCl6g")));
				} catch (Exception e) {
				}

			}
		});

	}

	// set app theme
	private void applyTheme() {

		// The root and title bar are found here because setupViews does not look them up; the
		// buttons, though, must already be set, so this runs after setupViews.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		// title bar view
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));

		// root view
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));

		// Button
		watchButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(context, -1));
		watchButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		moreInfoButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(context, -1));
		moreInfoButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

	}

	@Override
	protected void onDestroy() {

		if (context == null) {
		} else {
			// Drops the view references and clears context, which onDestroy also uses to tell
			// whether teardown already ran.
			titleBarView = null;
			rootView = null;
			watchButton = null;
			moreInfoButton = null;
			context = null;
			super.onDestroy();

		}
	}

}
