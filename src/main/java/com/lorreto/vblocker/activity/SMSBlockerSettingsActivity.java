/*
 * Runs the SMS blocking settings screen: it reads the stored SMS flags into fields, draws them as
 * check box images, lets taps flip those fields, and writes them back to PreferenceStore when the
 * user leaves by the back view or the back key. onCreate binds views and registers a broadcast
 * receiver before any loading. If premium package 1 is bought and a settings password is set and
 * switched on, loading waits for a password screen. Most option taps are gated by purchase checks
 * or, on pro builds, by whether this app is the default SMS app. The master switch, the auto reply
 * text and an empty country choice are written at once; the other flags wait for saveSettings,
 * which may also start the blocker service and then reloads CallSmsBlocker.
 */
package com.lorreto.vblocker.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.Switch;

/**
 * Option flags live in the boolean fields between loading and saving, and each change redraws its
 * check box from the field, so the images follow those fields rather than the stored preferences;
 * leaving by any path that skips saveSettings drops unsaved toggles.
 */
public class SMSBlockerSettingsActivity extends Activity {

	/**
	 * SMS switch:
	 */
	private Switch smsBlockerSwitch;

	/**
	 * Root view of the screen.
	 */
	private RelativeLayout rootView;

	/**
	 * This view holds list of SMS under category.
	 */
	private LinearLayout expandableLayout;

	/**
	 * This is title bar view.
	 */
	private RelativeLayout titleBar;

	/**
	 * Context:
	 */
	private Context context;

	/**
	 * International SMS current state:
	 */
	private boolean internationalEnabled;

	/**
	 * States:
	 */
	private boolean blockAll, blockListed, blockUnknown, autoResponseEnabled,
			seriesEnabled, privateNumberEnabled;

	/**
	 * SMS blocker is on/off
	 */
	private boolean smsBlockerEnabled;

	/**
	 * Layout of the international SMS option.
	 */
	private RelativeLayout internationalSmsLayout;

	/**
	 * Check boxes and lock icons
	 */
	private ImageView blockAllCheckbox, blockListedCheckbox,
			blockUnknownCheckbox, autoResponseCheckbox, internationalCheckbox,
			blockSeriesCheckbox, blockPrivateCheckbox, autoResponseLockIcon,
			internationalLockIcon;

	/**
	 * Layout for header
	 */
	private RelativeLayout internationalHeaderLayout;

	/**
	 * Auto response text
	 */
	private TextView autoResponseSubText;

	private boolean active = true;

	/**
	 * SMS block mode.
	 */
	private int blockMode;

	/**
	 * Auto reply dialog.
	 */
	private Dialog dialog;

	/**
	 * International sms text
	 */
	private TextView internationalValueText;

	/**
	 * SMS blocker state when the settings were loaded.
	 */
	private boolean wasEnabled;

