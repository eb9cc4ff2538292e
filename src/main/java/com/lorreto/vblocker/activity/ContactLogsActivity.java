/*
 * Shows the phone's contacts as a selectable list, saves the marked ones as block rules in one of
 * two stores, and removes the rule for a number that already has one. On start it reuses a list
 * cached in AppState or queries the contacts provider in LoadContactsTask, then binds the list on
 * the UI thread. Search text starts a debounced background filter, and the options menu sorts the
 * full list in place. Selection counts and save completion go to the host activity through
 * ProgressListener. onDestroy sets context to null, and each task's post step and each UI-thread
 * runnable checks it first.
 */
package com.lorreto.vblocker.activity;

import android.annotation.SuppressLint;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import com.lorreto.vblocker.adapter.ContactNumberAdapter;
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
 * Views are looked up with getActivity().findViewById, so initViews can only run once the inflated
 * layout is part of the activity, as in onActivityCreated.
 */
public class ContactLogsActivity extends Fragment {

	private ListView contactList;
	private TextView emptyView;
	private Button addButton;
	private Button setButton;
	private ImageView searchButton;
	private EditText searchBox;
	private View searchParentView;
	private RelativeLayout rootLayout;
	private RelativeLayout titleBarLayout;
	/**
	 * Full contact list, taken from or handed to the AppState cache and sorted in place by
	 * sortContacts.
	 */
	private ArrayList<ProfileInfo> allContacts;
	/**
	 * Result of the last search; written by FilterContactsTask on the background thread and read
	 * by postFilterResult on the UI thread.
	 */
	private ArrayList<ProfileInfo> filteredContacts;
	private ContactNumberAdapter contactAdapter;
	private BlockingManager blockManager;
	private String searchQuery;
	private FilterContactsTask filterTask;
	private LoadContactsTask loadTask;
	private SaveContactsTask saveTask;
	/**
	 * Last contact clicked or passed to onRemove; the dialog and removeContact work on their own
	 * parameter, not on this field.
	 */
	private ProfileInfo selectedContact;
	private RelativeLayout backView;
	private Context context;
	private ProgressListener selectionListener;
	private ImageView selectIcon;
	/**
	 * Toggled by the select-all view; drives both the adapter's selectAll flag and the icon chosen
	 * in updateSelectIcon.
	 */
	private boolean allSelected;
	private RelativeLayout selectAllView;
	/**
	 * Selection count as reported to the host; changed by row clicks and by select-all, where
	 * resetSelectionCount leaves out premium rows.
	 */
	private int selectedCount;
	/**
	 * Set on each layout pass of the list and cleared by the remove callback, so at most one
	 * remove is handled per layout pass.
	 */
	private boolean layoutReady;

	private boolean addToWhitelist; // Chooses which blacklist format selected contacts are saved in

	private View contentView;
	private Dialog confirmDialog;
	/**
	 * Registered in initViews and unregistered in onDestroy.
	 */
	private ActionBrodcastListener actionReceiver;

	/**
	 * Create a new instance of Fragment for the given Index
	 * 
	 * @param index
	 * @return ContactLogsActivity
	 */
	public static ContactLogsActivity newInstance(int index) {
		ContactLogsActivity myFragment = new ContactLogsActivity();

        Bundle args = new Bundle();
        // The index is kept in the arguments bundle under "position", so it survives re-creation
        // of the fragment.
        args.putInt("position",index);
        myFragment.setArguments(args);

        return myFragment;
	}
	
