/*
 * Shows the whitelist as a tab screen, with a switch that turns whitelisting on or off and buttons
 * to add, remove and sort entries. LoadWhiteListTask reads the entries in the background, sorts
 * them and pads them with ad placeholder rows, and updateListVisibility then hands them to
 * WhiteListAdapter. Adding goes through an options dialog that either opens WordSeriesActivity for
 * a result or passes a typed number to AddContactTask. Removing goes through RemoveNumberTask,
 * where pendingPosition and removeAllPending choose between one entry and the whole list. A
 * successful add, a remove or a WHITELIST_UPDATED broadcast leads to a fresh load, and each change
 * re-initializes BlockingManager.
 */
package com.lorreto.vblocker.activity.fragment;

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
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.HistoryDetailActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.WordSeriesActivity;
import com.lorreto.vblocker.adapter.WhiteListAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.adapter.ContactSuggestionAdapter;
import com.lorreto.vblocker.model.KeyValue;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WhiteListFragment extends Fragment {
	/**
	 * Builds the fragment with the tab position stored under "position" in its arguments bundle,
	 * which the framework keeps when it recreates the fragment.
	 */
	public static WhiteListFragment newInstance(int position) {
		WhiteListFragment f = new WhiteListFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);
		return f;
	}

	private Button addButton, removeButton, addButtonNew, sortButton;
	private TextView noContentsTextView;
	/**
	 * Holds the loaded entries plus any inserted placeholder rows; LoadWhiteListTask fills it in
	 * its background step, and RemoveNumberTask edits it in place.
	 */
	private ArrayList<MessageItem> whiteListEntries;
	private WhiteListAdapter adapter;
	private ListView listView;
	private boolean whitelistEnabled;
	private Switch whitelistSwitch;
	private RelativeLayout titleBarView, whitelistEnableLayout, addButtonCenter;
	private LinearLayout callLogsLayout, messageLogsLayout, contactLayout,
			manuallyLayout, wordSeriesLayout, unknownLayout, buttonLayout;
	/**
	 * The custom dialog currently on screen; each show method dismisses the previous one before
	 * replacing it, so no more than one of them is open at a time.
	 */
	private Dialog dialog;
	private AddContactTask addContactTask;
	private Activity activity;
	private View fragmentView, rootView;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	private LoadWhiteListTask loadTask;
	private ActionBrodcastListener updateReceiver;
	/**
	 * sortDescending follows the sort button; once receivedUpdate is set by a broadcast, later
	 * loads skip the progress dialog; removeAllPending makes RemoveNumberTask clear everything
	 * instead of one row.
	 */
	private boolean sortDescending, receivedUpdate, removeAllPending;
	/**
	 * Adapter position of the row to remove, read later by RemoveNumberTask when removeAllPending
	 * is false.
	 */
	private int pendingPosition;
	private RemoveNumberTask removeTask;

	/**
	 * Shared by the add, remove and sort buttons and by the option rows of the add-contacts
	 * dialog, so it dispatches on the clicked view's id.
	 */
	private View.OnClickListener optionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click first resets these two flags. Only the unknown-number option turns
			// unknownNumbersOnly back on before launching its screen.
			AppState.getInstance().setUnknownNumbersOnly(false);
			AppState.getInstance().setAddToWhitelist(true);
			// The request codes differ per source, but onActivityResult ignores them and reloads
			// on any RESULT_OK result.
			switch (v.getId()) {
			case R.id.unknown_layout:
				AppState.getInstance().setUnknownNumbersOnly(true);
				AppState.getInstance().setAddToWhitelist(true);
				dialog.dismiss();
				Intent intent = new Intent(activity,
						WordSeriesActivity.class);
				intent.putExtra("add_number_unknown_tab", true);
				startActivityForResult(intent, 102);
				break;
			case R.id.call_logs_layout:
				intent = new Intent(activity,
						WordSeriesActivity.class);
				intent.putExtra("add_number_call_tab", true);
				startActivityForResult(intent, 102);
				dialog.dismiss();

				break;

			case R.id.message_logs_layout:

				intent = new Intent(activity,
						WordSeriesActivity.class);
				intent.putExtra("add_number_sms_tab", true);
				startActivityForResult(intent, 104);
				dialog.dismiss();
				break;

			case R.id.contact_layout:
				intent = new Intent(activity,
						WordSeriesActivity.class);
				intent.putExtra("add_number_contacts_tab", true);
				startActivityForResult(intent, 103);
				dialog.dismiss();
				break;

			// The option dialog is dismissed first because showManualAddDialog reuses the same
			// dialog field for its own dialog.
			case R.id.manually_layout:
				dialog.dismiss();
				showManualAddDialog(getString(R.string.manually),
						getString(R.string.add_number), getString(R.string.ok),
						getString(R.string.cancel), false);
				break;

			// showInfoDialog hides this row each time it builds the dialog, so this case runs only
			// if the row is made visible again.
			case R.id.word_series_layout:
				dialog.dismiss();
				intent = new Intent(activity,
						WordSeriesActivity.class);
				startActivityForResult(intent, 506);
				break;
			case R.id.add_button_center:
			case R.id.add_button_new:
			case R.id.add_button:
				showAddContactsDialog();
				break;
			case R.id.remove_button:
				// The mode is set before confirming because neither the confirm dialog nor
				// RemoveNumberTask takes it as an argument; both read these fields.
				removeAllPending = true;
				sortDescending = false;
				if (PreferenceStore
						.isConfirmDialog(activity)) {
					showConfirmDialog(getString(R.string.confirmation),
							getString(R.string.delete_all_block_number),
							getString(R.string.ok), getString(R.string.cancel),
							false);
				} else {
					startRemoveTask();
				}
				break;
			case R.id.black_list_sort_button:
				toggleSortOrder();
				scrollToTop();
				break;
			}
		}

	};

	/**
	 * Receives per-row actions from WhiteListAdapter, each given the adapter position and the
	 * row's item.
	 */
	WhiteListAdapter.WhiteListActionListener itemActionListener = new WhiteListAdapter.WhiteListActionListener() {

		@Override
		public void onSmsClicked(int pos, MessageItem item) {
			// The number is read from the adapter row at pos, not from the passed item.
			MessageItem data = adapter.getItemAt(pos);
			VBlockerUtils.replySms(activity, data.getBody());
			((SwipeLayout) listView.getChildAt(pos
					- listView
							.getFirstVisiblePosition())).close(false);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onRemoveClicked(int pos, MessageItem item) {
			// The position is stored before any confirmation, because the confirm dialog's OK
			// button reaches the removal only through this field.
			pendingPosition = pos;
			removeAllPending = false;
			MessageItem data = adapter.getItemAt(pos);
			if (PreferenceStore.isConfirmDialog(activity)) {
				showConfirmDialog(getString(R.string.confirmation),
						getString(R.string.delete_block_number), getString(R.string.ok),
						getString(R.string.cancel), false);
			} else {
				startRemoveTask();
			}
		}

		@Override
		public void onCallClicked(int pos, MessageItem item) {
			MessageItem data = adapter.getItemAt(pos);
			String number = data.getBody();
			// An empty body means there is no number to dial, so nothing happens.
			if (!TextUtils.isEmpty(number)) {
				// When a SIM is ready the user picks one from a dialog; otherwise the call is
				// placed directly.
				if (VBlockerUtils.isSimCardReady(activity)) {
					VBlockerUtils.showSimPickerDialog(activity, number);
				} else {
					VBlockerUtils.makeCall(activity, number);
				}
			}
		}

		@Override
		public void onEditClicked(int pos, MessageItem item) {
			// Opens the call, sms and remove menu for this row.
			showItemOptionsDialog(activity, item, pos);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// With no container there is nothing to attach to, so no view is inflated; the views are
		// still looked up later through the activity.
		if (container == null) {
			return null;
		}
		fragmentView = inflater.inflate(R.layout.whitelist_layout, container,
				false);
		return fragmentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerManager.getInstance().trackScreen(activity,
				"Whitelist Tab Launched");
		// The first load runs with the quiet flag off; reloads after results, adds and broadcasts
		// turn it back on.
		AppState.getInstance().setQuietReload(false);
		// initViews must come first, since the switch update and the load both use the views and
		// the adapter listener it prepares.
		initViews();
		refreshStatusAsync();
		startLoadTask();
	}

	/**
	 * Starts a thread whose only step is to post the switch update back to the UI thread, so the
	 * switch work runs after onActivityCreated returns.
	 */
	private void refreshStatusAsync() {
		new Thread() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// activity is checked inside the posted runnable because onDestroy may
						// null it before the runnable runs.
						if (activity != null) {
							updateEnableSwitch();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Handles clicks from the enable switch and its surrounding layout, plus a back view that
	 * saves the state and then starts the add flow.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.whitelist_enable_cb_imageview:
		case R.id.whitelist_enable_layout:
			toggleWhitelistEnabled();
			break;
		case R.id.back_view:
			saveEnableState();
			onAddClicked();
			break;
		default:
			break;
		}
	}

	private void toggleWhitelistEnabled() {
		// The flipped value is written to preferences and then read back by updateEnableSwitch, so
		// the switch always shows the stored value.
		whitelistEnabled = !whitelistEnabled;
		saveEnableState();
		updateEnableSwitch();
	}

	private void updateEnableSwitch() {
		// The stored preference, not the current field, decides the switch state.
		whitelistEnabled = PreferenceStore
				.isWhitelistEnabled(activity);
		if (whitelistEnabled) {
			whitelistSwitch.setChecked(true);
			TrackerManager.getInstance().trackScreen(activity,
					"Whitelist Number TRUE");
		} else {
			whitelistSwitch.setChecked(false);
			TrackerManager.getInstance().trackScreen(activity,
					"Whitelist Number FALSE");
		}
		// Re-initializes BlockingManager after the switch changes, so blocking follows the new
		// setting.
		BlockingManager.getInstance().initialize(activity, 2);
	}

	/**
	 * Does the same as updateEnableSwitch without re-initializing BlockingManager; applyTheme
	 * calls it on every resume.
	 */
	private void refreshEnableSwitch() {
		whitelistEnabled = PreferenceStore
				.isWhitelistEnabled(activity);
		if (whitelistEnabled) {
			whitelistSwitch.setChecked(true);
			TrackerManager.getInstance().trackScreen(activity,
					"Whitelist Number TRUE");
		} else {
			whitelistSwitch.setChecked(false);
			TrackerManager.getInstance().trackScreen(activity,
					"Whitelist Number FALSE");
		}
	}

	/**
	 * Does nothing once onDestroy has cleared activity.
	 */
	private void saveEnableState() {
		if (activity != null) {
			if (whitelistEnabled) {
				PreferenceStore.setWhitelistEnabled(activity, true);
			} else {
				PreferenceStore.setWhitelistEnabled(activity, false);
			}
			// CallSmsBlocker reloads its settings so that the new enable value is used right away.
			CallSmsBlocker.getInstance().loadSettings(activity);
		}
	}

	private void initViews() {
		updateReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.WHITELIST_UPDATED");
		// This registration is paired with unregisterReceiver in onDestroy().
		activity.registerReceiver(updateReceiver, filter);

		// The views are found through the activity's view hierarchy rather than through
		// fragmentView.
		whitelistSwitch = (Switch) activity
				.findViewById(R.id.whitelist_enable_cb_imageview);
		whitelistEnableLayout = (RelativeLayout) activity
				.findViewById(R.id.whitelist_enable_layout);
		buttonLayout = (LinearLayout) activity
				.findViewById(R.id.button_layout);
		listView = (ListView) activity.findViewById(R.id.blacklist_view);
		noContentsTextView = (TextView) activity
				.findViewById(R.id.no_contents_textview);

		addButtonCenter = (RelativeLayout) activity
				.findViewById(R.id.add_button_center);

		addButton = (Button) activity.findViewById(R.id.add_button);
		addButtonNew = (Button) activity
				.findViewById(R.id.add_button_new);
		sortButton = (Button) activity
				.findViewById(R.id.black_list_sort_button);
		removeButton = (Button) activity
				.findViewById(R.id.remove_button);
		addButton.setOnClickListener(optionClickListener);
		addButtonCenter.setOnClickListener(optionClickListener);
		removeButton.setOnClickListener(optionClickListener);
		addButtonNew.setOnClickListener(optionClickListener);
		sortButton.setOnClickListener(optionClickListener);

		whitelistEnableLayout.setVisibility(View.VISIBLE);
		// Seeds the field from preferences; the switch itself is set later by updateEnableSwitch
		// and applyTheme.
		whitelistEnabled = PreferenceStore
				.isWhitelistEnabled(activity);

		listView.setTextFilterEnabled(true);
		// Installs the row tap handler; the adapter is attached later, once the load finishes.
		setupItemClickListener();
		// Starts loading an interstitial early so that it can be ready when the user adds.
		loadInterstitialAd();
		// The switch and its layout share viewClickHandler, so tapping either one toggles the
		// setting.
		whitelistSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewClickHandler(v);
			}
		});

		whitelistEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewClickHandler(v);
			}
		});
	}

	/**
	 * A row tap opens HistoryDetailActivity with the tapped MessageItem under "for_whitelist";
	 * taps before the adapter exists are ignored.
	 */
	private void setupItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (adapter != null) {
					Intent intent = new Intent(activity,
							HistoryDetailActivity.class);
					intent.putExtra("for_whitelist",
							adapter.getItemAt(position));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			// The theme and switch are reapplied on each resume, so changes made on other screens
			// show up when the user returns.
			applyTheme();
			promptDefaultSmsIfNeeded();
		}
	}

	/**
	 * Only hides the soft keyboard when it is open.
	 */
	private void promptDefaultSmsIfNeeded() {
		if (activity != null) {
			boolean keyboardOpen = VBlockerUtils
					.isKeyboardOpen(activity);
			if (keyboardOpen) {
				VBlockerUtils.hideKeyboardFromActivity(activity);
			}
		}
	}

	private void applyTheme() {
		// The root and title bar lookups are cached in fields after the first resume.
		if (rootView == null) {
			rootView = (RelativeLayout) activity.findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) activity
					.findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(activity, -1));
		addButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		addButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		removeButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		removeButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		addButtonNew.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		addButtonNew.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));
		sortButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getButtonDrawable(activity, -1));
		sortButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		whitelistSwitch.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, -1));
		// Ends by syncing the switch with the stored preference.
		refreshEnableSwitch();
	}

	/**
	 * Builds the "add contacts from" chooser, whose rows route through optionClickListener to the
	 * matching source; the OK and cancel buttons only close it.
	 */
	private void showInfoDialog(String title, String desc, String okStr,
			String cancelStr, boolean singleButton) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertLayout = inflater.inflate(
				R.layout.blacklist_custom_dialog, null);

		RelativeLayout titleBarView = (RelativeLayout) alertLayout
				.findViewById(R.id.title_bar_view);
		View contentsView = alertLayout
				.findViewById(R.id.contents_view);
		contentsView
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getActionBarDrawable(activity, -1));
		TextView titleTextView = (TextView) alertLayout
				.findViewById(R.id.title_textview);

		// The option layouts are kept in fields so that onDestroy() can release them.
		unknownLayout = (LinearLayout) alertLayout
				.findViewById(R.id.unknown_layout);
		callLogsLayout = (LinearLayout) alertLayout
				.findViewById(R.id.call_logs_layout);
		messageLogsLayout = (LinearLayout) alertLayout
				.findViewById(R.id.message_logs_layout);
		contactLayout = (LinearLayout) alertLayout
				.findViewById(R.id.contact_layout);
		manuallyLayout = (LinearLayout) alertLayout
				.findViewById(R.id.manually_layout);
		wordSeriesLayout = (LinearLayout) alertLayout
				.findViewById(R.id.word_series_layout);

		unknownLayout.setOnClickListener(optionClickListener);
		callLogsLayout.setOnClickListener(optionClickListener);
		contactLayout.setOnClickListener(optionClickListener);
		manuallyLayout.setOnClickListener(optionClickListener);
		messageLogsLayout.setOnClickListener(optionClickListener);
		wordSeriesLayout.setOnClickListener(optionClickListener);

		// The word-series row and its divider are hidden, so that option never shows in this
		// chooser.
		View view3 = alertLayout.findViewById(R.id.divider3);
		wordSeriesLayout.setVisibility(View.GONE);
		view3.setVisibility(View.GONE);

		Button okButton = (Button) alertLayout
				.findViewById(R.id.ok_button);
		Button cancelButton = (Button) alertLayout
				.findViewById(R.id.cancel_button);

		// Any open dialog is dismissed first, because the field can hold only one dialog.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(alertLayout);
		// Outside taps do not close it; the user must pick an option or press a button.
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);

		if (singleButton) {
			okButton.setText(okStr);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okStr);
			cancelButton.setText(cancelStr);
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Shows a dialog where a number is typed and saved as a new whitelist entry through
	 * AddContactTask.
	 */
	private void showManualAddDialog(String title, String message,
			String okStr, String cancelStr, boolean singleButton) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertLayout = inflater
				.inflate(R.layout.custom_dialog_view, null);

		RelativeLayout titleBarView = (RelativeLayout) alertLayout
				.findViewById(R.id.title_bar_view);
		View contentsView = alertLayout
				.findViewById(R.id.contents_view);
		contentsView
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getActionBarDrawable(activity, -1));
		Button okButton = (Button) alertLayout
				.findViewById(R.id.ok_button);
		Button cancelButton = (Button) alertLayout
				.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		cancelButton
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		TextView titleTextView = (TextView) alertLayout
				.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) alertLayout
				.findViewById(R.id.message_textview);

		final MultiAutoCompleteTextView numberEdit = (MultiAutoCompleteTextView) alertLayout
				.findViewById(R.id.number_edittext);

		ContactSuggestionAdapter adapter = new ContactSuggestionAdapter(
				activity);
		ContactSuggestionAdapter
				.setSuggestionsEnabled(false);

		numberEdit.setAdapter(adapter);
		// CommaTokenizer lets comma-separated numbers be typed, but the whole text is still saved
		// as the body of one entry.
		numberEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(alertLayout);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if (singleButton) {
			okButton.setText(okStr);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okStr);
			cancelButton.setText(cancelStr);
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String number = numberEdit.getText().toString();
				// An empty field leaves the dialog open and adds nothing.
				if (!TextUtils.isEmpty(number)) {
					MessageItem entry = new MessageItem();
					String unknownString = BlockerApplication
							.getUnknownString();
					// The subject becomes the contact name when BlockingManager finds a matching
					// contact, and the unknown label otherwise.
					KeyValue item = BlockingManager.getInstance()
							.getContactItem(activity, number);
					if (item != null) {
						unknownString = item.getValue();
					}
					entry.setDate(VBlockerUtils.getDateString());
					// The current time in milliseconds serves as the thread id.
					entry.setThreadId(VBlockerUtils.getTimeWithMillis());
					entry.setSubject(unknownString);
					entry.setBody(number);
					entry.setAddress("call");
					entry.setEnabled("true");
					startAddContactTask(entry);
					dialog.dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Shows an OK/cancel confirmation for the removal already set up by the caller through
	 * removeAllPending and pendingPosition.
	 */
	private void showConfirmDialog(String title, String message,
			String okStr, String cancelStr, boolean singleButton) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertLayout = inflater.inflate(
				R.layout.delete_custom_dialog_view, null);

		RelativeLayout titleBarView = (RelativeLayout) alertLayout
				.findViewById(R.id.title_bar_view);
		View contentsView = alertLayout
				.findViewById(R.id.contents_view);
		contentsView
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getActionBarDrawable(activity, -1));
		Button okButton = (Button) alertLayout
				.findViewById(R.id.ok_button);
		Button cancelButton = (Button) alertLayout
				.findViewById(R.id.cancel_button);

		okButton.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(activity, -1));
		okButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		cancelButton
				.setBackgroundDrawable(ThemeManager.getInstance()
						.getSelectedButtonDrawable(activity, -1));
		cancelButton.setTextAppearance(
				activity,
				ThemeManager.getInstance().getButtonTextStyle(activity, -1));

		TextView titleTextView = (TextView) alertLayout
				.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) alertLayout
				.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) alertLayout
				.findViewById(R.id.number_layout);
		// The number entry area of this shared layout is hidden, because a confirmation needs no
		// input.
		numberLayout.setVisibility(View.GONE);

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(alertLayout);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if (singleButton) {

			okButton.setText(okStr);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okStr);
			cancelButton.setText(cancelStr);
		}
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Removal starts only when the list has entries; with an empty list OK just closes
				// the dialog.
				if (whiteListEntries != null && whiteListEntries.size() > 0) {
					startRemoveTask();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Shows a call, sms and remove menu for one row; the index of the chosen item picks the action
	 * in the order of the items array.
	 */
	private void showItemOptionsDialog(final Context context,
			final MessageItem item, final int pos) {
		final CharSequence[] items = {
				context.getResources().getString(R.string.call),
				context.getResources().getString(R.string.sms),
				context.getResources().getString(R.string.remove) };
		ContextThemeWrapper cw;
		// Holo dialog styling is used from Honeycomb on, and the older light theme below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			cw = new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			cw = new ContextThemeWrapper(context,
					android.R.style.Theme_Light_NoTitleBar);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(cw);

		builder.setTitle(context.getResources().getString(
				R.string.select_option));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					String number = item.getBody();
					if (!TextUtils.isEmpty(number)) {
						if (VBlockerUtils.isSimCardReady(activity)) {
							VBlockerUtils.showSimPickerDialog(activity, number);
						} else {
							VBlockerUtils.makeCall(activity, number);
						}
					}
				} else if (which == 1) {
					VBlockerUtils.replySms(activity, item.getBody());
					((SwipeLayout) listView.getChildAt(pos
							- listView
									.getFirstVisiblePosition())).close(false);
					adapter.notifyDataSetChanged();
				} else if (which == 2) {
					// Same removal path as onRemoveClicked: the position is recorded and
					// single-item mode is chosen before confirming or removing.
					pendingPosition = pos;
					removeAllPending = false;
					if (PreferenceStore
							.isConfirmDialog(activity)) {
						showConfirmDialog(getString(R.string.confirmation),
								getString(R.string.delete_block_number),
								getString(R.string.ok), getString(R.string.cancel), false);
					} else {
						startRemoveTask();
					}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Switches between the list state and the empty state, depending on whether any entries are
	 * loaded.
	 */
	private void updateListVisibility() {

		if (whiteListEntries != null && whiteListEntries.size() > 0) {
			// The adapter is created once and then reused; later loads only swap its items and
			// reattach it.
			if (adapter == null) {
				adapter = new WhiteListAdapter(activity);
				adapter.setOnItemActionListener(itemActionListener);
			}
			adapter.setItems(whiteListEntries);
			listView.setAdapter(adapter);
			noContentsTextView.setVisibility(View.GONE);
			addButtonCenter.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			sortButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
		} else {
			// With no entries, only the empty message and the centered add button remain visible.
			noContentsTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			removeButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			addButtonCenter.setVisibility(View.VISIBLE);
		}

		// The button layout is hidden in both states.
		buttonLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows an interstitial before the add chooser when ads are due, the network is up and an ad
	 * unit id is set; otherwise the chooser opens directly.
	 */
	private void onAddClicked() {
		if (VBlockerUtils
				.shouldShowFullscreenAd(activity)) {
			if (VBlockerUtils
					.isNetworkConnected(activity)
					&& !TextUtils.isEmpty(AdsProvider
							.getInterstitial1Id(activity))) {
				// A loaded ad is shown, and its onAdClosed callback opens the chooser; if no ad is
				// ready, a new load starts and the chooser opens at once.
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					loadInterstitialAd();
					showAddContactsDialog();
				}
			} else {
				showAddContactsDialog();
			}
		} else {
			showAddContactsDialog();
		}

	}

	private void showAddContactsDialog() {
		showInfoDialog(getString(R.string.add_contacts_from), null, getString(R.string.ok),
				getString(R.string.cancel), false);
	}

	/**
	 * Creates a new InterstitialAd on each call, replacing the field, and loads it only when
	 * fullscreen ads are due and the network is connected.
	 */
	private void loadInterstitialAd() {
		if (activity != null) {
			interstitialAd = new com.google.android.gms.ads.InterstitialAd(
					activity);
			interstitialAd.setAdUnitId(AdsProvider
					.getInterstitial1Id(activity));
			if (VBlockerUtils
					.shouldShowFullscreenAd(activity)) {
				if (VBlockerUtils
						.isNetworkConnected(activity)) {
					com.google.android.gms.ads.AdRequest adRequest = VBlockerUtils
							.buildAdRequest();
					interstitialAd.loadAd(adRequest);
					// The listener is attached right after loadAd, and its close callback loads
					// the next ad before opening the chooser.
					interstitialAd
							.setAdListener(new com.google.android.gms.ads.AdListener() {
								@Override
								public void onAdFailedToLoad(int errorCode) {
									super.onAdFailedToLoad(errorCode);
									DebugLog.log("onAdFailedToLoad");
								}

								@Override
								public void onAdOpened() {
									DebugLog.log("onAdOpened");
									super.onAdOpened();
								}

								@Override
								public void onAdLoaded() {
									DebugLog.log("onAdLoaded");
									super.onAdLoaded();
								}

								@Override
								public void onAdClosed() {
									DebugLog.log("onAdClosed");
									// The activity is checked because the ad can close after onDestroy()
									// has set it to null.
									if (activity != null) {
										loadInterstitialAd();
										showAddContactsDialog();
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Sorts in place and redraws; an empty or null list is left alone, and any exception from
	 * sorting or from the adapter is swallowed.
	 */
	private void sortList(Comparator<MessageItem> cmp) {
		try {
			if (whiteListEntries != null && whiteListEntries.size() > 0) {
				Collections.sort(whiteListEntries, cmp);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	private void scrollToTop() {
		if (listView != null) {
			listView.setSelection(0);
		}
	}

	/**
	 * Flips the flag, then picks the comparator and the button label from it: true sorts with
	 * ascendingComparator and shows sort_z_a, false sorts with descendingComparator and shows
	 * sort_a_z. After a load the flag is false, so the first tap sets it to true and uses
	 * ascendingComparator.
	 */
	private void toggleSortOrder() {
		sortDescending = !sortDescending;
		if (sortDescending) {
			sortList(VBlockerUtils.ascendingComparator);
			sortButton.setText(getString(R.string.sort_z_a));
		} else {
			sortList(VBlockerUtils.descendingComparator);
			sortButton.setText(getString(R.string.sort_a_z));
		}
		scrollToTop();
	}

	/**
	 * Any earlier load task is passed to cancel2 and dropped before a new one starts, so the field
	 * refers to only the latest load.
	 */
	private void startLoadTask() {
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadWhiteListTask();
		loadTask.execute2();
	}

	/**
	 * Same replace-then-start pattern as startLoadTask, applied to removal.
	 */
	private void startRemoveTask() {
		if (removeTask != null) {
			removeTask.cancel2(true);
			removeTask = null;
		}
		removeTask = new RemoveNumberTask();
		removeTask.execute2();
	}

	// Inserts ad placeholder rows into the list at regular intervals
	private void addPlaceholders() {
		// Runs only when banner ads are due and the list has entries; each placeholder is a fresh
		// MessageItem marked with setPosition(1).
		if (VBlockerUtils.shouldShowBannerAd(activity)) {
			if (whiteListEntries != null && whiteListEntries.size() > 0) {
				int index = 0;
				for (int i = 0; i < IntConstants.WHITELIST_AD_COUNT; i++) {
					MessageItem placeholderItem = new MessageItem();
					placeholderItem.setPosition(1);
					// The first index is the interval N; each later one is the previous index plus
					// one plus N. This gives N, 2N+1, 3N+2, so each gap holds N real entries,
					// counting the rows already shifted by earlier inserts.
					index = (i == 0) ? IntConstants.WHITELIST_AD_INTERVAL + index
							: ++index + IntConstants.WHITELIST_AD_INTERVAL;
					// A placeholder is inserted only while its index is inside the list, so short
					// lists get fewer than WHITELIST_AD_COUNT placeholders; the size checked
					// includes the rows inserted so far.
					if (index < whiteListEntries.size()) {
						whiteListEntries.add(index, placeholderItem);
					}
				}
			}
		}
	}

	/**
	 * Replaces any running add task before starting one for the new entry.
	 */
	private void startAddContactTask(MessageItem entry) {
		if (addContactTask != null) {
			addContactTask.cancel2(true);
			addContactTask = null;
		}
		addContactTask = new AddContactTask(entry);
		addContactTask.execute2();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On any successful result, whatever the request code, the list reloads quietly and
		// BlockingManager is re-initialized.
		if (resultCode == Activity.RESULT_OK) {
			AppState.getInstance().setQuietReload(true);
			startLoadTask();
			BlockingManager.getInstance().initialize(activity, 2);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the menu and connects its search view to the adapter's filter.
		inflater.inflate(R.menu.whitelist_fragment_menu, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.whitelist_action_search));

		if (searchView != null) {
			searchView.setQueryHint(getString(R.string.search_hint));
			searchView.setMaxWidth(2129960);
			// Submitting and typing both filter the adapter; before the first load there is no
			// adapter, so the query is ignored.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					if (adapter != null) {
						adapter.getFilter().filter(query);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					if (adapter != null) {
						adapter.getFilter().filter(newText);
					}
					return true;
				}
			});
			// A click on the search view runs HomeActivity's drawer-back handling, so the host
			// activity must be a HomeActivity.
			searchView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((HomeActivity) activity).handleDrawerBack();
				}
			});
		}
	}

	/**
	 * Redraws the rows from the current list without reloading it.
	 */
	public void refreshList() {
		if (activity != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		((HomeActivity) activity).handleDrawerBack();
		// Drawer-back handling runs first for every menu item, including those handled by super.
		switch (item.getItemId()) {
		case R.id.remove_all:
			// Remove-all and sort do nothing when the list is empty.
			if (whiteListEntries != null && whiteListEntries.size() > 0) {
				removeAllPending = true;
				sortDescending = false;
				if (PreferenceStore
						.isConfirmDialog(activity)) {
					showConfirmDialog(getString(R.string.confirmation),
							getString(R.string.delete_all_block_number),
							getString(R.string.ok), getString(R.string.cancel), false);
				} else if (whiteListEntries != null
						&& whiteListEntries.size() > 0) {
					startRemoveTask();
				}
			}
			return true;
		case R.id.add:
			showAddContactsDialog();
			return true;
		case R.id.sort:
			if (whiteListEntries != null && whiteListEntries.size() > 0) {
				toggleSortOrder();
				scrollToTop();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		if (activity != null) {
			if (updateReceiver != null) {
				// The receiver registered in initViews is unregistered before anything else, so no
				// broadcast starts a load during teardown.
				activity.unregisterReceiver(updateReceiver);
				updateReceiver = null;
			}
			if (addContactTask != null) {
				addContactTask.cancel2(true);
				addContactTask = null;
			}
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (removeTask != null) {
				removeTask.cancel2(true);
				removeTask = null;
			}
			// The adapter drops its own references before the field is cleared.
			if (adapter != null) {
				adapter.clearReferences();
				adapter = null;
			}

			sortButton = null;
			addButtonNew = null;
			unknownLayout = null;
			addButtonCenter = null;
			whiteListEntries = null;
			buttonLayout = null;
			whitelistEnableLayout = null;
			whitelistSwitch = null;
			noContentsTextView = null;
			addButton = null;
			removeButton = null;
			listView = null;
			callLogsLayout = null;
			messageLogsLayout = null;
			contactLayout = null;
			manuallyLayout = null;
			wordSeriesLayout = null;
			// Clearing activity is what the activity null checks in the tasks, the ad callback and
			// the posted runnable look for, so their work stops after destroy.
			activity = null;
			super.onDestroy();
		}
	}

	/**
	 * Saves one entry in the background, then re-initializes blocking and starts a quiet reload.
	 */
	public class AddContactTask extends BackgroundTask<Void, Void, Boolean> {
		private MessageItem entry;

		public AddContactTask(MessageItem entry) {
			this.entry = entry;
		}

		@Override
		protected void onPreExecute2() {
			// The progress dialog and tracking run only while the fragment still has its activity.
			if (activity != null) {
				super.onPreExecute2();
				VBlockerUtils.showProgressDialog(activity,
						getString(R.string.loading));
				TrackerManager.getInstance().trackScreen(activity,
						"Whitelist Contact Added");
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Any exception is caught, and false is returned.
				BlockerDao.addWhiteNumber(activity, entry, false);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute2(final Boolean result) {
			// The result is not checked, so the reload and the BlockingManager refresh run whether
			// or not the add worked.
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				BlockingManager.getInstance().initialize(activity, 2);
				AppState.getInstance().setQuietReload(true);
				startLoadTask();
			}
		}
	}

	/**
	 * Reloads the whitelist from BlockerDao, sorts it, adds placeholders and then refreshes the
	 * list views.
	 */
	public class LoadWhiteListTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			if (activity != null) {
				super.onPreExecute2();
				// A progress dialog is shown only before any broadcast has arrived, and only when
				// the stored tab position matches the recent, contacts or whitelist tab name.
				if (!receivedUpdate) {
					String currentTab = PreferenceStore
							.getSlidingTabPos(activity);
					if (getResources().getString(R.string.tab_recent)
							.equals(currentTab)
							|| getResources()
									.getString(R.string.tab_contacts)
									.equals(currentTab)
							|| getResources()
									.getString(R.string.tab_whitelist)
									.equals(currentTab)) {
						VBlockerUtils.showProgressDialog(activity,
								getString(R.string.loading));
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The field is replaced from the background thread, so the previous list is
				// discarded even before onPostExecute2 redraws.
				whiteListEntries = BlockerDao.getWhitelistByType(
						activity, "true");
				if (whiteListEntries != null) {
					// The list is reversed before the stable Collections.sort, so entries the
					// comparator treats as equal end up in reversed storage order.
					Collections.reverse(whiteListEntries);
					// Resets the sort flag so that the next toggle starts from the freshly applied
					// ascending order.
					sortDescending = false;
					Collections.sort(whiteListEntries, VBlockerUtils.ascendingComparator);
					// Placeholders are added after sorting so that they sit at fixed positions
					// among the sorted rows.
					addPlaceholders();
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute2(final Boolean result) {
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				// After updating the views, the whitelist tab's pending count is passed to
				// HomeActivity.
				updateListVisibility();
				((HomeActivity) activity)
						.addPendingCount(Constants.WHITELIST_TAB);
			}
		}
	}

	/**
	 * Removes either the row at pendingPosition or the whole whitelist, then broadcasts
	 * WHITELIST_UPDATED and updates the local list.
	 */
	public class RemoveNumberTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			if (activity != null) {
				super.onPreExecute2();
				VBlockerUtils.showProgressDialog(activity,
						getString(R.string.loading));
			}

		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The entry is taken from the adapter at pendingPosition, so that position must
				// still match the adapter when the task runs.
				if (!removeAllPending) {
					MessageItem entry = adapter.getItemAt(pendingPosition);
					BlockerDao.removeWhitelistItem(activity, entry);
				} else if (removeAllPending) {
					BlockerDao.removeAllWhitelist(activity);
				}
				return true;
			} catch (Exception e) {

				return false;
			}
		}

		@Override
		protected void onPostExecute2(final Boolean result) {
			if (activity != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				// BlockingManager is re-initialized and WHITELIST_UPDATED is broadcast; this
				// fragment's own receiver then starts a quiet reload.
				BlockingManager.getInstance().initialize(activity, 2);
				activity.sendBroadcast(new Intent(
						"vblocker.intent.action.WHITELIST_UPDATED"));
				try {
					// The local list is changed right away so that the views update before the
					// reload; remove-all also resets its flag here.
					if (removeAllPending) {
						removeAllPending = false;
						if (whiteListEntries != null) {
							whiteListEntries.clear();
						}
					} else {
						if (whiteListEntries != null) {
							// Removing by index uses the same pendingPosition, and any exception
							// is swallowed so the views still refresh.
							whiteListEntries.remove(pendingPosition);
						}
					}
				} catch (Exception e) {
				}
				updateListVisibility();
			}
		}
	}

	/**
	 * Listens for WHITELIST_UPDATED from this fragment's removals and from other senders of that
	 * action.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("vblocker.intent.action.WHITELIST_UPDATED")) {
				// Sets the flag so that this load and all later ones skip the progress dialog,
				// then reloads quietly.
				receivedUpdate = true;
				AppState.getInstance().setQuietReload(true);
				startLoadTask();
			}
		}
	}

}
