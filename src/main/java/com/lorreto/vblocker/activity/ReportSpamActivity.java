/*
 * Shows a form for reporting a phone number as spam, with a name, a number, a category and an
 * optional message. onCreate takes a SpamItem from the launching intent's extras or makes a blank
 * one, binds the views, and posts field prefilling, listeners and theming to the UI thread. It
 * also starts LoadSpamTask, which reads the call log, contacts and SMS store on a background
 * thread into result and label lists. The picker dialogs later read those lists, and a choice
 * copies its name and number into the form through setCallerFields. Pressing done validates the
 * required fields, stamps device and locale details onto the SpamItem, raises a local report count
 * and hands the item to SpamReporter before finishing.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.SpamReporter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.model.ProfileInfo;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportSpamActivity extends Activity {
	
	/**
	 * Set in onCreate and nulled in onDestroy; callbacks such as the posted UI runnable and
	 * onPostExecute2 test it for null to tell whether the activity is still alive.
	 */
	private Context context;
	private RelativeLayout rootView, titleBar;
	private FancyButton typeSelectButton, numberSelectButton, nameSelectButton;
	private EditText nameEditText, numberEditText, typeEditText, messageEditText;
	private ArrayList<String> categoryList;
	private String[] categoryArray;
	private SpamItem spamItem;
	/**
	 * Trimmed copies of the form text, written by validateInput and read by viewClickHandler only
	 * after validation returns true.
	 */
	private String callerName, callerNumber, callerType, message;
	/**
	 * Each result list runs in parallel with its label list below: callLogNames.get(i) labels
	 * callLogResults.get(i), so a dialog's selected index maps straight back to the entry.
	 * LoadSpamTask fills them off the UI thread.
	 */
	private ArrayList<ProfileInfo> callLogResults, contactResults, smsResults;
	private ArrayList<String> contactNames, callLogNames, smsTexts;
	/**
	 * Dedup maps keyed by number and shared by every run of the queries in this activity; they are
	 * never cleared, so a number recorded once is skipped by any later query run too.
	 */
	private HashMap<String, String> callNumberSeen = new HashMap<String, String>();
	private HashMap<String, String> contactNumberSeen = new HashMap<String, String>();
	/**
	 * Only one load task is kept; startLoadTask cancels the previous one before replacing it.
	 */
	private LoadSpamTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_spam_layout);
		context = this;
		Bundle b = getIntent().getExtras();
		if(b != null) {
			// A caller can pass a SpamItem under "spam_item" to prefill the form; with no extras
			// at all a blank item is used instead.
			spamItem = (SpamItem) b.getSerializable("spam_item");
		} else {
			spamItem = new SpamItem();
		}
		// bindViews must come first, because the runnable posted by initViews uses the bound
		// fields and the loaded category list.
		bindViews();
		initViews();
		// get user detail from local save registration info 
		startLoadTask();
	}
	
	private void initViews() {
		
		// The worker thread only posts back to the UI thread, so prefilling, listeners and theming
		// run after onCreate returns rather than inline; the context check skips them if onDestroy
		// has already run.
		new Thread() {

			@Override
			public void run() {
				ReportSpamActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(context != null) {
							// views init
							fillCallerFields();
							// click listeners
							setClickListeners();
							// theme
							applyTheme();
						}
					}
				});
			}
			
		}.start();
		
	}
	
	/**
	 * Dispatches on the clicked view's id: back just finishes, done submits the report only when
	 * validateInput accepts the form.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
			case R.id.back_view:
				finish();
				break;
			case R.id.done_view:
				if(validateInput()) {
					spamItem.setSpamNumber(callerNumber);
					spamItem.setSpamTitle(callerName);
					spamItem.setMessage(message);
					spamItem.setCategory(callerType);
					// These device and locale values overwrite any that applyReportInfo set in the
					// background, and the country code and locale here come from PreferenceStore
					// rather than the stored user profile.
					spamItem.setDeviceId(VBlockerUtils.getAndroidId(context));
					spamItem.setDeviceName(VBlockerUtils.getDeviceModel(context));
					spamItem.setAppVersion(VBlockerUtils.getAppVersionName(context));
					spamItem.setCountryCode(PreferenceStore.getUserCountryCode(context));
					spamItem.setCountryLocale(PreferenceStore.getUserCountryLocale(context));
					spamItem.setDeviceVersion(VBlockerUtils.getAndroidVersion(context));
					spamItem.setSyncStatus("FALSE");
					spamItem.setTimestamp(DateUtil.getNowTimestamp());
					spamItem.setSpamNumber(spamItem.getSpamNumber());
					// The local counter is raised before the report is handed on, whatever
					// markSpam then does with it.
					PreferenceStore.setLocalCount(context, PreferenceStore.getLocalCount(context) + 1);
					// The application context is passed because this activity finishes two lines
					// later, while the reporter may still be working with the item.
					SpamReporter.getInstance().markSpam(BlockerApplication.getAppContext(), spamItem);
					clearFields();
					finish();
				}
				break;

			default:
				break;
		}
	}
	
	private void bindViews() {
		typeSelectButton = (FancyButton) findViewById(R.id.caller_type_select_indicator);
		numberSelectButton = (FancyButton) findViewById(R.id.caller_number_select_indicator);
		nameSelectButton = (FancyButton) findViewById(R.id.caller_name_select_indicator);
		
		nameEditText = (EditText) findViewById(R.id.caller_name_edittext);
		numberEditText = (EditText) findViewById(R.id.caller_number_edittext);
		typeEditText = (EditText) findViewById(R.id.caller_type_edittext);
		messageEditText = (EditText) findViewById(R.id.message_edittext);
		
		// Copies the category resource array into a list so the category dialog's ArrayAdapter can
		// show it; the first category is shown as the default choice.
		categoryList = new ArrayList<String>();
		categoryArray = getResources().getStringArray(R.array.report_spam_catergory_array);
		for (int i = 0, size = categoryArray.length; i < size; i++) {
			categoryList.add(categoryArray[i]);
		}
		
		if(categoryList != null) {
			typeEditText.setText(categoryList.get(0));
		}

	}
	
	/**
	 * Prefills from the passed SpamItem; empty values leave their field untouched, and a title
	 * that is purely numeric once cleaned is shown as the unknown label instead of a number.
	 */
	private void fillCallerFields() {
		if(spamItem != null) {
			if (!TextUtils.isEmpty(spamItem.getSpamNumber())) {
				numberEditText.setText(spamItem.getSpamNumber());
			}
			if (!TextUtils.isEmpty(spamItem.getSpamTitle())) {
				if(VBlockerUtils.isNumeric(VBlockerUtils.cleanPhoneNumber(spamItem.getSpamTitle()))) {
					nameEditText.setText(BlockerApplication.getUnknownString());
				} else {
					nameEditText.setText(spamItem.getSpamTitle());	
				}
			}
		}
	}
	
	/**
	 * Checks name, number and category in that order and toasts only the first one missing; the
	 * message is optional. For example, a name of three spaces trims to empty, so the name toast
	 * shows and false is returned even if the number is also blank.
	 */
	private boolean validateInput() {
		boolean valid = false;
		callerName = nameEditText.getText().toString().trim();
		callerNumber = numberEditText.getText().toString().trim();
		callerType = typeEditText.getText().toString().trim();
		message = messageEditText.getText().toString().trim();
		
		if(TextUtils.isEmpty(callerName)) {
			VBlockerUtils.showToast(context, getString(R.string.caller_name_empty));
		} else if(TextUtils.isEmpty(callerNumber)) {
			VBlockerUtils.showToast(context, getString(R.string.caller_number_empty));
		} else if(TextUtils.isEmpty(callerType)) {
			VBlockerUtils.showToast(context, getString(R.string.caller_type_empty));
		} else {
			valid = true;
		}
		return valid;
	}
	
	private void clearFields() {
		nameEditText.setText("");
		numberEditText.setText("");
		typeEditText.setText("");
		messageEditText.setText("");		
	}
	
	/**
	 * Both the number and name buttons open the same source picker, since one pick fills both
	 * fields; the category text field and its button both open the category dialog.
	 */
	private void setClickListeners() {
		numberSelectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSourcePicker(context);
			}
		});
		
		nameSelectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSourcePicker(context);
			}
		});
		
		typeEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
		
		typeSelectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
	}
	
	/**
	 * Looks the two layout views up once and keeps them, then colours them from ThemeManager.
	 */
	private void applyTheme() {
		if(rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		
		if(titleBar == null) {
			titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		
		titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
	}
	
	/**
	 * Called by the three picker dialogs with a chosen entry's nickname and uid.
	 */
	private void setCallerFields(String name, String number) {
		
		if(!TextUtils.isEmpty(name)) {
			// A picked name is shown as given, and one that is numeric once cleaned becomes the unknown
			// label. An empty name or number clears its field so a previous pick does not remain.
			String cleanName = VBlockerUtils.cleanPhoneNumber(name);
			if(!TextUtils.isEmpty(cleanName) && VBlockerUtils.isNumeric(cleanName)) {
				nameEditText.setText(BlockerApplication.getUnknownString());
			} else {
				nameEditText.setText(name);
			}
		} else {
			nameEditText.setText("");
		}
		
		if(!TextUtils.isEmpty(number)) {
			numberEditText.setText(number);
		} else {
			numberEditText.setText("");
		}
	}
	
	/**
	 * Builds the dialog on a Holo light theme from Honeycomb on and a plain light theme before it;
	 * the same split is repeated in each dialog below.
	 */
	private void showCategoryDialog() {
		
		AlertDialog.Builder builder; 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int themeID = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			int themeID = android.R.style.Theme_Light_NoTitleBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		}
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.choose_category));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, categoryList);
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The adapter wraps categoryList itself, so which indexes straight into that list.
		builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
				if(categoryList != null) {
					typeEditText.setText(categoryList.get(which));
				}
		     }
		});
		
		builder.show();
	}
	
	/**
	 * The order of items fixes the indexes used below: 0 is the call log, 1 contacts, 2 messages.
	 */
	private void showSourcePicker(Context context) {

		CharSequence[] items = {
			context.getResources().getString(R.string.calls_log),
			context.getResources().getString(R.string.contacts),
			context.getResources().getString(R.string.messages_log)
		};
		
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int themeID = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			int themeID = android.R.style.Theme_Light_NoTitleBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		}

		builder.setTitle(getString(R.string.select_option));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				if (item == 0) {// CALL_LOG selected
					// Any exception while building a source dialog is swallowed here, so a failure
					// just means no dialog appears.
					try {
						showCallLogDialog();
					} catch (Exception e) {
					}
				} else if (item == 1) {// CONTACTS selected
					try {
						showContactsDialog();
					} catch (Exception e) {
					}
				} else if (item == 2) {// MESSAGES selected
					try {
						showMessagesDialog();
					} catch (Exception e) {
					}
				}
			}
		});

		builder.create().show();
	}
	
	/**
	 * Reads lists that LoadSpamTask fills; if it has not finished or found nothing, the dialog
	 * shows the not-found message with no choices.
	 */
	private void showCallLogDialog() {
		AlertDialog.Builder builder; 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int themeID = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			int themeID = android.R.style.Theme_Light_NoTitleBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		}
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.calls_log));
		
		if(callLogNames != null && callLogNames.size() > 0) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, callLogNames);
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			// -1 preselects no item, and picking one both fills the form and closes the dialog.
			builder.setSingleChoiceItems(dataAdapter, -1, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
					// which indexes callLogResults because callLogNames was built from it in the
					// same order.
					if(callLogResults != null && callLogResults.size() > 0) {
						String name = callLogResults.get(which).getNickname();
						String number = callLogResults.get(which).getUid();
						setCallerFields(name, number);
					}
			        dialog.dismiss();
			     }
			});
		} else {
			builder.setMessage(getString(R.string.search_not_fund));
		}
		
		builder.show();
	}
	
	/**
	 * Same flow as the call log dialog, but over contactNames and contactResults.
	 */
	private void showContactsDialog() {
		AlertDialog.Builder builder; 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int themeID = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			int themeID = android.R.style.Theme_Light_NoTitleBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		}
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.contacts));
		
		if(contactNames != null && contactNames.size() > 0) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, contactNames);
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setSingleChoiceItems(dataAdapter, -1, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {

			    	 	if(contactResults != null && contactResults.size() > 0) {
						String name = contactResults.get(which).getNickname();
						String number = contactResults.get(which).getUid();
						setCallerFields(name, number);
					}
					dialog.dismiss();
			     }
			});
			
		} else {
			builder.setMessage(getString(R.string.search_not_fund));
		}
		
		builder.show();
	}
	
	/**
	 * Same flow over SMS entries, whose labels are only the sender address because querySms sets
	 * no nickname.
	 */
	private void showMessagesDialog() {
		AlertDialog.Builder builder; 
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int themeID = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		} else {
			int themeID = android.R.style.Theme_Light_NoTitleBar;
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, themeID);
			builder = new AlertDialog.Builder(contextThemeWrapper);
		}
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.messages_log));
		
		if(smsTexts != null && smsTexts.size() > 0) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, smsTexts);
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setSingleChoiceItems(dataAdapter, -1, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	if(smsResults != null && smsResults.size() > 0) {
						String name = smsResults.get(which).getNickname();
						String number = smsResults.get(which).getUid();
						setCallerFields(name, number);
					}
			        dialog.dismiss();
			     }
			});
		} else {
			builder.setMessage(getString(R.string.search_not_fund));
		}
		
		builder.create().show();
	}
	
	private void startLoadTask() {
		
		// Cancelling and dropping the old task first keeps two tasks from writing the shared lists
		// at once.
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		
		loadTask = new LoadSpamTask();
		loadTask.execute2();
	}
	
	/**
	 * Runs on the background thread from doInBackground2; a null profile leaves the item
	 * unchanged, and the country fields here come from the profile.
	 */
	private void applyReportInfo(UserProfile userInfo) {
		
		if(userInfo != null) {
			spamItem.setTimestamp(DateUtil.getNowTimestamp());
			spamItem.setAppVersion(VBlockerUtils.getAppVersionName(context));
			spamItem.setCountryCode(userInfo.getCountryCode());
			spamItem.setCountryLocale(userInfo.getCountryLocale());
			spamItem.setDeviceId(VBlockerUtils.getAndroidId(context));
			spamItem.setDeviceName(VBlockerUtils.getDeviceModel(context));
			spamItem.setDeviceVersion(VBlockerUtils.getAndroidVersion(context));
		}
	}
	
	/**
	 * Query call logs
	 */
	private ArrayList<ProfileInfo> queryCallLog() {
		 
		// Returns null if the query fails before the list is made, otherwise a possibly empty list
		// of unique cleaned numbers, newest call first by DATE.
		ArrayList<ProfileInfo> queryResults = null;
		Cursor result = null;
		try {
			result = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");

			// Save indexes of necessary fields
			int numberIndex = result.getColumnIndex(CallLog.Calls.NUMBER);
			int nameIndex = result.getColumnIndex(CallLog.Calls.CACHED_NAME);

			queryResults = new ArrayList<ProfileInfo>();
			long resultRowCount = result.getCount();
			
			result.moveToFirst();
			ProfileInfo spamProfileInfo;

			// The nickname is looked up again through getContactName on the cleaned number rather
			// than taken from the cached name column, and a number called five times yields one
			// entry, the most recent.
			for (long i = 0; i < resultRowCount; i++) {
				try {
					String number = result.getString(numberIndex);
					if (!TextUtils.isEmpty(number)) {

						String cleanNumber = VBlockerUtils.cleanPhoneNumber(number);

						String cachename = result.getString(nameIndex);
						if (TextUtils.isEmpty(cachename)) {
							BlockerApplication.getUnknownString();
						}

						spamProfileInfo = new ProfileInfo();
						spamProfileInfo.setUid(cleanNumber);
						spamProfileInfo.setNickname(VBlockerUtils.getContactName(context, cleanNumber));
						spamProfileInfo.setPlaceholder("is null");

						// skip numbers already listed
						if(!callNumberSeen.containsKey(cleanNumber)) {
							callNumberSeen.put(cleanNumber, cleanNumber);
							queryResults.add(spamProfileInfo);
						}
					}
				} catch (Exception e) {
					DebugLog.log("Call log ERR->" + e.getMessage());
				}
				
				// The break comes after the row is handled, so rows 0 to 100 are read, at most
				// 101; for example a log of 300 calls stops after its 101st newest row.
				if (i == 100) {
					break;
				} else {
					result.moveToNext();
				}
			}
		} catch (Exception e) {
			DebugLog.log("Call log ERR->" + e.getMessage());
		} finally {
			if (result != null)
				result.close();
		}
		return queryResults;
	}
	
	/**
	 * Get contacts from contact book
	 */
	private ArrayList<ProfileInfo> queryContacts() {
		
		// Returns null for a failed, missing or empty cursor; otherwise rows come sorted by
		// display name, blank names become the unknown label, and spaces are stripped from
		// numbers, so "555 0100" is stored as "5550100".
		Cursor cursor = null;
		ArrayList<ProfileInfo> queryResults = null;
		
		try {

			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
			if (cursor != null && cursor.getCount() > 0) {

				long cursorCount = cursor.getCount();
				int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

				String phoneBookName = null, phoneBookNumber = null;
				cursor.moveToFirst();
				queryResults = new ArrayList<ProfileInfo>();
				ProfileInfo spamProfileInfo;

				for (int i = 0; i < cursorCount; i++) {
					try {
						phoneBookName = cursor.getString(nameColumn);
						if(TextUtils.isEmpty(phoneBookName)) {
							phoneBookName = BlockerApplication.getUnknownString();	
						}
						phoneBookNumber = cursor.getString(phoneColumn);
						if(!TextUtils.isEmpty(phoneBookNumber)) {
							phoneBookNumber = phoneBookNumber.replaceAll(" ", "").trim();
						}
						
						spamProfileInfo = new ProfileInfo();
						spamProfileInfo.setUid(phoneBookNumber);
						spamProfileInfo.setNickname(phoneBookName);
						spamProfileInfo.setPlaceholder("is null");
						// skip numbers already listed
						if(!contactNumberSeen.containsKey(phoneBookNumber)) {
							contactNumberSeen.put(phoneBookNumber, phoneBookNumber);
							queryResults.add(spamProfileInfo);
						}

					} catch (Exception e) {
						e.printStackTrace();
						DebugLog.log("Contact ERR->>" + e.getMessage());
					}
					cursor.moveToNext();
				} // end for loop
			} else {
				queryResults = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.log("Contact ERR->>" + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return queryResults;
	}
	
	/**
	 * Get messages/SMS from messages box
	 */
	private ArrayList<ProfileInfo> querySms() {
		// Reads five columns from the SMS provider with no filter and the provider's default
		// order; getColumnIndexOrThrow throwing for a missing column lands in the outer catch and
		// returns null.
		ArrayList<ProfileInfo> queryResults = null;
		Cursor cur = null;
		
		try {
			Uri uri = Uri.parse("content://sms/");
		    cur = context.getContentResolver().query(uri, new String[]{"_id", "address", "date", "body", "read"}, null, null, null);
		    if (cur != null && cur.getCount() > 0) {
			    int idx = cur.getColumnIndexOrThrow("address");
			    int dateIdx = cur.getColumnIndexOrThrow("date");
			    int bodyIdx = cur.getColumnIndexOrThrow("body");
			    
			    long cursorCount = cur.getCount();
				
				String phoneBookNumber = null, date = null, bodyText = null;
				cur.moveToFirst();
				queryResults = new ArrayList<ProfileInfo>();
				ProfileInfo spamProfileInfo;

				for (int i = 0; i < cursorCount; i++) {
					bodyText = cur.getString(bodyIdx);
					phoneBookNumber = cur.getString(idx);
					date = cur.getString(dateIdx);
					
					spamProfileInfo = new ProfileInfo();
					
					if(!TextUtils.isEmpty(phoneBookNumber)) {
						phoneBookNumber = phoneBookNumber.replaceAll(" ", "").trim();
					}
					spamProfileInfo.setUid(phoneBookNumber);
					// The date string is stored in the avatar field and the body in the
					// placeholder field.
					spamProfileInfo.setAvatar(date);
					if(!TextUtils.isEmpty(bodyText)) {
						spamProfileInfo.setPlaceholder(bodyText);
					}
					
					// Rows without an address are dropped, but there is no dedup, so a sender
					// appears once per message.
					if (!TextUtils.isEmpty(phoneBookNumber)) {
						queryResults.add(spamProfileInfo);
					}

					cur.moveToNext();
				} // end for loop
			} else {
				queryResults = null;
			}
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    	Log.d("TEST", "MSG error:"+ex.getMessage());
	    } finally  {
		    if (cur != null)
		    	cur.close();
	    }
		
		return queryResults;
	}
	
	/**
	 * Loads the three sources one after another, each in its own try block so a failure in one
	 * still lets the others and the profile load run.
	 */
	public class LoadSpamTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}
		
		@Override
		protected Boolean doInBackground2(Void... params) {
			
			//call log
			try {
				callLogResults = queryCallLog();
				if(callLogResults != null && callLogResults.size() > 0) {
					callLogNames = new ArrayList<String>();
					String name = null, number = null;
					for (int i = 0, size = callLogResults.size(); i < size; i++) {
						name = callLogResults.get(i).getNickname();
						number = callLogResults.get(i).getUid();
						// Labels are two lines, name above number, matching the index order of
						// callLogResults.
						callLogNames.add(name+"\n"+number);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//contacts
			try {
				contactResults = queryContacts();
				if(contactResults != null && contactResults.size() > 0) {
					contactNames = new ArrayList<String>();
					String name = null, number = null;
					for (int i = 0, size = contactResults.size(); i < size; i++) {
						name = contactResults.get(i).getNickname();
						number = contactResults.get(i).getUid();
						contactNames.add(name+"\n"+number);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			//messages
			try {
				smsResults = querySms();
				if(smsResults != null && smsResults.size() > 0) {
					smsTexts = new ArrayList<String>();
					String number = null;
					for (int i = 0, size = smsResults.size(); i < size; i++) {
						number = smsResults.get(i).getUid();
						smsTexts.add(number);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The stored user profile is applied to spamItem last, after the three sources are
			// loaded.
			UserProfile userInfo = UserStore.loadUser(context);
			applyReportInfo(userInfo);
			// Always reports success; onPostExecute2 passes the result on only while the activity
			// still has its context.
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the load task and drops the result lists, dedup maps and view references before
		// calling the superclass.
		if(context != null) {
			
			//cancel all running task
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			
			callLogResults = null;
			contactResults = null;
			callNumberSeen = null;
			contactNumberSeen = null;
			
			rootView = null; 
			titleBar = null; 
			typeSelectButton = null; 
			numberSelectButton = null; 
			nameSelectButton = null;
			nameEditText = null;
			numberEditText = null;
			typeEditText = null;
			messageEditText = null;
			context = null;
			
			super.onDestroy();
		}
	}
}
