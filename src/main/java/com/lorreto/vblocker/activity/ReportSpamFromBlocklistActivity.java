/*
 * Shows each number and label from the local block list as a spam report, asks for one category
 * and a message, then stores the reports and starts a community sync. onCreate starts a ReportTask
 * in load mode, which turns each block-list rule into a SpamItem on a background thread; its
 * onPostExecute2 then posts updateList, which shows the list or, when nothing was loaded, opens
 * ReportSpamActivity and closes. Pressing done validates the category, switches the shared mode
 * field to report and starts a new ReportTask. That task stamps the message and category on every
 * loaded item, raises the local count and saves them. The mode field, spamItems, callerType and
 * message are shared between the UI thread and the task.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.SpamAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.FancyButton;

import java.util.ArrayList;

public class ReportSpamFromBlocklistActivity extends Activity {
	// task
	private ReportTask reportTask;
	// context
	private Context appContext;
	// custom font layout
	private RelativeLayout rootView, titleBar;
	// edittexts
	private EditText callerNameEdit, callerNumberEdit, callerTypeEdit,messageEdit;
	// indicators
	private FancyButton callerTypeIndicator;
	private FancyButton callerNumberIndicator;
	private FancyButton callerNameIndicator;
	// data items
	private SpamItem spamItem;
	/**
	 * Reports built from the block list in load mode; the adapter's remove callback shrinks this
	 * same list, so report mode saves only the entries still shown.
	 */
	private ArrayList<SpamItem> spamItems;
	/**
	 * Trimmed values captured by validateInput on the UI thread and read later by the report task
	 * in doInBackground2.
	 */
	private String callerType, message;
	/**
	 * Copy of the category string array; it feeds both the default caller type and the chooser
	 * dialog's adapter, so dialog positions index straight into it.
	 */
	private ArrayList<String> categories;
	private String[] categoryArray;
	// adapter
	private SpamAdapter listAdapter;
	// ui
	private ListView listView;
	// task modes
	private final int modeLoad = 0, modeReport = 1;
	/**
	 * Read by ReportTask in both doInBackground2 and onPostExecute2, so the value set before
	 * startReportTask decides both the background work and what happens after it; it starts at
	 * modeLoad and only the done click changes it.
	 */
	private int mode = modeLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_spam_blocklist_layout);
		appContext = this;
		// A spam_item extra prefills the number and name fields; without extras an empty SpamItem
		// is used, and fillSpamFields copies only non-empty values.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			spamItem = (SpamItem) extras.getSerializable("spam_item");
		} else {
			spamItem = new SpamItem();
		}
		findViews();
		startDeferredInit();
		// The first task runs in load mode because mode starts at modeLoad.
		startReportTask();
	}

	/**
	 * Fill the views and bind listeners after posting to the UI thread
	 */
	private void startDeferredInit() {
		// The worker thread only hops back to the UI thread, so filling, listener binding and
		// theming run after onCreate returns; the appContext check skips them if onDestroy has
		// already cleared it.
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (appContext != null) {
							fillSpamFields();
							bindListeners();
							applyTheme();
						}
					}
				});
			};
		}.start();
	}

	/**
	 * Click event handler
	 * 
	 * @param view
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.done_view:
			// validate input
			if (validateInput()) {
				mode = modeReport;
				startReportTask();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Find UI views
	 */
	private void findViews() {
		listView = (ListView) findViewById(R.id.list_view);
		callerTypeIndicator = (FancyButton) findViewById(R.id.caller_type_select_indicator);
		callerNumberIndicator = (FancyButton) findViewById(R.id.caller_number_select_indicator);
		callerNameIndicator = (FancyButton) findViewById(R.id.caller_name_select_indicator);
		callerNameEdit = (EditText) findViewById(R.id.caller_name_edittext);
		callerNumberEdit = (EditText) findViewById(R.id.caller_number_edittext);
		callerTypeEdit = (EditText) findViewById(R.id.caller_type_edittext);
		messageEdit = (EditText) findViewById(R.id.message_edittext);
		// categories
		categories = new ArrayList<String>();
		// The first entry of this array becomes the default caller type, so the array must not be
		// empty or get(0) throws.
		categoryArray = getResources().getStringArray(R.array.report_spam_catergory_array);
		int length = categoryArray.length;
		for (int i = 0; i < length; i++) {
			categories.add(categoryArray[i]);
		}
		if(categories != null) {
		    callerTypeEdit.setText(categories.get(0));
		}
		messageEdit.setText(getString(R.string.default_spammer_msg));
	}

	/**
	 * Method to fill caller information in UI's views
	 */
	private void fillSpamFields() {
		if (spamItem != null) {
			if (!TextUtils.isEmpty(spamItem.getSpamNumber())) {
				callerNumberEdit.setText(spamItem.getSpamNumber());
			}
			if (!TextUtils.isEmpty(spamItem.getSpamTitle())) {
				callerNameEdit.setText(spamItem.getSpamTitle());
			}
		}
	}

	/**
	 * Input validator method
	 * 
	 * @return valid or invalid input
	 */
	private boolean validateInput() {
		boolean valid = true;
		// Both values are trimmed, so a category of only spaces counts as empty; an empty message
		// does not fail validation but falls back to the default spammer text.
		callerType = callerTypeEdit.getText().toString().trim();
		message = messageEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(callerType)) {
			valid = true;
		} else {
			valid = false;
			VBlockerUtils.showToast(appContext, getString(R.string.caller_type_empty));
		}
		if(TextUtils.isEmpty(message)) {
			message = getString(R.string.default_spammer_msg);
		}
		return valid;
	}

	/**
	 * Bind listeners to views
	 */
	private void bindListeners() {
		// Edittext
		callerTypeEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
		// Indicator button
		callerTypeIndicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
	}

	/**
	 * Apply chosen theme to screen
	 */
	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBar == null) {
			titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		// Theme colours come from ThemeManager, with white passed as the fallback colour.
		titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(appContext, Color.WHITE));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(appContext, Color.WHITE));
	}

	/**
	 * Show option to choose caller type
	 */
	private void showCategoryDialog() {
		// dialog builder
		ContextThemeWrapper contextThemeWrapper;
		// Uses the Holo light dialog theme from Honeycomb on and the older light no-title theme
		// before it.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.choose_category));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ReportSpamFromBlocklistActivity.this,
				android.R.layout.select_dialog_singlechoice, categories);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// Picking a row copies the category at that position into the caller type field; the
		// adapter shows the same categories list, so positions line up.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				dialog.dismiss();
                if(categories != null) {
                    callerTypeEdit.setText(categories.get(position));
                }
			}
		});
		builder.show();
	}

	/**
	 * Start background task
	 */
	private void startReportTask() {
		// Any existing task is cancelled and dropped first, so a report started while the load
		// task is still running replaces it rather than running beside it.
		if (reportTask != null) {
			reportTask.cancel2(true);
			reportTask = null;
		}
		reportTask = new ReportTask();
		reportTask.execute2();
	}

	/**
	 * Post the list update on the UI thread
	 */
	private void postUpdateList() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (appContext != null) {
							updateList();
						}
					}
				});
			};
		}.start();
	}

	/**
	 * Update the spam list
	 */
	private void updateList() {
		// With at least one loaded item the adapter is created once and reused on later calls;
		// with none, including when loading failed and spamItems stayed null, the screen hands
		// over to ReportSpamActivity and closes.
		if (spamItems != null && spamItems.size() > 0) {
			if (listAdapter == null) {
				listAdapter = new SpamAdapter(appContext);
				listAdapter.setListener(new SpamAdapter.SpamActionListener() {
					// Removing an entry drops it from the list that report mode will save;
					// removing the last one closes the screen without reporting anything.
					public void onSpamRemove(int position, SpamItem spamItem) {
						spamItems.remove(position);
						listAdapter.notifyDataSetChanged();
						if (spamItems.size() == 0) {
							// finish activity
							ReportSpamFromBlocklistActivity.this.finish();
						}
					}
				});
			}
			listView.setVisibility(View.VISIBLE);
			listAdapter.setItems(spamItems);
			listView.setAdapter(listAdapter);
		} else {
			// hide list
			listView.setVisibility(View.GONE);
			// start report spam activity
			startActivity(new Intent(appContext, ReportSpamActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the task and clearing appContext here is what makes the posted runnables and
		// onPostExecute2 skip their work after the screen is gone.
		if (appContext != null) {
			if (reportTask != null) {
				reportTask.cancel2(true);
				reportTask = null;
			}
			rootView = null;
			titleBar = null;
			// indicators
			callerTypeIndicator = null;
			callerNumberIndicator = null;
			callerNameIndicator = null;
			// edittexts
			callerNameEdit = null;
			callerNumberEdit = null;
			callerTypeEdit = null;
			messageEdit = null;
			appContext = null;
			super.onDestroy();
		}
	}

	/**
	 * Async task to load or report spam
	 * 
	 * @see BackgroundTask
	 */
	public class ReportTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Stays true unless the background work throws; any exception in either mode becomes a
		 * false result.
		 */
		boolean succeeded = true;

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			// The loading dialog is skipped while AppState reports a quiet reload.
			if (!AppState.getInstance().getQuietReload()) {
				VBlockerUtils.showProgressDialog(appContext, getString(R.string.loading));
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				switch (mode) {
				case modeLoad:
					// Each rule gives one SpamItem: its pattern becomes the number and its label
					// the title, device, app and country fields are filled, sync status is FALSE
					// and the timestamp is now. With no rules spamItems keeps its previous value,
					// null on the first load, which sends updateList on to ReportSpamActivity.
					ArrayList<RuleItem> ruleItems = BlockerDao.getBlockItems(appContext);
					if(ruleItems != null && ruleItems.size() > 0) {
						int size = ruleItems.size();
						spamItems = new ArrayList<SpamItem>();
						for (int i = 0; i < size; i++) {
							RuleItem ruleItem = ruleItems.get(i);
							SpamItem spamItem = new SpamItem();
							spamItem.setSpamNumber(ruleItem.getPattern());
							spamItem.setSpamTitle(ruleItem.getLabel());
							// set info
							spamItem.setDeviceId(VBlockerUtils.getAndroidId(appContext));
							spamItem.setDeviceName(VBlockerUtils.getDeviceModel(appContext));
							spamItem.setDeviceVersion(VBlockerUtils.getAndroidVersion(appContext));
							spamItem.setAppVersion(VBlockerUtils.getAppVersionName(appContext));
							spamItem.setCountryCode(PreferenceStore.getUserCountryCode(appContext));
							spamItem.setCountryLocale(PreferenceStore.getUserCountryLocale(appContext));
							spamItem.setSyncStatus("FALSE");
							spamItem.setTimestamp(DateUtil.getNowTimestamp());
							spamItem.setSpamNumber(spamItem.getSpamNumber());
							spamItems.add(spamItem);
						}
					}
					break;
				case modeReport:
					// Every item gets the same message and category, the stored local count grows
					// by the number of items (a count of 5 plus 3 items gives 8), and then all
					// items are written to the spam database together.
					if (spamItems != null && spamItems.size() > 0) {
					    int size = spamItems.size();
					    for (int i = 0; i < size; i++) {
                            SpamItem spamItem = spamItems.get(i);
                            spamItem.setMessage(message);
                            spamItem.setCategory(callerType);
                        }
						// update local count
						int localCount = PreferenceStore.getLocalCount(appContext) + size;
						PreferenceStore.setLocalCount(appContext, localCount);
						// store in database
						SpamDatabase.addSpamItems(appContext, spamItems);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Nothing runs once onDestroy has cleared appContext.
			if (appContext != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				switch (mode) {
				case modeLoad:
					// The list is filled through a posted UI-thread runnable rather than directly
					// here.
					postUpdateList();
					break;
				case modeReport:
					// Only a successful save shows the success toast, marks a spam sync as needed,
					// asks SpamSyncManager to report to the community with the application context
					// and tracks the screen; the activity finishes either way.
					if (result) {
						VBlockerUtils.showToast(appContext, appContext.getResources().getString(R.string.report_success_msg));
						PreferenceStore.setSpamSyncNeeded(appContext, true);
                        SpamSyncManager.getInstance().reportSpamToCommunity(BlockerApplication.getAppContext(), true);
                        TrackerManager.getInstance().trackScreen(appContext, "Blocklist as spam reported");
					}
					finish();
					break;
				default:
					break;
				}
			}
		}
	}

}
