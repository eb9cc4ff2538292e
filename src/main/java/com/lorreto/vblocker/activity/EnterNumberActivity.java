/*
 * Collects a phone number and country for the user's profile, then sends it to verification,
 * returns the unchanged profile, or saves the profile and moves on. onCreate reads the screen_flow
 * and user_item extras and binds views. It then posts country loading to the UI thread, which
 * fills the country lists, picks a default country and creates a fresh profile when none was
 * passed in. Next validates the number, offers three SMS number formats, then shows a confirmation
 * whose OK button either returns the profile as it is or launches VerifyUserActivity, whose result
 * is copied into this activity's own result. The fields selectedCode, selectedCountry and
 * phoneNumber are written by the picker, the default selection and validation, and read by every
 * later step.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.CountryList;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class EnterNumberActivity extends Activity {

	/**
	 * Static, so one slot is shared by all instances of this activity; showVerifyDialog resets and
	 * assigns it, and onDestroy clears it.
	 */
	private static AlertDialog dialog;

	/**
	 * -1 leaves no row checked in the country picker until selectDefaultCountry finds a matching
	 * code.
	 */
	private int selectedIndex = -1;

	private FancyButton skipButton, nextButton;
	private TextView headingView;
	private EditText locationEditText, numberEditText;

	/**
	 * phoneNumber holds the trimmed text from the last validatePhoneNumber call and stays empty
	 * until Next is first tapped.
	 */
	private String selectedCode, selectedCountry, selectedLabel, currentName,
			currentCode, phoneNumber = "";

	private ArrayList<String> countryNames, countryCodes, countryLabels;

	private Context context;

	/**
	 * 1 when no extras arrive; 2 makes Skip simply finish. The value is forwarded unchanged to
	 * VerifyUserActivity.
	 */
	private int screenFlow;

	/**
	 * Either the profile passed in by the caller or one built by createUserItem once the countries
	 * are loaded.
	 */
	private UserProfile userItem;

	private SaveUserTask saveTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_number_layout);
		
		// Reports cancellation by default, so leaving by back or by Skip in flow 2 returns
		// RESULT_CANCELED; only the OK paths overwrite it.
		setResult(RESULT_CANCELED);
		
		context = EnterNumberActivity.this;

		Bundle bundle = getIntent().getExtras();

		screenFlow = 1;

		if (bundle != null) {
			// If extras exist but lack screen_flow, Bundle.getInt yields 0, which acts like flow 1
			// for the Skip button.
			screenFlow = bundle.getInt("screen_flow");
			userItem = (UserProfile) bundle.getSerializable("user_item");
		}

		bindViews();

		loadCountriesAsync();
	}

	private void bindViews() {
		headingView = (TextView) findViewById(R.id.screen_heading);

		nextButton = (FancyButton) findViewById(R.id.next_button);
		skipButton = (FancyButton) findViewById(R.id.skip_button);

		locationEditText = (EditText) findViewById(R.id.user_location_edittext);
		numberEditText = (EditText) findViewById(R.id.user_number_edittext);

		String headingText = String.format(getString(R.string.sms_verify_msg),
				getString(R.string.app_name));
		headingView.setText(headingText);

		if (userItem != null) {
			if (!TextUtils.isEmpty(userItem.getMobileNumber()))
				numberEditText.setText(userItem.getMobileNumber());
		}

		locationEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCountryPicker();
			}

		});

		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flow 2 finishes with the RESULT_CANCELED set in onCreate; any other flow stores
				// the current profile, and the save task then opens HowToUseActivity.
				if (screenFlow == 2) {
					finish();
				} else {
					saveUserItem(userItem);
					TrackerManager.getInstance().trackScreen(context,
							"Start up - Phone Skip");
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation also stores the trimmed number in phoneNumber, which the SMS dialog
				// and every later step read.
				if (validatePhoneNumber()) {
					showSmsMethodDialog(EnterNumberActivity.this, phoneNumber,
							selectedCode);
				}
			}
		});
	}

	/**
	 * OK has three outcomes. If the chosen code equals the profile's stored code, the fields are
	 * updated, the code is persisted and verification starts. If the code differs but the number
	 * equals the profile's existing number, the profile is returned with RESULT_OK, unchanged and
	 * unverified. Otherwise the fields are updated and verification starts.
	 */
	public void showVerifyDialog(Activity activity, String title, String msg) {

		dialog = null;
		try {

			ContextThemeWrapper cw = null;
			// API 11 and later get the Holo light dialog theme; older versions fall back to the
			// light no-title theme.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				cw = new ContextThemeWrapper(activity,
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				cw = new ContextThemeWrapper(activity,
						android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(cw);

			builder.setMessage(msg).setTitle(title);
			// Add the buttons
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							if (selectedCode.equals(userItem.getCountryCode())) {
								userItem.setMobileNumber(phoneNumber);
								userItem.setCountryCode(selectedCode);
								userItem.setCountryName(selectedCountry);

								PreferenceStore.setUserCountryCode(context,
										userItem.getCountryCode());

								goToVerify();
							} else {

								// Returning early here skips verification and also leaves the
								// profile's country code and name as they were.
								if (!TextUtils.isEmpty(userItem
										.getMobileNumber())
										&& phoneNumber.equals(userItem
												.getMobileNumber())) {

									Intent intent = new Intent();
									intent.putExtra("user_item", userItem);
									setResult(RESULT_OK, intent);
									finish();
								} else {

									userItem.setMobileNumber(phoneNumber);
									userItem.setCountryCode(selectedCode);
									userItem.setCountryName(selectedCountry);

									PreferenceStore
											.setUserCountryCode(context,
													userItem.getCountryCode());

									goToVerify();
								}
							}
						}
					});

			builder.setNegativeButton(R.string.edit_number,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// Create the AlertDialog
			dialog = builder.create();
			dialog.show();

		} catch (Exception e) {
		}
	}

	public void showSmsMethodDialog(Activity activity, final String number,
			final String code) {
		// For number 5551234 and code +1 the rows read 05551234, +15551234 and 5551234; the tapped
		// index picks the matching string as the profile's SMS number.
		final CharSequence[] check_items = { "0" + number, code + number,
				number };

		ContextThemeWrapper cw = null;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			cw = new ContextThemeWrapper(activity,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			cw = new ContextThemeWrapper(activity,
					android.R.style.Theme_Light_NoTitleBar);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(cw);

		TextView titleView = new TextView(activity);

		titleView.setText(getString(R.string.send_sms_method_msg));
		int padding = (int) getResources().getDimension(R.dimen.dimen_10dip);
		titleView.setPadding(padding, padding, padding, padding);
		titleView.setTextAppearance(activity, R.style.AppNameTextStyle);

		builder.setCustomTitle(titleView);

		// No row is preselected; tapping one dismisses this dialog at once and chains to the
		// confirmation dialog.
		builder.setSingleChoiceItems(check_items, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String msg = "";
						if (which == 0) {
							msg = String.format(
									getString(R.string.sms_confirmation_msg),
									"0" + number);
							userItem.setSmsNumber("0" + number);
						} else if (which == 1) {
							msg = String.format(
									getString(R.string.sms_confirmation_msg),
									code + number);
							userItem.setSmsNumber(code + number);
						} else if (which == 2) {
							msg = String.format(
									getString(R.string.sms_confirmation_msg),
									number);
							userItem.setSmsNumber(number);
						}

						showVerifyDialog(EnterNumberActivity.this,
								getString(R.string.confirmation), msg);
					}
				});
		builder.create().show();
	}

	/**
	 * Persists code plus number as one string. A profile without a server id is verified as new
	 * (2003), otherwise as existing (2001).
	 */
	private void goToVerify() {

		Intent intent = new Intent(context, VerifyUserActivity.class);

		PreferenceStore.setUserNum(context, selectedCode + phoneNumber);

		intent.putExtra("user_item", userItem);
		intent.putExtra("screen_flow", screenFlow);

		// 2003: verify a new user, 2001: verify an existing user
		if (TextUtils.isEmpty(userItem.getServerId())) {
			startActivityForResult(intent, 2003);
		} else {
			startActivityForResult(intent, 2001);
		}
		TrackerManager.getInstance().trackScreen(context,
				"Start up - Phone Next");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, so this screen stays open for another attempt.
		if (Activity.RESULT_OK == resultCode) {
			if (2001 == requestCode) {

				DebugLog.log("REQUESTCODE_FOR_VERIFY_USER");

				Intent resultIntent = new Intent();

				// Reapplies the current selection so the returned profile matches what was
				// confirmed, even if verification altered it.
				userItem.setCountryCode(selectedCode);
				userItem.setCountryName(selectedCountry);
				userItem.setMobileNumber(phoneNumber);

				resultIntent.putExtra("user_item", userItem);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (2003 == requestCode) {

				DebugLog.log("REQUESTCODE_FOR_VERIFY_NEW_USER");

				// The profile returned under user_item_result replaces the local one. If that
				// extra is absent userItem becomes null and the result carries no user_item.
				if (data != null) {
					userItem = (UserProfile) data.getExtras().getSerializable(
							"user_item_result");
				}
				Intent resultIntent = new Intent();

				if (userItem != null) {
					userItem.setCountryCode(selectedCode);
					userItem.setCountryName(selectedCountry);
					userItem.setMobileNumber(phoneNumber);

					resultIntent.putExtra("user_item", userItem);
				}

				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	}

	/**
	 * Builds a free-tier profile stamped with the current time and device details and records the
	 * user type in preferences. It runs right after the default country is chosen, so the number
	 * is still empty.
	 */
	private UserProfile createUserItem() {
		UserProfile userDetails = new UserProfile();
		userDetails.setUserType(getString(R.string.free));
		userDetails.setCreatedTimestamp(DateUtil.getCurrentTimestamp());
		userDetails.setDeviceId(VBlockerUtils.getAndroidId(context));
		userDetails.setDeviceName(VBlockerUtils.getDeviceModel(context));

		userDetails.setAppVersion(VBlockerUtils.getAppVersionName(context));

		userDetails.setCountryCode(selectedCode);
		userDetails.setCountryName(selectedCountry);
		userDetails.setMobileNumber(phoneNumber);

		PreferenceStore.setUserBatch(context, userDetails.getUserType());

		return userDetails;
	}

	private void loadCountriesAsync() {
		// The thread only posts a Runnable, so list building, default selection and profile
		// creation all run on the UI thread after onCreate returns.
		new Thread() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null) {
							loadCountryLists();

							selectDefaultCountry();

							// Created after selectDefaultCountry so the new profile picks up the
							// default country code and name.
							if (userItem == null)
								userItem = createUserItem();
						}
					}
				});
			}
		}.start();
	}

	private void loadCountryLists() {

		// Labels start empty and are filled by selectDefaultCountry. Names and codes are treated
		// as parallel lists matched by index.
		countryLabels = new ArrayList<String>();
		countryNames = new ArrayList<String>(Arrays.asList(CountryList
				.getCountryNames()));
		countryCodes = new ArrayList<String>(Arrays.asList(CountryList
				.getCountryCodes()));
	}

	private void selectDefaultCountry() {

		if (countryCodes != null && countryCodes.size() > 0) {

			String countryCode = "";

			// Fall back to a fixed entry of the list when no code is stored
			if (!TextUtils.isEmpty(PreferenceStore.getUserCountryCode(context)))
				countryCode = PreferenceStore.getUserCountryCode(context);
			else
				countryCode = countryCodes.get(228);

			int size = countryCodes.size();

			// Builds a "name code" label for every entry and records each match; if several
			// entries share a code, the last one wins. Without a match the selected fields stay
			// unset.
			for (int x = 0; x < size; x++) {
				currentName = countryNames.get(x);
				currentCode = countryCodes.get(x);

				countryLabels.add(currentName + " " + currentCode);

				if (countryCodes.get(x).equals(countryCode)) {
					selectedLabel = currentName + " " + currentCode;
					selectedCountry = currentName;
					selectedCode = currentCode;
					selectedIndex = x;
				}
			}

			locationEditText.setText(selectedLabel);
		}
	}

	private boolean validatePhoneNumber() {
		boolean isValid = true;

		phoneNumber = numberEditText.getText().toString().trim();

		// An empty or rejected number shows a toast and returns false, but phoneNumber is still
		// overwritten.
		if (TextUtils.isEmpty(phoneNumber)
				|| !VBlockerUtils.isValidPhoneNumber(phoneNumber)) {

			isValid = false;
			VBlockerUtils.showToast(context, getString(R.string.empty_number));
		}
		return isValid;
	}

	private void showCountryPicker() {

		ContextThemeWrapper cw = null;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			cw = new ContextThemeWrapper(EnterNumberActivity.this,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			cw = new ContextThemeWrapper(EnterNumberActivity.this,
					android.R.style.Theme_Light_NoTitleBar);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(cw);

		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.choose_contry));

		ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice, countryLabels);

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});

		// A tapped row sets the label, name and code from the same index in the parallel lists,
		// then closes the picker.
		builder.setSingleChoiceItems(languageAdapter, selectedIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String countryName = countryNames.get(which);
						String countryCode = countryCodes.get(which);
						selectedLabel = countryName + " " + countryCode;

						locationEditText.setText(selectedLabel);

						selectedCountry = countryName;
						selectedCode = countryCode;

						dialog.dismiss();
					}
				});

		builder.show();
	}

	private void saveUserItem(UserProfile userItem) {

		// Cancels any earlier save first, so repeated Skip taps leave only the newest task
		// running.
		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}

		saveTask = new SaveUserTask(userItem);
		saveTask.execute2();
	}

	@Override
	protected void onDestroy() {

		// Cancels a pending save before the view references are released.
		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}

		headingView = null;
		dialog = null;

		locationEditText = null;
		numberEditText = null;

		nextButton = null;
		skipButton = null;

		countryNames = null;
		countryCodes = null;
		countryLabels = null;

		super.onDestroy();
	}

	/**
	 * Insert failures are caught and turned into false, yet onPostExecute2 opens HowToUseActivity
	 * and finishes whatever the result, provided context is set.
	 */
	public class SaveUserTask extends BackgroundTask<Void, Void, Boolean> {

		boolean succeeded = true;

		UserProfile userItem;

		public SaveUserTask(UserProfile userItem) {
			this.userItem = userItem;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				UserStore.insertUser(context, userItem);
			} catch (Exception e) {
				succeeded = false;
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean previous) {
			if (context != null) {
				super.onPostExecute2(previous);

				startActivity(new Intent(context, HowToUseActivity.class));
				finish();
			}
		}
	}
}
