/*
 * Lets the user search stored blocked messages and calls by either a single day or a month and
 * year, filtered by the call and message check boxes, and lists the matches. Each picker dialog
 * writes its choice into one of two text views and resets the other to its placeholder, so the
 * search button sends at most one filter string to startSearch. SearchTask loads the matches into
 * the shared messages field off the UI thread, then showResults binds them to the list. Tapping a
 * row opens MessageDetailActivity with request 101, and an OK result removes that row here.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.SmsAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchActivity extends Activity {
	private Context context;
	private TextView dateTextView, monthTextView, noResultsView;
	private RelativeLayout contentsView, rootView, titleBarView;
	private RelativeLayout dateMonthParent;
	private ListView resultsList;
	private ImageView messageCheckBox, callCheckBox;
	private Button searchButton;
	private Calendar calendar;
	private int day, month, year;
	private boolean callChecked, messageChecked;
	private SearchTask searchTask;
	/**
	 * Results of the latest search; written by SearchTask's background step and read by
	 * showResults, onActivityResult and the row click handler.
	 */
	private ArrayList<ContactItem> messages;
	private SmsAdapter adapter;
	/**
	 * Single dialog slot shared by the date and month pickers; opening either one first dismisses
	 * whatever is still held here.
	 */
	private Dialog dialog = null;
	private ActionBrodcastListener themeReceiver;
	/**
	 * Row last opened in the detail screen, kept so that an OK result for request 101 can remove
	 * it from messages.
	 */
	private ContactItem selectedMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		context = this;
		initViews();
		applyThemeLater();
	}

	private void applyThemeLater() {
		// The worker thread only posts back to the UI thread, so applyTheme runs in a later UI
		// pass after onCreate returns; the context check skips it if onDestroy has already cleared
		// context.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							applyTheme();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Root and title bar are looked up on first use and then reused, while searchButton must
	 * already have been set by initViews because it is used without a lookup.
	 */
	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));
		searchButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(context, -1));
		searchButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(
				context, -1));
	}

	private void initViews() {
		// The theme receiver is registered here and unregistered only in onDestroy, so theme
		// broadcasts are handled for the whole lifetime of the screen.
		themeReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		registerReceiver(themeReceiver, filter);
		dateTextView = (TextView) findViewById(R.id.from_date_textview);
		monthTextView = (TextView) findViewById(R.id.month_textview);
		noResultsView = (TextView) findViewById(R.id.no_found_textview);
		messageCheckBox = (ImageView) findViewById(R.id.msg_cb_imageview);
		callCheckBox = (ImageView) findViewById(R.id.call_cb_imageview);
		searchButton = (Button) findViewById(R.id.search_button);
		resultsList = (ListView) findViewById(R.id.list_view);
		resultsList.setOnItemClickListener(itemClickListener);
		dateMonthParent = (RelativeLayout) findViewById(R.id.date_month_parentview);
		contentsView = (RelativeLayout) findViewById(R.id.contents_view_new);
		calendar = Calendar.getInstance();
		day = calendar.get(Calendar.DATE);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);
		// Both kind filters start unchecked; the toggles flip these flags and swap the check box
		// images to match.
		callChecked = false;
		messageChecked = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 101, started from a row click, leads to removal, and only when the detail
		// screen returns RESULT_OK; the same adapter is redrawn through notifyDataSetChanged.
		if (Activity.RESULT_OK == resultCode && 101 == requestCode) {
			if (messages != null && messages.size() > 0) {
				messages.remove(selectedMessage);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.bydate_view:
			showDatePicker();
			break;
		case R.id.bydmonth_view:
			showMonthPicker();
			break;
		case R.id.msg_cb_imageview:
			toggleMessageCheck();
			break;
		case R.id.call_cb_imageview:
			toggleCallCheck();
			break;
		case R.id.search_button:
			// The text views double as filter state, where the placeholder string from resources
			// means nothing was chosen. The day text is checked first, and since each picker
			// resets the other view, only one normally holds a value; with neither picked the
			// press does nothing.
			String date = dateTextView.getText().toString();
			String month = monthTextView.getText().toString();
			if (!date.contains(getString(R.string.date))) {
				startSearch(date, callChecked, messageChecked);
			} else if (!month.contains(getString(R.string.search_by_monthyear))) {
				startSearch(month, callChecked, messageChecked);
			}
			break;
		}
	}

	private void showDatePicker() {
		// false is passed as hideNegativeBotton, so the dialog shows both OK and Cancel.
		boolean showNegativeButton = false;
		String title = getString(R.string.select_date);
		String message = null;
		showDateDialog(title, message, getString(R.string.ok), getString(R.string.cancel), showNegativeButton);
	}

	/**
	 * Builds a themed dialog around a DatePicker that outside touches cannot close; OK writes the
	 * day, month name and year into dateTextView and resets monthTextView, while Cancel only
	 * dismisses.
	 */
	private void showDateDialog(String title, String message, final String positiveButton, final String negativeButton,
			boolean hideNegativeBotton) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.custom_datedialog_view, null);
		RelativeLayout titleBarView = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		dialogView.findViewById(R.id.contents_view).setBackgroundDrawable(
				ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context,
				-1));
		okButton.setTextAppearance(context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context,
				-1));
		cancelButton.setTextAppearance(context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));
		TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_textview);

		// Any earlier picker dialog still held in the shared field is dismissed first, so at most
		// one is on screen.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		titleTextView.setText(title);
		messageTextView.setText(message);
		final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.expiration_date);
		if (hideNegativeBotton) {
			okButton.setText(positiveButton);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(positiveButton);
			cancelButton.setText(negativeButton);
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getMonth is zero-based and used directly as the index into
				// Constants.MONTH_NAMES; day 5 with month index 2 gives "5 " + MONTH_NAMES[2] + "
				// " + year, the string later handed to startSearch.
				int date = datePicker.getDayOfMonth();
				int month = datePicker.getMonth();
				String mont = Constants.MONTH_NAMES[month];
				int year = datePicker.getYear();
				dateTextView.setText(date + " " + mont + " " + year);
				// Putting the month view back to its placeholder makes the search button use this
				// day filter.
				monthTextView.setText(getString(R.string.search_by_monthyear));
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showMonthPicker() {
		boolean showNegativeButton = false;
		String title = getString(R.string.select_month);
		String message = null;
		showMonthDialog(title, message, getString(R.string.ok), getString(R.string.cancel), showNegativeButton);
	}

	/**
	 * Same dialog layout and theming as showDateDialog, but OK reads only the picker's month and
	 * year.
	 */
	private void showMonthDialog(String title, String message, final String positiveButton, final String negativeButton,
			boolean hideNegativeBotton) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.custom_datedialog_view, null);
		RelativeLayout titleBarView = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		dialogView.findViewById(R.id.contents_view).setBackgroundDrawable(
				ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context,
				-1));
		okButton.setTextAppearance(context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context,
				-1));
		cancelButton.setTextAppearance(context,
				ThemeManager.getInstance().getButtonTextStyle(context, -1));
		TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_textview);

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		titleTextView.setText(title);
		messageTextView.setText(message);
		final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.expiration_date);
		if (hideNegativeBotton) {
			okButton.setText(positiveButton);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(positiveButton);
			cancelButton.setText(negativeButton);
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Month index 2 gives MONTH_NAMES[2] + " " + year; the day view returns to its
				// placeholder, so the search button falls through to this month string.
				int month = datePicker.getMonth();
				int year = datePicker.getYear();
				String mont = Constants.MONTH_NAMES[month];
				monthTextView.setText(mont + " " + year);
				dateTextView.setText(getString(R.string.date));
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void toggleMessageCheck() {
		messageChecked = !messageChecked;
		updateMessageCheckImage();
	}

	private void toggleCallCheck() {
		callChecked = !callChecked;
		updateCallCheckImage();
	}

	/**
	 * Check state is shown only by swapping the view's background between the checked and
	 * unchecked drawables.
	 */
	private void updateCallCheckImage() {
		if (callChecked) {
			callCheckBox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			callCheckBox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void updateMessageCheckImage() {
		if (messageChecked) {
			messageCheckBox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			messageCheckBox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	/**
	 * Callers pass the primitive flags, so the boxed parameters are never null when unboxed into
	 * SearchTask. Any earlier task is cancelled through cancel2 and dropped before a new one is
	 * created and started with execute2.
	 */
	private void startSearch(String dateOrMonth, Boolean isCall, Boolean isMessage) {
		if (searchTask != null) {
			searchTask.cancel2(true);
			searchTask = null;
		}
		searchTask = new SearchTask(dateOrMonth, isCall, isMessage);
		searchTask.execute2();
	}

	public class SearchTask extends BackgroundTask<Void, Void, Boolean> {
		private String dateOrMonth = null;
		private boolean isCall, isMessage;

		public SearchTask(String dateOrMonth, Boolean isCall, Boolean isMessage) {
			super();
			this.dateOrMonth = dateOrMonth;
			this.isCall = isCall;
			this.isMessage = isMessage;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			// A loading progress dialog covers the screen while the query runs.
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			boolean success = false;
			try {
				// Overwrites the activity-wide messages list; if the query throws, the assignment
				// never happens, the field keeps its previous value and false is returned.
				messages = BlockerDao.getMessagesByDateAndKind(context, dateOrMonth, isCall, isMessage);
				success = true;
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Everything here is skipped once onDestroy has nulled context, so no views are
			// touched after the screen is gone.
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				// What gets displayed depends only on messages, not on result.
				loadResultsLater();
			}
		}
	}

	/**
	 * Same thread-then-runOnUiThread hop as applyThemeLater, so showResults runs in a later
	 * UI-thread pass.
	 */
	private void loadResultsLater() {
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResults();
					}
				});
			}
		}.start();
	}

	/**
	 * One adapter is created on the first non-empty result and reused; each later search replaces
	 * its items and attaches it again. A null or empty list hides the list and shows the
	 * no-results text instead.
	 */
	private void showResults() {
		if (messages != null && messages.size() > 0) {
			if (adapter == null) {
				adapter = new SmsAdapter(context);
				adapter.setListener(messageListener);
			}
			noResultsView.setVisibility(View.GONE);
			resultsList.setVisibility(View.VISIBLE);
			adapter.setItems(messages);
			resultsList.setAdapter(adapter);
		} else {
			noResultsView.setVisibility(View.VISIBLE);
			resultsList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Cleanup and super.onDestroy run only while context is set; nulling context here is what
		// the null checks in onPostExecute2 and applyThemeLater react to.
		if (context != null) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (themeReceiver != null) {
				context.unregisterReceiver(themeReceiver);
				themeReceiver = null;
			}
			contentsView = null;
			dateMonthParent = null;
			dateTextView = null;
			monthTextView = null;
			noResultsView = null;
			resultsList = null;
			callCheckBox = null;
			messageCheckBox = null;
			searchButton = null;
			context = null;
			super.onDestroy();
		}
	}

	/**
	 * Reacts only to the theme-update action it was registered for, re-applying colours to the
	 * current views.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			}
		}
	}

	/**
	 * Saves the tapped row for later removal, hands the whole result list to AppState, and opens
	 * the detail screen with the position, the row and a from-search flag under request 101, which
	 * onActivityResult listens for.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			if (SearchActivity.this.adapter != null) {
				selectedMessage = SearchActivity.this.adapter.getItemAt(position);
				AppState.getInstance().setCallRules(messages);
				Intent intent = new Intent(context, MessageDetailActivity.class);
				intent.putExtra("message_position", position);
				intent.putExtra("message_item_string", selectedMessage);
				intent.putExtra("from_search", true);
				startActivityForResult(intent, 101);
			}
		}
	};
	/**
	 * 
	 * Action when message is clicked.
	 * 
	 */
	SmsAdapter.SmsActionListener messageListener = new SmsAdapter.SmsActionListener() {
		@Override
		public void onSmsClicked(int position, ContactItem item) {
			// A reply is opened only for a non-empty number that is not the literal
			// "Empty-number", compared ignoring case.
			DebugLog.log("onSmsItemClicked");
			ContactItem smsItem = adapter.getItemAt(position);
			if (!TextUtils.isEmpty(smsItem.getPhone()) && !smsItem.getPhone().equalsIgnoreCase("Empty-number")) {
				VBlockerUtils.replySms(context, smsItem.getPhone());
			}
		}

		@Override
		public void onRemoveClicked(int position, ContactItem item) {
			adapter.getItemAt(position);
		}

		@Override
		public void onCallClicked(int position, ContactItem item) {
			ContactItem contactItem = adapter.getItemAt(position);
			if (!TextUtils.isEmpty(contactItem.getPhone())
					&& !contactItem.getPhone().equalsIgnoreCase("Empty-number")) {
				String contactNumber = contactItem.getPhone();
				if (!TextUtils.isEmpty(contactNumber)) {
					// With a ready SIM card the user chooses a SIM in a picker dialog; otherwise
					// the call goes straight through makeCall.
					if (VBlockerUtils.isSimCardReady(context)) {
						VBlockerUtils.showSimPickerDialog(SearchActivity.this, contactNumber);
					} else {
						VBlockerUtils.makeCall(context, contactNumber);
					}
				}
			}
		}

		@Override
		public void onMoveToInboxClicked(int position, ContactItem item) {
			// Uses the item passed in rather than an adapter lookup; after the same number check
			// as onSmsClicked, the phone, note and current date string go into the inbox and a
			// toast confirms.
			if (!TextUtils.isEmpty(item.getPhone()) && !item.getPhone().equalsIgnoreCase("Empty-number")) {
				VBlockerUtils.insertSmsToInbox(context, item.getPhone(), item.getNote(), VBlockerUtils.getDateString());
				VBlockerUtils.showToast(context, getString(R.string.sms_move_inbox));
			}
		}
	};
}
