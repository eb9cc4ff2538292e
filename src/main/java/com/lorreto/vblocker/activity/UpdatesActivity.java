/*
 * Shows an update prompt using the message stored in PreferenceStore, removes the matching
 * notification and paints itself with ThemeManager colours. Both buttons clear the app-update
 * flag. Update opens the store listing and closes. Later routes on: the welcome screen for
 * first-time users, the password screen for premium users with a password set, and HomeActivity
 * otherwise.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class UpdatesActivity extends Activity {

	private Context context;
	private Button updateButton;
	private Button laterButton;
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private TextView messageView;
	private String updateMessage;
	/**
	 * Notification id from the launching intent; 0 means there is no notification to cancel.
	 */
	private int updateId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updates_layout);

		context = this;

		bindViews();

		if (getIntent() != null) {
			updateMessage = getIntent().getStringExtra("update_msg");
			updateId = getIntent().getIntExtra("update_id", 0);
			messageView.setText(PreferenceStore.getUpdateMessage(context));

			if (updateId != 0) {
				NotificationManager notificationManager = (NotificationManager) 
						context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(updateId);
			}

			applyTheme();
		} else {
			finish();
		}
	}

	private void bindViews() {
		messageView = (TextView) findViewById(R.id.message_textview);

		laterButton = (Button) findViewById(R.id.later_button);
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the flag stops SplashActivity from routing here again on the next
				// launch.
				PreferenceStore.setAppUpdate(context, false);
				navigateAfterUpdate();
			}
		});

		updateButton = (Button) findViewById(R.id.update_button);

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PreferenceStore.setAppUpdate(context, false);
				VBlockerUtils.openPlayStoreListing(context);
				finish();
			}
		});
	}

	private void navigateAfterUpdate() {
		if (PreferenceStore.isFirstUser(context)) {
			startActivity(new Intent(context, WelcomeScreenActivity.class));
			finish();
		} else {
			if (PreferenceStore.isPremium1Purchased(context)) {
				boolean showPasswordScreen = PreferenceStore.isPasswordEnabled(context) && PreferenceStore.isPasswordSet(context);

				if (showPasswordScreen) {
					Intent intent = new Intent(context, PasswordActivity.class);
					intent.putExtra("type", 4);
					// Request 502 matches onActivityResult, which continues to HomeActivity on
					// success and closes this screen otherwise.
					startActivityForResult(intent, 502);
				} else {
					startActivity(new Intent(context, HomeActivity.class));
					finish();
				}
			} else {
				startActivity(new Intent(context, HomeActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result that is not OK closes this screen; an OK result for 502 goes on to
		// HomeActivity.
		if (Activity.RESULT_OK == resultCode) {
			if (502 == requestCode) {
				startActivity(new Intent(context, HomeActivity.class));
				finish();
			}
		} else {
			finish();
		}
	}

	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		// Every ThemeManager lookup here passes -1 as the index, and both buttons share the same
		// background selector.
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));

		laterButton.setBackgroundResource(R.drawable.upgrade_btn_selector);
		laterButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));

		updateButton.setBackgroundResource(R.drawable.upgrade_btn_selector);
		updateButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
	}

	@Override
	protected void onDestroy() {
		// The view and context references are dropped here.
		if (context != null) {
			titleBarView = null;
			rootView = null;
			laterButton = null;
			updateButton = null;
			messageView = null;
			context = null;
			super.onDestroy();
		}
	}
}
