/*
 * Shows the settings held in a backup next to the values currently stored, lets the user change
 * them, and writes them into the preference store on restore. newInstance puts the backup into a
 * static field, and onActivityCreated then binds the views on the UI thread. Binding copies the
 * backup's flags into boolean fields that drive the checkbox images and, when isPremium3Purchased
 * is true, merges the backup's country lists into the stored ones. Clicks routed through
 * viewClickHandler flip those fields, open chooser screens whose results come back through
 * onActivityResult, or open dialogs. saveSettings writes the fields to the preference store and
 * starts RestoreTask, which updates the database block status off the UI thread and then
 * broadcasts a settings update.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorreto.vblocker.activity.ChooseCountryCodeActivity;
import com.lorreto.vblocker.activity.ChooseDateFormatActivity;
import com.lorreto.vblocker.activity.NotificationToneActivity;
import com.lorreto.vblocker.activity.PasswordActivity;
import com.lorreto.vblocker.activity.RestoreBackUpActivity;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.model.FilterConfig;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * RestoreSettingsFragment use to restore the settings from a backup into shared preference.
 */
public class RestoreSettingsFragment extends Fragment {

	/**
	 * Shared by every instance because it is static: each newInstance call replaces it, and
	 * bindViews reads whatever it holds at that moment. When it is null, bindViews leaves every
	 * view as the layout defines it and only wires the restore button.
	 */
	private static BlockList settingsSource;

	/**
	 * Show the backup's date format and tone. After the chooser screens return with codes 105 and
	 * 504, onActivityResult overwrites them with the stored values.
	 */
	private TextView dateFormatValueText, soundToneValueText;

	/**
	 * These labels and the ones on the next lines show the values currently in the preference
	 * store. updateCurrentSettingsText fills them, and the matching checkbox beside each one shows
	 * the backup value.
	 */
	private TextView soundText, vibrationText, blockUnknownText, blockNumberText, confirmDialogText,
			blockAllNumberText, autoResponseCallText;

	private TextView showNotificationText, blockSmsText, blockSmsUnknownText, blockAllSmsText,
			autoResponseSmsText;
	private TextView dateFormatText, soundToneText;
	/**
	 * Show the stored country names with each "#" turned into ",". The text is empty when nothing
	 * is stored or when the stored value is the string "null".
	 */
	private TextView internationalSmsValueText, internationalCallValueText;

	/**
	 * Configuration taken from the backup in bindViews. When it is null, the text updaters do
	 * nothing, and saveSettings writes only the boolean flags.
	 */
	private FilterConfig settings;

	private View contentView;

	/**
	 * Saves the settings and marks the restore as requested. applyTheme styles this button, so
	 * bindViews must assign it before applyTheme first runs.
	 */
	private Button restoreAddButton;

	private TextView autoResponseCallSubText, autoResponseSmsSubText;

	/**
	 * These image views act as checkboxes. The checked state lives in the matching boolean field,
	 * and each update method picks the cb_checked or cb_unchecked background from that field.
	 */
	private ImageView autoResponseCallCheckbox, autoResponseSmsCheckbox, soundCheckbox,
			vibrationCheckbox, showNotificationCheckbox, confirmDialogCheckbox;

	private ImageView blockNumberCheckbox, blockAllNumberCheckbox;

	private ImageView blockSmsCheckbox, blockAllSmsCheckbox;

	private ImageView blockUnknownCheckbox, blockSmsUnknownCheckbox;

	private RelativeLayout rootView, titleBarView;

	/**
	 * Set in onAttach and cleared in onDestroy. The null checks in loadSettings and RestoreTask
	 * use it to tell whether the fragment is still alive.
	 */
	private Activity activity;

	/**
	 * At most one of each is referenced at a time. The show methods dismiss any earlier dialog
	 * before creating a new one, and onDestroy dismisses both.
	 */
	private Dialog autoReplyDialog, passwordDialog;

	/**
	 * Working copies of the settings. bindViews seeds them from the backup config, the toggle
	 * methods flip them, and only saveSettings writes them to the preference store.
	 */
	private boolean autoResponseCallChecked, autoResponseSmsChecked, soundChecked, vibrationChecked,
			showNotificationChecked;

	private boolean blockNumberChecked, blockAllNumberChecked;

	private boolean blockSmsChecked, blockAllSmsChecked;

	private boolean blockUnknownChecked, blockSmsUnknownChecked;

	/**
	 * Created and registered in bindViews. onDestroy unregisters it only when it is non-null.
	 */
	private ActionBrodcastListener actionReceiver;

	private RelativeLayout passwordHeaderLayout;

	private boolean confirmDialogChecked;

	private int blockMode;

	private View internationalCallParent;

	private boolean spamSmsStatus;

	/**
	 * Only the restore button sets this to true. Once it is true, revertCallCountries and
	 * revertSmsCountries leave the country preferences as they are.
	 */
	private boolean restoreRequested = false;

	/**
	 * These four lists hold the stored country codes and names as split by the latest
	 * mergeCallNumbers or mergeSmsNumbers call, before the backup entries were added. The revert
	 * methods join them and write them back. Each stays null until a merge finds a non-empty
	 * stored value.
	 */
	private ArrayList<String> blockedCallNumbers = null;

	private ArrayList<String> blockedCallNumbersSaved = null;

	private ArrayList<String> blockedSmsNumbers = null;

	private ArrayList<String> blockedSmsNumbersSaved = null;

	private ImageView internationalCallCheckbox, internationalSmsCheckbox;

	/**
	 * Seeded from the backup's isShowIcon and isShowTitle. saveSettings writes them as the
	 * international call and SMS blocking flags, and onActivityResult may change them after a
	 * country chooser returns.
	 */
	private boolean internationalCallChecked, internationalSmsChecked;



	/**
	 * Puts the position into the arguments bundle. The backup itself goes into the static
	 * settingsSource, not the bundle, so it is not part of the fragment's arguments.
	 */
	public static RestoreSettingsFragment newInstance(int position, final BlockList settings) {
		final RestoreSettingsFragment f = new RestoreSettingsFragment();
		final Bundle args = new Bundle();
		args.putInt("position", position);
		settingsSource = settings;
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns null without inflating when there is no container. The inflated view is kept in
	 * contentView, but bindViews looks views up through the activity rather than through this
	 * view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		contentView = inflater.inflate(R.layout.restore_settings_layout, container, false);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept in a field and used in place of getActivity(). onDestroy() clears it.
		this.activity = activity;
	}

