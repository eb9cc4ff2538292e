/*
 * Shows and edits the notification preferences: the on/off switch, sound, vibration, confirmation
 * dialog, the tone name and the date format line. Views are looked up first, then a task posted to
 * the UI thread loads the ad banner, theme, switch listener and stored values into the boolean
 * fields. The sound, vibration and confirmation rows change only those fields, which saveSettings
 * writes to PreferenceStore when leaving through the back view or back key, while the notification
 * switch is stored at once. A receiver registered in onCreate and removed in onDestroy reapplies
 * the theme, reloads values or reloads the ad when other screens broadcast changes; saveSettings
 * itself sends settings.update, which this receiver also gets.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class NotificationSettingsActivity extends Activity {
	private Context activityContext;
	/**
	 * Working copies of the stored flags; the checkbox toggles change only these, and sound,
	 * vibration and confirmation reach PreferenceStore only through saveSettings.
	 */
	private boolean notificationEnabled, soundEnabled, vibrationEnabled, confirmDialogEnabled;
	private ActionBrodcastListener actionListener;
	private RelativeLayout rootView;
	private RelativeLayout bottomAdsView, titleBarView;
	private RelativeLayout dateHeaderLayout, dateFormatLayout, soundLayout, soundToneLayout, vibrationLayout, confirmDialogLayout;
	private TextView soundToneValueText, dateFormatValueText;
	private ImageView soundCheckImage, vibrationCheckImage, confirmDialogCheckImage;
	private LinearLayout notificationExpandableLayout;
	private Switch notificationSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_settings_layout);
		activityContext = this;
		// The receiver is registered on every create, including when the password screen is
		// launched first; onDestroy is where it is unregistered.
		registerActionReceiver();
		// Protected settings ask for the password before the views are set up
		if (PreferenceStore.isPremium1Purchased(activityContext)) {
			if (PreferenceStore.isSettingsPasswordOn(activityContext) && PreferenceStore.isPasswordSet(activityContext)) {
				Intent passwordsIntent = new Intent(activityContext, PasswordActivity.class);
				// Request code 709 is matched in onActivityResult: RESULT_OK runs setupViews and
				// any other result finishes this screen, so the settings views are only set up
				// after the password step succeeds.
				passwordsIntent.putExtra("type", 4);
				startActivityForResult(passwordsIntent, 709);
			}
			else
				setupViews();
		}
		else
			setupViews();
	}

	private void setupViews() {
		// Views must be found before scheduleRefresh, because the posted task writes to
		// notificationSwitch and the other fields set by findSettingsViews.
		findSettingsViews();
		scheduleRefresh();
	}

	private void scheduleRefresh() {
		// The thread only posts a Runnable with runOnUiThread, so all view work still happens on
		// the UI thread, after onCreate has returned.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// activityContext is cleared in onDestroy, so this check skips the work if
						// the activity was destroyed before the post ran.
						if (activityContext != null) {
							loadBottomAds();
							applyTheme();
							bindSwitchClick();
							loadSettingValues();
						}
					}
				});
			};
		}.start();
	}

	private void bindSwitchClick() {
		notificationSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewClickHandler(v);
			}
		});

	}

	private void findSettingsViews() {
		soundLayout = (RelativeLayout) findViewById(R.id.sound_layout);
		soundToneLayout = (RelativeLayout) findViewById(R.id.sound_tone_layout);
		vibrationLayout = (RelativeLayout) findViewById(R.id.vibration_layout);
		confirmDialogLayout = (RelativeLayout) findViewById(R.id.confirm_dialog_layout);
		dateHeaderLayout = (RelativeLayout) findViewById(R.id.date_header_layout);
		dateFormatLayout = (RelativeLayout) findViewById(R.id.date_format_layout);
		dateFormatValueText = (TextView) findViewById(R.id.date_format_value_textview);
		notificationExpandableLayout = (LinearLayout) findViewById(R.id.notification_expandable_layout);

		soundToneValueText = (TextView) findViewById(R.id.sound_tone_value_textview);
		soundCheckImage = (ImageView) findViewById(R.id.sound_cb_imageview);
		vibrationCheckImage = (ImageView) findViewById(R.id.vibration_cb_imageview);
		confirmDialogCheckImage = (ImageView) findViewById(R.id.confirm_dialog_cb_imageview);
		notificationSwitch = (Switch) findViewById(R.id.notification_switchview);
	}

	private void loadBottomAds() {
		bottomAdsView = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(this, bottomAdsView, AdsProvider.getBanner1Id(activityContext));
	}

	/**
	 * Reads the four stored flags into the fields, then redraws each checkbox and the switch from
	 * them; each update method also sends a TrackerManager event, so one load reports four events,
	 * and the switch update enables or dims the dependent rows.
	 */
	private void loadSettingValues() {
		soundEnabled = PreferenceStore.isSound(activityContext);
		vibrationEnabled = PreferenceStore.isVibration(activityContext);
		confirmDialogEnabled = PreferenceStore.isConfirmDialog(activityContext);
		notificationEnabled = PreferenceStore.isShowNotification(activityContext);

		updateConfirmDialogCheckbox();
		updateNotificationSwitch();
		updateSoundCheckbox();
		updateVibrationCheckbox();
		refreshSummaries();
	}

	private void registerActionReceiver() {
		actionListener = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		// These action strings must match the ones compared in onReceive.
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		filter.addAction("vblocker.intent.action.SCHEDULE_ENABLED");
		filter.addAction("vblocker.intent.action.settings.update");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		registerReceiver(actionListener, filter);
	}

	private void unregisterActionReceiver() {
		// Nulling the field after unregistering makes a second call do nothing instead of
		// unregistering twice.
		if (actionListener != null) {
			activityContext.unregisterReceiver(actionListener);
			actionListener = null;
		}
	}

	/**
	 * Both branches pass the same flag to the sound, tone and vibration rows and the expandable
	 * layout; only the overlay differs, transparent when enabled and half_transperent when
	 * disabled, so the notification sub-options look dimmed while notifications are off. The
	 * confirmation and date rows are not touched.
	 */
	private void setSectionsEnabled(boolean enabled) {
		if (enabled) {
			soundLayout.setEnabled(enabled);
			soundToneLayout.setEnabled(enabled);
			vibrationLayout.setEnabled(enabled);
			notificationExpandableLayout.setEnabled(enabled);

			notificationExpandableLayout.setBackgroundResource(R.color.transparent);
		}
		else {
			soundLayout.setEnabled(enabled);
			soundToneLayout.setEnabled(enabled);
			vibrationLayout.setEnabled(enabled);
			notificationExpandableLayout.setEnabled(enabled);

			notificationExpandableLayout.setBackgroundResource(R.color.half_transperent);
		}
	}

	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
			else if (action.equals("vblocker.intent.action.settings.update")) {
				// findSettingsViews runs first because loadSettingValues writes to the views; this
				// also sets the view fields when the broadcast arrives while the password screen
				// is showing and setupViews has not run.
				findSettingsViews();
				loadSettingValues();
			}
			else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")
					|| action.equals("vblocker.intent.action.SCHEDULE_ENABLED")) {
			}
			else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				loadBottomAds();
			}
		}
	}

	/**
	 * The date line shows the stored pattern, then " - ", then today's date formatted with that
	 * same pattern.
	 */
	private void refreshSummaries() {
		updateToneTitle();
		dateFormatValueText.setText(PreferenceStore.getDateFormat(activityContext) + " - "
				+ VBlockerUtils.formatCurrentDate(PreferenceStore.getDateFormat(activityContext)));
	}

	/**
	 * Dispatches on the clicked view's id. The back view saves before finishing; the date format
	 * and tone rows open screens whose results come back to onActivityResult under request codes
	 * 105 and 504.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
			case R.id.back_view:
				saveSettings();
				finish();
				break;

			case R.id.notification_parent_layout:
			case R.id.notification_switchview:
				// The switch state is inverted in code and then stored straight away, unlike the
				// checkbox rows, which wait for saveSettings.
				if (notificationSwitch.isChecked())
					notificationSwitch.setChecked(false);
				else
					notificationSwitch.setChecked(true);

				notificationEnabled = notificationSwitch.isChecked();
				PreferenceStore.setShowNotification(activityContext, notificationSwitch.isChecked());
				updateNotificationSwitch();
				break;

			case R.id.date_format_layout:
				Intent format_intent = new Intent(activityContext, ChooseDateFormatActivity.class);
				startActivityForResult(format_intent, 105);
				break;

			case R.id.sound_tone_layout:
				Intent tone_intent = new Intent(activityContext, NotificationToneActivity.class);
				startActivityForResult(tone_intent, 504);
				break;

			case R.id.confirm_dialog_layout:
				// Checkbox rows only flip the field, redraw the image and animate it; the value
				// reaches PreferenceStore when saveSettings runs.
				toggleConfirmDialog();
				animateCheckbox(R.id.confirm_dialog_cb_imageview);
				break;

			case R.id.vibration_layout:
				toggleVibration();
				animateCheckbox(R.id.vibration_cb_imageview);
				break;

			case R.id.sound_layout:
				toggleSound();
				animateCheckbox(R.id.sound_cb_imageview);
				break;
		}
	}

	private void toggleConfirmDialog() {
		confirmDialogEnabled = !confirmDialogEnabled;
		updateConfirmDialogCheckbox();
	}

	/**
	 * Called both from the toggle and from loadSettingValues, so loading the screen also sends a
	 * tracking event.
	 */
	private void updateConfirmDialogCheckbox() {
		if (confirmDialogEnabled) {
			confirmDialogCheckImage.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(activityContext, "Confirmation TRUE");
		}
		else {
			confirmDialogCheckImage.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(activityContext, "Confirmation FALSE");
		}
	}

	private void toggleVibration() {
		vibrationEnabled = !vibrationEnabled;
		updateVibrationCheckbox();
	}

	private void updateVibrationCheckbox() {
		if (vibrationEnabled) {
			vibrationCheckImage.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(activityContext, "Vibrate TRUE");
		}
		else {
			vibrationCheckImage.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(activityContext, "Vibrate FALSE");
		}
	}

	private void toggleSound() {
		soundEnabled = !soundEnabled;
		updateSoundCheckbox();
	}

	private void updateSoundCheckbox() {
		if (soundEnabled) {
			soundCheckImage.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(activityContext, "Sound TRUE");
		}
		else {
			soundCheckImage.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(activityContext, "Sound FALSE");
		}
	}

	/**
	 * Besides setting the switch, this enables or dims the dependent rows through
	 * setSectionsEnabled, so it needs the views from findSettingsViews.
	 */
	private void updateNotificationSwitch() {
		if (notificationEnabled) {
			notificationSwitch.setChecked(true);
			TrackerManager.getInstance().trackScreen(activityContext, "Notification TRUE");
		}
		else {
			notificationSwitch.setChecked(false);
			TrackerManager.getInstance().trackScreen(activityContext, "Notification FALSE");
		}
		setSectionsEnabled(notificationEnabled);
	}

	/**
	 * Title bar and root view are looked up once and cached, so repeated theme broadcasts reuse
	 * them.
	 */
	private void applyTheme() {
		if (titleBarView == null)
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);

		if (rootView == null)
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		int color = ThemeManager.getInstance().getActionBarColor(activityContext, -1);
		titleBarView.setBackgroundColor(color);

		int screenBackgroundColor = ThemeManager.getInstance().getScreenBackgroundColor(activityContext, -1);
		rootView.setBackgroundColor(screenBackgroundColor);

		// The switch background takes the action bar colour, and invalidate makes it redraw with
		// it.
		notificationSwitch.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(activityContext, -1));
		notificationSwitch.invalidate();
	}

	private void animateCheckbox(int layoutId) {
		// Plays the Landing animation for 700 ms after a 100 ms delay on the view with the given
		// id, which every caller passes as a checkbox image.
		YoYo.with(Techniques.Landing).duration(700).delay(100).playOn(findViewById(layoutId));
	}

	/**
	 * Persists all four fields, then asks CallSmsBlocker to reload its settings and broadcasts
	 * settings.update so listeners, this activity's receiver included, reload the stored values.
	 */
	private void saveSettings() {
		PreferenceStore.setShowNotification(activityContext, notificationEnabled);
		PreferenceStore.setSound(activityContext, soundEnabled);
		PreferenceStore.setVibration(activityContext, vibrationEnabled);
		PreferenceStore.setConfirmDialog(activityContext, confirmDialogEnabled);
		TrackerManager.getInstance().trackScreen(activityContext, "Settings updated");
		CallSmsBlocker.getInstance().loadSettings(activityContext);
		sendBroadcast(new Intent("vblocker.intent.action.settings.update"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, except for the password request, where any
		// other result closes the screen.
		if (resultCode == RESULT_OK) {
			// 105 rebuilds the date line from the newly stored pattern; 504 reloads the tone name.
			if (105 == requestCode)
				dateFormatValueText.setText(PreferenceStore.getDateFormat(activityContext) + " - "
						+ VBlockerUtils.formatCurrentDate(PreferenceStore.getDateFormat(activityContext)));
			else if (504 == requestCode)
				updateToneTitle();
			else if (709 == requestCode) {
				setupViews();
			}
		}
		else if (709 == requestCode) {
			finish();
		}
	}

	/**
	 * For a custom ring the stored URI is shown by its ringtone title, using the default
	 * notification URI when none is stored; if the title lookup throws, the raw URI string is
	 * shown instead. Otherwise the stored built-in tone name is passed through
	 * toUpperWithUnderscoreSpace for display.
	 */
	private void updateToneTitle() {
		if (PreferenceStore.isCustomRing(activityContext)) {
			String custom_tone = PreferenceStore.getCustomRingUri(activityContext);
			if (TextUtils.isEmpty(custom_tone)) {
				Uri tone_url = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				custom_tone = tone_url.toString();
			}

			String ringtoneTitle;
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(activityContext, Uri.parse(custom_tone));
				ringtoneTitle = ringtone.getTitle(this);
				soundToneValueText.setText(ringtoneTitle);

			} catch (Exception e) {
				soundToneValueText.setText(custom_tone);
			}
		}
		else {
			soundToneValueText.setText(VBlockerUtils.toUpperWithUnderscoreSpace(activityContext,
					PreferenceStore.getNotificationTone(activityContext)));
		}
	}

	@Override
	public void onBackPressed() {
		// Saving here makes the back key store the same values as the back view.
		saveSettings();
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and drops the view references; setting activityContext to null
		// is what the posted refresh task checks.
		if (activityContext != null) {
			unregisterActionReceiver();
			dateHeaderLayout = null;
			dateFormatLayout = null;
			soundLayout = null;
			soundToneLayout = null;
			vibrationLayout = null;
			confirmDialogLayout = null;
			dateFormatValueText = null;
			soundToneValueText = null;
			vibrationCheckImage = null;
			soundCheckImage = null;
			confirmDialogCheckImage = null;
			rootView = null;
			titleBarView = null;
			activityContext = null;
			super.onDestroy();
		}
	}
}
