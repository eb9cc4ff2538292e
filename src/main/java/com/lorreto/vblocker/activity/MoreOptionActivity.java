/*
 * Shows and edits app settings. Each row either toggles a value kept in PreferenceStore and
 * redraws its checkbox image from the stored value, or opens a picker that writes the chosen
 * value. onCreate may first launch PasswordActivity and builds the screen only if that returns
 * RESULT_OK. Otherwise initScreen runs at once: it finds the views, posts the preference-driven
 * view updates to the UI thread, and starts a CountryLoadTask that fills the country lists off the
 * main thread. Clicks reach viewClickHandler, which dispatches by view id. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reapplies theme colours or reloads ads
 * when matching actions arrive.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.CountryList;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MoreOptionActivity extends Activity {
	private Context context;
	private Dialog dialog;
	private RelativeLayout rootView, titleBarLayout, createShortcutLayout,
			floatingCountWindowLayout;
	private ImageView googleAnalyticCheckbox, deleteLogCheckbox,
			floatingCountWindowCheckbox, showSplashCheckbox,
			showHideNotificationCheckbox;
	private TextView defaultTabValue, countryCodeValue, languageValue;
	private View createShortcutDivider, floatingDivider;
	private ArrayList<String> countryItems, countryNames, countryCodes;
	private CountryLoadTask loadTask;
	/**
	 * countryLoaded stays false until the background load posts its result, and the country row
	 * ignores clicks until then. floatingCountWindowShown mirrors the stored floating-window
	 * preference, so the toggle can flip it without reading the store again.
	 */
	private boolean analyticsEnabled, countryLoaded,
			floatingCountWindowShown;
	/**
	 * -1 means no list entry matched the stored country code. setSingleChoiceItems treats -1 as no
	 * checked item, so the picker then opens with nothing selected.
	 */
	private int selectedCountryIndex = -1;
	/**
	 * Stays empty when no code matches, so the country value text is blank after loading.
	 */
	private String selectedCountry = "";
	private ActionBrodcastListener actionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_option_layout);
		context = this;
		// Defaults to cancelled, so the caller sees RESULT_OK only after a language change in
		// onActivityResult.
		setResult(RESULT_CANCELED);
		// The receiver is registered before the password check, so theme broadcasts can arrive
		// before initScreen has run; applyTheme looks up its views lazily for that case.
		registerActionReceiver();
		// Settings may be protected by a password; ask for it before showing the screen
		if (PreferenceStore.isPremium1Purchased(context)) {
			if (PreferenceStore.isSettingsPasswordOn(context)
					&& PreferenceStore.isPasswordSet(context)) {
				Intent intent = new Intent(context, PasswordActivity.class);
				intent.putExtra("type", 4);
				startActivityForResult(intent, 709);
			} else {
				initScreen();
			}
		} else {
			initScreen();
		}
	}

	private void initScreen() {
		findViews();
		initViewsAsync();
		startLoadTask(CountryLoadTask.EVENT_LOAD_COUNTRY);
	}

	/**
	 * The thread only posts a runnable back to the UI thread, so all view work runs on the main
	 * thread after onCreate has returned. The context check skips that work if onDestroy has
	 * already cleared context.
	 */
	private void initViewsAsync() {
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							loadAds();
							refreshSettings();
							updateLanguageText();
							updateDefaultTabText();
							applyTheme();
						}
					}
				});
			};
		}.start();
	}

	/**
	 * The floating-window field is loaded before the checkbox update because that update reads the
	 * field, not the store.
	 */
	private void refreshSettings() {
		floatingCountWindowShown = PreferenceStore.isFloatCountShow(context);
		updateSplashCheckbox();
		updateDeleteLogCheckbox();
		updateStatusIconCheckbox();
		updateGoogleAnalyticCheckbox();
		updateFloatingCountWindowCheckbox();
	}

	private void startLoadTask(int event_load_country) {
		new CountryLoadTask(event_load_country).execute2();
	}

	/**
	 * The stored language position indexes language_string_items directly, so it must lie within
	 * that array's bounds.
	 */
	private void updateLanguageText() {
		String[] languageArray = getResources().getStringArray(
				R.array.language_string_items);
		languageValue.setText(languageArray[PreferenceStore
				.getLanguagePos(context)]);
	}

	private void registerActionReceiver() {
		actionReceiver = new ActionBrodcastListener();
		IntentFilter actionFilter = new IntentFilter();
		actionFilter
				.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		actionFilter.addAction("vblocker.intent.action.SCHEDULE_ENABLED");
		actionFilter
				.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		actionFilter
				.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		actionFilter
				.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		actionFilter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		registerReceiver(actionReceiver, actionFilter);
	}

	/**
	 * Clearing the field makes a second call do nothing, so the receiver is unregistered at most
	 * once.
	 */
	private void unregisterActionReceiver() {
		if (actionReceiver != null) {
			context.unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}

	private void findViews() {
		languageValue = (TextView) findViewById(R.id.choose_launguage_value);
		countryCodeValue = (TextView) findViewById(R.id.country_code_value);
		googleAnalyticCheckbox = (ImageView) findViewById(R.id.google_analytic_cb_imageview);
		defaultTabValue = (TextView) findViewById(R.id.default_tab_value_textview);
		deleteLogCheckbox = (ImageView) findViewById(R.id.delete_log_cb_imageview);
		floatingCountWindowCheckbox = (ImageView) findViewById(R.id.floating_count_window_cb_imageview);
		showSplashCheckbox = (ImageView) findViewById(R.id.show_splash_cb_imageview);
		createShortcutLayout = (RelativeLayout) findViewById(R.id.create_shortcut_layout);
		showHideNotificationCheckbox = (ImageView) findViewById(R.id.show_hide_notification_cb_imageview);
		createShortcutDivider = findViewById(R.id.create_shortcut_divider);
		floatingDivider = findViewById(R.id.floating_divider);
		floatingCountWindowLayout = (RelativeLayout) findViewById(R.id.floating_count_window_layout);

		// The floating count window row and its divider are hidden on Marshmallow and later and
		// shown on earlier versions.
		if (VBlockerUtils.isMarshmallowOrHigher()) {
			floatingDivider.setVisibility(View.GONE);
			floatingCountWindowLayout.setVisibility(View.GONE);
		} else {
			floatingDivider.setVisibility(View.VISIBLE);
			floatingCountWindowLayout.setVisibility(View.VISIBLE);
		}

		// The shortcut row is offered only when pro is enabled.
		if (BlockerApplication.isProEnabled()) {
			createShortcutLayout.setVisibility(View.VISIBLE);
			createShortcutDivider.setVisibility(View.VISIBLE);
		} else {
			createShortcutLayout.setVisibility(View.GONE);
			createShortcutDivider.setVisibility(View.GONE);
		}
		// The analytics flag is cached here and flipped in place by toggleGoogleAnalytics, so it
		// has to start equal to the stored value.
		analyticsEnabled = PreferenceStore.isGoogleAnalyticOn(context);
	}

	/**
	 * Names and codes are paired by index: buildCountryItems and the picker take entry i from both
	 * lists, so the two arrays must have the same length and order. countryItems starts empty and
	 * is filled by buildCountryItems.
	 */
	private void loadCountryLists() {
		countryItems = new ArrayList<String>();
		countryNames = new ArrayList<String>(Arrays.asList(CountryList.getCountryNames()));
		countryCodes = new ArrayList<String>(Arrays.asList(CountryList.getCountryCodes()));
	}

	private void loadAds() {
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(context, adLayout,
				"YOUR_BANNER_AD_UNIT_ID");
	}

	/**
	 * Each setting's row layout and its checkbox image share a case, so tapping either one toggles
	 * the same preference.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.default_tab_layout:
			showTabChooser(context);
			break;
		case R.id.choose_country_code_layout:
			if (countryLoaded) {
				showCountryPicker();
			}
			break;
		case R.id.choose_launguage_layout:
			Intent intent = new Intent(context, ChooseLanguageActivity.class);
			startActivityForResult(intent, 6003);
			break;

		case R.id.floating_count_window_layout:
		case R.id.floating_count_window_cb_imageview:
			toggleFloatingCountWindow();
			break;
		case R.id.delete_log_layout:
		case R.id.delete_log_cb_imageview:
			// Turning automatic log deletion on first asks for confirmation, and only the dialog's
			// OK button calls toggleDeleteLog. Turning it off toggles at once.
			if (!PreferenceStore.isAutomaticallyDeleteLog(context))
				showConfirmDialog(getString(R.string.confirmation),
						getString(R.string.delete_log_msg),
						getString(R.string.yes), getString(R.string.no), false);
			else
				toggleDeleteLog();
			break;
		case R.id.show_splash_layout:
		case R.id.show_splash_cb_imageview:
			toggleSplash();
			break;
		case R.id.show_hide_notification_cb_imageview:
		case R.id.show_hide_notification_layout:
			toggleStatusIcon();
			break;
		case R.id.google_analytic_layout:
		case R.id.google_analytic_cb_imageview:
			toggleGoogleAnalytics();
			break;
		case R.id.create_shortcut_layout:
			if (VBlockerUtils.addSmsShortcut(context))
				VBlockerUtils.showToast(context,
						getString(R.string.shortcut_success));
			else
				VBlockerUtils.showToast(context,
						getString(R.string.shortcut_failed));
			break;
		case R.id.more_header_layout:
			openDeveloperPage();
			break;
		case R.id.review_header_layout:
			openReviewPage();
			break;
		case R.id.skin_layout:
			startActivity(new Intent(context, ThemeActivity.class));
			TrackerManager.getInstance().trackScreen(context,
					"Slider Skin Option clicked");
			break;
		}
	}

	/**
	 * The market: URI opens the store app. If no activity can handle it, ActivityNotFoundException
	 * is caught and the web page is opened instead.
	 */
	private void openDeveloperPage() {
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:ExampleDeveloper")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper&hl=en")));
		}
	}

	/**
	 * Uses the same store-app-then-web fallback, built from this app's package name.
	 */
	private void openReviewPage() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ context.getPackageName())));
		}
	}

	/**
	 * The stored flag is flipped first, so the checks below read the new value. The service is
	 * touched only when the stored service status is on.
	 */
	private void toggleStatusIcon() {
		PreferenceStore.setForegroundNotificationOn(context,
				!PreferenceStore.isForegroundNotificationOn(context));
		updateStatusIconCheckbox();
		if (PreferenceStore.isServiceStatus(context)) {
			if (PreferenceStore.isForegroundNotificationOn(context)) {
				context.startService(new Intent(context, BlockageService.class));
			} else {
				// Restart the service so it drops its foreground notification
				try {
					Intent stopIntent = new Intent(context,
							Class.forName(BlockageService.class.getName()));
					// The stop intent carries the action "action.stop". Any exception from the
					// class lookup or the service calls is caught and printed, and the toggle has
					// already been saved by then.
					stopIntent.setAction("action.stop");
					context.stopService(stopIntent);
					context.startService(new Intent(context,
							BlockageService.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void toggleGoogleAnalytics() {
		analyticsEnabled = !analyticsEnabled;
		PreferenceStore.setGoogleAnalyticOn(context, analyticsEnabled);
		updateGoogleAnalyticCheckbox();
	}

	/**
	 * Each checkbox update also sends a tracking event with the current state. Because
	 * refreshSettings calls all of them, every time the screen is built the state of every setting
	 * is reported.
	 */
	private void updateGoogleAnalyticCheckbox() {
		if (analyticsEnabled) {
			googleAnalyticCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Google analytic TRUE");
		} else {
			googleAnalyticCheckbox
					.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"Google analytic FALSE");
		}
	}

	private void toggleFloatingCountWindow() {
		floatingCountWindowShown = !floatingCountWindowShown;
		PreferenceStore.setFloatCountShow(context, floatingCountWindowShown);
		updateFloatingCountWindowCheckbox();
	}

	private void updateFloatingCountWindowCheckbox() {
		DebugLog.log("More isFloatingCountWindowShow-->"
				+ floatingCountWindowShown);
		if (floatingCountWindowShown) {
			floatingCountWindowCheckbox
					.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Settings - Floating window TRUE");
		} else {
			floatingCountWindowCheckbox
					.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"Settings - Floating window FALSE");
		}
	}

	/**
	 * Reads and writes the store directly with no cached field, so the dialog's OK button and the
	 * direct toggle path both flip the latest stored value.
	 */
	private void toggleDeleteLog() {
		PreferenceStore.setAutomaticallyDeleteLog(context,
				!PreferenceStore.isAutomaticallyDeleteLog(context));
		updateDeleteLogCheckbox();
	}

	private void toggleSplash() {
		PreferenceStore.setSplashScreenShow(context,
				!PreferenceStore.isSplashScreenShow(context));
		updateSplashCheckbox();
	}

	private void updateSplashCheckbox() {
		if (PreferenceStore.isSplashScreenShow(context)) {
			showSplashCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Show Splash TRUE");
		} else {
			showSplashCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance()
					.trackScreen(context, "Show Splash FALSE");
		}
	}

	private void updateDeleteLogCheckbox() {
		if (PreferenceStore.isAutomaticallyDeleteLog(context)) {
			deleteLogCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Settings Delete Logs TRUE");
		} else {
			deleteLogCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"Settings Delete Logs FALSE");
		}
	}

	private void updateStatusIconCheckbox() {

		if (PreferenceStore.isForegroundNotificationOn(context)) {
			showHideNotificationCheckbox
					.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Status Icon TRUE");
		} else {
			showHideNotificationCheckbox
					.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance()
					.trackScreen(context, "Status Icon FALSE");
		}
	}

	/**
	 * The stored label is the tab name string that showTabChooser saved, shown as it is.
	 */
	private void updateDefaultTabText() {
		defaultTabValue.setText(PreferenceStore.getSlidingTabPos(context));
	}

	/**
	 * Runs on the background thread. Example: if the stored code equals countryCodes entry 5, the
	 * item "name code" at index 5 becomes selectedCountry and selectedCountryIndex becomes 5. If
	 * codes repeat, the last match wins. Any exception here, such as a shorter names list, is
	 * caught by CountryLoadTask.
	 */
	private void buildCountryItems() {
		if (countryCodes != null && countryCodes.size() > 0) {
			String name = "";
			String code = "";
			for (int i = 0; i < countryCodes.size(); i++) {
				name = countryNames.get(i);
				code = countryCodes.get(i);
				countryItems.add(name + " " + code);
				if (countryCodes.get(i).equals(
						PreferenceStore.getUserCountryCode(context))) {
					selectedCountry = name + " " + code;
					selectedCountryIndex = i;
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after the load and lets the country picker open from then on.
	 */
	private void onCountryItemsLoaded() {
		countryLoaded = true;
		countryCodeValue.setText(selectedCountry);
	}

	/**
	 * Views are looked up only on first use, so a theme broadcast that arrives before initScreen
	 * still finds them.
	 */
	private void applyTheme() {
		if (rootView == null)
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		if (titleBarLayout == null)
			titleBarLayout = (RelativeLayout) findViewById(R.id.title_bar_view);
		titleBarLayout.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));
	}

	/**
	 * Builds a themed dialog from delete_custom_dialog_view with the number row hidden. OK
	 * dismisses it and toggles log deletion; cancel only dismisses it. If twoButton is true only
	 * OK is shown, labelled buttonText; if false both buttons are shown with the two labels.
	 */
	private void showConfirmDialog(String title, String message,
			String buttonText, String buttonText2, boolean twoButton) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(
				R.layout.delete_custom_dialog_view, null);
		RelativeLayout titleBarLayout = (RelativeLayout) dialogView
				.findViewById(R.id.title_bar_view);

		View dialogContentView = dialogView
				.findViewById(R.id.contents_view);
		dialogContentView.setBackgroundDrawable(ThemeManager.getInstance()
				.getActionBarDrawable(context, -1));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView
				.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(context, -1));
		okButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		cancelButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(context, -1));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		TextView dialogTitle = (TextView) dialogView
				.findViewById(R.id.title_textview);
		TextView dialogMessage = (TextView) dialogView
				.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) dialogView
				.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);
		// Any earlier dialog is dismissed before the field is replaced, so the field holds at most
		// one dialog and the listeners dismiss the current one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);

		dialogTitle.setText(title);
		dialogMessage.setText(message);
		// When set, only the OK button is shown
		if (twoButton) {
			okButton.setText(buttonText);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(buttonText);
			cancelButton.setText(buttonText2);
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toggleDeleteLog();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Item indexes 0 to 4 follow the order of the items array. Each choice stores both the tab's
	 * label, which updateDefaultTabText displays, and its numeric position.
	 */
	private void showTabChooser(Context context) {
		final CharSequence[] items = { context.getResources().getString(
				R.string.tab_recent),
				context.getResources().getString(R.string.tab_blocker),
				context.getResources().getString(R.string.tab_whitelist),
				context.getResources().getString(R.string.tab_sms),
				context.getResources().getString(R.string.tab_spam_search) };
		// Uses the Holo light dialog theme on Honeycomb and later, and the plain light no-title
		// theme on earlier versions.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new ContextThemeWrapper(
						context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
						: new ContextThemeWrapper(context,
								android.R.style.Theme_Light_NoTitleBar));
		builder.setTitle(context.getResources().getString(R.string.choose_tab));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				if (item == 0) {
					PreferenceStore.setSlidingTabPos(MoreOptionActivity.this.context, getResources()
							.getString(R.string.tab_recent));
					PreferenceStore.setSlidingTabPosVal(MoreOptionActivity.this.context, 0);
				} else if (item == 1) {
					PreferenceStore.setSlidingTabPos(MoreOptionActivity.this.context, getResources()
							.getString(R.string.tab_blocker));
					PreferenceStore.setSlidingTabPosVal(MoreOptionActivity.this.context, 1);
				} else if (item == 2) {
					PreferenceStore.setSlidingTabPos(MoreOptionActivity.this.context, getResources()
							.getString(R.string.tab_whitelist));
					PreferenceStore.setSlidingTabPosVal(MoreOptionActivity.this.context, 2);
				} else if (item == 3) {
					PreferenceStore.setSlidingTabPos(MoreOptionActivity.this.context, getResources()
							.getString(R.string.tab_sms));
					PreferenceStore.setSlidingTabPosVal(MoreOptionActivity.this.context, 3);
				} else if (item == 4) {
					PreferenceStore.setSlidingTabPos(MoreOptionActivity.this.context, getResources()
							.getString(R.string.tab_spam_search));
					PreferenceStore.setSlidingTabPosVal(MoreOptionActivity.this.context, 4);
				}
				updateDefaultTabText();
			}
		});
		AlertDialog clearDialog = builder.create();
		clearDialog.show();
	}

	/**
	 * Shown only after countryLoaded is set, so countryItems is already filled when the adapter is
	 * built.
	 */
	private void showCountryPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new ContextThemeWrapper(
						MoreOptionActivity.this,
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
						: new ContextThemeWrapper(MoreOptionActivity.this,
								android.R.style.Theme_Light_NoTitleBar));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.dialog_choose_contry));
		ArrayAdapter<String> options = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice, countryItems);
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		builder.setSingleChoiceItems(options, selectedCountryIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The index from the list picks the same entry from countryNames and
						// countryCodes, because countryItems was built in that same order.
						String name = countryNames.get(i);
						String code = countryCodes.get(i);
						String item = name + " " + code;
						countryCodeValue.setText(item);
						PreferenceStore.setUserCountryCode(context, code);
						// The locale is looked up by country name, not by code.
						PreferenceStore.setUserCountryLocale(context,
								CountryMap.getCountryLocale(name));
						TrackerManager.getInstance().trackScreen(context,
								"Country Change");
						// Force a full resync of the spam list for the new country
						PreferenceStore.setServerToLocalLastmodTime(context, "");
						// The sync is given the application context rather than this activity.
						SpamSyncManager.getInstance().updateServerToLocal(
								BlockerApplication.getAppContext(), true);
						dialogInterface.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Runs loadCountryLists and buildCountryItems in doInBackground2, then onCountryItemsLoaded in
	 * onPostExecute2. taskType picks the work; only EVENT_LOAD_COUNTRY has a case, so any other
	 * value does nothing and returns true.
	 */
	public class CountryLoadTask extends BackgroundTask<Void, Void, Boolean> {

		public static final int EVENT_LOAD_COUNTRY = 1;
		boolean success = true;
		int taskType;

		public CountryLoadTask(int taskType) {
			this.taskType = taskType;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				switch (taskType) {
				case EVENT_LOAD_COUNTRY:
					loadCountryLists();
					buildCountryItems();
					break;
				}
			} catch (Exception ex) {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// A null context means onDestroy has already run, so no views are updated.
			if (context != null) {
				super.onPostExecute2(result);
				switch (taskType) {
				case EVENT_LOAD_COUNTRY:
					onCountryItemsLoaded();
					break;
				}
			}
		}
	}

	/**
	 * For request 6003 (language), RESULT_OK refreshes the language text, reports OK to the caller
	 * and closes. For request 709 (password), OK builds the screen and any other result closes.
	 * Other request codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (6003 == requestCode) {
				updateLanguageText();
				setResult(RESULT_OK);
				finish();
			} else if (709 == requestCode) {
				initScreen();
			}
		} else {
			if (709 == requestCode) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The teardown is guarded by context, which it sets to null at the end, so it runs only
		// once, and super.onDestroy is called inside that guard.
		if (context != null) {
			unregisterActionReceiver();
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			rootView = null;
			titleBarLayout = null;
			countryCodes = null;
			countryNames = null;
			countryItems = null;
			googleAnalyticCheckbox = null;
			deleteLogCheckbox = null;
			showSplashCheckbox = null;
			context = null;
			super.onDestroy();
		}
	}

	/**
	 * Each action that matches returns straight away. The two later premium actions are matched
	 * but trigger no work here.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The theme may change while the screen is open, so the title bar and background
			// colours are read from ThemeManager again.
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
				return;
			}
			if (action.equals("vblocker.intent.action.settings.update")) {
				findViews();
				return;
			}
			// These purchases reload the banner through loadAds so the ad area reflects the new
			// state.
			if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				loadAds();
				return;
			}
			if (action
					.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")) {
				loadAds();
				return;
			}
			if (action
					.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")) {
				return;
			}
			if (action
					.equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED")) {
				return;
			}
		}
	}
}
