/*
 * Lists the device's call history as one row per distinct cleaned number, newest first, and lets
 * the user select rows, filter, sort, and save the selection as whitelist message items or block
 * rules. onActivityCreated reads two flags from AppState, then restoreCallLogs either reuses the
 * list cached in AppState or runs LoadCallLogsTask, which calls queryCallLogs on a background
 * thread and caches the result. Typing in the search box is debounced through searchHandler into
 * SearchTask and filterCallLogs, whose result updateListView binds. The host activity is expected
 * to implement ProgressListener; it receives selection counts, the add-button action and a saved
 * notice. A row's action button removes that number from the block list through
 * AddToBlockListTask, which then broadcasts a block-list update.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.lorreto.vblocker.adapter.NumberListAdapter;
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
import java.util.HashMap;

/**
 * A support-library Fragment whose widgets are all looked up with getActivity().findViewById, so
 * they must be reachable from the host activity's view hierarchy once the fragment's layout is
 * attached.
 */
public class CallLogsActivity extends Fragment
{

	private Context context;
	private Button addButton;
	private Button setButton;
	/**
	 * Gate for row action taps: set true by every layout pass of the list, cleared by each
	 * accepted tap, and set true again when the confirm dialog is cancelled.
	 */
	private boolean layoutReady;

	private ListView listView;
	private EditText searchBox;
	private ImageView searchButtonView;
	private TextView noResultsView;
	/**
	 * Each of these holds the task last started of its kind; every start method cancels the
	 * previous one first, so a new load, search or save replaces an older one.
	 */
	private SearchTask searchTask;
	private LoadCallLogsTask loadTask;
	private SaveCallLogsTask saveTask;
	private AddToBlockListTask addToBlockListTask;
	/**
	 * Trimmed text from the last search-box change; filterCallLogs matches against this field.
	 */
	private String searchText;
	private NumberListAdapter callLogAdapter;
	/**
	 * Rows shown by updateListView; equals callLogs after a load and holds the filtered copies
	 * after a search.
	 */
	private ArrayList<ProfileInfo> displayedCallLogs;
	/**
	 * Full list from the call log, shared with the AppState cache; sorting reorders it in place
	 * and the select-all count is taken from it.
	 */
	private ArrayList<ProfileInfo> callLogs;
	private ProfileInfo selectedCallLog;
	/**
	 * The entry whose action button was last accepted while the confirm dialog is showing.
	 */
	private ProfileInfo pendingCallLog;
	private Dialog confirmDialog;
	private ImageView selectAllImageView;
	private RelativeLayout selectAllView;
	/**
	 * Running count of selected rows, raised and lowered by item clicks and reset by select-all;
	 * it is never allowed below zero on deselect.
	 */
	private int selectedCount;
	private boolean allSelected;
	private RelativeLayout titleBarView;

	private boolean unknownNumbersOnly;

	private ActionBrodcastListener actionReceiver;
	private RelativeLayout backView;
	private View searchParentView;
	/**
	 * Used as a set of cleaned numbers already added by queryCallLogs, so each number gives one
	 * row even when it appears in many calls.
	 */
	private HashMap<String, String> addedNumbers = new HashMap<String, String>();
	private View contentView;
	private BlockingManager settingsManager;
	private RelativeLayout rootView;

	/**
	 * The host activity cast in onAttach; stays null when the host does not implement
	 * ProgressListener.
	 */
	private ProgressListener hostListener;

	/**
	 * When set, selected rows are saved as whitelist message items and the adapter runs in
	 * selection mode; otherwise they are saved as block rules.
	 */
	private boolean addToWhitelist;
	