	/*
	 * creating fragment content view
	 *     
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }
		
		// Needed for onCreateOptionsMenu to be called, which adds the sort items.
		setHasOptionsMenu(true);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		contentView=inflater.inflate(R.layout.contacts_layout, container,false);
		
		  return contentView;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The host's result defaults to RESULT_CANCELED; no code in this class sets another
        // result.
        getActivity().setResult(Activity.RESULT_CANCELED);
        
		// initViews must run before applyTheme, which styles addButton, setButton and
		// searchParentView found there.
		initViews();
		applyTheme();
		loadAds();

		// Read once here; SaveContactsTask and the adapter's checkbox mode both use this value.
		addToWhitelist = AppState.getInstance().getAddToWhitelist();
		// A cached list skips the contacts query; otherwise LoadContactsTask fills allContacts and
		// the cache, then binds the list.
		if (AppState.getInstance().getBlacklist() != null) {
			allContacts = AppState.getInstance().getBlacklist();
			reloadContactsOnUi();
			updateSelectIcon();
		} else {
			loadContacts();
		}
		
	}

	/**
	 * Cancel icon while all rows are selected, restore icon otherwise.
	 */
	private void updateSelectIcon() {
		if (allSelected)
			selectIcon.setImageResource(R.drawable.ic_action_cancel);
		else
			selectIcon.setImageResource(R.drawable.ic_restore_blacklist_settings);
	}

	/**
	 * Also called when the remove-ads broadcast arrives, so the banner is loaded again into the
	 * same view.
	 */
	private void loadAds() {
		RelativeLayout layoutAds = (RelativeLayout) this.getActivity().findViewById(
				R.id.contact_bottom_ads_view);
		VBlockerUtils.loadBannerAd(this.getActivity(), layoutAds,
				AdsProvider.getBanner1Id(context));
	}

