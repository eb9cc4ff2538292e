/*
 * Lists the phone numbers found in the device's SMS store so the user can pick some to add to the
 * block list or the white list, or unblock ones already blocked. The full list is read once, in a
 * background task, and cached in AppState. Entries are then enriched ten at a time with a contact
 * name and a blocked flag into the paged list that the adapter shows. Search filters only the
 * pages loaded so far, and taps toggle each entry's verified flag. refreshSearch stores the
 * verified entries, and the remove callback deletes a number from the blacklist. The host activity
 * must implement ProgressListener, which receives selection counts, the add-button tap and the
 * added notice.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.ProgressListener;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.NumberListAdapter2;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.ProfileInfo;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The context field is set in onAttach and cleared in onDestroyView, so the posted UI work and
 * task callbacks below check it for null to skip work after the view is gone.
 */
public class MessageLogsActivity extends Fragment {
	private Context context;

	/**
	 * Trimmed text from the search box, written by the text watcher and read by SearchTask off the
	 * UI thread.
	 */
	private String searchText;

	private Dialog dialog;

	private Button setButton, addButton, loadMoreButton;

	/**
	 * Last entry tapped or passed to the remove callback.
	 */
	private ProfileInfo selectedLog;

	private EditText searchBox;
	private ListView listView;
	private NumberListAdapter2 adapter;
	private RelativeLayout backView, selectAllView, titleBarView, rootView;

	private ImageView searchButtonImageView;

	private TextView noResultTextView;

	/**
	 * allLogs holds the raw entries from readSmsLogs: uid is the address, avatar the date and
	 * placeholder the body. pagedLogs holds the enriched entries loaded so far and grows by up to
	 * ten per page. searchResults holds copies filtered from pagedLogs.
	 */
	private ArrayList<ProfileInfo> pagedLogs, allLogs, searchResults;

	private View rootLayout, searchView;

	/**
	 * Number of selected entries reported to the host; the item click handler keeps it from going
	 * below zero.
	 */
	private int selectedCount;

	/**
	 * Toggled by the select-all view; picks the select-all icon and the count sent to the host.
	 */
	private boolean allSelected;

	private ImageView selectImageView;

	private LoadMessagesTask loadTask;

	private LayoutInflater inflater;

	private ProgressListener contactSelectionListener;

	private SaveMessagesTask saveTask;

	/**
	 * Read from AppState in onActivityCreated; chooses whether SaveMessagesTask writes white
	 * numbers or block rules, and sets the adapter's selection mode.
	 */
	private boolean addToWhitelist;

	private ActionBrodcastListener actionReceiver;
	/**
	 * Used in pageLogs to look up an existing block rule for each number.
	 */
	private BlockingManager themeHelper;

	/**
	 * Set by every layout pass of the list and cleared by the remove callback, so only one removal
	 * is accepted until the list lays out again.
	 */
	private boolean canHandleLayout;

	private SearchTask searchTask;

	/**
	 * Stores the index under the "position" argument.
	 */
	public static MessageLogsActivity newInstance(int index) {
		MessageLogsActivity messageLogsActivity = new MessageLogsActivity();
		Bundle args = new Bundle();
		args.putInt("position", index);
		messageLogsActivity.setArguments(args);
		return messageLogsActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is made.
		if (container == null) {
			return null;
		}
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		rootLayout = inflater.inflate(R.layout.message_log_layout, container, false);
		return rootLayout;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// The host reports cancelled unless something later sets another result.
		getActivity().setResult(Activity.RESULT_CANCELED);
		// initViews must run first: applyTheme and loadNextPage use the buttons and views it
		// assigns.
		initViews();
		applyTheme();
		loadAds();
		addToWhitelist = AppState.getInstance().getAddToWhitelist();
		pageOffset = 0;
		// A cached list skips the SMS read. pagedLogs is cleared because pageOffset was just reset
		// to 0, so the first page is rebuilt on the UI thread.
		if (AppState.getInstance().getContactList() != null) {
			if (pagedLogs != null) {
				pagedLogs.clear();
			}
			allLogs = AppState.getInstance().getContactList();
			loadNextPage();
			loadMessagesInBackground();
			updateSelectImage();
		} else {
			startLoad();
		}
	}