	/**
	 * Create a new instance of the fragment.
	 */
	public static CallLogsActivity newInstance(int index)
	{
		// The index goes into the argument bundle under the key "position", so it is restored with
		// the fragment when the system recreates it.
		CallLogsActivity tf = new CallLogsActivity();
		Bundle args = new Bundle();
		args.putInt("position", index);
		tf.setArguments(args);
		return tf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (container == null)
		{
			// Currently in a layout without a container, so no reason to create
			// our view.
			return null;
		}
		// Needed for onCreateOptionsMenu to be called, which adds the sort menu.
		setHasOptionsMenu(true);
		contentView = inflater.inflate(R.layout.calls_log_layout, container, false);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Marks the host's result as cancelled by default, so leaving the screen without another
		// result reports cancellation.
		getActivity().setResult(Activity.RESULT_CANCELED);
		// Order matters: applyTheme styles addButton, setButton and searchParentView, which
		// initViews looks up first.
		initViews();
		loadAds();
		applyTheme();
		// Both flags must be read before restoreCallLogs: queryCallLogs filters on
		// unknownNumbersOnly, and showCallLogList sets the adapter's selection mode from
		// addToWhitelist.
		unknownNumbersOnly = AppState.getInstance().getUnknownNumbersOnly();
		addToWhitelist = AppState.getInstance().getAddToWhitelist();
		restoreCallLogs();
	}

	private void restoreCallLogs()
	{
		// A cached list from an earlier load is reused without querying the call log again;
		// binding is posted to the UI thread by refreshAdapterAsync.
		if (AppState.getInstance().getWhitelist() != null)
		{
			callLogs = AppState.getInstance().getWhitelist();
			displayedCallLogs = callLogs;
			refreshAdapterAsync();
			updateSelectAllIcon();
		}
		else
		{
			startLoadCallLogsTask();
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.context = activity;
		try
		{
			// A host that does not implement ProgressListener raises ClassCastException here,
			// which is swallowed, leaving hostListener null.
			hostListener = (ProgressListener) context;
		}
		catch (ClassCastException e)
		{
			;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		hideKeyboard();
	}

	private void hideKeyboard()
	{
		if(context != null)
		{
			if(VBlockerUtils.isKeyboardOpen(context))
			{
				VBlockerUtils.hideKeyboard(context, searchBox);
			}
		}
	}
	/**
	 * Shows the cancel icon while everything is selected and the restore icon otherwise, so the
	 * button reads as the opposite action.
	 */
	private void updateSelectAllIcon()
	{
		if (allSelected)
		{
			selectAllImageView.setImageResource(R.drawable.ic_action_cancel);
		}
		else
		{
			selectAllImageView.setImageResource(R.drawable.ic_restore_blacklist_settings);
		}
	}

	/**
	 * Only the back view is handled, and it finishes the host activity; any other view id is
	 * ignored.
	 */
	public void viewClickHandler(View view)
	{
		switch (view.getId())
		{
		case R.id.back_view:
			getActivity().finish();
			break;

		default:
			break;
		}
	}

	private void loadAds()
	{
		RelativeLayout adsView = (RelativeLayout) getActivity().findViewById(R.id.call_log_bottom_ads_view);
		VBlockerUtils.loadBannerAd(getActivity(), adsView, AdsProvider.getBanner1Id(context));
	}

	private void applyTheme()
	{

		// Root and title bar are looked up once and cached, since applyTheme also runs again
		// whenever the theme broadcast arrives.
		if (rootView == null)
		{
			rootView = (RelativeLayout) getActivity().findViewById(R.id.rootview);
		}

		if (titleBarView == null)
		{
			titleBarView = (RelativeLayout) getActivity().findViewById(R.id.title_bar_view);
		}

		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
		addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		addButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		setButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
		setButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		searchParentView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
	}

	private void initViews()
	{
		settingsManager = BlockingManager.getInstance();
		// register broadcast here for background theme selection and ads removal
		actionReceiver = new ActionBrodcastListener();
		// Registered on the host activity so theme changes and ad removal can restyle this screen;
		// onDestroy unregisters it through context.
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		actionFilter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		getActivity().registerReceiver(actionReceiver, actionFilter);

		selectAllView = (RelativeLayout) getActivity().findViewById(R.id.call_log_selectall_view);
		listView = (ListView) getActivity().findViewById(R.id.call_log_list_view);
		listView.setFooterDividersEnabled(false);
		searchParentView = getActivity().findViewById(R.id.call_log_search_view_parent);
		selectAllImageView = (ImageView) getActivity().findViewById(R.id.call_log_select_button_imageview);
		listView.setOnItemClickListener(itemClickListener);
		noResultsView = (TextView) getActivity().findViewById(R.id.call_log_no_vendorfound_textview);
		searchBox = (EditText) getActivity().findViewById(R.id.call_log_search_box);
		searchButtonView = (ImageView) getActivity().findViewById(R.id.call_log_search_button_imageview);
		addButton = (Button) getActivity().findViewById(R.id.call_log_add_button);
		backView = (RelativeLayout) getActivity().findViewById(R.id.back_view);
		setButton = (Button) getActivity().findViewById(R.id.call_log_set_button);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The add button does not save anything itself; it only tells the host, which
				// decides what follows.
				hostListener.onComplete();
			}
		});
		
		setButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		// search box
		searchBox.addTextChangedListener(searchWatcher);

		searchButtonView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only non-empty trimmed text starts a search; clearing the box is handled by the
				// text watcher, which restores the full list.
				String enteredSearchText = searchBox.getText().toString().trim();
				if (!TextUtils.isEmpty(enteredSearchText))
				{
					startSearchTask();
				}
			}
		});

		selectAllView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the select-all state, then passes the full list size to
				// updateSelectionState, which removes already-blocked entries; with 10 entries of
				// which 3 are blocked the host is told 7.
				allSelected = !allSelected;
				if (callLogAdapter != null)
				{
					callLogAdapter.selectAll(allSelected);
					updateSelectAllIcon();
					if (allSelected)
					{
						if (callLogs != null && callLogs.size() > 0)
						{
							selectedCount = callLogs.size();
							updateSelectionState(selectedCount);
						}
						else
						{
							selectedCount = 0;
							updateSelectionState(0);
						}
					}
					else
					{
						selectedCount = 0;
						updateSelectionState(0);
					}
				}
			}
		});
		// The strict greater-than sends API 11 and lower to the global layout listener; both
		// listeners just mark that the list has laid out.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					layoutReady = true;
				}
			});
		}
		else
		{
			DebugLog.log("Less HONEYCOMB");
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					layoutReady = true;
				}
			});
		}

		// hide keyboard for first time in action
		VBlockerUtils.hideKeyboard(context, searchBox);
	}

	public void refreshSavedCallLogs()
	{
		// Reads the adapter's current items through a local that shadows the field; nothing is
		// saved when there is no adapter or the list is empty.
		if (callLogAdapter != null)
		{
			ArrayList<ProfileInfo> displayedCallLogs = callLogAdapter.getItems();
			if (displayedCallLogs != null && displayedCallLogs.size() > 0)
			{
				saveCallLogs(displayedCallLogs);
			}
		}
	}

	// Search box functions
	TextWatcher searchWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Non-empty text restarts a 500 ms timer by dropping any pending message 1 and posting
			// a new one, so typing "abc" quickly runs a single search 500 ms after the last key;
			// empty text shows the full list at once.
			searchText = s.toString().trim();
			if (!TextUtils.isEmpty(searchText) && searchText.length() > 0)
			{
				searchHandler.removeMessages(1);
				searchHandler.sendEmptyMessageDelayed(1, 500);
			}
			else
			{
				// show the full call log list
				showCallLogList();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * Handles only the debounced search message: it drops any duplicate still queued and starts
	 * the search.
	 */
	private Handler searchHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			searchHandler.removeMessages(1);
			startSearchTask();
		}
	};// End of handler

	private void startSearchTask()
	{
		// Cancelling the running search first means the last started search is the one whose
		// result is shown.
		if (searchTask != null)
		{
			searchTask.cancel2(true);
			searchTask = null;
		}
		searchTask = new SearchTask();
		searchTask.execute2();
	}

	private void postSearchResult()
	{
		// The extra thread does nothing but post back to the UI thread; the context check skips
		// the update once onDestroy has nulled it.
		new Thread()
		{
			public void run()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (context != null)
						{
							updateListView();
						}
					}
				});
			};
		}.start();
	}

	private void updateListView()
	{
		// A null result (no source list) and an empty result (no matches) both show the no-results
		// view; an adapter created here has no row action listener.
		if (displayedCallLogs != null && displayedCallLogs.size() > 0)
		{
			if (callLogAdapter == null)
			{
				callLogAdapter = new NumberListAdapter(context);
			}
			noResultsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			callLogAdapter.setItems(displayedCallLogs);
			listView.setAdapter(callLogAdapter);
		}
		else
		{
			noResultsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	// method search the saved profile information with a search string.
	private ArrayList<ProfileInfo> filterCallLogs(ArrayList<ProfileInfo> logs, String text)
	{
		// Returns null for a null or empty source and an empty list when nothing matches.
		ArrayList<ProfileInfo> profiles = null;
		if (logs != null && logs.size() > 0)
		{
			profiles = new ArrayList<ProfileInfo>();
			int size = logs.size();
			ProfileInfo info;
			for (int i = 0; i < size; i++)
			{
				// Matching is a case-insensitive substring test on number and nickname joined;
				// number "5551234" with nickname "Ann" becomes "5551234ann", which the search
				// "ANN" matches.
				String selectedString = logs.get(i).getUid() + logs.get(i).getNickname();
				selectedString = selectedString.toLowerCase();
				if (!TextUtils.isEmpty(selectedString))
				{
					if (selectedString.contains(searchText.toLowerCase()))
					{
						// Matches are new objects carrying number, nickname, date and blocked flag
						// but not the selection flag, so search results start unselected and taps
						// change these copies, not entries in callLogs.
						info = new ProfileInfo();
						info.setUid(logs.get(i).getUid());
						info.setNickname(logs.get(i).getNickname());
						info.setAvatar(logs.get(i).getAvatar());
						info.setPremium(logs.get(i).isPremium());
						profiles.add(info);
					}
				}
			}
		}
		return profiles;
	}

	private void saveCallLogs(ArrayList<ProfileInfo> logs)
	{
		// Cancelling the previous save keeps two saves from writing at once.
		if (saveTask != null)
		{
			saveTask.cancel2(true);
			saveTask = null;
		}
		saveTask = new SaveCallLogsTask(logs);
		saveTask.execute2();
	}

	private void startLoadCallLogsTask()
	{
		if (loadTask != null)
		{
			loadTask.cancel2(true);
			loadTask = null;
		}
		loadTask = new LoadCallLogsTask();
		loadTask.execute2();
	}

	private void refreshAdapterAsync()
	{
		// Exceptions from binding are printed and swallowed, and the select-all icon is still
		// refreshed afterwards.
		new Thread()
		{
			public void run()
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (context != null)
						{
							try
							{
								showCallLogList();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							updateSelectAllIcon();
						}
					}
				});
			};
		}.start();
	}

	public class SearchTask extends BackgroundTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			/**
			 * nothing to do here.
			 */
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			// Runs the filter off the UI thread and writes its result to the shared
			// displayedCallLogs field; false reports that filtering threw.
			try
			{
				displayedCallLogs = filterCallLogs(callLogs, searchText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result)
		{

			if (context != null)
			{
				super.onPostExecute2(result);
				postSearchResult();
			}
		}
	}

	private ArrayList<ProfileInfo> queryCallLogs()
	{
		ArrayList<ProfileInfo> callLogs = null;
		String where = null;
		int numberIndex;
		int nameIndex;
		int dateIndex;
		int rows;
		Cursor cursor = null;
		try
		{
			// A null selection fetches every call log column; the sort puts the newest call first,
			// so the first time a number is seen is its latest call.
			cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where, null, CallLog.Calls.DATE + " DESC");
			try
			{
				numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
				nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
				dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
				callLogs = new ArrayList<ProfileInfo>();
				rows = cursor.getCount();
				// Rows are walked by count from the first one; a failing row is logged and
				// skipped, and moveToNext still runs so the loop keeps going.
				cursor.moveToFirst();
				for (int i = 0; i < rows; i++)
				{
					try
					{
						String number = cursor.getString(numberIndex);
						if (!TextUtils.isEmpty(number))
						{
							ProfileInfo info = null;
							// Numbers are cleaned before deduplication and block lookup, so
							// differently formatted copies of one number count as one.
							number = VBlockerUtils.cleanPhoneNumber(number);
							String name = cursor.getString(nameIndex);
							String dateTime = cursor.getString(dateIndex);
							if (TextUtils.isEmpty(name))
								name = BlockerApplication.getUnknownString();
							info = new ProfileInfo();
							info.setUid(number);
							// The call's DATE column, milliseconds since the epoch as text, is
							// kept in the avatar field.
							info.setAvatar(dateTime);
							info.setPlaceholder("is null");
							RuleItem ruleItem = null;
							try
							{
								// The premium flag marks a number that already has a block rule;
								// such rows cannot be selected or saved again.
								ruleItem = settingsManager.getBlockItem(context, number);
							}
							catch (Exception e)
							{
								info.setPremium(BlockerDao.isBlockNumberExist(context, number, name));
							}
							info.setPremium(ruleItem != null ? true : false);
							// Empty names were replaced with the unknown string above, so with
							// unknownNumbersOnly set only rows that had no cached name get through.
							// Those rows get no nickname.
							if (unknownNumbersOnly && !TextUtils.isEmpty(name))
							{
								// add only unknown calls in the list
								if (name.equals(BlockerApplication.getUnknownString()))
								{
									// A number already taken from a later call is skipped, keeping
									// one row per number.
									if (!addedNumbers.containsKey(number))
									{
										addedNumbers.put(number, number);
										callLogs.add(info);
									}
								}
							}
							else
							{
								// Rows outside the unknown-only filter take their nickname from
								// the contacts lookup rather than from the call log's cached name.
								if (!addedNumbers.containsKey(number))
								{
									addedNumbers.put(number, number);
									info.setNickname(VBlockerUtils.getContactName(context, number));
									callLogs.add(info);
								}
							}
						}
					}
					catch (Exception e)
					{
						DebugLog.log("Call log ERR->" + e.getMessage());
					}
					// Runs after every row, successful or not, so one bad row does not stop the
					// scan.
					cursor.moveToNext();
				}
			}
			catch (Exception e)
			{
				DebugLog.log("Call log ERR->" + e.getMessage());
			}
		}
		catch (Exception e)
		{
			DebugLog.log("Call log ERR->" + e.getMessage());
		}
		finally
		{
			// The cursor is closed on every path, including when the query or a row throws.
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}
		// Null only when the query fails before the list is made; an empty call log gives an empty
		// list.
		return callLogs;
	}

	public class LoadCallLogsTask extends BackgroundTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			// The result is cached in AppState so a later restoreCallLogs reuses it instead of
			// querying again.
			try
			{
				callLogs = queryCallLogs();
				AppState.getInstance().setWhitelist(callLogs);
				displayedCallLogs = callLogs;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result)
		{

			if (context != null)
			{
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				showCallLogList();
				updateSelectAllIcon();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.sort_menu, menu);
		// The date sort item is made visible here; the other items keep the visibility set in the
		// menu resource.
		menu.findItem(R.id.sort_date).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			getActivity().finish();
			break;

		case R.id.sort_date:
			sortCallLogs(item, VBlockerUtils.DATE_COMPARATOR);
			break;

		case R.id.sort_a_z:
			sortCallLogs(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			break;

		case R.id.sort_z_a:
			sortCallLogs(item, VBlockerUtils.NAME_DESC_COMPARATOR);
			break;

		case R.id.sort_unknown:
			// Collections.sort is stable, so sorting A to Z first and then by the unknown
			// comparator keeps names alphabetical within each group that comparator forms.
			sortCallLogs(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			sortCallLogs(item, VBlockerUtils.UNKNOWN_COMPARATOR);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void sortCallLogs(MenuItem item, Comparator<ProfileInfo> comparator)
	{
		// Sorts the full list in place; a null or empty list leaves the screen untouched, and the
		// view scrolls to the top after sorting.
		if (callLogs != null && callLogs.size() > 0)
		{
			Collections.sort(callLogs, comparator);
			callLogAdapter.notifyDataSetChanged();
			scrollToTop();
		}
	}

	private void scrollToTop()
	{
		if (listView != null)
		{
			listView.setSelection(0);
		}
	}

	/**
	 * Writes the selected entries that are not already blocked. They become message items when
	 * addToWhitelist is set and rule items otherwise. With nothing selected, an empty list is
	 * still passed to the save call.
	 */
	public class SaveCallLogsTask extends BackgroundTask<Void, Void, Boolean>
	{

		/**
		 * The list to save, taken from the adapter's items when refreshSavedCallLogs starts the
		 * task.
		 */
		private ArrayList<ProfileInfo> callLogs;

		public SaveCallLogsTask(ArrayList<ProfileInfo> callLogs)
		{
			this.callLogs = callLogs;
		}

		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			/**
			 * nothing to do here.
			 */
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				// verified marks a selected row and premium an already-blocked one, so only new
				// selections are written.
				if(addToWhitelist)
				{
					ArrayList<MessageItem> numbers = new ArrayList<MessageItem>();
					int size = callLogs.size();
					for (int i = 0; i < size; i++)
					{
						ProfileInfo note = callLogs.get(i);
						if (note.isVerified() && !note.isPremium()) // only selected item and non premium one	
						{
							// Each entry gets the current date string, a millisecond timestamp as
							// id, nickname as subject, number as body and a random theme color;
							// the display name is the nickname's first letter upper-cased, "ann"
							// giving "A", or the unknown string's first letter when there is no
							// nickname.
							MessageItem item = new MessageItem();
							item.setDate(VBlockerUtils.getDateString());
							item.setThreadId(VBlockerUtils.getTimeWithMillis());
							item.setSubject(callLogs.get(i).getNickname());
							item.setBody(callLogs.get(i).getUid());
							item.setAddress("call");
							item.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							if (!TextUtils.isEmpty(item.getSubject()))
								item.setDisplayName(item.getSubject().substring(0, 1).toUpperCase());
							else
								item.setDisplayName(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
							numbers.add(item);
						}
					}
					BlockerDao.addWhiteNumbers(context, numbers, false);
				}
				else
				{
					ArrayList<RuleItem> numbers = new ArrayList<RuleItem>();
					int size = callLogs.size();
					for (int i = 0; i < size; i++)
					{
						ProfileInfo note = callLogs.get(i);
						if (note.isVerified() && !note.isPremium()) // only selected item and non premium one
						{
							RuleItem item = new RuleItem();
							item.setCategory(VBlockerUtils.getDateString());
							item.setTarget(VBlockerUtils.getTimeWithMillis());
							item.setLabel(note.getNickname());
							item.setPattern(note.getUid());
							item.setDescription("call");
							item.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							// Rule items carry the same date, timestamp, nickname, number and
							// color as the whitelist branch, and are passed through
							// markEntrySelected before they are stored.
							VBlockerUtils.markEntrySelected(context, item);
							numbers.add(item);
						}
					}
					BlockerDao.addBlockNumbers(context, numbers);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result)
		{

			if (context != null)
			{
				super.onPostExecute2(result);
				// Tells the host the save has finished; skipped once onDestroy has nulled context.
				hostListener.onCountChanged(Constants.CALL_LOGS_SAVED);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (parent != null)
			{
				// Already-blocked rows ignore taps; any other row toggles its selection flag and
				// the count follows, so with count 2 tapping a selected row gives 1.
				selectedCallLog = callLogAdapter.getItemAt(position);
				if (!selectedCallLog.isPremium())
				{
					// case of a item selection
					if (selectedCallLog.isVerified())
					{
						// The count does not go below zero, even if it was reset while rows stayed
						// selected.
						if (selectedCount != 0)
							selectedCount = selectedCount - 1;
						selectedCallLog.setVerified(false);
					}
					else
					{
						selectedCount = selectedCount + 1;
						selectedCallLog.setVerified(true);
					}
					callLogAdapter.notifyDataSetChanged();
					updateSelectedCount(selectedCount);
				}
			}

		}
	};

	private void showCallLogList()
	{
		if (callLogs != null && callLogs.size() > 0)
		{
			// The adapter and its row action listener are created only once; later calls just
			// rebind the full list, which is how clearing the search restores every row.
			if (callLogAdapter == null)
			{
				callLogAdapter = new NumberListAdapter(context);
				callLogAdapter.setItemClickListener(new NumberListAdapter.ContactClickListener()
				{
					@Override
					public void onItemClick(int resId, ProfileInfo note)
					{
						if (layoutReady)
						{
							// Each accepted tap clears layoutReady, so further taps are ignored
							// until the list lays out again, which the notifyDataSetChanged in
							// confirmAddToBlockList brings about, or until the dialog is cancelled.
							layoutReady = false;
							pendingCallLog = note;
							// A stored preference decides whether the user confirms in a dialog
							// first or the number is removed at once.
							if (PreferenceStore.isConfirmDialog(context))
							{
								showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_inblocklist_number), getString(R.string.ok), getString(R.string.cancel), false, note);
							}
							else
							{
								confirmAddToBlockList(note);
							}
						}
					}
				});
				// Selection mode follows addToWhitelist, read before this runs in
				// onActivityCreated.
				callLogAdapter.setSelectionMode(addToWhitelist);//enable selection
			}
			noResultsView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Always binds callLogs rather than displayedCallLogs, so any filtered view is
			// replaced by the full list.
			callLogAdapter.setItems(callLogs);
			listView.setAdapter(callLogAdapter);
		}
		else
		{
			noResultsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * The quiet-reload flag is turned off here and turned back on in
	 * AddToBlockListTask.onPostExecute2, so it stays off while the removal runs.
	 */
	private void confirmAddToBlockList(ProfileInfo note)
	{
		// The row is shown as unblocked immediately, before the background removal finishes; the
		// redraw also triggers the layout pass that re-opens layoutReady.
		note.setPremium(false);
		callLogAdapter.notifyDataSetChanged();
		AppState.getInstance().setQuietReload(false);
		addToBlockList(note);
	}

	public void updateAddButtonText(int count)
	{
		// Zero shows the plain add label; a count of 3 shows the label followed by " ( 3 )".
		if (count == 0)
		{
			addButton.setText(getString(R.string.add));
		}
		else
		{
			addButton.setText((getString(R.string.add) + " ( " + String.valueOf(count) + " )"));
		}
	}

	private void showConfirmDialog(String title, String message, String okText, String cancelText, boolean confirmOnly, final ProfileInfo note)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.delete_custom_dialog_view, null);
		RelativeLayout viewTitle = (RelativeLayout) customView.findViewById(R.id.title_bar_view);
		View viewContent = customView.findViewById(R.id.contents_view);
		viewContent.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
		Button okButton = (Button) customView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) customView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
		TextView titleTextView = (TextView) customView.findViewById(R.id.title_textview);
		TextView messageTextView = (TextView) customView.findViewById(R.id.message_textview);
		RelativeLayout numberLayout = (RelativeLayout) customView.findViewById(R.id.number_layout);
		numberLayout.setVisibility(View.GONE);
		// Any dialog still open is dismissed first, so at most one confirm dialog is held.
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		confirmDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		confirmDialog.setContentView(customView);
		confirmDialog.setCanceledOnTouchOutside(false);
		titleTextView.setText(title);
		messageTextView.setText(message);
		// In confirm-only mode the cancel button is hidden and only the OK text is set.
		if (confirmOnly)
		{
			okButton.setText(okText);
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setText(okText);
			cancelButton.setText(cancelText);
		}
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDialog.dismiss();
				confirmAddToBlockList(note);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDialog.dismiss();
				// Cancelling re-opens the tap gate that the accepted tap closed, since no redraw
				// will do it.
				layoutReady = true;
			}
		});
		confirmDialog.show();
	}

	private void addToBlockList(ProfileInfo note)
	{
		// Each call starts its own task; the task is not kept in addToBlockListTask.
		new AddToBlockListTask(note).execute2();
	}

	/**
	 * Removes the number from the block list: by exact number, or by a LIKE match when the exact
	 * removal deletes nothing.
	 */
	public class AddToBlockListTask extends BackgroundTask<Void, Void, Boolean>
	{

		ProfileInfo callLog;

		public AddToBlockListTask(ProfileInfo callLog)
		{
			this.callLog = callLog;
		}

		@Override
		protected void onPreExecute2()
		{
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params)
		{
			try
			{
				// Exact removal is tried first; only when it reports nothing removed is the number
				// matched with LIKE.
				if(!BlockerDao.removeBlacklistItem(context, callLog.getUid()))
				{
					BlockerDao.removeBlacklistItemByNumberLike(context, callLog.getUid());
				}
			}
			catch (Exception e)
			{
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result)
		{

			if (context != null)
			{
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				// Runs even when removal threw: the service's settings store is re-initialized,
				// quiet reload is turned back on, and other components are told the block list
				// changed.
				BlockageService.getSettingsStore().initialize(context, 3);
				AppState.getInstance().setQuietReload(true);
				context.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Cleanup runs only while context is set; nulling it at the end makes any later task
		// completion or posted UI work skip its body, since those all check context first.
		if (context != null)
		{
			settingsManager = null;
			if (actionReceiver != null)
			{
				context.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}
			if (addedNumbers != null)
			{
				addedNumbers.clear();
				addedNumbers = null;
			}
			if (confirmDialog != null)
			{
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			if (searchHandler != null)
			{
				searchHandler.removeMessages(1);
				searchHandler = null;
			}
			if (loadTask != null)
			{
				loadTask.cancel2(true);
				loadTask = null;
			}
			if (searchTask != null)
			{
				searchTask.cancel2(true);
				searchTask = null;
			}
			if (saveTask != null)
			{
				saveTask.cancel2(true);
				saveTask = null;
			}
			if (addToBlockListTask != null)
			{
				addToBlockListTask.cancel2(true);
				addToBlockListTask = null;
			}
			addToWhitelist = false;
			backView = null;
			noResultsView = null;
			addButton = null;
			setButton = null;
			listView = null;
			context = null;
			super.onDestroy();
		}
	}

	public class ActionBrodcastListener extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The theme action restyles the screen and the ads purchase action reloads the banner
			// area; other actions are ignored.
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME"))
			{
				applyTheme();
			}
			else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED"))
			{
				loadAds();
			}
		}
	}
	
	private void updateSelectedCount(int count)
	{
		// The host receives the selection count as the second argument of onProgress, with zero as
		// the first.
		hostListener.onProgress(0, count);
	}
	
	// reports the selection count without the entries that are already blocked
	private void updateSelectionState(int count)
	{
		// The host is first told zero, then one is taken off for each already-blocked entry in the
		// full list; from 10 with 3 blocked it receives 7, and selectedCount becomes 7 only when
		// some entry is blocked.
		updateSelectedCount(0);
		if (count != 0 && callLogs != null && callLogs.size() > 0)
		{
			int size = callLogs.size();
			for (int i = 0; i < size; i++)
			{
				if (callLogs.get(i).isPremium())
				{
					count = count - 1;
					selectedCount = count;
				}
			}
		}
		hostListener.onProgress(0, count);
	}
}