	/**
	 * Root and title bar are looked up once and kept; the colors and button styles are reapplied
	 * on every call, including each theme-update broadcast.
	 */
	private void applyTheme() {
		if (rootLayout == null)
			rootLayout = (RelativeLayout) getActivity().findViewById(R.id.rootview);

		if (titleBarLayout == null)
			titleBarLayout = (RelativeLayout) getActivity().findViewById(R.id.title_bar_view);

		titleBarLayout.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));

		rootLayout.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));

		addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(
				context, -1));
		addButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		setButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(
				context, -1));
		setButton.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		searchParentView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));

	}

	private void initViews() {

		blockManager = BlockingManager.getInstance();

		actionReceiver = new ActionBrodcastListener();
		IntentFilter intentFilters = new IntentFilter();
		intentFilters
				.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");

		intentFilters.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");

		// Registered on the activity; onDestroy unregisters through context, which holds that same
		// activity from onAttach.
		getActivity().registerReceiver(actionReceiver, intentFilters);

		selectAllView = (RelativeLayout) getActivity().findViewById(R.id.contact_selectall_view);

		searchParentView = getActivity().findViewById(
				R.id.contact_search_view_parent);
		contactList = (ListView) getActivity().findViewById(R.id.contact_list_view);

		contactList.setFooterDividersEnabled(false);

		searchBox = (EditText) getActivity().findViewById(R.id.contact_search_box);
		searchButton = (ImageView) getActivity().findViewById(
				R.id.contact_search_button_imageview);
		contactList.setOnItemClickListener(itemClickListener);
		emptyView = (TextView) getActivity().findViewById(
				R.id.contact_no_vendorfound_textview);

		addButton = (Button) getActivity().findViewById(
				R.id.contact_add_button);
		setButton = (Button) getActivity().findViewById(
				R.id.contact_set_button);

		backView = (RelativeLayout) getActivity().findViewById(R.id.back_view);

		selectIcon = (ImageView) getActivity().findViewById(
				R.id.contact_select_button_imageview);

		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Add button doesn't save here; it asks the host through onComplete, while
				// saving itself lives in the public saveSelectedContacts.
				selectionListener.onComplete();
			}
		});

		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Set button only finishes the activity; nothing is saved by it.
				getActivity().finish();
			}
		});

		searchBox.addTextChangedListener(searchWatcher);

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank or whitespace-only query doesn't start a search from the button.
				if (!TextUtils.isEmpty(searchBox.getText().toString().trim())) {
					startSearch();
				}
			}
		});

		selectAllView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allSelected = !allSelected;
				if (contactAdapter != null) {
					contactAdapter.selectAll(allSelected);
					updateSelectIcon();
					if (allSelected) {
						// The count starts at the full list size and resetSelectionCount subtracts
						// premium rows; for example 10 contacts with 3 premium report 7.
						if (allContacts != null && allContacts.size() > 0) {
							selectedCount = allContacts.size();
							resetSelectionCount(selectedCount);
						} else {
							selectedCount = 0;
							resetSelectionCount(selectedCount);
						}
					} else {
						selectedCount = 0;
						resetSelectionCount(selectedCount);
					}
				}
			}
		});

		// The remove callback is only handled once the list has been laid out
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// addOnLayoutChangeListener needs API 11; the check is strictly greater than
			// HONEYCOMB, so API 11 itself takes the global-layout branch. Both branches only set
			// layoutReady.
			contactList
					.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						public void onLayoutChange(View v, int left, int top,
								int right, int bottom, int oldLeft, int oldTop,
								int oldRight, int oldBottom) {
							layoutReady = true;
						}
					});
		} else {
			DebugLog.log("Less HONEYCOMB");
			ViewTreeObserver viewTreeObserver = contactList
					.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
					layoutReady = true;
				}
			});
		}

	}

	/**
	 * Debounces search: each change drops the pending message 1 and posts a new one 500 ms out, so
	 * typing "abc" quickly runs one search 500 ms after the "c". Clearing the box shows the full
	 * list at once through setupAdapter.
	 */
	TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			searchQuery = s.toString().trim();
			if (!TextUtils.isEmpty(searchQuery) && searchQuery.length() > 0) {
				searchHandler.removeMessages(1);
				searchHandler.sendEmptyMessageDelayed(1,
						500L);
			} else
				setupAdapter();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept until onDestroy, where setting it to null tells pending callbacks the fragment is
		// torn down.
		context = activity;
		try {
			// The host must implement ProgressListener; any other activity makes attaching fail
			// with ClassCastException.
			selectionListener = (ProgressListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ISelectedContact");
		}
	}

	@Override
	public void onDestroy() {
		if (context != null) {
			if (actionReceiver != null) {
				context.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}

			if (seenNumbers != null) {
				seenNumbers.clear();
				seenNumbers = null;
			}

			if (searchHandler != null) {
				searchHandler.removeMessages(1);
				searchHandler = null;
			}

			// Pending load and save tasks are cancelled and dropped; their post steps also check
			// context.
			if (loadTask != null) {
				loadTask.cancel2(true);
				loadTask = null;
			}

			if (saveTask != null) {
				saveTask.cancel2(true);
				saveTask = null;
			}

			// Views and context are cleared last; callbacks that check context != null then do
			// nothing.
			emptyView = null;
			addButton = null;
			setButton = null;
			contactList = null;
			context = null;

			super.onDestroy();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops any further queued search message so one message gives one search.
			searchHandler.removeMessages(1);
			startSearch();
		}
	};

	/**
	 * Hands the adapter's current list to SaveContactsTask, which keeps only rows marked verified
	 * and not premium. A null or empty list starts nothing, and the host then gets no
	 * CONTACTS_SAVED callback.
	 */
	public void saveSelectedContacts() {
		if (contactAdapter != null) {
			ArrayList<ProfileInfo> selectedContacts = contactAdapter
					.getContacts();

			if (selectedContacts != null && selectedContacts.size() > 0) {
				startSaveTask(selectedContacts);
			}
		}
	}

	/**
	 * Matches the lowercased uid and nickname joined together against the lowercased searchQuery
	 * field; uid "5551234" and nickname "Ann" give "5551234ann", which the query "AN" matches.
	 * Matching rows are copied with uid, nickname and premium only, so selection marks aren't
	 * carried over and toggling a filtered row changes the copy. Returns null for a null or empty
	 * input list.
	 */
	private ArrayList<ProfileInfo> filterContacts(
			ArrayList<ProfileInfo> contacts, String filter) {
		ArrayList<ProfileInfo> filteredContacts = null;
		boolean isFilterApplied = false;
		String contactInfo;
		if (contacts != null && contacts.size() > 0) {
			filteredContacts = new ArrayList<ProfileInfo>();

			int contactCount = contacts.size();
			for (int i = 0; i < contactCount; i++) {
				contactInfo = contacts.get(i).getUid()
						+ contacts.get(i).getNickname();
				contactInfo = contactInfo.toLowerCase();
				isFilterApplied = !TextUtils.isEmpty(contactInfo)
						&& contactInfo.contains(searchQuery.toLowerCase());
				if (isFilterApplied) {
					ProfileInfo profileInfo=new ProfileInfo();
					profileInfo.setUid(contacts.get(i).getUid());
					profileInfo.setNickname(contacts.get(i).getNickname());
					profileInfo.setPremium(contacts.get(i).isPremium());
					
					filteredContacts.add(profileInfo);
				}
			}
		}
		return filteredContacts;
	}

	/**
	 * Only one filter task is kept; the previous one is cancelled before the new one starts.
	 */
	private void startSearch() {
		if (filterTask != null) {
			filterTask.cancel2(true);
			filterTask = null;
		}

		filterTask = new FilterContactsTask();
		filterTask.execute2();
	}

	/**
	 * The worker thread only posts postFilterResult to the UI thread; it does no work of its own.
	 */
	private void startPostFilterThread() {
		new Thread() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null)
							postFilterResult();
					}
				});
			}
		}.start();
	}

	/**
	 * Shows the filtered rows or the empty view. An adapter created here gets no remove listener
	 * or checkbox mode; setupAdapter sets those only when it creates the adapter itself.
	 */
	private void postFilterResult() {
		if (filteredContacts != null && filteredContacts.size() > 0) {
			if (contactAdapter == null)
				contactAdapter = new ContactNumberAdapter(context);
			emptyView.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);
			// The adapter now holds the filtered copies; setupAdapter gives it allContacts again
			// when the box is cleared.
			contactAdapter.setContacts(filteredContacts);
			contactList.setAdapter(contactAdapter);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.GONE);
		}
	}

	/**
	 * Same pattern as startSearch: the running save task is cancelled before a new one starts.
	 */
	private void startSaveTask(ArrayList<ProfileInfo> selectedContacts) {
		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}

		saveTask = new SaveContactsTask(selectedContacts);
		saveTask.execute2();
	}

	private void loadContacts() {
		if (loadTask != null) {
			loadTask.cancel2(true);
			loadTask = null;
		}

		loadTask = new LoadContactsTask();
		loadTask.execute2();
	}

	/**
	 * Reads every row of the phone data table sorted by display name; a contact with several
	 * numbers gives several rows. Returns null when the cursor is null or empty, or when the query
	 * throws.
	 */
	private ArrayList<ProfileInfo> queryPhoneContacts() {
		Cursor phones = null;
		ArrayList<ProfileInfo> contactNumbers = null;
		try {
			phones = getActivity().getContentResolver().query(
					Phone.CONTENT_URI,
					null,
					null,
					null,
					Phone.DISPLAY_NAME + " ASC");
			if (phones != null && phones.getCount() > 0) {
				String name;
				String phoneNumber;
				int phoneCount = phones.getCount();
				int nameIndex = phones.getColumnIndex(Phone.DISPLAY_NAME);
				int numberIndex = phones.getColumnIndex(Phone.NUMBER);
				// moveToNext sits in the finally block so the cursor advances even when a row
				// throws, and one bad row can't stall the loop.
				phones.moveToFirst();
				contactNumbers = new ArrayList<ProfileInfo>();
				for (int i = 0; i < phoneCount; i++) {
					try {
						name = phones.getString(nameIndex);

						if (TextUtils.isEmpty(name))
							name = BlockerApplication.getUnknownString();

						phoneNumber = phones.getString(numberIndex);
						if (!TextUtils.isEmpty(phoneNumber))
							phoneNumber = phoneNumber.replaceAll(" ", "").trim();

						ProfileInfo profileInfo = new ProfileInfo();

						profileInfo.setUid(phoneNumber);
						profileInfo.setNickname(name);
						profileInfo.setPlaceholder("is null");

						RuleItem blockItem = null;
						try {
							blockItem = blockManager.getBlockItem(context, phoneNumber);
						} catch (Exception e1) {
							profileInfo.setPremium(BlockerDao.isBlockNumberExist(context,
									phoneNumber, name));
						}

						// Premium marks a number for which getBlockItem returned a rule; such rows
						// ignore clicks and are never saved again.
						profileInfo.setPremium(blockItem != null);

						// each number is listed only once
						if (!seenNumbers.containsKey(phoneNumber)) {
							// Keyed on the cleaned number, so the first row in name order wins. A
							// null number is one HashMap key, so at most one row without a number
							// is kept.
							seenNumbers.put(phoneNumber, phoneNumber);
							contactNumbers.add(profileInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
						DebugLog.log("Contact ERR->>" + e.getMessage());
					} finally {
						phones.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("Contact ERR->>" + e.getMessage());
		} finally {
			if (phones != null)
				phones.close();
		}
		return contactNumbers;
	}

	/**
	 * Numbers already listed by queryPhoneContacts. Cleared and dropped in onDestroy().
	 */
	private HashMap<String, String> seenNumbers = new HashMap<String, String>();

	/**
	 * Removes the contact's number from the block list in the background, then reloads settings
	 * and broadcasts the change; started by removeContact.
	 */
	public class AddToBlockListTask extends BackgroundTask<Void, Void, Boolean> {

		ProfileInfo selectedContact;

		public AddToBlockListTask(ProfileInfo selectedContact) {
			this.selectedContact = selectedContact;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context,
					ContactLogsActivity.this.getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The number is removed from the block list by exact number, or by a LIKE
				// match when the exact removal deletes nothing.
				if (!BlockerDao.removeBlacklistItem(context,
						selectedContact.getUid())) {
					BlockerDao.removeBlacklistItemByNumberLike(context,
							selectedContact.getUid());
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Every post step checks context because onDestroy() sets it to null. A task finishing after
			// teardown then does nothing.
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				BlockageService.getSettingsStore().initialize(context, 3);

				// removeContact set quiet reload to false before this task ran; it is set back to
				// true here after the removal.
				AppState.getInstance().setQuietReload(true);

				context.sendBroadcast(new Intent(
						"vblocker.intent.action.BLAOCK_LIST_UPDATED"));
			}
		}
	}

	/**
	 * Loads contacts off the UI thread behind a progress dialog, then binds the list through
	 * reloadContactsOnUi.
	 */
	public class LoadContactsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			VBlockerUtils.showProgressDialog(context,
					ContactLogsActivity.this.getString(R.string.loading));
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Assigned on the background thread; the UI thread reads it only after
				// onPostExecute2 posts the reload.
				allContacts = queryPhoneContacts();
				// Cached in AppState so later instances reuse the list instead of querying
				// contacts again (see onActivityCreated()).
				AppState.getInstance().setBlacklist(allContacts);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				VBlockerUtils.dismissProgressDialog();
				reloadContactsOnUi();
				updateSelectIcon();
			}
		}
	}

	/**
	 * Turns selected rows into stored rules: MessageItems through addWhiteNumbers when
	 * addToWhitelist is set, otherwise RuleItems through addBlockNumbers. Each rule gets the
	 * current date string, a millisecond time, the nickname, the number, the tag "call" and a
	 * random theme color.
	 */
	public class SaveContactsTask extends BackgroundTask<Void, Void, Boolean> {
		private ArrayList<ProfileInfo> selectedContacts;

		public SaveContactsTask(ArrayList<ProfileInfo> selectedContacts) {
			this.selectedContacts = selectedContacts;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				if (addToWhitelist) { // Save in new storage
					ArrayList<MessageItem> newBlackList = new ArrayList<MessageItem>();
					int size = selectedContacts.size();
					for (int i = 0; i < size; i++) {
						ProfileInfo contactInfo = selectedContacts.get(i);
						// Only rows marked verified, the selection mark, and not premium are
						// saved.
						if (contactInfo.isVerified() && !contactInfo.isPremium()) {
							MessageItem blockInfo = new MessageItem();
							blockInfo
									.setDate(VBlockerUtils.getDateString());
							blockInfo
									.setThreadId(VBlockerUtils.getTimeWithMillis());
							blockInfo.setSubject(selectedContacts.get(i).getNickname());
							blockInfo.setBody(selectedContacts.get(i).getUid());
							blockInfo.setAddress("call");
							blockInfo.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							// Display name is the first letter uppercased, so "ann" gives "A"; an
							// empty nickname uses the first letter of the unknown string.
							if (!TextUtils.isEmpty(blockInfo.getSubject()))
								blockInfo.setDisplayName(blockInfo.getSubject()
										.substring(0, 1).toUpperCase());
							else
								blockInfo.setDisplayName(BlockerApplication
										.getUnknownString().substring(0, 1)
										.toUpperCase());

							newBlackList.add(blockInfo);
						}
					}
					// All rules go to storage in one call after the loop; it is still called with
					// an empty list when no row qualifies.
					BlockerDao.addWhiteNumbers(context, newBlackList, false);
				} else { // Save in old storage

					ArrayList<RuleItem> newCallBlackList = new ArrayList<RuleItem>();

					int size = selectedContacts.size();
					for (int i = 0; i < size; i++) {
						ProfileInfo contactInfo = selectedContacts.get(i);
						if (contactInfo.isVerified() && !contactInfo.isPremium()) {
							RuleItem blockInfo = new RuleItem();
							blockInfo
									.setCategory(VBlockerUtils.getDateString());
							blockInfo
									.setTarget(VBlockerUtils.getTimeWithMillis());
							blockInfo.setLabel(selectedContacts.get(i).getNickname());
							blockInfo.setPattern(selectedContacts.get(i).getUid());
							blockInfo.setDescription("call");
							blockInfo.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
							// Old storage rules go through markEntrySelected before they are stored.
							VBlockerUtils.markEntrySelected(context, blockInfo);
							newCallBlackList.add(blockInfo);
						}
					}

					BlockerDao.addBlockNumbers(context,
							newCallBlackList);
				}
			} catch (Exception e) {
				// An exception thrown inside the loop stores nothing, since storage is the single
				// call after it.
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				DebugLog.log("Contact Log");
				// The host is told the save ended with CONTACTS_SAVED; the result flag isn't
				// checked here.
				selectionListener.onCountChanged(Constants.CONTACTS_SAVED);
			}
		}
	}

	/**
	 * Filters allContacts on a background thread, then posts the result to the UI thread.
	 */
	public class FilterContactsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				filteredContacts = filterContacts(allContacts, searchQuery);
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
				startPostFilterThread();
			}
		}
	}

	/**
	 * A click toggles the verified flag, which serves as the row's selection mark; premium rows
	 * ignore clicks. The count never drops below zero, and each change goes to the host.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (parent != null) {
				selectedContact = contactAdapter.getContact(position);
				if (!selectedContact.isPremium()) {
					if (selectedContact.isVerified()) {
						if (selectedCount != 0) {
							selectedCount -= 1;
						}
						selectedContact.setVerified(false);
					} else {
						selectedCount += 1;
						selectedContact.setVerified(true);
					}
					contactAdapter.notifyDataSetChanged();
					updateSelectionCount(selectedCount);
				}
			}
		}
	};

	/**
	 * Reports the count to the host as onProgress with a first argument of 1.
	 */
	private void updateSelectionCount(int id) {
		selectionListener.onProgress(1, id);
	}

	// already blocked contacts are not counted as selected
	private void resetSelectionCount(int id) {
		// Reports 0 first, then the adjusted count. Premium rows are subtracted one by one: id 10
		// with 3 premium rows ends at 7, and selectedCount follows. When id is 0 the loop is
		// skipped and 0 is reported twice.
		updateSelectionCount(0);
		if (id != 0 && allContacts != null && allContacts.size() > 0) {
			int size = allContacts.size();
			for (int i = 0; i < size; i++) {
				if (allContacts.get(i).isPremium()) {
					id--;
					selectedCount = id;
				}
			}
		}
		selectionListener.onProgress(1, id);
	}

	/**
	 * 0 gives the plain add text; 3 gives the add text followed by " ( 3 )".
	 */
	public void updateAddButtonText(int id) {
		if (id == 0) {
			addButton.setText(getString(R.string.add));
		} else {
			addButton.setText(getString(R.string.add) + " ( "
					+ String.valueOf(id) + " )");
		}
	}

	/**
	 * Binds allContacts, or shows the empty view when it is null or empty. The adapter and its
	 * remove listener are created once and reused on later calls.
	 */
	private void setupAdapter() {
		if (allContacts != null && allContacts.size() > 0) {
			if (contactAdapter == null) {
				contactAdapter = new ContactNumberAdapter(
						context);

				contactAdapter
						.setOnRemoveListener(new ContactNumberAdapter.RemoveListener() {

							@Override
							public void onRemove(int position,
									ProfileInfo contact) {
								// Only the first remove after a layout pass runs; the layout
								// listener from initViews sets the flag again.
								if (layoutReady) {
									layoutReady = false;
									selectedContact = contact;
									// With confirmations on, removal waits for the dialog's OK
									// button; otherwise it runs at once.
									if (PreferenceStore.isConfirmDialog(context)) {
										showConfirmDialog(
												getString(R.string.confirmation),
												getString(R.string.delete_inblocklist_number),
												getString(R.string.ok),
												getString(R.string.cancel),
												false, contact);
									} else {
										removeContact(contact);
									}
								}
							}
						});
				// Checkbox mode and the remove listener are set only when the adapter is first
				// created. A later change to addToWhitelist does not reach an existing adapter.
				contactAdapter.setShowCheckBoxes(addToWhitelist);

			}

			emptyView.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);

			contactAdapter.setContacts(allContacts);
			contactList.setAdapter(contactAdapter);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears premium on the shared object first so the row redraws as unblocked before the
	 * background removal starts.
	 */
	private void removeContact(ProfileInfo contact) {
		contact.setPremium(false);
		contactAdapter.notifyDataSetChanged();
		// Quiet reload is off while the task runs; AddToBlockListTask sets it back to true when it
		// finishes.
		AppState.getInstance().setQuietReload(false);
		addToBlockList(contact);
	}

	/**
	 * Only back_view is handled; it finishes the activity like backView's own click listener.
	 */
	public void viewClickHandler(View v) {
		switch (v.getId()) {

		case R.id.back_view: {
			getActivity().finish();
		}
			break;
		}
	}

	/**
	 * Builds a themed dialog from delete_custom_dialog_view with a title, a message and one or two
	 * buttons; OK removes the given contact. The local rootLayout and contentView hide the fields
	 * of the same name, which stay unchanged.
	 */
	private void showConfirmDialog(String title, String message,
			String positive, String negative, boolean isSingle,
			final ProfileInfo selectedContact) {

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(
				R.layout.delete_custom_dialog_view, null);

		RelativeLayout rootLayout = (RelativeLayout) dialogView
				.findViewById(R.id.title_bar_view);

		View contentView = dialogView.findViewById(R.id.contents_view);
		contentView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(
				context, -1));

		Button btnPositive = (Button) dialogView.findViewById(R.id.ok_button);
		Button btnNegative = (Button) dialogView
				.findViewById(R.id.cancel_button);

		btnPositive.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(context, -1));
		btnPositive.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		btnNegative.setBackgroundDrawable(ThemeManager.getInstance()
				.getSelectedButtonDrawable(context, -1));
		btnNegative.setTextAppearance(context, ThemeManager.getInstance()
				.getButtonTextStyle(context, -1));

		TextView txtvTitle = (TextView) dialogView
				.findViewById(R.id.title_textview);
		TextView txtvMessage = (TextView) dialogView
				.findViewById(R.id.message_textview);

		RelativeLayout numberLayout = (RelativeLayout) dialogView
				.findViewById(R.id.number_layout);

		numberLayout.setVisibility(View.GONE);

		// Any dialog already open is dismissed first, so only one is shown at a time.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		confirmDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		confirmDialog.setContentView(dialogView);
		// Touches outside the dialog don't close it.
		confirmDialog.setCanceledOnTouchOutside(false);

		txtvTitle.setText(title);
		txtvMessage.setText(message);
		// isSingle hides the cancel button; the only caller passes false.
		if (isSingle) {
			btnPositive.setText(positive);

			btnNegative.setVisibility(View.GONE);
		} else {
			btnPositive.setText(positive);
			btnNegative.setText(negative);
		}

		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();
				// removeContact gets the contact captured as this method's parameter.
				removeContact(selectedContact);
			}
		});

		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmDialog.dismiss();
			}
		});

		confirmDialog.show();

	}

	private void addToBlockList(ProfileInfo selectedContact) {
		// Runs AddToBlockListTask, which removes the number from the block list.
		new AddToBlockListTask(selectedContact).execute2();
	}

	private void reloadContactsOnUi() {
		// Same pattern as startPostFilterThread: the thread only posts setupAdapter to the UI
		// thread, and exceptions from it are logged.
		new Thread() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							try {
								setupAdapter();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Handles the two actions registered in initViews: a theme update reapplies colors, remove-ads
	 * reloads the banner. Any other action is ignored.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if (action
					.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			} else if (action
					.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				DebugLog.log("Contact ACTION_REMOVE_ADS_PURCHASED");
				loadAds();
			}
		}
	}

	/*
	 * hides the keyboard
	 */
	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
	}
	
	/*
	 * hides keyboard if it is shown
	 */
	private void hideKeyboard() {
		// context is null after onDestroy, so nothing is done then.
		if (context != null && VBlockerUtils.isKeyboardOpen(context)) {
			VBlockerUtils.hideKeyboard(context, searchBox);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sort_menu,menu);
		// Date sorting is hidden for this list.
		menu.findItem(R.id.sort_date).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	/*
	 * handles action bar item clicks
	 * and sorts the contact list
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isConsumed = true;
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			getActivity().finish();
			break;
		
		case R.id.sort_date :
			sortContacts(item, VBlockerUtils.DATE_COMPARATOR);
			break;
		
		case R.id.sort_a_z :
			sortContacts(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			break;
			
		case R.id.sort_z_a : 
			sortContacts(item, VBlockerUtils.NAME_DESC_COMPARATOR);
			break;
			
		case R.id.sort_unknown : 
			 // Collections.sort is stable, so after the A-Z pass the UNKNOWN_COMPARATOR pass keeps
			 // A-Z order among entries it treats as equal.
			 sortContacts(item, VBlockerUtils.NAME_ASC_COMPARATOR);
			 sortContacts(item, VBlockerUtils.UNKNOWN_COMPARATOR);
			break;
		
		default:
			// Other items go to the default handling, and its result is returned.
			isConsumed= super.onOptionsItemSelected(item);
			break;
		}
		
		return isConsumed;
	}
	
	
	/*
	 * sorts the contact list with the given comparator
	 * @param MenuItem  item - passed the menu items
	 * @param Comparator<ProfileInfo> sortType
	 * 
	 */
	private void sortContacts(MenuItem item,Comparator<ProfileInfo> sortType) {
		// Sorts allContacts in place; setupAdapter gave the adapter this list, so
		// notifyDataSetChanged redraws it. A null or empty list is left alone.
		if (allContacts != null && allContacts.size() > 0) {
			Collections.sort(allContacts,sortType);
			contactAdapter.notifyDataSetChanged();			
			scrollListToTop();
			return;
		}
	}
	
	/*
	 * scroll to list top
	 */
	private void scrollListToTop(){		
		// Selection 0 brings the first row to the top.
		if(contactList!=null)
			contactList.setSelection(0);		
	}
}