	/**
	 * loadSettings runs from here so that the activity and the inflated layout both exist before
	 * bindViews looks views up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadSettings();
	}

	/**
	 * The thread only posts back to the UI thread, where views are bound and themed. The activity
	 * check skips binding once onDestroy() has cleared the field.
	 */
	private void loadSettings() {
		new Thread() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (activity != null) {
							// bindViews must come first, because applyTheme dereferences
							// restoreAddButton and only bindViews assigns it.
							bindViews();
							applyTheme();
						}
					}
				});

			};
		}.start();

	}

	/**
	 * Looks up the root and title bar once and reuses them on later calls, such as the ones
	 * ActionBrodcastListener makes when the theme broadcast arrives. Every color, drawable and
	 * style comes from ThemeManager with the same second argument.
	 */
	private void applyTheme() {
		if (rootView == null)
			rootView = (RelativeLayout) getActivity().findViewById(R.id.rootview);

		if (titleBarView == null)
			titleBarView = (RelativeLayout) getActivity().findViewById(R.id.title_bar_view);

		titleBarView.setBackgroundColor(
				ThemeManager.getInstance().getActionBarColor(activity, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(activity, -1));

		// Needs restoreAddButton to be set, so this method must not run before the first
		// bindViews.
		restoreAddButton.setBackgroundDrawable(
				ThemeManager.getInstance().getButtonDrawable(activity, -1));
		restoreAddButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
	}

	private void bindViews() {

		actionReceiver = new ActionBrodcastListener();

		IntentFilter filter = new IntentFilter();
		// The receiver is registered for both actions, but ActionBrodcastListener acts only on the
		// theme action.
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		filter.addAction("vblocker.intent.action.settings.update");
		// The receiver is registered on the activity, and onDestroy() unregisters it through the same
		// activity reference.
		getActivity().registerReceiver(actionReceiver, filter);

		internationalCallValueText = (TextView) getActivity()
				.findViewById(R.id.internation_call_value_textview);
		internationalCallParent = getActivity().findViewById(R.id.internation_call_parent);
		confirmDialogCheckbox = (ImageView) getActivity().findViewById(R.id.confirm_dialog_cb_imageview);
		internationalSmsValueText = (TextView) getActivity().findViewById(R.id.internation_sms_value_textview);
		blockNumberText = (TextView)getActivity().findViewById(R.id.current_settings_block_number_textview);
		blockUnknownText = (TextView)getActivity().findViewById(R.id.current_settings_block_unknown_textview);
		blockAllNumberText = (TextView)getActivity().findViewById(R.id.current_settings_block_allnumber_textview);
		autoResponseCallText = (TextView)getActivity().findViewById(R.id.current_settings_auto_response_call_textview);
		blockSmsText = (TextView)getActivity().findViewById(R.id.current_settings_block_sms_textview);
		blockSmsUnknownText = (TextView)getActivity().findViewById(R.id.current_settings_block_sms_unknown_textview);
		blockAllSmsText = (TextView)getActivity().findViewById(R.id.current_settings_block_allsms_textview);
		autoResponseSmsText = (TextView)getActivity().findViewById(R.id.current_settings_auto_response_sms_textview);
		dateFormatText = (TextView)getActivity().findViewById(R.id.current_settings_date_format_textview);
		showNotificationText = (TextView)getActivity().findViewById(R.id.current_settings_show_notification_textview);
		soundText = (TextView)getActivity().findViewById(R.id.current_settings_sound_textview_textview);
		soundToneText = (TextView)getActivity().findViewById(R.id.current_settings_sound_tone_value_textview);
		vibrationText = (TextView)getActivity().findViewById(R.id.current_settings_vibration_textview_textview);
		confirmDialogText = (TextView)getActivity().findViewById(R.id.current_confirm_dialog_textview);
		
		restoreAddButton = (Button) getActivity().findViewById(R.id.restore_add_button);
		
		passwordHeaderLayout = (RelativeLayout) getActivity().findViewById(R.id.password_header_layout);
		autoResponseCallCheckbox = (ImageView) getActivity().findViewById(R.id.auto_response_call_cb_imageview);
		autoResponseSmsCheckbox = (ImageView) getActivity().findViewById(R.id.auto_response_sms_cb_imageview);
		autoResponseCallSubText = (TextView) getActivity().findViewById(R.id.auto_response_call_sub_textview);
		autoResponseSmsSubText = (TextView) getActivity().findViewById(R.id.auto_response_sms_sub_textview);
		soundToneValueText = (TextView) getActivity().findViewById(R.id.sound_tone_value_textview);
		dateFormatValueText = (TextView) getActivity().findViewById(R.id.date_format_value_textview);

		soundCheckbox = (ImageView) getActivity().findViewById(R.id.sound_cb_imageview);
		vibrationCheckbox = (ImageView) getActivity().findViewById(R.id.vibration_cb_imageview);
		showNotificationCheckbox = (ImageView) getActivity().findViewById(R.id.show_notification_cb_imageview);

		blockAllSmsCheckbox = (ImageView) getActivity().findViewById(R.id.block_allsms_cb_imageview);
		blockSmsCheckbox = (ImageView) getActivity().findViewById(R.id.block_sms_cb_imageview);
		blockAllNumberCheckbox = (ImageView) getActivity().findViewById(R.id.block_allnumber_cb_imageview);
		blockNumberCheckbox = (ImageView) getActivity().findViewById(R.id.block_number_cb_imageview);
		blockUnknownCheckbox = (ImageView) getActivity().findViewById(R.id.block_unknown_cb_imageview);
		blockSmsUnknownCheckbox = (ImageView) getActivity().findViewById(R.id.block_sms_unknown_cb_imageview);

		internationalCallCheckbox = (ImageView) getActivity().findViewById(R.id.internation_call_cb_imageview);
		internationalSmsCheckbox = (ImageView) getActivity().findViewById(R.id.internation_sms_cb_imageview);
		
		// Without a backup none of the views below are refreshed, and only the restore button
		// listener further down is set.
		if (settingsSource != null) {
			settings = settingsSource.getConfig();
			// Each FilterConfig flag is copied into the field of the setting beside it. With no
			// config the fields keep their current values, which are false on a fresh instance,
			// and the update calls below still run and show unchecked boxes.
			if (settings != null) {
				soundChecked = settings.isDraggable();
				vibrationChecked = settings.isExpandable();
				showNotificationChecked = settings.isCheckable();
				blockAllNumberChecked = settings.isReadOnly();
				blockAllSmsChecked = settings.isSelectable();
				blockNumberChecked = settings.isFocusable();
				blockSmsChecked = settings.isClickable();
				blockUnknownChecked = settings.isRequired();
				confirmDialogChecked = settings.isShowSubtitle();
				blockSmsUnknownChecked = settings.isMultiline();
				autoResponseCallChecked = settings.isEditable();
				autoResponseSmsChecked = settings.isVisible();
				internationalCallChecked = settings.isShowIcon();
				internationalSmsChecked = settings.isShowTitle();
			}
			// These calls only mirror the boolean fields into the images and texts; none of them
			// writes a preference.
			updateSoundCheckbox();
			updateVibrationCheckbox();
			updateShowNotificationCheckbox();
			updateBlockAllNumberCheckbox();
			updateBlockAllSmsCheckbox();
			updateBlockNumberCheckbox();
			updateBlockSmsCheckbox();
			updateBlockUnknownCheckbox();
			updateBlockSmsUnknownCheckbox();
			updateAutoResponseSmsText();
			updateAutoResponseCallText();
			updateAutoResponseSmsCheckbox();
			updateAutoResponseCallCheckbox();
			updateConfirmDialogCheckbox();
			// The date format and tone texts change only when the backup holds non-empty values;
			// otherwise the layout's text stays.
			updateDateAndSoundTexts();
			// Shows the live values beside the backup's, so the user can compare them before
			// restoring.
			updateCurrentSettingsText();
			// The international rows are filled only when isPremium3Purchased is true. Merging
			// here already writes the combined country lists into the preference store before any
			// restore is confirmed. The fields filled by the merge are what the revert methods use
			// to undo it.
			if(PreferenceStore.isPremium3Purchased(activity)){
				updateInternationalCallCheckbox();	
				mergeCallNumbers();
				// For example, a stored name list "A#B" is shown as "A,B". An empty value or the
				// literal string "null" clears the text.
				if (!TextUtils.isEmpty(PreferenceStore.getCountryName(activity))
						&& !PreferenceStore.getCountryName(activity).equals("null"))
					internationalCallValueText.setText(PreferenceStore.getCountryName(activity).replace("#", ","));
				else
					internationalCallValueText.setText("");
			}			
			if(PreferenceStore.isPremium3Purchased(activity)){
				updateInternationalSmsCheckbox();
				mergeSmsNumbers();
				if (!TextUtils.isEmpty(PreferenceStore.getCountryNameSms(activity))
						&& !PreferenceStore.getCountryNameSms(activity).equals("null"))
					internationalSmsValueText
							.setText(PreferenceStore.getCountryNameSms(activity).replace("#", ","));
				else
					internationalSmsValueText.setText("");	
			}		
		}

		// restoreRequested is set before saving, so the revert methods will not undo the merged
		// country lists afterwards.
		restoreAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restoreRequested = true;
				saveSettings();
			}
		});
	}
	
	/**
	 * Each label reads the live preference value, not the backup, and prefixes it with the
	 * current_settings string and a space. Booleans appear as "true" or "false", and the tone goes
	 * through toUpperWithUnderscoreSpace, the same as the backup's tone.
	 */
	private void updateCurrentSettingsText(){
		String prefix = getString(R.string.current_settings)+" ";
		blockNumberText.setText(prefix + String.valueOf(PreferenceStore.isBlockPrivateNumber(activity)));
		blockUnknownText.setText(prefix + String.valueOf(PreferenceStore.isBlockUnknownNumber(activity)));
		blockAllNumberText.setText(prefix + String.valueOf(PreferenceStore.isBlockAllNumber(activity)));
		autoResponseCallText.setText(prefix + String.valueOf(PreferenceStore.isAutoReplyCallSet(activity)));
		blockSmsText.setText(prefix + String.valueOf(PreferenceStore.isBlockPrivateSms(activity)));
		blockSmsUnknownText.setText(prefix + String.valueOf(PreferenceStore.isBlockUnknownSms(activity)));
		blockAllSmsText.setText(prefix + String.valueOf(PreferenceStore.isBlockAllSms(activity)));
		autoResponseSmsText.setText(prefix + String.valueOf(PreferenceStore.isAutoReplySmsSet(activity)));
		dateFormatText.setText(prefix + PreferenceStore.getDateFormat(activity));
		showNotificationText.setText(prefix + String.valueOf(PreferenceStore.isShowNotification(activity)));
		soundText.setText(prefix + String.valueOf(PreferenceStore.isSound(activity)));
		soundToneText.setText(prefix +VBlockerUtils.toUpperWithUnderscoreSpace(activity,PreferenceStore.getNotificationTone(activity)));
		vibrationText.setText(prefix + String.valueOf(PreferenceStore.isVibration(activity)));
		confirmDialogText.setText(prefix + String.valueOf(PreferenceStore.isConfirmDialog(activity)));
	}

	/**
	 * Fills the date format and tone from the backup. The tone label is shown through
	 * toUpperWithUnderscoreSpace, while saveSettings stores it lowercased with spaces turned into
	 * underscores.
	 */
	private void updateDateAndSoundTexts() {
		if (settings != null) {
			if (!TextUtils.isEmpty(settings.getTooltip()))
				dateFormatValueText.setText(settings.getTooltip());
			if (!TextUtils.isEmpty(settings.getLabel()))
				soundToneValueText
						.setText(VBlockerUtils.toUpperWithUnderscoreSpace(activity, settings.getLabel()));
		}
	}

	/**
	 * Shows the backup's SMS auto reply text from getSuffix, and falls back to the
	 * auto_response_call_desc string when that text is empty. It does nothing without a backup
	 * config.
	 */
	private void updateAutoResponseSmsText() {
		if (settings != null) {
			String text = settings.getSuffix();
			if (!TextUtils.isEmpty(text))
				autoResponseSmsSubText.setText(text);
			else {
				autoResponseSmsSubText.setText(activity.getString(R.string.auto_response_call_desc));
			}
		}
	}

	/**
	 * The same as updateAutoResponseSmsText, but for calls, reading getPrefix.
	 */
	private void updateAutoResponseCallText() {
		if (settings != null) {
			String text = settings.getPrefix();
			if (!TextUtils.isEmpty(text))
				autoResponseCallSubText.setText(text);
			else {
				autoResponseCallSubText.setText(activity.getString(R.string.auto_response_call_desc));
			}
		}
	}

	/**
	 * Tries the store app's market scheme first. When no activity handles it, the
	 * ActivityNotFoundException makes it open the web page instead.
	 */
	private void openDeveloperPage() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:SampleDeveloper"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper&hl=en")));
		}
	}

	/**
	 * Uses the same fallback as openDeveloperPage, and builds both addresses from this app's
	 * package name.
	 */
	private void openAppReviewPage() {
		try {
			final String appPackageName = activity.getPackageName();
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
					+ activity.getPackageName())));
		}
	}

	/**
	 * Wraps the send intent in the system chooser, so the user picks which app sends the
	 * plain-text subject and body.
	 */
	private void shareText(String subject, String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
	}

	/**
	 * Only RESULT_OK results are handled. Each request code matches a startActivityForResult call
	 * in this class: 105 is the date format, 501 and 503 are the two password screens, 504 is the
	 * tone, 706 is the call countries and 1000 is the SMS countries.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (105 == requestCode) {
				// Shows the stored date format picked on the chooser, which replaces the backup's
				// value in the view only.
				dateFormatValueText.setText(PreferenceStore.getDateFormat(activity));
			} else if (501 == requestCode) {
				// Both password codes mark a password as set and differ only in the toast shown.
				VBlockerUtils.showToast(activity, getString(R.string.password_enabled));
				PreferenceStore.setIsPasswordSet(activity, true);
			} else if (503 == requestCode) {
				VBlockerUtils.showToast(activity, getString(R.string.password_change));
				PreferenceStore.setIsPasswordSet(activity, true);
			} else if (504 == requestCode) {
				soundToneValueText.setText(
						VBlockerUtils.toUpperWithUnderscoreSpace(activity, PreferenceStore.getNotificationTone(activity)));
			} else if (706 == requestCode) {
				// If the chooser left no country name, the flag is turned off and written straight
				// to the preference store. Otherwise only the field is set, and saveSettings
				// writes it later.
				if (TextUtils.isEmpty(PreferenceStore.getCountryName(activity))) {
					internationalCallChecked = false;
					PreferenceStore.setInternationBlocking(activity, internationalCallChecked);
				} else {
					internationalCallChecked = true;
					updateInternationalCallCheckbox();
				}
				if (!TextUtils.isEmpty(PreferenceStore.getCountryName(activity)))
					internationalCallValueText.setText(PreferenceStore.getCountryName(activity).replace("#", ","));
				else
					internationalCallValueText.setText("");
				updateInternationalCallCheckbox();
			}

			else if (1000 == requestCode) {
				// The SMS counterpart of the 706 branch: an empty name list turns the flag off in
				// the store at once, while a non-empty one only checks the field.
				if (TextUtils.isEmpty(PreferenceStore.getCountryNameSms(activity))) {
					internationalSmsChecked = false;
					PreferenceStore.setInternationSmsBlocking(activity, internationalSmsChecked);
				} else {
					internationalSmsChecked = true;
				}
				if (!TextUtils.isEmpty(PreferenceStore.getCountryNameSms(activity))
						&& !PreferenceStore.getCountryNameSms(activity).equalsIgnoreCase("null"))
					internationalSmsValueText
							.setText(PreferenceStore.getCountryNameSms(activity).replace("#", ","));
				else
					internationalSmsValueText.setText("");
				updateInternationalSmsCheckbox();
			}
		}
	}

	/**
	 * View click event handler are defined here based on view id
	 * 
	 * @param v
	 *            clicked view
	 */
	public void viewClickHandler(View v) {
		// Toggles here change only fields and images. Nothing reaches the preference store until
		// saveSettings runs, either from the done icon or from the restore button.
		switch (v.getId()) {

			// Unlike the restore button, this path leaves restoreRequested false, so the revert
			// methods still act afterwards.
			case R.id.done_imageview: {
				saveSettings();
			}
				break;
				
			case R.id.block_number_layout: {
				toggleBlockNumber();
				animateCheckbox(R.id.block_number_cb_imageview);
				blockMode = 1;
			}
				break;
			case R.id.block_unknown_layout: {
				toggleBlockUnknown();
				animateCheckbox(R.id.block_unknown_cb_imageview);
				blockMode = 2;
			}
				break;
			case R.id.block_allnumber_layout: {
				toggleBlockAllNumber();
				animateCheckbox(R.id.block_allnumber_cb_imageview);
				blockMode = 3;
			}
				break;
			// Tapping the row or either of its texts edits the reply text. Only the checkbox image
			// toggles the flag.
			case R.id.auto_response_call_layout:
			case R.id.auto_response_call_textview:
			case R.id.auto_response_call_sub_textview: {
				showAutoReplyDialog(getString(R.string.auto_response_call),
						getString(R.string.auto_response_call_desc), getString(R.string.ok),
						getString(R.string.cancel), false, true);
			}
				break;

			case R.id.auto_response_call_cb_imageview: {
				// The auto reply flags need isPremium1Purchased. Otherwise the premium screen
				// opens and the field stays unchanged.
				if (PreferenceStore.isPremium1Purchased(activity)) {
					toggleAutoResponseCall();
					animateCheckbox(R.id.auto_response_call_cb_imageview);
				} else {
					VBlockerUtils.openPremium(activity);
				}
			}
				break;
			case R.id.internation_call_cb_imageview: {
				if (PreferenceStore.isPremium3Purchased(activity)) {
					// When no country code is stored, the chooser opens instead of toggling.
					// onActivityResult then sets the flag from what was chosen under 706.
					if (TextUtils.isEmpty(PreferenceStore.getCountryCode(activity))) {
						Intent openCountries = new Intent(activity, ChooseCountryCodeActivity.class);
						openCountries.putExtra("international_call", true);
						startActivityForResult(openCountries, 706);
					} else {
						toggleInternationalCall();
						animateCheckbox(R.id.internation_call_cb_imageview);
					}
				} else {
					VBlockerUtils.openPremium(activity);
				}

			}
				break;

			// Tapping the row always opens the chooser for premium users, even when countries are
			// already stored.
			case R.id.internation_call_layout: {
				if (PreferenceStore.isPremium3Purchased(activity)) {
					Intent openCountries = new Intent(activity, ChooseCountryCodeActivity.class);
					openCountries.putExtra("international_call", true);
					startActivityForResult(openCountries, 706);
				} else {
					VBlockerUtils.openPremium(activity);
				}

			}
				break;

			// The result comes back as 105 and only refreshes the shown date format.
			case R.id.date_format_layout: {
				Intent openChooseDateFormat = new Intent(activity, ChooseDateFormatActivity.class);
				startActivityForResult(openChooseDateFormat, 105);
			}
				break;

			case R.id.more_header_layout: {
				openDeveloperPage();
			}
				break;

			case R.id.review_header_layout: {
				openAppReviewPage();
			}
				break;

			case R.id.show_notification_layout: {
				toggleShowNotification();
				animateCheckbox(R.id.show_notification_cb_imageview);
			}
				break;

			case R.id.sound_layout: {
				toggleSound();
				animateCheckbox(R.id.sound_cb_imageview);
			}
				break;

			case R.id.sound_tone_layout: {
				Intent openNotificationTone = new Intent(activity, NotificationToneActivity.class);
				startActivityForResult(openNotificationTone, 504);
			}
				break;
			case R.id.vibration_layout: {
				toggleVibration();
				animateCheckbox(R.id.vibration_cb_imageview);
			}
				break;
			case R.id.confirm_dialog_layout:{
				toggleConfirmDialog();
				animateCheckbox(R.id.confirm_dialog_cb_imageview);
			}break;

			// Opens the password choice dialog only for isPremium1Purchased users. Its rows start
			// PasswordActivity with result codes 501 and 503.
			case R.id.password_header_layout: {
				if (PreferenceStore.isPremium1Purchased(activity)) {
					showPasswordDialog(getString(R.string.password_protection), null, getString(R.string.ok),
							getString(R.string.cancel), false);
				} else {
					VBlockerUtils.openPremium(activity);
				}
			}
				break;

			// Starts RestoreBackUpActivity without asking for a result, so nothing in this
			// fragment refreshes when it closes.
			case R.id.backup_restore_layout: {
				if (PreferenceStore.isPremium1Purchased(activity)) {
					Intent openRestore = new Intent(activity, RestoreBackUpActivity.class);
					startActivity((openRestore));
				} else {
					VBlockerUtils.openPremium(activity);
				}
			}
				break;

			case R.id.block_sms_layout: {
				toggleBlockSms();
				animateCheckbox(R.id.block_sms_cb_imageview);
				blockMode = 4;
			}
				break;
			case R.id.block_sms_unknown_layout: {
				toggleBlockSmsUnknown();
				animateCheckbox(R.id.block_sms_unknown_cb_imageview);
			}
				break;

			case R.id.block_allsms_layout: {
				toggleBlockAllSms();
				animateCheckbox(R.id.block_allsms_cb_imageview);
				blockMode = 5;
			}
				break;

			case R.id.auto_response_sms_layout:
			case R.id.auto_response_sms_textview:
			case R.id.auto_response_sms_sub_textview: {
				showAutoReplyDialog(getString(R.string.auto_response_call),
						getString(R.string.auto_response_call_desc), getString(R.string.ok),
						getString(R.string.cancel), false, false);
			}
				break;

			case R.id.auto_response_sms_cb_imageview: {
				if (PreferenceStore.isPremium1Purchased(activity)) {
					toggleAutoResponseSms();
					animateCheckbox(R.id.auto_response_sms_cb_imageview);
				} else {
					VBlockerUtils.openPremium(activity);
				}
			}
				break;
			// The SMS counterpart of the call checkbox, with code 1000. Non-premium users reach
			// the premium screen with the "international_scroll" flag.
			case R.id.internation_sms_cb_imageview: {
				if (PreferenceStore.isPremium3Purchased(activity)) {
					if (TextUtils.isEmpty(PreferenceStore.getCountryCodeSms(activity))) {
						Intent openCountries = new Intent(activity, ChooseCountryCodeActivity.class);
						openCountries.putExtra("international_sms", true);
						startActivityForResult(openCountries, 1000);
					} else {
						toggleInternationalSms();
						animateCheckbox(R.id.internation_sms_cb_imageview);
					}
				} else {
					VBlockerUtils.openPremiumWithFlag(activity, "international_scroll");
				}
			}
				break;

			case R.id.internation_sms_layout: {
				if (PreferenceStore.isPremium3Purchased(activity)) {
					Intent openCountries = new Intent(activity, ChooseCountryCodeActivity.class);
					openCountries.putExtra("international_sms", true);
					startActivityForResult(openCountries, 1000);
				} else {
					VBlockerUtils.openPremiumWithFlag(activity, "international_scroll");
				}

			}
				break;

			// Shares the play store URL that BlockerApplication provides, using the share_subject
			// string as the subject.
			case R.id.share_header_layout: {
				shareText(getString(R.string.share_subject), BlockerApplication.getPlayStoreUrl());
			}
				break;

			default:
				break;
		}
	}

	/**
	 * Each toggle method flips its field and redraws the matching image. The update method on its
	 * own is used when the field is set from outside, as in bindViews and onActivityResult.
	 */
	private void toggleInternationalCall() {
		internationalCallChecked = !internationalCallChecked;
		updateInternationalCallCheckbox();
	}

	private void updateInternationalCallCheckbox() {
		if (internationalCallChecked) {
			internationalCallCheckbox.setBackgroundResource(R.drawable.cb_checked);

		} else {
			internationalCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}

	}

	private void toggleInternationalSms() {
		internationalSmsChecked = !internationalSmsChecked;
		updateInternationalSmsCheckbox();
	}

	private void updateInternationalSmsCheckbox() {
		if (internationalSmsChecked) {
			internationalSmsCheckbox.setBackgroundResource(R.drawable.cb_checked);

		} else {
			internationalSmsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);

		}

	}

	/**
	 * Builds a themed, full-screen translucent dialog, prefilled with the stored call or SMS reply
	 * chosen by isCall. showSingleButton hides the cancel button. OK saves the trimmed text, so "
	 * hi  " is stored as "hi". When the text is empty or only spaces, OK stores the
	 * auto_response_call_desc string instead, then refreshes the matching sub text.
	 */
	private void showAutoReplyDialog(String title, String message, String okButtonText,
			String cancelButtonText, boolean showSingleButton, final boolean isCall) {
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View appInfoDilog = inflater.inflate(R.layout.autoreply_dialog_view, null);

		RelativeLayout titleBarView = (RelativeLayout) appInfoDilog.findViewById(R.id.title_bar_view);

		appInfoDilog.findViewById(R.id.contents_view)
				.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));
		
		Button okButton = (Button) appInfoDilog.findViewById(R.id.ok_button);
		Button cancelButton = (Button) appInfoDilog.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(
				ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		cancelButton.setBackgroundDrawable(
				ThemeManager.getInstance().getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		TextView titleTextView = (TextView) appInfoDilog.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) appInfoDilog.findViewById(R.id.message_textview);

		final EditText autoReplyTextView = (EditText) appInfoDilog
				.findViewById(R.id.number_edittext);

		// Dismissing the old dialog first keeps a single dialog referenced. The listeners below
		// reach the dialog through this field.
		if (autoReplyDialog != null) {
			autoReplyDialog.dismiss();
			autoReplyDialog = null;
		}
		autoReplyDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		autoReplyDialog.setContentView(appInfoDilog);
		// Touches outside do not close it; only the two buttons dismiss it.
		autoReplyDialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if (isCall)
			autoReplyTextView.setText(PreferenceStore.getAutoReplyCall(activity));
		else
			autoReplyTextView.setText(PreferenceStore.getAutoReplySms(activity));

		if (showSingleButton) {
			okButton.setText(okButtonText);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okButtonText);
			cancelButton.setText(cancelButtonText);
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String text = autoReplyTextView.getText().toString().trim();
				if (isCall) {
					if (!TextUtils.isEmpty(text))
						PreferenceStore.setAutoReplyCall(activity, text);
					else
						PreferenceStore.setAutoReplyCall(activity,
								activity.getString(R.string.auto_response_call_desc));
					updateAutoResponseCallText();
				} else {
					if (!TextUtils.isEmpty(text))
						PreferenceStore.setAutoReplySms(activity, text);
					else
						PreferenceStore.setAutoReplySms(activity,
								activity.getString(R.string.auto_response_call_desc));
					updateAutoResponseSmsText();
				}
				autoReplyDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoReplyDialog.dismiss();
			}
		});
		autoReplyDialog.show();
	}

	/**
	 * Plays the Landing animation for 700 ms after a 100 ms delay on the view with the given id,
	 * which is looked up through the activity.
	 */
	private void animateCheckbox(int id) {
		YoYo.with(Techniques.Landing).duration(700L).delay(100L)
				.playOn(getActivity().findViewById(id));
	}

	/**
	 * The flags are written whether or not a backup config exists. Batch size, tone, date format
	 * and the international settings are written only when one does.
	 */
	private void saveSettings() {


		PreferenceStore.setBlockUnknownNumber(activity, blockUnknownChecked);
		PreferenceStore.setSound(activity, soundChecked);
		PreferenceStore.setVibration(activity, vibrationChecked);
		PreferenceStore.setShowNotification(activity, showNotificationChecked);
		PreferenceStore.setBlockAllSms(activity, blockAllSmsChecked);
		PreferenceStore.setBlockAllNumber(activity, blockAllNumberChecked);
		PreferenceStore.setBlockPrivateSms(activity, blockSmsChecked);
		PreferenceStore.setBlockPrivateNumber(activity, blockNumberChecked);
		PreferenceStore.setBlockUnknownSms(activity, blockSmsUnknownChecked);
		PreferenceStore.setIsAutoReplySmsSet(activity, autoResponseSmsChecked);
		PreferenceStore.setIsAutoReplyCallSet(activity, autoResponseCallChecked);
		PreferenceStore.setSpamSmsStatus(activity, spamSmsStatus);
		PreferenceStore.setConfirmDialog(activity, confirmDialogChecked);
		if (settings != null) {
			// The tone position comes from getMaxItems. getLabel is dereferenced without a check,
			// so it must be non-null whenever a config exists. A label such as "Soft Bell" is
			// stored as "soft_bell".
			PreferenceStore.setNotificationTonePosition(activity, settings.getMaxItems());
			PreferenceStore.setNotificationTone(activity,
					settings.getLabel().toLowerCase().replace(" ", "_"));
			// An empty backup date format keeps the stored one.
			if (!TextUtils.isEmpty(settings.getTooltip()))
				PreferenceStore.setDateFormat(activity, settings.getTooltip());
			PreferenceStore.setInternationBlocking(activity, internationalCallChecked);
			PreferenceStore.setInternationSmsBlocking(activity, internationalSmsChecked);
			// Merging again also refreshes the copies that the revert methods would write back.
			mergeCallNumbers();
			mergeSmsNumbers();
		}
		// Runs after all the preference writes above. RestoreTask then applies the block flags to
		// the database in the background.
		CallSmsBlocker.getInstance().loadSettings(activity);
		new RestoreTask().execute2();
	}

	/**
	 * Puts back the call country lists saved before merging, unless the restore was confirmed.
	 */
	public void revertCallCountries() {
		// Requires isPremium3Purchased, the same condition under which bindViews merged the lists.
		if (PreferenceStore.isPremium3Purchased(activity) && !restoreRequested) {
			PreferenceStore.setCountryCode(activity,
					VBlockerUtils.joinWithComma(blockedCallNumbers));
			PreferenceStore.setCountryName(activity,
					VBlockerUtils.joinWithComma(blockedCallNumbersSaved));
		}
	}

	/**
	 * Puts back the SMS country lists saved before merging, unless the restore was confirmed.
	 */
	public void revertSmsCountries() {
		// Guarded the same way as revertCallCountries. It writes the SMS codes and names kept by
		// mergeSmsNumbers.
		if (PreferenceStore.isPremium3Purchased(activity) && !restoreRequested) {
			PreferenceStore.setCountryCodeSms(activity,
					VBlockerUtils.joinWithComma(blockedSmsNumbers));
			PreferenceStore.setCountryNameSms(activity,
					VBlockerUtils.joinWithComma(blockedSmsNumbersSaved));
		}
	}

	/**
	 * Merges the stored call country codes with the backup's getHeader list, and the stored names
	 * with its getFooter list. It then removes duplicates and writes each list back. For example,
	 * stored codes "1,44" and header "44,91" give [1,44,44,91], which becomes the set {1,44,91} in
	 * HashSet order. The written order can therefore differ from the input. A list is written only
	 * when the store or the backup supplied something for it.
	 */
	private void mergeCallNumbers() {
		// These locals shadow the fields. The fields are set from separate splitByComma calls, not
		// from these locals, which receive the backup entries.
		ArrayList<String> blockedCallNumbers = null;
		ArrayList<String> blockedCallNumberSaved = null;
		String oldNumbers = PreferenceStore.getCountryCode(activity);
		String oldNumbers2 = PreferenceStore.getCountryName(activity);
		// The fields are assigned only when the stored value is non-empty. Otherwise they keep
		// whatever an earlier call left, which is null at first.
		if (!TextUtils.isEmpty(oldNumbers)) {
			blockedCallNumbers = VBlockerUtils.splitByComma(oldNumbers);
			this.blockedCallNumbers = VBlockerUtils.splitByComma(oldNumbers);
		}
		if (!TextUtils.isEmpty(oldNumbers2)) {
			blockedCallNumberSaved = VBlockerUtils.splitByComma(oldNumbers2);
			blockedCallNumbersSaved = VBlockerUtils.splitByComma(oldNumbers2);
		}
		if (settings != null && !TextUtils.isEmpty(settings.getHeader())) {
			if (null == blockedCallNumbers)
				blockedCallNumbers = new ArrayList<String>();
			blockedCallNumbers.addAll(VBlockerUtils.splitByComma(settings.getHeader()));
		}
		if (settings != null && !TextUtils.isEmpty(settings.getFooter())) {
			if (null == blockedCallNumberSaved)
				blockedCallNumberSaved = new ArrayList<String>();
			blockedCallNumberSaved.addAll(VBlockerUtils.splitByComma(settings.getFooter()));
		}
		// A HashSet drops duplicates but does not keep order. The list is refilled from the set
		// before joining.
		if (blockedCallNumbers != null) {
			HashSet<String> set = new HashSet<String>();
			set.addAll(blockedCallNumbers);
			blockedCallNumbers.clear();
			blockedCallNumbers.addAll(set);
			PreferenceStore.setCountryCode(activity, VBlockerUtils.joinWithComma(blockedCallNumbers));
		}
		if (blockedCallNumberSaved != null) {
			HashSet<String> set2 = new HashSet<String>();
			set2.addAll(blockedCallNumberSaved);
			blockedCallNumberSaved.clear();
			blockedCallNumberSaved.addAll(set2);
			PreferenceStore.setCountryName(activity, VBlockerUtils.joinWithComma(blockedCallNumberSaved));
		}
	}

	/**
	 * Same merge as mergeCallNumbers, for the SMS lists. Codes come from getPrimaryText and names from
	 * getSecondaryText.
	 */
	private void mergeSmsNumbers() {
		// As in mergeCallNumbers, the fields get their own splits, separate from the locals that
		// take the backup entries.
		ArrayList<String> blockedSmsNumbers = null;
		ArrayList<String> blockedSmsNumberSaved = null;
		String oldSms = PreferenceStore.getCountryCodeSms(activity);
		String oldSms2 = PreferenceStore.getCountryNameSms(activity);
		if (!TextUtils.isEmpty(oldSms)) {
			blockedSmsNumbers = VBlockerUtils.splitByComma(oldSms);
			this.blockedSmsNumbers = VBlockerUtils.splitByComma(oldSms);
		}
		if (!TextUtils.isEmpty(oldSms2)) {
			blockedSmsNumberSaved = VBlockerUtils.splitByComma(oldSms2);
			blockedSmsNumbersSaved = VBlockerUtils.splitByComma(oldSms2);
		}
		if (settings != null && !TextUtils.isEmpty(settings.getPrimaryText())) {
			if (null == blockedSmsNumbers)
				blockedSmsNumbers = new ArrayList<String>();
			blockedSmsNumbers.addAll(VBlockerUtils.splitByComma(settings.getPrimaryText()));
		}
		if (settings != null && !TextUtils.isEmpty(settings.getSecondaryText())) {
			if (null == blockedSmsNumberSaved)
				blockedSmsNumberSaved = new ArrayList<String>();
			blockedSmsNumberSaved.addAll(VBlockerUtils.splitByComma(settings.getSecondaryText()));
		}
		// Deduplicated through a HashSet the same way as the call lists, so the order of the
		// written list is not preserved.
		if (blockedSmsNumbers != null) {
			HashSet<String> set = new HashSet<String>();
			set.addAll(blockedSmsNumbers);
			blockedSmsNumbers.clear();
			blockedSmsNumbers.addAll(set);
			PreferenceStore.setCountryCodeSms(activity,
					VBlockerUtils.joinWithComma(blockedSmsNumbers));
		}
		if (blockedSmsNumberSaved != null) {
			HashSet<String> set2 = new HashSet<String>();
			set2.addAll(blockedSmsNumberSaved);
			blockedSmsNumberSaved.clear();
			blockedSmsNumberSaved.addAll(set2);
			PreferenceStore.setCountryNameSms(activity,
					VBlockerUtils.joinWithComma(blockedSmsNumberSaved));
		}
	}

	private void toggleBlockSmsUnknown() {
		blockSmsUnknownChecked = !blockSmsUnknownChecked;
		updateBlockSmsUnknownCheckbox();
	}

	private void updateBlockSmsUnknownCheckbox() {
		if (blockSmsUnknownChecked) {
			blockSmsUnknownCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockSmsUnknownCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleBlockUnknown() {
		blockUnknownChecked = !blockUnknownChecked;
		updateBlockUnknownCheckbox();
	}

	private void updateBlockUnknownCheckbox() {
		if (blockUnknownChecked) {
			blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleConfirmDialog() {
		confirmDialogChecked = !confirmDialogChecked;
		updateConfirmDialogCheckbox();
	}

	private void updateConfirmDialogCheckbox() {
		if (confirmDialogChecked) {
			confirmDialogCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			confirmDialogCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleSound() {
		soundChecked = !soundChecked;
		updateSoundCheckbox();
	}

	private void toggleVibration() {
		vibrationChecked = !vibrationChecked;
		updateVibrationCheckbox();
	}

	private void toggleAutoResponseSms() {
		autoResponseSmsChecked = !autoResponseSmsChecked;
		updateAutoResponseSmsCheckbox();
	}

	private void toggleAutoResponseCall() {
		autoResponseCallChecked = !autoResponseCallChecked;
		updateAutoResponseCallCheckbox();
	}

	private void updateAutoResponseSmsCheckbox() {
		if (autoResponseSmsChecked) {
			autoResponseSmsCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			autoResponseSmsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void updateAutoResponseCallCheckbox() {
		if (autoResponseCallChecked) {
			autoResponseCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			autoResponseCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void updateSoundCheckbox() {
		if (soundChecked) {
			soundCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			soundCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void updateVibrationCheckbox() {
		if (vibrationChecked) {
			vibrationCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			vibrationCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleShowNotification() {
		showNotificationChecked = !showNotificationChecked;
		updateShowNotificationCheckbox();
	}

	private void updateShowNotificationCheckbox() {
		if (showNotificationChecked) {
			showNotificationCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			showNotificationCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleBlockAllSms() {
		blockAllSmsChecked = !blockAllSmsChecked;
		updateBlockAllSmsCheckbox();
	}


	private void updateBlockAllSmsCheckbox() {
		if (blockAllSmsChecked) {
			blockAllSmsCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockAllSmsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleBlockSms() {
		blockSmsChecked = !blockSmsChecked;
		updateBlockSmsCheckbox();
	}


	private void updateBlockSmsCheckbox() {
		if (blockSmsChecked) {
			blockSmsCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockSmsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void toggleBlockAllNumber() {
		blockAllNumberChecked = !blockAllNumberChecked;
		updateBlockAllNumberCheckbox();
	}

	private void updateBlockAllNumberCheckbox() {
		if (blockAllNumberChecked) {
			blockAllNumberCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockAllNumberCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}

	}

	private void toggleBlockNumber() {
		blockNumberChecked = !blockNumberChecked;
		updateBlockNumberCheckbox();
	}

	private void updateBlockNumberCheckbox() {
		if (blockNumberChecked) {
			blockNumberCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			blockNumberCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	/**
	 * Offers two rows: choosing a password starts PasswordActivity with type 0 and code 501, and
	 * changing it starts it with type 2 and code 503. Each row dismisses the dialog before
	 * starting the screen. onActivityResult marks the password as set on RESULT_OK.
	 */
	private void showPasswordDialog(String title, String message, String okButtonText,
			String cancelButtonText, boolean showSingleButton) {
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View appInfoDilog = inflater.inflate(R.layout.password_custom_dialog, null);

		RelativeLayout titleBarView = (RelativeLayout) appInfoDilog.findViewById(R.id.title_bar_view);
		appInfoDilog.findViewById(R.id.contents_view)
		.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(activity, -1));

		TextView titleTextView = (TextView) appInfoDilog.findViewById(R.id.title_textview);

		LinearLayout chosePassword = (LinearLayout) appInfoDilog
				.findViewById(R.id.choose_password_layout);
		LinearLayout changePassword = (LinearLayout) appInfoDilog
				.findViewById(R.id.change_password_layout);

		// Replaces any earlier dialog, so the row listeners always dismiss the one now shown.
		if (passwordDialog != null) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}
		passwordDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		passwordDialog.setContentView(appInfoDilog);
		passwordDialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);

		chosePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				Intent openPasswordActivity = new Intent(activity, PasswordActivity.class);
				openPasswordActivity.putExtra("type", 0);
				startActivityForResult(openPasswordActivity, 501);
			}
		});
		changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				Intent openPasswordActivity = new Intent(activity, PasswordActivity.class);
				openPasswordActivity.putExtra("type", 2);
				startActivityForResult(openPasswordActivity, 503);
			}
		});
		passwordDialog.show();
	}

	/**
	 * Registered in bindViews and unregistered in onDestroy().
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		/**
		 * Reapplies the theme when the theme broadcast arrives. Any other action, including the
		 * settings update this fragment also registers for, is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
		}
	}

	@Override
	public void onDestroy() {
		// All cleanup, including super.onDestroy(), runs only when activity is set. Clearing activity
		// makes the loadSettings runnable and RestoreTask's onPostExecute skip their work.
		if (activity != null) {
			// The dialogs were created on the activity, so they are closed here while the
			// reference still exists.
			if (autoReplyDialog != null) {
				autoReplyDialog.dismiss();
				autoReplyDialog = null;
			}
			if (passwordDialog != null) {
				passwordDialog.dismiss();
				passwordDialog = null;
			}

			if (actionReceiver != null) {
				activity.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}

			autoResponseCallCheckbox = null;
			autoResponseSmsCheckbox = null;
			vibrationCheckbox = null;
			showNotificationCheckbox = null;
			blockAllSmsCheckbox = null;
			blockSmsCheckbox = null;
			blockAllNumberCheckbox = null;
			blockNumberCheckbox = null;
			activity = null;
			super.onDestroy();
		}
	}

	/**
	 * Started with execute2 by saveSettings. It shows a progress dialog, pushes the call and SMS
	 * block flags into the database off the UI thread, then reinitializes blocking, broadcasts the
	 * settings update and shows the success toast.
	 */
	public class RestoreTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(activity, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// For calls, the two blocks call updateAllCallBlockStatus with true when either
				// flag is set and with false when neither is. For example, with blockNumberChecked
				// false and blockAllNumberChecked true, the first block skips both branches and
				// the second passes true. Both flags true pass true twice, and both false pass
				// false twice. The SMS pair below works the same way.
				if (blockNumberChecked) {
					BlockerDao.updateAllCallBlockStatus(activity, blockNumberChecked);
				} else if (!blockAllNumberChecked) {
					BlockerDao.updateAllCallBlockStatus(activity, false);
				}

				if (blockAllNumberChecked) {
					BlockerDao.updateAllCallBlockStatus(activity, blockAllNumberChecked);
				} else if (!blockNumberChecked) {
					BlockerDao.updateAllCallBlockStatus(activity, false);
				}

				if (blockSmsChecked) {
					BlockerDao.updateAllSmsBlockStatus(activity, blockSmsChecked);
				} else if (!blockAllSmsChecked) {
					BlockerDao.updateAllSmsBlockStatus(activity, false);
				}

				if (blockAllSmsChecked) {
					BlockerDao.updateAllSmsBlockStatus(activity, blockAllSmsChecked);
				} else if (!blockSmsChecked) {
					BlockerDao.updateAllSmsBlockStatus(activity, false);
				}
			} catch (Exception e) {
				// Any exception stops the remaining updates and makes the result false.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Post Async task, update the UI result
		 * 
		 * @param result
		 *            result of async task operation
		 */
		@Override
		protected void onPostExecute2(Boolean result) {
			// onDestroy() clears activity. A task that finishes after that skips reinitializing, the
			// broadcast and the toast.
			if (activity != null) {
				// BlockingManager is reinitialized after the database changes. The broadcast then
				// tells registered receivers that the settings changed.
				BlockingManager.getInstance().initialize(activity);
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				activity.sendBroadcast(new Intent("vblocker.intent.action.settings.update"));
				VBlockerUtils.showToast(activity, getString( R.string.restore_success_message));
			}

		}
	}

}