	/**
	 * The thread only posts showLogs back to the UI thread, so showLogs itself runs there. An
	 * exception from it is printed and dropped.
	 */
	private void loadMessagesInBackground() {
		new Thread() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (context != null) {
							try {
								showLogs();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
	}
	
	/**
	 * Hides the soft keyboard only when it is open.
	 */
	private void hideKeyboard() {
		if (context != null) {
			if (VBlockerUtils.isKeyboardOpen(context)) {
				VBlockerUtils.hideKeyboard(context, searchBox);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sort_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; unknown ids go to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.sort_date:
			sortLogs(item, VBlockerUtils.DATE_COMPARATOR);
			break;
		case R.id.sort_a_z:
			sortLogs(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			break;
		case R.id.sort_z_a:
			sortLogs(item, VBlockerUtils.NAME_DESC_COMPARATOR);
			break;
		// Collections.sort is stable, so after the second pass, entries that compare equal by
		// UNKNOWN_COMPARATOR stay in the A to Z order from the first pass.
		case R.id.sort_unknown:
			sortLogs(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			sortLogs(item, VBlockerUtils.UNKNOWN_COMPARATOR);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Sorts the loaded pages in place, refreshes the adapter and scrolls to the top. It does
	 * nothing when no page is loaded. Pages loaded later are appended unsorted.
	 */
	private void sortLogs(MenuItem item, Comparator<ProfileInfo> data) {
		if (pagedLogs != null && pagedLogs.size() > 0) {
			Collections.sort(pagedLogs, data);
			adapter.notifyDataSetChanged();
			scrollToTop();
		}
	}

	private void scrollToTop() {
		if (listView != null) {
			listView.setSelection(0);
		}
	}

	/**
	 * Hook method called when a fragment is first attached to its host
	 * activity. Initialize fragment reference to activity in this implementation.
	 * @param activity The host activity of this fragment.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		try {
			// The host must implement ProgressListener; otherwise attaching fails with a
			// ClassCastException.
			contactSelectionListener = (ProgressListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ISelectedContact");
		}
	}

	private void updateSelectImage() {
		if (allSelected) {
			selectImageView.setImageResource(R.drawable.ic_action_cancel);
		} else {
			selectImageView.setImageResource(R.drawable.ic_restore_blacklist_settings);
		}
	}

	/**
	 * Looks up the ad container in the host layout and loads the banner. It runs again when a
	 * REMOVE_ADS_PURCHASED broadcast arrives.
	 */
	private void loadAds() {
		RelativeLayout adsView = (RelativeLayout) getActivity().findViewById(R.id.message_log_bottom_ads_view);
		VBlockerUtils.loadBannerAd(getActivity(), adsView, AdsProvider.getBanner1Id(context));
	}

	/**
	 * Apply the current theme colours to the screen.
	 */
	private void applyTheme() {
		// rootView and titleBarView are found once and then reused. The buttons and searchView
		// must already be set by initViews. It also runs on each UPDATE_BACKGROUND_THEME
		// broadcast.
		if (rootView == null) {
			rootView = (RelativeLayout) getActivity().findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) getActivity().findViewById(R.id.title_bar_view);
		}
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
		addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		addButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		setButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		setButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		searchView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		loadMoreButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		loadMoreButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
	}

	/**
	 * Initialize the UI for the activity. Assign listeners etc.
	 */
	private void initViews() {
		themeHelper = BlockingManager.getInstance();
		// The receiver is unregistered in onDestroyView; registration and unregistration must stay
		// paired.
		actionReceiver = new ActionBrodcastListener();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		intentFilter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		getActivity().registerReceiver(actionReceiver, intentFilter);
		// Views are looked up through the host activity's view hierarchy, not through rootLayout.
		selectAllView = (RelativeLayout) getActivity().findViewById(R.id.message_log_selectall_view);
		searchView = getActivity().findViewById(R.id.message_log_search_view_parent);
		selectImageView = (ImageView) getActivity().findViewById(R.id.message_log_select_button_imageview);
		listView = (ListView) getActivity().findViewById(R.id.message_log_list_view);
		listView.setFooterDividersEnabled(false);
		listView.setOnItemClickListener(itemClickListener);
		searchBox = (EditText) getActivity().findViewById(R.id.message_log_search_box);
		searchButtonImageView = (ImageView) getActivity().findViewById(R.id.message_log_search_button_imageview);
		noResultTextView = (TextView) getActivity().findViewById(R.id.message_log_no_vendorfound_textview);
		addButton = (Button) getActivity().findViewById(R.id.message_log_add_button);
		setButton = (Button) getActivity().findViewById(R.id.message_log_set_button);
		backView = (RelativeLayout) getActivity().findViewById(R.id.back_view);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is added here, before showLogs or showSearchResults call setAdapter.
		View footer = inflater.inflate(R.layout.load_more_footer, null);
		loadMoreButton = (Button) footer.findViewById(R.id.load_more_button);
		listView.addFooterView(footer);

		loadMoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});

		backView.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				getActivity().finish();
			}
		});

		addButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				contactSelectionListener.onComplete();
			}
		});

		setButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				getActivity().finish();
			}
		});

		searchBox.addTextChangedListener(searchTextWatcher);
		// A blank or whitespace-only query does not start a search.
		searchButtonImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!TextUtils.isEmpty(searchBox.getText().toString().trim())) {
					startSearch();
				}

			}
		});
		// allSelected flips even when there is no adapter yet, but then nothing else changes. When
		// all are selected, the count starts at the loaded page size and updateSelectedCount takes
		// off the blocked ones: with 10 loaded and 3 blocked, 7 is reported.
		selectAllView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				allSelected = !allSelected;
				if (adapter != null) {
					adapter.selectAll(allSelected);
					updateSelectImage();
					if (allSelected) {
						if (pagedLogs != null && pagedLogs.size() > 0) {
							selectedCount = pagedLogs.size();
							updateSelectedCount(selectedCount);
						} else {
							selectedCount = 0;
							updateSelectedCount(selectedCount);
						}
					} else {
						selectedCount = 0;
						updateSelectedCount(selectedCount);
					}
				}
			}
		});
		// OnLayoutChangeListener exists only from HONEYCOMB on, so older releases use a global
		// layout listener. Both only arm canHandleLayout.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					canHandleLayout = true;
				}
			});
		} else {
			DebugLog.log("Less HONEYCOMB");
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					canHandleLayout = true;
				}
			});
		}
	}

	/**
	 * Passes everything the adapter holds to SaveMessagesTask, which keeps only verified,
	 * unblocked entries. It does nothing when the adapter is missing or empty.
	 */
	public void refreshSearch() {
		if (adapter != null) {
			ArrayList<ProfileInfo> removedLogs = adapter.getNumbers();
			if (removedLogs != null && removedLogs.size() > 0) {
				startSave(removedLogs);
			}
		}
	}

	/**
	 * First reports 0, then for a nonzero count subtracts one per blocked entry in pagedLogs and
	 * reports the result. Example: count 10 with 2 blocked entries reports 0, then 8.
	 * selectedCount changes here only when a blocked entry is found.
	 */
	private void updateSelectedCount(int count) {
		notifySelectedCount(0);
		if (count != 0) {
			if (pagedLogs != null && pagedLogs.size() > 0) {
				int size = pagedLogs.size();
				for (int i = 0; i < size; i++) {
					if (pagedLogs.get(i).isPremium()) {
						selectedCount = --count;
					}
				}
			}
		}
		DebugLog.log("M count-->" + count);
		contactSelectionListener.onProgress(2, count);
	}

	private void notifySelectedCount(int count) {
		DebugLog.log("M count-->" + count);
		contactSelectionListener.onProgress(2, count);
	}

	/**
	 * Matches case-insensitively on uid followed by nickname. For uid "555" and nickname "Ann",
	 * the text is "555ann", so "5A" matches. It returns new copies without the verified flag, so
	 * taps on search results do not change pagedLogs. It returns null for a null or empty input.
	 */
	private ArrayList<ProfileInfo> filterLogs(ArrayList<ProfileInfo> allCategory, String searchText) {
		ArrayList<ProfileInfo> filterLogs = null;
		if (allCategory != null && allCategory.size() > 0) {
			filterLogs = new ArrayList<ProfileInfo>();
			String dataText;
			int categorysize = allCategory.size();
			for (int i = 0; i < categorysize; i++) {
				dataText = (allCategory.get(i).getUid() + allCategory.get(i).getNickname()).toLowerCase();
				if (!TextUtils.isEmpty(dataText) && dataText.contains(searchText.toLowerCase())) {
					ProfileInfo appInfoDetailForSearch = new ProfileInfo();
					appInfoDetailForSearch.setUid(allCategory.get(i).getUid());
					appInfoDetailForSearch.setNickname(allCategory.get(i).getNickname());
					appInfoDetailForSearch.setAvatar(allCategory.get(i).getAvatar());
					appInfoDetailForSearch.setPlaceholder(allCategory.get(i).getPlaceholder());
					appInfoDetailForSearch.setPremium(allCategory.get(i).isPremium());
					filterLogs.add(appInfoDetailForSearch);
				}
			}
		}
		return filterLogs;
	}

	/**
	 * Asks any earlier search task to cancel via cancel2 before starting a new one, so the newest
	 * query wins.
	 */
	private void startSearch() {
		if (searchTask != null) {
			searchTask.cancel2(true);
			searchTask = null;
		}
		searchTask = new SearchTask();
		searchTask.execute2();
	}

	/**
	 * Like loadMessagesInBackground, the thread only hops back to the UI thread. The context check
	 * skips the update after the view is destroyed.
	 */
	private void showSearchResultsDelayed() {
		new Thread() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (context != null) {
							showSearchResults();
						}
					}
				});
			}
		}.start();

	}

	/**
	 * Points the adapter at searchResults. An adapter created here has no remove listener or
	 * selection mode. A null or empty result hides the list and shows the no-result text.
	 */
	private void showSearchResults() {
		if (searchResults != null && searchResults.size() > 0) {
			if (adapter == null) {
				adapter = new NumberListAdapter2(context);
			}
			noResultTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.setNumbers(searchResults);
			listView.setAdapter(adapter);
		} else {
			noResultTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Searches pagedLogs only, so entries on pages not yet loaded are not found. onPostExecute2
	 * shows results whatever the boolean result is.
	 */
	public class SearchTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... arg0) {
			try {
				searchResults = filterLogs(pagedLogs, searchText);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				showSearchResultsDelayed();
			}
		}
	}

	/**
	 * Any earlier save task is asked to cancel before the new one starts.
	 */
	private void startSave(ArrayList<ProfileInfo> removedLogs) {
		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}
		saveTask = new SaveMessagesTask(removedLogs);
		saveTask.execute2();
	}

	/**
	 * Any earlier load task is asked to cancel before the new one starts.
	 */
	private void startLoad() {
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadMessagesTask();
		loadTask.execute2();
	}

	/**
	 * Handles selectall_view and back_view clicks. Unlike the select-all listener in initViews, it
	 * creates the adapter if needed and does not report a count.
	 */
	public void viewClickHandler(View v) {
		switch (v.getId()) {
		case R.id.selectall_view:
			allSelected = !allSelected;
			if (adapter == null) {
				adapter = new NumberListAdapter2(context);
			}
			adapter.selectAll(allSelected);
			updateSelectImage();
			break;
		case R.id.back_view:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog, reads and caches the SMS entries on the first run, builds the next
	 * page off the UI thread, then shows the list.
	 */
	public class LoadMessagesTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... arg0) {
			try {
				if (allLogs == null) {
					// readSmsLogs returns null if the query fails before the list is made; that
					// null is cached and pageLogs then yields no page.
					allLogs = readSmsLogs();
					AppState.getInstance().setContactList(allLogs);
					loadNextPage();
				} else {
					loadNextPage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				loadMessagesInBackground();
				updateSelectImage();
			}
		}
	}

	/**
	 * The caller's list is kept as given and read on the background thread.
	 */
	public class SaveMessagesTask extends BackgroundTask<Void, Void, Boolean> {
		private ArrayList<ProfileInfo> savelogs;

		public SaveMessagesTask(ArrayList<ProfileInfo> savedlogs) {
			this.savelogs = savedlogs;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... arg0) {
			try {
				ProfileInfo profileInfo;
				// Only entries that are selected (verified) and not already blocked (premium) are
				// stored. With addToWhitelist on they go in as white numbers; otherwise they go in
				// as block rules.
				if (addToWhitelist) {
					ArrayList<MessageItem> messsageItems = new ArrayList<MessageItem>();
					int size = savelogs.size();
					for (int i = 0; i < size; i++) {
						profileInfo = savelogs.get(i);
						if (profileInfo.isVerified() && !profileInfo.isPremium()) {
							MessageItem item = new MessageItem();
							// Each stored item gets the current date string, a millisecond time
							// value and a random theme colour. The literal "call" goes in as the
							// address.
							item.setDate(VBlockerUtils.getDateString());
							item.setThreadId(VBlockerUtils.getTimeWithMillis());
							item.setSubject(profileInfo.getNickname());
							item.setBody(profileInfo.getUid());
							item.setAddress("call");
							item.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							// The display name is the first letter of the nickname in upper case:
							// "bob" gives "B". With no nickname, the first letter of the unknown
							// string is used.
							if (!TextUtils.isEmpty(item.getSubject())) {
								item.setDisplayName(item.getSubject().substring(0, 1).toUpperCase());
							} else {
								item.setDisplayName(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
							}
							messsageItems.add(item);
						}
					}
					BlockerDao.addWhiteNumbers(context, messsageItems, false);
				} else {
					ArrayList<RuleItem> ruleItems = new ArrayList<RuleItem>();
					int size = savelogs.size();
					for (int i = 0; i < size; i++) {
						profileInfo = savelogs.get(i);
						if (profileInfo.isVerified() && !profileInfo.isPremium()) {
							RuleItem numberItem = new RuleItem();
							numberItem.setCategory(VBlockerUtils.getDateString());
							numberItem.setTarget(VBlockerUtils.getTimeWithMillis());
							numberItem.setLabel(profileInfo.getNickname());
							numberItem.setPattern(profileInfo.getUid());
							numberItem.setDescription("call");
							numberItem.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							// Each rule is passed to markEntrySelected before the whole batch is
							// added in a single call.
							VBlockerUtils.markEntrySelected(context, numberItem);
							ruleItems.add(numberItem);
						}
					}
					BlockerDao.addBlockNumbers(context, ruleItems);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * The host is told NUMBERS_ADDED even when the background step returned false.
		 */
		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				DebugLog.log("MSg Log");
				contactSelectionListener.onCountChanged(Constants.NUMBERS_ADDED);
			}
		}

	}

	/**
	 * Re-themes or reloads ads when the matching app broadcast arrives while the receiver
	 * registered in initViews is active.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			} else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				loadAds();
			}
		}

	}

	/**
	 * Debounces typing. An empty query restores the paged list at once. Otherwise each change
	 * drops the pending message and schedules another 500 ms out. Typing "ab" quickly searches
	 * once, 500 ms after the "b".
	 */
	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			searchText = arg0.toString().trim();
			if (TextUtils.isEmpty(searchText) || searchText.length() <= 0) {
				showLogs();
				return;
			}
			searchHandler.removeMessages(1);
			searchHandler.sendEmptyMessageDelayed(1, 500);
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}
	};
	/**
	 * Any message starts a search; clearing pending messages first avoids a second run from a
	 * queued duplicate.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message message) {
			searchHandler.removeMessages(1);
			startSearch();
		}
	};
	/**
	 * Index in allLogs where the next page starts. It is reset to 0 in onActivityCreated and
	 * advanced only when a page returns entries.
	 */
	private int pageOffset = 0;

	/**
	 * Entries already blocked (premium) cannot be toggled. Others flip their verified flag, the
	 * count moves by one, and the host is told the new count.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DebugLog.log("B Click count-->" + selectedCount);
			if (parent != null) {
				selectedLog = adapter.getNumber(position);
				if (!selectedLog.isPremium()) {
					if (selectedLog.isVerified()) {
						if (selectedCount != 0) {
							selectedCount = selectedCount - 1;
						}
						selectedLog.setVerified(false);
					} else {
						selectedCount = selectedCount + 1;
						selectedLog.setVerified(true);
					}
					DebugLog.log("A Click count-->" + selectedCount);
					adapter.notifyDataSetChanged();
					notifySelectedCount(selectedCount);
				}
			}
		}
	};

	/**
	 * Asks pageLogs for ten entries from pageOffset. With 25 entries, offsets 0, 10 and 20 give
	 * 10, 10 and 5 entries. At offset 30 nothing comes back, so the footer shows the no-more text
	 * and stops responding to clicks.
	 */
	private void loadNextPage() {
		ArrayList<ProfileInfo> listPagedLogs = pageLogs(allLogs, pageOffset, 10);
		if (listPagedLogs != null && listPagedLogs.size() > 0) {
			pageOffset = pageOffset + 10;
			if (pagedLogs == null) {
				pagedLogs = new ArrayList<ProfileInfo>();
			}
			pagedLogs.addAll(listPagedLogs);
		} else {
			loadMoreButton.setText(R.string.no_load_more);
			loadMoreButton.setOnClickListener(null);
		}
	}

	/**
	 * Runs on the UI thread from the footer click, including the contact lookups for the new page,
	 * then hands the grown list to the adapter.
	 */
	private void loadMore() {
		loadNextPage();
		if (adapter != null) {
			adapter.setNumbers(pagedLogs);
		}
	}

	/**
	 * Reads address, date and body for every row in the provider's default order. Spaces are
	 * stripped from the address, and rows with an empty address are dropped.
	 */
	private ArrayList<ProfileInfo> readSmsLogs() {
		Cursor cursor = null;
		ArrayList<ProfileInfo> list = null;
		ProfileInfo profileInfo;
		try {
			Uri uri = Uri.parse("content://sms/");
			cursor = getActivity().getContentResolver().query(uri, new String[] { "_id", "address", "date", "body", "read" }, null, null, null);

			int phoneNumberColInd = cursor.getColumnIndexOrThrow("address");
			int dateColInd = cursor.getColumnIndexOrThrow("date");
			int messageColInd = cursor.getColumnIndexOrThrow("body");
			// On an empty result the first getString throws; the exception is caught, so an empty
			// list is returned. A null cursor leaves the list null.
			cursor.moveToFirst();
			list = new ArrayList<ProfileInfo>();
			do {
				String message = cursor.getString(messageColInd);
				String phone_number = cursor.getString(phoneNumberColInd);
				String dateCol = cursor.getString(dateColInd);
				profileInfo = new ProfileInfo();

				if (!TextUtils.isEmpty(phone_number)) {
					phone_number = phone_number.replaceAll(" ", "").trim();
				}
				profileInfo.setUid(phone_number);
				profileInfo.setAvatar(dateCol);
				if (!TextUtils.isEmpty(message)) {
					profileInfo.setPlaceholder(message);
				}
				if (!TextUtils.isEmpty(phone_number)) {
					list.add(profileInfo);
				}
			} while (cursor.moveToNext());

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TEST", "MSG error:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Builds the enriched copy of a slice: the contact name or the unknown string as nickname, the
	 * original number, date and body, and premium set when a block rule exists for the number. An
	 * exception outside the rule lookup ends the page with the entries built so far.
	 */
	private ArrayList<ProfileInfo> pageLogs(ArrayList<ProfileInfo> allLogs, int offset, int limit) {
		ProfileInfo profileInfo;
		ArrayList<ProfileInfo> list = null;
		if (allLogs != null && allLogs.size() > 0 && offset < allLogs.size()) {
			// the last page may hold fewer than limit entries
			int off = Math.min(offset + limit, allLogs.size());
			list = new ArrayList<ProfileInfo>();
			while (offset < off) {
				try {
					// An entry with an empty uid is skipped but still uses up its offset, so a
					// page can hold fewer than ten entries.
					if (!TextUtils.isEmpty(allLogs.get(offset).getUid())) {
						String name = lookupContactName(context, allLogs.get(offset).getUid());
						String number = allLogs.get(offset).getUid();
						profileInfo = new ProfileInfo();
						if (!TextUtils.isEmpty(name)) {
							profileInfo.setNickname(name);
						} else {
							name = BlockerApplication.getUnknownString();
							profileInfo.setNickname(name);
						}
						profileInfo.setUid(number);
						profileInfo.setAvatar(allLogs.get(offset).getAvatar());
						profileInfo.setPlaceholder(allLogs.get(offset).getPlaceholder());
						RuleItem ruleItem = null;
						try {
							ruleItem = themeHelper.getBlockItem(context, number);
						} catch (Exception e) {
							profileInfo.setPremium(BlockerDao.isBlockNumberExist(context, number, name));
						}

						profileInfo.setPremium(ruleItem != null ? true : false);
						list.add(profileInfo);
					}
					offset++;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Looks up the number in the contacts PhoneLookup filter and returns the first display name.
	 * It returns null when there is no cursor or no match, and "" if the query throws. Callers
	 * treat both as no name.
	 */
	public String lookupContactName(Context context, String phoneNumber) {
		String name = "";
		try {
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor == null) {
				name = null;
			} else {
				name = null;
				name = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)) : null;
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * The adapter and its remove listener are made only once. Each call resets the adapter to
	 * pagedLogs, which is how an empty search box restores the full list.
	 */
	private void showLogs() {
		if (pagedLogs != null && pagedLogs.size() > 0) {
			if (adapter == null) {
				adapter = new NumberListAdapter2(context);
				adapter.setListener(new NumberListAdapter2.NumberRemoveListener() {
					@Override
					public void onRemove(int position, ProfileInfo profileInfo) {
						// The gate ignores remove taps until the list has laid out again after the
						// previous one.
						if (canHandleLayout) {
							canHandleLayout = false;
							selectedLog = profileInfo;
							if (PreferenceStore.isConfirmDialog(context)) {
								showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_inblocklist_number), getString(R.string.ok), getString(R.string.cancel), false, profileInfo);
							} else {
								unblockLog(profileInfo);
							}
						}
					}
				});
				adapter.setSelectionMode(addToWhitelist);
			}
			noResultTextView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.setNumbers(pagedLogs);
			listView.setAdapter(adapter);
		} else {
			noResultTextView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * The quiet-reload flag stays off until BlockNumberTask finishes and turns it back on.
	 */
	private void unblockLog(ProfileInfo profileInfo) {
		// The entry is shown as unblocked at once, before BlockNumberTask removes it from the
		// database.
		profileInfo.setPremium(false);
		adapter.notifyDataSetChanged();
		AppState.getInstance().setQuietReload(false);
		blockNumber(profileInfo);
	}

	/**
	 * Zero shows the plain add text; otherwise the count follows it, as in " ( 3 )".
	 */
	public void setAddButtonCount(int size) {
		if (size == 0) {
			addButton.setText(getString(R.string.add));
		} else {
			addButton.setText(getString(R.string.add) + " ( " + String.valueOf(size) + " )");
		}
	}

	/**
	 * Dismisses any dialog still showing before building a new one. Touches outside do not close
	 * it. OK closes it and unblocks the entry; Cancel only closes it. With singleButton the cancel
	 * button is hidden.
	 */
	private void showConfirmDialog(String title, String message, String okText, String cancelText, boolean singleButton, final ProfileInfo profileInfo) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.delete_custom_dialog_view, null);
		RelativeLayout titleBarLayout = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		dialogView.findViewById(R.id.contents_view).setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		TextView titleTextView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) dialogView.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) dialogView.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);

		titleTextView.setText(title);
		messageTextView.setText(message);

		if (singleButton) {
			okButton.setText(okText);
			cancelButton.setVisibility(View.GONE);
		} else {
			okButton.setText(okText);
			cancelButton.setText(cancelText);
		}

		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				unblockLog(profileInfo);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void blockNumber(ProfileInfo profileInfo) {
		// No reference is kept, so onDestroyView does not cancel this task.
		BlockNumberTask task = new BlockNumberTask(profileInfo);
		task.execute2();
	}

	public class BlockNumberTask extends BackgroundTask<Void, Void, Boolean> {
		ProfileInfo profileInfo;

		public BlockNumberTask(ProfileInfo profileInfo) {
			this.profileInfo = profileInfo;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Tries an exact removal first and falls back to the number-like removal only when
				// the exact one returns false. Any exception makes the result false, but
				// onPostExecute2 does not read it.
				if (!BlockerDao.removeBlacklistItem(context, profileInfo.getUid())) {
					BlockerDao.removeBlacklistItemByNumberLike(context, profileInfo.getUid());
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * After removal, refreshes the service settings, turns the quiet-reload flag back on and
		 * broadcasts the block list change.
		 */
		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				BlockageService.getSettingsStore().initialize(context, 3);
				AppState.getInstance().setQuietReload(true);
				context.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
			}
		}

	}

	/**
	 * Unregisters the receiver and cancels the load and save tasks; search and block tasks are
	 * left running. Clearing the views and context turns later callbacks that check context into
	 * no-ops.
	 */
	@Override
	public void onDestroyView() {
		if (context != null) {
			if (actionReceiver != null) {
				context.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (saveTask != null) {
				saveTask.cancel2(true);
				saveTask = null;
			}
			noResultTextView = null;
			addButton = null;
			setButton = null;
			listView = null;
			context = null;
			super.onDestroyView();
		}
	}
}
