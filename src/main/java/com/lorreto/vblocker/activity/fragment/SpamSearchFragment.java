/*
 * Runs a phone-number or name search for the spam-search tab and shows the hits in a ListView
 * under a search header. A tap on the search button or the keyboard's search action resets the
 * per-search state, sets search type 7 and starts a SearchTask. The task queries the call log,
 * contacts, the blacklist and whitelist, the local spam table and, when online, the spam server,
 * and appends each source's hits to the shared results list. The list is then sorted and ad
 * placeholders are inserted. Back on the UI thread, showResults hands the list to a
 * SpamSearchAdapter, whose filter the options menu uses to narrow it by source.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.SpamSearchAdapter;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpamSearchFragment extends Fragment {
	private Activity activity;
	private View fragmentView, rootLayout, searchLayout;
	private TextView emptyView;
	private EditText searchBox;
	private View headerView;
	private AttachmentInfo selectedResult;
	private ListView listView;
	/**
	 * Shared between the UI thread and the SearchTask worker. resetSearch replaces it before each
	 * search, the worker appends to it through addResults and reorders it, and showResults passes
	 * it to the adapter.
	 */
	private ArrayList<AttachmentInfo> results;
	private SpamSearchAdapter adapter;
	/**
	 * Used as a set of name+number keys, so searchContacts adds each contact entry only once per
	 * search; resetSearch replaces it.
	 */
	private HashMap<String, String> contactKeys = new HashMap<String, String>();
	/**
	 * Call-log hits keyed by the trimmed contact name followed by the trimmed number; each value's
	 * size counts how many matching log rows share that key.
	 */
	private HashMap<String, AttachmentInfo> recentCalls = new HashMap<String, AttachmentInfo>();
	private LayoutInflater inflater;
	private SearchTask searchTask;
	private String searchQuery;
	/**
	 * Source code read by SearchTask: 1 recent calls, 2 contacts, 3 blacklist, 4 whitelist, 5
	 * local spam, 6 spam server, 7 all of them; the search button and editor action here only set
	 * 7.
	 */
	private int searchType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Called before the container check, so the options menu is registered even when no view
		// is inflated.
		setHasOptionsMenu(true);
		if (container == null) {
			return null;
		}
		fragmentView = inflater.inflate(R.layout.spam_search_layout, container,
				false);
		return fragmentView;
	}

	/**
	 * Stores the position under the "position" key in the argument bundle, so the value survives
	 * the framework recreating the fragment.
	 */
	public static SpamSearchFragment newInstance(int position) {
		SpamSearchFragment fragment = new SpamSearchFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerManager.getInstance().trackScreen(activity,
				"Home - Spam Search Tab launched");
		AppState.getInstance().setQuietReload(false);

		// Views are looked up through the activity here rather than in onCreateView, because by
		// this callback the inflated layout is part of the activity's view hierarchy.
		initViews();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * listView must be assigned before setupHeader runs, since setupHeader adds the header to it.
	 */
	private void initViews() {
		results = new ArrayList<AttachmentInfo>();
		listView = (ListView) getActivity().findViewById(
				R.id.spam_seatch_list_view);
		emptyView = (TextView) getActivity().findViewById(
				R.id.spam_no_contents_textview);

		listView.setTextFilterEnabled(true);
		setupHeader();

	}

	/**
	 * Lets other screens refresh the rows; it does nothing until the first non-empty search has
	 * created the adapter.
	 */
	public void notifyAdapterChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Inflates the search header, loads its banner image scaled to the screen width, wires the
	 * search button and the keyboard search action to the same start logic, and installs the
	 * header on the list.
	 */
	private void setupHeader() {

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.spam_search_header_layout, null);

		int mAvatorSize = (int) getResources().getDimension(
				R.dimen.spam_search_image_width_height);
		searchBox = (EditText) headerView
				.findViewById(R.id.spam_search_box);
		ImageView searchBtn = (ImageView) headerView
				.findViewById(R.id.spam_search_button_imageview);
		ImageView headerImage = (ImageView) headerView
				.findViewById(R.id.spam_search_bg_imageview);
		// skipMemoryCache keeps the header bitmap out of Picasso's memory cache; resize fits it to
		// the full screen width and the configured image height.
		Picasso.with(activity).load(R.drawable.header).skipMemoryCache()
				.resize(VBlockerUtils.getScreenWidth(activity), mAvatorSize)
				.into(headerImage);

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The query is trimmed, so input of only spaces counts as empty and shows a toast
				// instead of starting a search.
				searchQuery = searchBox.getText().toString().trim();
				if (!TextUtils.isEmpty(searchQuery)) {
					// resetSearch must run before startSearch so the new task appends to a fresh
					// results list and fresh dedupe maps.
					resetSearch();
					// 7: search all sources
					searchType = 7;
					startSearch();
				} else {
					VBlockerUtils.showToast(
							activity,
							getString(R.string.empty_search_query));
				}
			}
		});

		// Overrides the true set in initViews, so type-to-filter on the list stays off.
		listView.setTextFilterEnabled(false);

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME search action is handled; other actions return false so the editor
				// keeps its default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchQuery = searchBox.getText().toString().trim();
					if (!TextUtils.isEmpty(searchQuery)) {
						resetSearch();
						// 7: search all sources
						searchType = 7;
						startSearch();

						// Returning true consumes the action; the empty-query branch falls through
						// to return false.
						return true;

					} else {
						VBlockerUtils.showToast(
								activity,
								getString(R.string.empty_search_query));
					}
				}
				return false;
			}
		});

		// The header is added as non-selectable and before any adapter is set, as ListView before
		// API 19 requires.
		listView.addHeaderView(headerView, null, false);
		// A null adapter shows only the header until a search produces results.
		listView.setAdapter(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on every resume so a changed theme colour shows when the tab returns; white is
		// the fallback colour.
		updateBackground();
	}

	private void updateBackground() {
		// Each view is looked up once and then reused from the field.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().findViewById(
					R.id.rootview);
		}

		if (searchLayout == null) {
			searchLayout = getActivity().findViewById(
					R.id.search_view_layout);
		}

		rootLayout.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(activity, Color.WHITE));
	}

	/**
	 * Inserts placeholder entries with item type 1 into results, but only when banner ads are
	 * enabled and there is at least one result. Each position is the previous one plus the
	 * interval, plus one after the first slot, which steps past the ad just inserted. With an
	 * interval of 5 and 20 results, slots go at index 5, 11 and 17 as the size grows to 21 and
	 * then 22. A slot whose position is not below the current size is skipped, and since positions
	 * only grow, every later slot is skipped too.
	 */
	private void insertAdSlots() {
		boolean isAdsActive = VBlockerUtils.shouldShowBannerAd(activity);
		boolean isResultsAvailable = results != null && results.size() > 0;
		boolean canAdd = isAdsActive && isResultsAvailable;
		if (canAdd) {
			int point = 0;
			int adCount = IntConstants.SPAM_SEARCH_AD_COUNT;
			for (int index = 0; index < adCount; index++) {
				AttachmentInfo attachmentInfo = new AttachmentInfo();
				// item type 1 marks an ad slot
				attachmentInfo.setItemType(1);
				int value = index == 0 ? 0 : 1;
				point = point + value + IntConstants.SPAM_SEARCH_AD_INTERVAL;
				if (point < results.size()) {
					results.add(point, attachmentInfo);
				}
			}
		}
	}

	/**
	 * Reads searchType and searchQuery from the fields, so callers set both before calling.
	 */
	public void startSearch() {
		// Any running task is cancelled and dropped before a new one starts, so only
		// the newest task is referenced.
		if (searchTask != null) {
			searchTask.cancel2(true);
			searchTask = null;
		}
		searchTask = new SearchTask();
		searchTask.execute2();
	}

	/**
	 * Appends one source's hits to the shared results list; a null or empty list from a source
	 * adds nothing.
	 */
	private void addResults(ArrayList<AttachmentInfo> results) {
		if (results != null && results.size() > 0) {
			this.results.addAll(results);

		}
	}

	/**
	 * The adapter is created once and reused across searches. With no results, the empty text
	 * shows and the adapter is removed, which leaves only the header in the list.
	 */
	private void showResults() {
		if (results != null && results.size() > 0) {
			if (adapter == null) {
				adapter = new SpamSearchAdapter(activity);
				adapter.setItemClickListener(new SpamSearchAdapter.SpamSearchItemClickListener() {
				});
			}
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Setting the adapter again, even when it is reused, re-attaches it after a menu
			// filter or an earlier null adapter.
			listView.setAdapter(adapter);
			adapter.setItems(results);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
		}
	}

	/**
	 * Collects call-log entries that match the query into recentCalls and returns its values, or
	 * null when nothing matched. Each entry stores the number as mime type, the recent-source
	 * label as path and the matching call count as size. The order follows HashMap iteration;
	 * sorting happens later in doInBackground2.
	 */
	private ArrayList<AttachmentInfo> searchRecentCalls(String searchQuery) {
		try {
			// The first query matches the number exactly, newest call first, and seeds a single
			// entry for it.
			String recentSelection = CallLog.Calls.NUMBER + " =?";
			Cursor recentCursor = activity
					.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null,
							recentSelection, new String[] { searchQuery },
							CallLog.Calls.DATE + " DESC");

			DebugLog.log("Recent->" + recentCursor.getCount() + " searchQuery-->" + searchQuery);
			if (recentCursor != null && recentCursor.getCount() > 0) {
				recentCursor.moveToFirst();

				String number = recentCursor.getString(recentCursor
						.getColumnIndex(CallLog.Calls.NUMBER));

				AttachmentInfo attachmentInfo = new AttachmentInfo();
				attachmentInfo.setMimeType(number);
				attachmentInfo.setPath(getString(R.string.search_type_recent));
				attachmentInfo.setSize(0);
				String contactName = VBlockerUtils.getContactName(activity, number);
				attachmentInfo.setName(contactName);
				attachmentInfo.setItemType(VBlockerUtils.getItemType(activity, number));

				// Seeded with size 0 because the full scan below matches this number again and
				// adds one per call, so three calls from the exact number end with size 3.
				recentCalls.put(
						attachmentInfo.getName().trim() + number.trim(),
						attachmentInfo);

				if (recentCursor != null && !recentCursor.isClosed()) {
					recentCursor.close();
				}
			}

			// The second pass reads the whole call log, newest first, and groups every matching
			// row by name+number.
			Cursor completeCursor = activity
					.getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null,
							CallLog.Calls.DATE + " DESC");

			if (completeCursor != null && completeCursor.getCount() > 0) {
				completeCursor.moveToFirst();
				int totalRows = completeCursor.getCount();
				for (int index = 0; index < totalRows; index++) {
					String number = completeCursor
							.getString(completeCursor
									.getColumnIndex(CallLog.Calls.NUMBER));
					String contactName = VBlockerUtils.getContactName(
							activity, number);

					if (!TextUtils.isEmpty(number)) {
						number = number.trim();
						boolean hasContactName = !TextUtils
								.isEmpty(contactName);
						if (hasContactName) {
							contactName = contactName.trim();
						}
						// A row matches in either direction, ignoring case: the number contains
						// the query, the query contains the number, the name contains the query,
						// or the query contains the name. For the query "+15551234", a logged
						// "5551234" matches because the query contains it.
						boolean canSearch = !TextUtils
								.isEmpty(number)
								&& number.toLowerCase().contains(
										searchQuery.toLowerCase());
						canSearch = canSearch
								|| searchQuery.toLowerCase().contains(
										number.toLowerCase())
								|| (!TextUtils
										.isEmpty(contactName) && contactName
										.toLowerCase().contains(
												searchQuery
														.toLowerCase()))
								|| searchQuery.toLowerCase().contains(
										contactName.toLowerCase());

						if (canSearch) {
							// A row whose key already exists only bumps the count, so repeated
							// calls give one entry.
							if (recentCalls.containsKey(contactName
									.trim() + number.trim())) {
								AttachmentInfo attachmentInfo = recentCalls
										.get(contactName.trim()
												+ number.trim());
								attachmentInfo
										.setSize(attachmentInfo.getSize() + 1);

							} else {
								AttachmentInfo attachmentInfo = new AttachmentInfo();
								attachmentInfo.setMimeType(number.trim());
								attachmentInfo
										.setPath(getString(R.string.search_type_recent));
								attachmentInfo.setSize(1);
								attachmentInfo.setName(contactName);
								attachmentInfo.setItemType(VBlockerUtils
										.getItemType(activity, number));
								recentCalls
										.put(contactName.trim()
												+ number.trim(),
												attachmentInfo);
							}

						}
					}

					// moveToNext runs for every row, including rows skipped for an empty number,
					// so the cursor stays in step with totalRows.
					completeCursor.moveToNext();
				}

				if (completeCursor != null && !completeCursor.isClosed()) {
					completeCursor.close();
				}
			}
		} catch (Exception e) {
			// Any exception ends the scan early; entries already in recentCalls are still returned
			// below.
			e.printStackTrace();
		}

		ArrayList<AttachmentInfo> recentCallsList = null;
		if (recentCalls != null && recentCalls.size() > 0) {
			recentCallsList = new ArrayList<AttachmentInfo>();
			for (Map.Entry<String, AttachmentInfo> entry : recentCalls
					.entrySet()) {
				recentCallsList.add(entry.getValue());
			}
		}
		return recentCallsList;
	}

	/**
	 * clearState empties and drops the old containers, then new empty ones are installed. They
	 * must exist before the task calls addResults or searchContacts.
	 */
	private void resetSearch() {
		hideKeyboard();
		clearState();
		contactKeys = new HashMap<String, String>();
		recentCalls = new HashMap<String, AttachmentInfo>();
		results = new ArrayList<AttachmentInfo>();

	}

	private void hideKeyboard() {
		if (activity != null) {
			VBlockerUtils.hideKeyboard(activity,
					searchBox);
		}
	}

	/**
	 * Empties each collection before dropping the reference, so any other holder of the same
	 * instance also sees it empty.
	 */
	private void clearState() {
		if (recentCalls != null) {
			recentCalls.clear();
			recentCalls = null;
		}

		if (contactKeys != null) {
			contactKeys.clear();
			contactKeys = null;
		}

		if (results != null) {
			results.clear();
			results = null;
		}

	}

	/**
	 * Builds contact hits in two passes and deduplicates them through contactKeys by name+number.
	 * Each entry has the number with spaces removed as mime type, the contact label as path and a
	 * count as size. An empty display name is replaced by the app's unknown string.
	 */
	private ArrayList<AttachmentInfo> searchContacts(String searchQuery) {
		ArrayList<AttachmentInfo> contactList = new ArrayList<AttachmentInfo>();
		Cursor cursor = null;
		try {
			// First pass: PhoneLookup's filter URI with the encoded query. Only its first row
			// becomes an entry, and that entry's size is the number of rows the lookup returned.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(searchQuery));
			cursor = getActivity()
					.getContentResolver()
					.query(uri, null, null, null,
							ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC");
			if (cursor != null && cursor.getCount() > 0) {
				try {
					cursor.moveToFirst();
					int totalRows = cursor.getCount();
					int contactNameIndex = cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					int numberIndex = cursor.getColumnIndex("data1");

					String contactName = cursor
							.getString(contactNameIndex);
					if (TextUtils.isEmpty(contactName)) {
						contactName = BlockerApplication.getUnknownString();
					}

					String number = cursor.getString(numberIndex);
					if (!TextUtils.isEmpty(number)) {
						// Spaces are removed, so "555 1234" is stored and compared as "5551234".
						number = number.replaceAll(" ", "").trim();
					}
					AttachmentInfo attachmentInfo = new AttachmentInfo();
					attachmentInfo.setMimeType(number.trim());
					attachmentInfo
							.setPath(getString(R.string.search_type_contact));
					attachmentInfo.setSize(totalRows);
					attachmentInfo.setName(contactName.trim());
					attachmentInfo.setItemType(VBlockerUtils.getItemType(activity,
							number));

					// The key is the trimmed name followed by the number; a contact already
					// present from this search is not added again.
					if (!contactKeys.containsKey(attachmentInfo.getName()
							+ attachmentInfo.getMimeType())) {
						contactKeys.put(
								attachmentInfo.getName() + attachmentInfo.getMimeType(),
								attachmentInfo.getName() + attachmentInfo.getMimeType());
						contactList.add(attachmentInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
					DebugLog
							.log("Contact1 Err->" + e.getMessage());

				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}
			}

			// The second pass scans every phone row sorted by display name, applies the same
			// two-way match as the call-log search, and gives each hit size 1.
			cursor = getActivity().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					null,
					null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
							+ " ASC");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int totalRows = cursor.getCount();
				for (int index = 0; index < totalRows; index++) {
					try {
						int contactNameIndex = cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
						int numberIndex = cursor.getColumnIndex("data1");

						String contactName = cursor
								.getString(contactNameIndex);

						if (TextUtils.isEmpty(contactName)) {
							contactName = BlockerApplication.getUnknownString();
						}

						String number = cursor.getString(numberIndex);

						if (!TextUtils.isEmpty(number)) {
							number = number.replaceAll(" ", "").trim();
						}
						boolean numberMatches = !TextUtils.isEmpty(number)
								&& number.toLowerCase().contains(
										searchQuery.toLowerCase());
						boolean canSearch = numberMatches
								|| searchQuery.toLowerCase().contains(
										number.toLowerCase())
								|| (!TextUtils.isEmpty(contactName) && contactName
										.toLowerCase().contains(
												searchQuery.toLowerCase()))
								|| searchQuery.toLowerCase().contains(
										contactName.toLowerCase());

						if (canSearch) {
							AttachmentInfo attachmentInfo = new AttachmentInfo();
							attachmentInfo.setMimeType(number.trim());
							attachmentInfo
									.setPath(getString(R.string.search_type_contact));
							attachmentInfo.setSize(1);
							attachmentInfo.setName(contactName.trim());
							attachmentInfo.setItemType(VBlockerUtils
									.getItemType(activity, number));
							// Rows already added by the first pass, and repeated phone rows with
							// the same name and number, are skipped here.
							if (!contactKeys.containsKey(attachmentInfo
									.getName() + attachmentInfo.getMimeType())) {
								contactKeys.put(
										attachmentInfo.getName()
												+ attachmentInfo.getMimeType(),
										attachmentInfo.getName()
												+ attachmentInfo.getMimeType());
								contactList.add(attachmentInfo);
							}
						}
					} catch (Exception e) {
						// A failing row is logged and skipped; the cursor still advances below.
						e.printStackTrace();
						DebugLog
								.log("Contact2 Err->" + e.getMessage());
					}
					cursor.moveToNext();
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Contact3 ERR->>" + e.getMessage());
		} finally {
			// Closes the cursor only if an exception left it open; the normal paths close it and
			// set it to null first.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contactList;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_fragment_menu, menu);
	}

	/**
	 * Each filter item narrows the adapter only when a search has produced results and the adapter
	 * exists; otherwise the item is still consumed by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		((HomeActivity) activity).handleDrawerBack();
		boolean returnVal = true;
		switch (item.getItemId()) {
		case R.id.search_type_all: {
			if (results != null && results.size() > 0 && adapter != null) {
				// All restores the unfiltered list by handing the full results to the adapter
				// again.
				showResults();
				listView.setSelectionAfterHeaderView();
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - All");
			}
		}
			break;
		case R.id.search_type_recent:
			if (results != null && results.size() > 0 && adapter != null) {
				// The recent and contact filters pass the same strings that searchRecentCalls and
				// searchContacts store as each entry's path.
				adapter.getFilter().filter(getString(R.string.search_type_recent));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - Recent");
			}
			break;
		case R.id.contact:
			if (results != null && results.size() > 0 && adapter != null) {
				adapter.getFilter().filter(getString(R.string.search_type_contact));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - Contact");
			}
			break;
		case R.id.search_type_whitelist:
			if (results != null && results.size() > 0 && adapter != null) {
				adapter.getFilter().filter(getString(R.string.search_type_whitelist));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - Whitelist");
			}
			break;
		case R.id.search_type_blacklist:
			if (results != null && results.size() > 0 && adapter != null) {
				adapter.getFilter().filter(getString(R.string.blacklist));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - Blocklist");
			}
			break;
		case R.id.search_type_spam_reason:
			if (results != null && results.size() > 0 && adapter != null) {
				adapter.getFilter().filter(getString(R.string.spam_reason));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - Spam");
			}
			break;
		case R.id.search_type_spam_server:
			if (results != null && results.size() > 0 && adapter != null) {
				adapter.getFilter().filter(getString(R.string.search_type_spam_server));
				listView.setSelectionAfterHeaderView();
				listView.setAdapter(adapter);
				TrackerManager.getInstance().trackScreen(activity,
						"Search Tab Menu - New Spam");
			}
			break;
		default:
			// Items not handled here go to the default fragment handling, which supplies the
			// return value.
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}

	@Override
	public void onDestroy() {
		// Cleanup runs only while an activity is attached; clearState empties and drops the shared
		// collections.
		if (activity != null) {
			clearState();
			if (searchTask != null) {
				searchTask.cancel2(true);
				searchTask = null;
			}
			if (adapter != null) {
				adapter.release();
				adapter = null;
			}
			inflater = null;
			searchBox = null;
			selectedResult = null;
			listView = null;
			results = null;
			adapter = null;
			emptyView = null;
			// With activity set to null, SearchTask's pre- and post-execute steps skip their UI
			// work if they still run.
			activity = null;
			super.onDestroy();
		}

	}

	/**
	 * Runs the selected searches off the UI thread behind a progress dialog, then shows the
	 * results on the UI thread.
	 */
	private class SearchTask extends BackgroundTask<Void, Void, Boolean> {
		boolean succeeded;

		@Override
		protected void onPreExecute2() {
			// Guarded because the fragment may already be destroyed, with activity set to null.
			if (activity != null) {
				super.onPreExecute2();
				VBlockerUtils.hideKeyboard(activity,
						searchBox);
				VBlockerUtils.showProgressDialog(
						activity,
						getString(R.string.loading));
			}
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Each case appends its source's hits to results through addResults.
				switch (searchType) {
				// 1: recent calls
				case 1: {
					ArrayList<AttachmentInfo> recentResults = searchRecentCalls(searchQuery);
					addResults(recentResults);
				}
					break;
				// 2: contacts
				case 2: {
					ArrayList<AttachmentInfo> contactResults = searchContacts(searchQuery);
					addResults(contactResults);
				}
					break;
				case 3: {
					ArrayList<AttachmentInfo> blacklistResults = BlockerDao
							.searchBlacklist(activity, searchQuery);
					addResults(blacklistResults);
				}
					break;
				case 4: {
					ArrayList<AttachmentInfo> whitelistResults = BlockerDao
							.searchWhitelist(activity, searchQuery);
					addResults(whitelistResults);
				}
					break;
				// 5: locally stored spam
				case 5: {
					ArrayList<AttachmentInfo> newSpamResults = SpamDatabase
							.searchSpamItems(activity, searchQuery);
					addResults(newSpamResults);
				}
					break;

				// 6: spam server, only when online
				case 6: {
					// In this case the local spam hits are read and handed to the server search,
					// but they are not added to results themselves.
					ArrayList<AttachmentInfo> newSpamResults = SpamDatabase
							.searchSpamItems(activity, searchQuery);
					boolean isOnline = VBlockerUtils.isNetworkConnected(activity);
					if (isOnline) {
						ArrayList<AttachmentInfo> spamServerResults = SpamSyncManager
								.getInstance().searchSpammerInServer(activity,
										searchQuery, newSpamResults);
						addResults(spamServerResults);
					}
				}
					break;
				// 7: all of the above
				case 7: {
					// Sources are appended in a fixed order, but the sort after the switch decides
					// the final order.
					ArrayList<AttachmentInfo> recentResults = searchRecentCalls(searchQuery);
					addResults(recentResults);
					ArrayList<AttachmentInfo> contactResults = searchContacts(searchQuery);
					addResults(contactResults);
					ArrayList<AttachmentInfo> blacklistResults = BlockerDao
							.searchBlacklist(activity, searchQuery);
					addResults(blacklistResults);
					ArrayList<AttachmentInfo> whitelistResults = BlockerDao
							.searchWhitelist(activity, searchQuery);
					addResults(whitelistResults);
					ArrayList<AttachmentInfo> newSpamResults = SpamDatabase
							.searchSpamItems(activity, searchQuery);
					addResults(newSpamResults);
					// The server lookup is skipped offline, so an offline search shows only local
					// sources.
					boolean isOnline = VBlockerUtils.isNetworkConnected(activity);
					if (isOnline) {
						ArrayList<AttachmentInfo> spamServerResults = SpamSyncManager
								.getInstance().searchSpammerInServer(activity,
										searchQuery, newSpamResults);
						addResults(spamServerResults);
					}
				}
					break;
				default:
					break;
				}

				boolean canAddAds = results != null && results.size() > 0;
				if (canAddAds) {
					// Sorting comes before insertAdSlots so the comparator never moves the ad
					// placeholders.
					Collections.sort(results, VBlockerUtils.RESULT_COMPARATOR);
					insertAdSlots();
				}

			} catch (Exception e) {
				// An exception stops the remaining sources; hits already added stay in results and
				// are still shown.
				return succeeded;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean flag) {
			if (activity != null) {
				super.onPostExecute2(flag);
				// The dialog is dismissed before the list is rebuilt, whatever the search
				// returned.
				VBlockerUtils.dismissProgressDialog();
				showResults();

				switch (searchType) {
				default:
					break;
				}

			}
		}

	}

}