	/**
	 * Receiver for theme, settings and purchase updates.
	 */
	private ActionBrodcastListener actionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_blocker_settings_layout);
		context = this;

		// Views must be bound before the receiver is registered and before loading, since the
		// receiver's theme and settings branches and the loading code all use these fields.
		bindViews();

		registerActionReceiver();

		// The password gate applies only with premium package 1: then a password is asked for when
		// the settings password option is on and a password is set. Example: package bought,
		// option on but no password set, so settings load at once.
		if (PreferenceStore.isPremium1Purchased(context)) {
			if (!PreferenceStore.isSettingsPasswordOn(context)
					|| !PreferenceStore.isPasswordSet(context)) {
				loadSettings();
			} else {
				// Request code 709 is matched in onActivityResult: RESULT_OK loads the settings,
				// and any other result closes this screen.
				Intent i = new Intent(context, PasswordActivity.class);
				i.putExtra("type", 4);
				startActivityForResult(i, 709);
			}
		} else {
			loadSettings();
		}
	}

	/**
	 * Loads the screen content.
	 */
	private void loadSettings() {
		loadSettingsAsync();
	}

	/**
	 * Loads ads, theme, states and listeners on the UI thread.
	 */
	private void loadSettingsAsync() {
		// The worker thread does nothing but post to the UI thread, so all view work runs on the
		// main thread, after onCreate has returned.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// context is cleared in onDestroy, so a load posted just before the screen
						// closes is skipped instead of touching released views.
						if (context != null) {
							loadBottomAds();
							applyTheme();
							loadPreferences();
							// The switch listener is attached last, after loadPreferences has
							// filled the fields with stored values.
							bindSwitchClickListener();
						}
					}
				});

			}
		}.start();
	}

	/**
	 * Registers the broadcast receiver.
	 */
	private void registerActionReceiver() {
		// Action filter:
		actionReceiver = new ActionBrodcastListener();
		// The receiver lives from here until onDestroy, which is the only caller of
		// unregisterActionReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		filter.addAction("vblocker.intent.action.SCHEDULE_ENABLED");
		filter.addAction("vblocker.intent.action.settings.update");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		registerReceiver(actionReceiver, filter);
	}

	/**
	 * Unregisters the broadcast receiver.
	 */
	private void unregisterActionReceiver() {
		// Clearing the field turns a second call into a no-op, so the receiver is never
		// unregistered twice.
		if (actionReceiver != null) {
			context.unregisterReceiver(actionReceiver);
			actionReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so a package bought while this screen was in the background
		// shows as unlocked on return.
		updateLockIcons();
	}

	/**
	 * Shows open locks for purchased packages.
	 */
	private void updateLockIcons() {
		// If package is purchased:
		if (PreferenceStore.isPremium1Purchased(context)) {
			// Icons are only ever set to open here; nothing in this screen sets them back to
			// closed.
			autoResponseLockIcon
					.setBackgroundResource(R.drawable.ic_lock_open);
		}

		// If package is purchased:
		if (PreferenceStore.isPremium3Purchased(context)) {
			internationalLockIcon
					.setBackgroundResource(R.drawable.ic_lock_open);
		}
	}

	/**
	 * Shows the selected countries for international SMS.
	 */
	private void updateSubtitles() {
		// Stored country names are joined by '#', and the literal string 'null', in any case,
		// counts as no value. Example: 'India#Nepal' is shown as 'India,Nepal'.
		if (!TextUtils
				.isEmpty(PreferenceStore.getCountryNameSms(context))
				&& !PreferenceStore.getCountryNameSms(context)
						.equalsIgnoreCase("null")) {
			internationalValueText.setText(PreferenceStore
					.getCountryNameSms(context).replace("#", ","));
		} else {
			internationalValueText.setText("");
		}
	}

	/**
	 * This method loads the banner ad.
	 */
	private void loadBottomAds() {
		// Adding the add to bottom:
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(context, adLayout, "ca-app-pub-0000000000000000/0000000000");
	}

	/**
	 * Enables or disables the SMS options.
	 * 
	 * @param isEnbaled
	 *            TRUE if is to be enable else false.
	 */
	private void setOptionsEnabled(boolean isEnbaled) {
		// Both branches switch the same views; only the backgrounds differ, transparent with a
		// subheader-colored header when on, half transparent on all three layouts when off.
		if (isEnbaled) {
			// setEnabled is applied only to the direct children of expandableLayout; deeper
			// descendants keep their own enabled state.
			for (int i = 0; i < expandableLayout.getChildCount(); i++) {
				expandableLayout.getChildAt(i).setEnabled(isEnbaled);
			}

			expandableLayout.setEnabled(isEnbaled);
			internationalCheckbox.setEnabled(isEnbaled);
			internationalHeaderLayout.setEnabled(isEnbaled);
			internationalSmsLayout.setEnabled(isEnbaled);
			autoResponseCheckbox.setEnabled(isEnbaled);
			internationalSmsLayout.setBackgroundResource(R.color.transparent);
			expandableLayout.setBackgroundResource(R.color.transparent);
			internationalHeaderLayout
					.setBackgroundResource(R.color.settings_subheader_text_color);
		} else {
			for (int i = 0; i < expandableLayout.getChildCount(); i++) {
				expandableLayout.getChildAt(i).setEnabled(isEnbaled);
			}
			internationalCheckbox.setEnabled(isEnbaled);
			autoResponseCheckbox.setEnabled(isEnbaled);
			expandableLayout.setEnabled(isEnbaled);
			internationalHeaderLayout.setEnabled(isEnbaled);
			internationalSmsLayout.setEnabled(isEnbaled);

			internationalSmsLayout.setBackgroundResource(R.color.half_transperent);
			expandableLayout.setBackgroundResource(R.color.half_transperent);
			internationalHeaderLayout.setBackgroundResource(R.color.half_transperent);
		}
	}

	/**
	 * This method loads the state.
	 */
	private void loadPreferences() {
		// Rereads every flag from PreferenceStore, so any toggles not yet saved are overwritten;
		// the settings.update broadcast also calls this.
		smsBlockerEnabled = PreferenceStore.isSmsBlockingOn(context);
		// Snapshot of the stored state, so that saveSettings() can tell whether the blocker was
		// switched on during this visit.
		wasEnabled = smsBlockerEnabled;
		privateNumberEnabled = PreferenceStore
				.isBlockPrivateNumberSms(context);
		seriesEnabled = PreferenceStore.isBlockSeriesSms(context);
		internationalEnabled = PreferenceStore.isInternationSmsBlocking(context);
		autoResponseEnabled = PreferenceStore.isAutoReplySmsSet(context);
		blockUnknown = PreferenceStore.isBlockUnknownSms(context);
		blockListed = PreferenceStore.isBlockPrivateSms(context);
		// Each update method reads only its own field, so drawing the auto-response box before
		// blockAll is read does not change any result.
		updateAutoResponseCheckbox();
		updateAutoResponseText();
		blockAll = PreferenceStore.isBlockAllSms(context);

		// Each of these update methods also logs a TrackerManager screen event with its flag's
		// value, so every load sends one event per tracked flag.
		updateBlockAllCheckbox();
		updateBlockListedCheckbox();
		updateBlockUnknownCheckbox();
		updateInternationalBlockingCheckbox();
		updateBlockSeriesCheckbox();
		// Sets the switch and enables or dims the options from the stored master flag.
		refreshSwitchState();
		updateBlockPrivateNumbersCheckbox();
		updateSubtitles();
	}

	/**
	 * The handler for all views/buttons click.
	 * 
	 * @param view
	 *            The clicked view.
	 */
	public void viewClickHandler(View view) {
		// Click target for the screen's views and, through bindSwitchClickListener, for the switch
		// itself; the case is picked by view id.
		switch (view.getId()) {
		case R.id.back_view:
			saveSettings();
			finish();
			break;

		case R.id.sms_blocker_parent_layout:
		case R.id.sms_blocker_switchview:
			// Turning the blocker off is never gated. Turning it on is allowed outright on non-pro
			// builds; on pro builds it also needs no default SMS app or this app as the default.
			// Example: pro build with another app as default, so the prompt shows and this code
			// does not check the switch.
			if (smsBlockerSwitch.isChecked()) {
				smsBlockerSwitch.setChecked(false);
			} else {
				if (!BlockerApplication.isProEnabled()) {
					smsBlockerSwitch.setChecked(true);
				} else {
					if (Telephony.Sms.getDefaultSmsPackage(context) == null
							|| Telephony.Sms.getDefaultSmsPackage(context)
									.equals(context.getPackageName())) {
						smsBlockerSwitch.setChecked(true);
					} else {
						showDefaultSmsAppPrompt();
					}
				}
			}
			// The master flag is stored immediately, unlike the option flags, and saveSettings
			// only compares it with wasEnabled instead of writing it.
			smsBlockerEnabled = smsBlockerSwitch.isChecked();
			PreferenceStore.setSmsBlockingOn(context, smsBlockerEnabled);
			refreshSwitchState();
			break;

		case R.id.block_sms_layout:
			// Same gate as the switch: on pro builds this option changes only when no default SMS
			// app is set or this app is it; otherwise the prompt shows and nothing is toggled.
			if (!BlockerApplication.isProEnabled()) {
				toggleBlockListed();
				playHighlightAnimation(R.id.block_sms_cb_imageview);
				blockMode = 4;
			} else {
				if (Telephony.Sms.getDefaultSmsPackage(context) == null
						|| Telephony.Sms.getDefaultSmsPackage(context)
								.equals(getPackageName())) {
					toggleBlockListed();
					playHighlightAnimation(R.id.block_sms_cb_imageview);
					blockMode = 4;
				} else {
					showDefaultSmsAppPrompt();
				}
			}
			break;

		// Same default-app gate as above, for the unknown-number option.
		case R.id.block_sms_unknown_layout:
			if (!BlockerApplication.isProEnabled()) {
				toggleBlockUnknown();
				playHighlightAnimation(R.id.block_sms_unknown_cb_imageview);
			} else {
				if (Telephony.Sms.getDefaultSmsPackage(context) == null
						|| Telephony.Sms.getDefaultSmsPackage(context)
								.equals(getPackageName())) {
					toggleBlockUnknown();
					playHighlightAnimation(R.id.block_sms_unknown_cb_imageview);
				} else {
					showDefaultSmsAppPrompt();
				}
			}
			break;

		// Same default-app gate as above, for the block-all option.
		case R.id.block_allsms_layout:
			if (!BlockerApplication.isProEnabled()) {
				toggleBlockAll();
				playHighlightAnimation(R.id.block_allsms_cb_imageview);
				blockMode = 5;
			} else {
				if (Telephony.Sms.getDefaultSmsPackage(context) == null
						|| Telephony.Sms.getDefaultSmsPackage(context)
								.equals(getPackageName())) {
					toggleBlockAll();
					playHighlightAnimation(R.id.block_allsms_cb_imageview);
					blockMode = 5;
				} else {
					showDefaultSmsAppPrompt();
				}
			}
			break;

		case R.id.auto_response_sms_layout:
		case R.id.auto_response_sms_textview:
		case R.id.auto_response_sms_sub_textview:
			// Opens the reply editor with both buttons, prefilled from the stored SMS reply; the
			// call strings supply the title and message.
			showAutoReplyDialog(getString(R.string.auto_response_call),
					getString(R.string.auto_response_call_desc),
					getString(R.string.ok), getString(R.string.cancel), false,
					false);
			break;

		case R.id.auto_response_sms_cb_imageview:
			// Flipping the auto-response flag needs premium package 1; without it the premium
			// screen opens instead.
			if (PreferenceStore.isPremium1Purchased(context)) {
				toggleAutoResponse();
				playHighlightAnimation(R.id.auto_response_sms_cb_imageview);
			} else {
				VBlockerUtils.openPremium(context);
			}
			break;

		case R.id.internation_sms_cb_imageview:
			// Needs premium package 3. With no stored country code the tap opens the country
			// picker with request 1000 instead of toggling, and onActivityResult then sets the
			// flag from the chosen countries.
			if (PreferenceStore.isPremium3Purchased(context)) {
				if (TextUtils.isEmpty(PreferenceStore.getCountryCodeSms(context))) {
					Intent countryCodeIntent = new Intent(context,
							ChooseCountryCodeActivity.class);
					countryCodeIntent.putExtra("international_sms", true);
					startActivityForResult(countryCodeIntent, 1000);
				} else {
					toggleInternationalBlocking();
					playHighlightAnimation(R.id.internation_sms_cb_imageview);
				}
			} else {
				VBlockerUtils.openPremiumWithFlag(context, "international_scroll");
			}
			break;

		case R.id.internation_sms_layout:
			// The row always opens the picker, even when countries are already chosen, so it is
			// the way the list is edited.
			if (PreferenceStore.isPremium3Purchased(context)) {
				Intent countryIntent = new Intent(context,
						ChooseCountryCodeActivity.class);
				countryIntent.putExtra("international_sms", true);
				startActivityForResult(countryIntent, 1000);
			} else {
				VBlockerUtils.openPremiumWithFlag(context, "international_scroll");
			}
			break;

		// The private number and series options have no purchase or default-app gate.
		case R.id.block_private_number_sms_layout:
			toggleBlockPrivateNumbers();
			playHighlightAnimation(R.id.block_private_number_sms_cb_imageview);
			break;

		case R.id.block_series_sms_layout:
			toggleBlockSeries();
			playHighlightAnimation(R.id.block_series_sms_cb_imageview);
			break;

		default:
			break;
		}
	}

	/**
	 * Updates the interface/UI for private number SMS.
	 */
	private void toggleBlockPrivateNumbers() {
		// Only the in-memory flag and its image change; saveSettings writes the flag later.
		privateNumberEnabled = !privateNumberEnabled;
		updateBlockPrivateNumbersCheckbox();
	}

	/**
	 * Updates the check boxes.
	 */
	private void updateBlockPrivateNumbersCheckbox() {
		if (privateNumberEnabled) {
			blockPrivateCheckbox.setBackgroundResource(R.drawable.cb_checked);
			// Every redraw, including the one during loading, is logged as a screen event.
			TrackerManager.getInstance().trackScreen(context,
					"Private Number SMS Blocking TRUE");
		} else {
			blockPrivateCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"Private Number SMS Blocking FALSE");
		}
	}

	/**
	 * Updates the interface/UI for private series number SMS.
	 */
	private void toggleBlockSeries() {
		seriesEnabled = !seriesEnabled;
		updateBlockSeriesCheckbox();
	}

	/**
	 * Updates the SMS series UI.
	 */
	private void updateBlockSeriesCheckbox() {
		if (seriesEnabled) {
			blockSeriesCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"Block series sms TRUE");
		} else {
			blockSeriesCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"Block series sms FALSE");
		}
	}

	/**
	 * This method updates the interface for international setting.
	 */
	private void toggleInternationalBlocking() {
		internationalEnabled = !internationalEnabled;
		updateInternationalBlockingCheckbox();
	}

	/**
	 * This method updates the check box.
	 */
	private void updateInternationalBlockingCheckbox() {
		if (internationalEnabled) {
			internationalCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"International SMS Blocking TRUE");
		} else {
			internationalCheckbox
					.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"International SMS Blocking FALSE");
		}
		// This runs on the first load as well as on every toggle, and before saveSettings() has
		// written the new value to preferences.
		BlockingManager.getInstance().initialize(context, 5);
	}

	/**
	 * This method loads the substring.
	 */
	private void updateAutoResponseText() {
		// An empty stored reply shows the default description instead; the dialog's OK button
		// stores that same text when its input is blank.
		String replyMessage = PreferenceStore.getAutoReplySms(context);
		if (!TextUtils.isEmpty(replyMessage)) {
			autoResponseSubText.setText(replyMessage);
		} else {
			autoResponseSubText.setText(context
					.getString(R.string.auto_response_call_desc));
		}
	}

	/**
	 * This method updates the local state and call interface updates.
	 */
	private void toggleAutoResponse() {
		autoResponseEnabled = !autoResponseEnabled;
		updateAutoResponseCheckbox();
	}

	/**
	 * This method updates the interface.
	 */
	private void updateAutoResponseCheckbox() {
		// Unlike the other check boxes, this one logs no tracker event.
		if (autoResponseEnabled) {
			autoResponseCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			autoResponseCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	/**
	 * Toggles blocking of unknown number SMS.
	 */
	private void toggleBlockUnknown() {
		blockUnknown = !blockUnknown;
		updateBlockUnknownCheckbox();
	}

	/**
	 * This method updates the UI.
	 */
	private void updateBlockUnknownCheckbox() {
		if (blockUnknown) {
			blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(
					context,
					"SMS Settings - Block Unknown Number TRUE");
		} else {
			blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(
					context,
					"SMS Settings - Block Unknown Number FALSE");
		}
	}

	/**
	 * Toggles blocking of user listed SMS.
	 */
	private void toggleBlockListed() {
		blockListed = !blockListed;
		updateBlockListedCheckbox();
	}

	/**
	 * This method updates its interface.
	 */
	private void updateBlockListedCheckbox() {
		if (blockListed) {
			blockListedCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(
					context,
					"SMS Settings - Block Listed Number TRUE");
		} else {
			blockListedCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(
					context,
					"SMS Settings - Block Listed Number FALSE");
		}
	}

	/**
	 * Updates all the SMS state
	 */
	private void toggleBlockAll() {
		blockAll = !blockAll;
		updateBlockAllCheckbox();
	}

	/**
	 * Updates all the SMS interface.
	 */
	private void updateBlockAllCheckbox() {
		if (blockAll) {
			blockAllCheckbox.setBackgroundResource(R.drawable.cb_checked);
			TrackerManager.getInstance().trackScreen(context,
					"SMS Settings - Block All Number TRUE");
		} else {
			blockAllCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
			TrackerManager.getInstance().trackScreen(context,
					"SMS Settings - Block All Number FALSE");
		}
	}

	/**
	 * Updates the switch and the enabled state of the SMS options.
	 */
	private void refreshSwitchState() {
		// Skipped once onDestroy has cleared context, when the switch field is already null.
		if (context != null) {
			smsBlockerSwitch.setChecked(smsBlockerEnabled);
			setOptionsEnabled(smsBlockerEnabled);
		}
	}

	/**
	 * This method finds the views.
	 */
	private void bindViews() {
		// The root view and title bar are not found here; applyTheme looks them up on first use.
		// The settings.update broadcast calls this again.
		internationalSmsLayout = (RelativeLayout) findViewById(R.id.internation_sms_layout);
		internationalLockIcon = (ImageView) findViewById(R.id.internation_sms_lock_icon_imageview);
		autoResponseLockIcon = (ImageView) findViewById(R.id.auto_response_sms_lock_icon_imageview);
		internationalValueText = (TextView) findViewById(R.id.internation_sms_value_textview);
		blockPrivateCheckbox = (ImageView) findViewById(R.id.block_private_number_sms_cb_imageview);
		blockSeriesCheckbox = (ImageView) findViewById(R.id.block_series_sms_cb_imageview);
		internationalCheckbox = (ImageView) findViewById(R.id.internation_sms_cb_imageview);
		autoResponseCheckbox = (ImageView) findViewById(R.id.auto_response_sms_cb_imageview);
		autoResponseSubText = (TextView) findViewById(R.id.auto_response_sms_sub_textview);
		blockUnknownCheckbox = (ImageView) findViewById(R.id.block_sms_unknown_cb_imageview);
		blockListedCheckbox = (ImageView) findViewById(R.id.block_sms_cb_imageview);
		blockAllCheckbox = (ImageView) findViewById(R.id.block_allsms_cb_imageview);
		smsBlockerSwitch = (Switch) findViewById(R.id.sms_blocker_switchview);
		expandableLayout = (LinearLayout) findViewById(R.id.sms_expandable_layout);
		internationalHeaderLayout = (RelativeLayout) findViewById(R.id.internation_sms_header_layout);
	}

	/**
	 * This method adds the listener on views.
	 */
	private void bindSwitchClickListener() {
		// Routes the switch's own click to viewClickHandler, where its id matches the
		// sms_blocker_switchview case.
		smsBlockerSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				viewClickHandler(clickedView);
			}
		});
	}

	/**
	 * This method loads the background colors.
	 */
	private void applyTheme() {
		// Looked up on first use, since the first call may come from the posted load or from a
		// theme broadcast.
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}

		if (titleBar == null) {
			titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		// Setting the background color for title bar.
		titleBar.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));

		// Setting the screen background color.
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));

		// Loading the switch background:
		smsBlockerSwitch.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));
		smsBlockerSwitch.invalidate();
	}

	/**
	 * Start the animation.
	 * 
	 * @param id
	 *            View id
	 */
	private void playHighlightAnimation(int id) {
		// Plays a 700 ms landing effect after a 100 ms delay on the check box that was tapped.
		YoYo.with(Techniques.Landing).duration(700L).delay(100L).playOn(findViewById(id));
	}

	/**
	 * This method saves the state and reloads the blocker settings.
	 */
	private void saveSettings() {
		// Seven option flags are written here; the master flag is not, because viewClickHandler
		// already stores it on each change.
		PreferenceStore.setBlockAllSms(context, blockAll);
		PreferenceStore.setBlockPrivateSms(context, blockListed);
		PreferenceStore.setBlockUnknownSms(context, blockUnknown);
		PreferenceStore.setIsAutoReplySmsSet(context, autoResponseEnabled);
		PreferenceStore.setInternationSmsBlocking(context, internationalEnabled);
		PreferenceStore.setBlockSeriesSms(context, seriesEnabled);
		PreferenceStore.setBlockPrivateNumberSms(context, privateNumberEnabled);

		// Intent to start the background service.
		if (smsBlockerEnabled && wasEnabled != smsBlockerEnabled) {
			// The service broadcast goes out only when the blocker is on now and was off at load.
			// Example: off at load and switched on, so it is sent; on at load and still on, or
			// switched off, nothing is sent.
			Intent serviceIntent = new Intent(
					"vblocker.intent.action.service.on");
			sendBroadcast(serviceIntent);
		}

		TrackerManager.getInstance().trackScreen(context,
				"SMS Blocker Settings updated");

		// Runs after every flag is written, so the reloaded blocker settings see the new values.
		CallSmsBlocker.getInstance().loadSettings(context);
	}

	/**
	 * Asks the user to make this app the default SMS app.
	 */
	private void showDefaultSmsAppPrompt() {
		// Security and other exceptions are printed and swallowed, so a failing prompt leaves the
		// screen unchanged.
		try {
			if (context != null) {
				// Rechecks that another app is the default; when none is set or this app is it, no
				// dialog appears.
				if (Telephony.Sms.getDefaultSmsPackage(context) != null
						&& !Telephony.Sms.getDefaultSmsPackage(context).equals(
								context.getPackageName())) {
					AlertDialog.Builder alertDialogBuilder;
					// Holo dialog theme from Honeycomb on; older versions use the plain light
					// theme.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						alertDialogBuilder = new AlertDialog.Builder(
								new ContextThemeWrapper(
										context,
										android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
					} else {
						alertDialogBuilder = new AlertDialog.Builder(
								new ContextThemeWrapper(context,
										android.R.style.Theme_Light_NoTitleBar));
					}
					alertDialogBuilder.setTitle(R.string.not_default_app);
					alertDialogBuilder
							.setMessage(R.string.not_default_app_message);
					alertDialogBuilder.setNegativeButton(
							android.R.string.cancel, null);
					alertDialogBuilder
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										@TargetApi(Build.VERSION_CODES.KITKAT)
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Asks the system to make this package the default SMS
											// app; onActivityResult takes no action for request
											// 601, so the option that was tapped is not applied
											// through this path.
											Intent intent = new Intent(
													Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
											intent.putExtra(
													Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
													context.getPackageName());
											startActivityForResult(intent,
													601);
										}
									});
					alertDialogBuilder.show();
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the auto reply dialog.
	 * 
	 * @param mTitle
	 *            Dialog title.
	 * @param mMessage
	 *            Dialog message.
	 * @param mPositiveText
	 *            Positive button text.
	 * @param mNegativeText
	 *            Negative button text.
	 * @param mOnlyOkButton
	 *            TRUE to show only the positive button.
	 * @param mIsCall
	 *            TRUE to show the call auto reply text.
	 */
	private void showAutoReplyDialog(String mTitle, String mMessage, String mPositiveText, String mNegativeText, boolean mOnlyOkButton, final boolean mIsCall) {

		// Inflate the auto reply dialog layout.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mDialogLayout = inflater.inflate(
				R.layout.autoreply_dialog_view, null);

		// Loading title bar:
		RelativeLayout titleBARView = (RelativeLayout) mDialogLayout
				.findViewById(R.id.title_bar_view);

		// Loading background:
		View view = mDialogLayout.findViewById(R.id.contents_view);
		view.setBackgroundDrawable(ThemeManager.getInstance()
				.getActionBarDrawable(context, -1));

		// Loading the dialog objects:
		final Button mOkButton = (Button) mDialogLayout
				.findViewById(R.id.ok_button);
		Button mCancelButton = (Button) mDialogLayout
				.findViewById(R.id.cancel_button);

		mOkButton
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getSelectedButtonDrawable(context, -1));
		mOkButton
				.setTextAppearance(
						context,
						ThemeManager.getInstance()
								.getButtonTextStyle(context, -1));

		mCancelButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(context, -1));
		mCancelButton
				.setTextAppearance(
						context,
						ThemeManager.getInstance()
								.getButtonTextStyle(context, -1));

		TextView mTitleTextView = (TextView) mDialogLayout
				.findViewById(R.id.title_textview);

		TextView mMessageTextView = (TextView) mDialogLayout
				.findViewById(R.id.message_textview);

		final EditText mInputEditText = (EditText) mDialogLayout
				.findViewById(R.id.number_edittext);

		// A dialog still open from an earlier tap is dismissed first, so the field only ever holds
		// one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// Full-screen translucent dialog; touches outside it do not close it.
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(mDialogLayout);
		dialog.setCanceledOnTouchOutside(false);

		// Setting title:
		mTitleTextView.setText(mTitle);

		// Loading text:
		if(mIsCall){
			// mIsCall only picks which stored reply prefills the box; the OK handler always saves
			// to the SMS reply.
			mInputEditText.setText(PreferenceStore.getAutoReplyCall(context));
		} else {
			mInputEditText.setText(PreferenceStore.getAutoReplySms(context));
		}
		

		// If only OK button is to be set
		if (mOnlyOkButton) {
			// Setting Positive button:
			mOkButton.setText(mPositiveText);

			// Making negative button invisible.
			mCancelButton.setVisibility(View.GONE);
		} else {
			// Setting Positive, Negative button:
			mOkButton.setText(mPositiveText);
			mCancelButton.setText(mNegativeText);
		}

		// Loading positive button.
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, and blank input stores the default description, so this button
				// never leaves the stored SMS reply empty. Example: '   ' trims to '' and saves
				// the description string.
				String mInput = mInputEditText.getText().toString().trim();
				if (!TextUtils.isEmpty(mInput)) {
					PreferenceStore.setAutoReplySms(context, mInput);
				} else {
					PreferenceStore.setAutoReplySms(context, context
							.getString(R.string.auto_response_call_desc));
				}
				// Refreshes the subtext before dismissing; the auto-response flag itself is not
				// changed here.
				updateAutoResponseText();
				dialog.dismiss();
			}
		});

		// Loading negative button.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results act, apart from a failed or cancelled password check, which
		// closes the screen.
		if (resultCode == Activity.RESULT_OK) {
			if (1000 == requestCode) {
				// Choosing no countries turns international blocking off and saves that at once;
				// choosing some turns it on only in the field, and that is saved later by saveSettings().
				if (TextUtils.isEmpty(PreferenceStore
						.getCountryNameSms(context))) {
					internationalEnabled = false;
					PreferenceStore.setInternationSmsBlocking(context,
							internationalEnabled);
				} else {
					internationalEnabled = true;
				}
				// Same display rule as updateSubtitles: '#' becomes ',' and a stored 'null' shows
				// as blank.
				if (!TextUtils.isEmpty(PreferenceStore
						.getCountryNameSms(context))
						&& !PreferenceStore.getCountryNameSms(context)
								.equalsIgnoreCase("null")) {
					internationalValueText.setText(PreferenceStore
							.getCountryNameSms(context).replace("#", ","));
				} else {
					internationalValueText.setText("");
				}
				// Redraws the check box and reinitializes BlockingManager after the flag changes.
				updateInternationalBlockingCheckbox();
			} else if (709 == requestCode) {
				loadSettings();
			}
		} else {
			if (709 == requestCode) {
				// Leaving the password screen without success closes settings, so they are not
				// shown without the password.
				finish();
			}
		}

	}

	/**
	 * Receives theme, settings and purchase updates.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();

			// Action for background theme update.
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			} else if (action.equals("vblocker.intent.action.settings.update")) {
                // Rebinds views and rereads every flag, which discards unsaved toggles and resets
                // wasEnabled to the stored state.
                bindViews();
                loadPreferences();
			} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")
					|| action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")
					|| action.equals("vblocker.intent.action.SCHEDULE_ENABLED")) {
			} else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				// Reloads the banner area after the remove-ads purchase.
				loadBottomAds();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Saves before finishing, so the back key keeps toggles just as the back view does; super
		// then completes the default back handling.
		saveSettings();
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs only while context is set; clearing context makes the posted load work and
		// refreshSwitchState() skip any late calls.
		if (context != null) {
			// Unregistered before context is cleared, because unregisterActionReceiver calls
			// through context.
			unregisterActionReceiver();
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			internationalLockIcon = null;
			autoResponseLockIcon = null;
			blockPrivateCheckbox = null;
			blockSeriesCheckbox = null;
			internationalCheckbox = null;
			rootView = null;
			blockListedCheckbox = null;
			autoResponseCheckbox = null;
			blockUnknownCheckbox = null;
			blockAllCheckbox = null;
			titleBar = null;
			smsBlockerSwitch = null;
			context = null;
			super.onDestroy();
		}
	}
}
