/*
 * Shows the device call log as a list of numbers with no duplicates, lets the user check some of
 * them, and writes the checked ones to storage through BlockerDao. onActivityCreated reuses the
 * list cached in AppState, or runs LoadCallLogTask to query the call log in the background; the
 * result goes into callLogContacts and populateAdapter binds it to the list. Text typed in the
 * search box waits 500 ms on searchHandler, then FilterContactsTask fills displayedContacts, which
 * updateListView shows. Row taps toggle each entry's verified flag and report the count to the
 * host through ProgressListener; saveSelectedNumbers runs SaveContactsTask on the checked rows,
 * and the adapter's contact callback removes a blocked number through AddToBlockListTask.
 * initViews must run before applyTheme, because applyTheme styles buttons that initViews looks up.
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
 * Lists the numbers from the call log so they can be selected and added to the block list.
 */
public class UnknownNumberActivity extends Fragment {
    /**
     * Layout inflated in onCreateView; the other views are found later through
     * getActivity().findViewById in initViews.
     */
    private View contentView;
    private RelativeLayout rootLayout;
    private RelativeLayout titleBar;
    private TextView emptyView;
    private ListView listView;
    private NumberListAdapter adapter;
    /**
     * Full list read from the call log or taken from AppState. Sorting, select-all counts and
     * populateAdapter all work on this list, not on the filtered one.
     */
    private ArrayList<ProfileInfo> callLogContacts;
    /**
     * List currently shown by updateListView: either the same object as callLogContacts, or a list
     * of filtered copies made by filterContacts.
     */
    private ArrayList<ProfileInfo> displayedContacts;
    /**
     * Row last tapped in itemClickListener; its verified flag is toggled in place on the adapter's
     * object.
     */
    private ProfileInfo selectedContact;
    private EditText searchBox;
    private ImageView searchButton;
    private Button addButton;
    private Button setButton;
    private RelativeLayout selectAllView;

    private ImageView selectImage;
    private ActionBrodcastListener actionReceiver;
    private BlockingManager blockListManager;
    private LoadCallLogTask loadTask;
    private FilterContactsTask searchTask;
    private SaveContactsTask saveTask;

    /**
     * Delays a search: each keystroke replaces the pending message with what=1, so startSearch
     * runs only after 500 ms with no further typing.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Drops any duplicate message with what=1 that is still queued, so one burst of typing
            // starts one search.
            searchHandler.removeMessages(1);
            startSearch();
        }
    };
    private String searchText;
    /**
     * Select-all toggle state; it decides which icon updateSelectIcon shows and whether the
     * adapter selects or clears all rows.
     */
    private boolean selectAllChecked;
    /**
     * Set to true in onActivityCreated before the first load, so queryCallLog keeps only numbers
     * whose cached name is the unknown string.
     */
    private boolean filterUnnamed;
    private View searchViewParent;
    /**
     * Set by every layout pass of the list and cleared by the adapter's contact click. A second
     * tap is ignored until the list has been laid out again.
     */
    private boolean layoutReady;
    private Dialog confirmDialog;
    /**
     * Contact from the most recent accepted adapter click, stored before the confirm dialog is
     * shown.
     */
    private ProfileInfo pendingContact;
    /**
     * Numbers already added by queryCallLog, keyed by the cleaned number. Only the first call-log
     * row for each number becomes a list entry.
     */
    private HashMap<String, String> seenNumbers = new HashMap<String, String>();
    /**
     * Copied from AppState in onActivityCreated. It picks the store SaveContactsTask writes to and
     * is passed to the adapter as its selection mode.
     */
    private boolean addToWhitelist;
    /**
     * Number of rows checked by tapping, or the select-all count after updateSelectedCount leaves
     * out blocked rows; the host receives it through onProgress.
     */
    private int selectedCount;

    /**
     * The host activity cast in onAttach; it receives counts, completion and save notices.
     */
    private ProgressListener contactSelectionCallback;

    /**
     * Host activity set in onAttach and cleared in onDestroy. The background tasks and UI-thread
     * runnables check it for null to skip work after destruction.
     */
    private Context context;
    private RelativeLayout backButton;

    /**
     * Builds the fragment with the given position stored under the "position" key of its arguments
     * bundle.
     */
    public static UnknownNumberActivity newInstance(final int position) {
        final UnknownNumberActivity frag = new UnknownNumberActivity();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        contentView = inflater.inflate(R.layout.unknown_calls_log_layout, container, false);
        return contentView;

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host reports cancelled unless something later sets another result.
        getActivity().setResult(Activity.RESULT_CANCELED);
        initViews();
        applyTheme();
        loadAds();
        filterUnnamed = true;
        // Read before populateAdapter runs, because populateAdapter passes it to the adapter when
        // creating it.
        addToWhitelist = AppState.getInstance().getAddToWhitelist();

        // A list cached by an earlier LoadCallLogTask is shown without querying the call log
        // again, and no progress dialog appears.
        if (AppState.getInstance().getBlockedNumbers() != null) {
            callLogContacts = AppState.getInstance().getBlockedNumbers();
            displayedContacts = callLogContacts;
            refreshListAsync();
            updateSelectIcon();
        } else {
            loadCallLog();
        }

    }

    /**
     * The thread only posts back to the UI thread, so populateAdapter always runs there; the
     * context check skips it once onDestroy() has cleared context.
     */
    private void refreshListAsync() {
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != context) {
                            try {
                                populateAdapter();
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
        hideSearchKeyboard();
    }

    /**
     * Closes the soft keyboard over the search box if it is open. It is skipped when the fragment
     * has no context.
     */
    private void hideSearchKeyboard() {
        if (context != null) {
            if (VBlockerUtils.isKeyboardOpen(context)) {
                VBlockerUtils.hideKeyboard(context, searchBox);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.sort_menu, menu);
        // The menu entry that groups unknown numbers is hidden, so only the date and name sorts
        // can be chosen from the menu.
        menu.findItem(R.id.sort_unknown).setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.sort_date:
                sortBy(menuItem, VBlockerUtils.DATE_COMPARATOR);
                break;
            case R.id.sort_a_z:
                sortBy(menuItem, VBlockerUtils.NAME_ASC_COMPARATOR);
                break;
            case R.id.sort_z_a:
                sortBy(menuItem, VBlockerUtils.NAME_DESC_COMPARATOR);
                break;
            // The list is sorted by name first and then by the unknown comparator.
            // Collections.sort is stable, so entries that compare equal keep the name order within
            // each group.
            case R.id.sort_unknown:
                sortBy(menuItem, VBlockerUtils.NAME_ASC_COMPARATOR);
                sortBy(menuItem, VBlockerUtils.UNKNOWN_COMPARATOR);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sorts callLogContacts in place and refreshes the adapter, which holds that same list once
     * populateAdapter has bound it. An empty or missing list is left alone. The menu item argument
     * is not read.
     */
    private void sortBy(final MenuItem menuItem, final Comparator<ProfileInfo> comparator) {
        if (callLogContacts != null && callLogContacts.size() > 0) {
            Collections.sort(callLogContacts, comparator);
            adapter.notifyDataSetChanged();
            scrollToTop();
        }
    }

    /**
     * Jumps back to the first row so the new head of the sorted list is visible.
     */
    private void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // The host must implement ProgressListener; any other activity fails here with a
            // ClassCastException when the fragment attaches.
            contactSelectionCallback = (ProgressListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ISelectedContact");
        }
    }

    /**
     * Shows the cancel icon while select-all is on, and the select icon otherwise.
     */
    private void updateSelectIcon() {
        if (selectAllChecked) {
            selectImage.setImageResource(R.drawable.ic_action_cancel);
        } else {
            selectImage.setImageResource(R.drawable.ic_restore_blacklist_settings);
        }
    }

    /**
     * Handles the back view by closing the host; all other view ids are ignored.
     */
    public void viewClickHandler(final View view) {
        switch (view.getId()) {
            case R.id.back_view:
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    /**
     * Loads a banner into the bottom ad container. It also runs again when the ad-removal
     * broadcast arrives.
     */
    private void loadAds() {
        RelativeLayout adContainerLayout = (RelativeLayout) getActivity().findViewById(
                R.id.unknown_call_log_bottom_ads_view);

        VBlockerUtils.loadBannerAd(getActivity(), adContainerLayout,
                AdsProvider.getBanner1Id(context));

    }

    /**
     * The root and title views are looked up only once and then reused on later theme broadcasts.
     * The -1 passed to each ThemeManager getter is handed on unchanged.
     */
    private void applyTheme() {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().findViewById(R.id.rootview);
        }
        if (titleBar == null) {
            titleBar = (RelativeLayout) getActivity().findViewById(R.id.title_bar_view);
        }
        titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
        rootLayout.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
        addButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
        addButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
        setButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
        setButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
        searchViewParent.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
    }

    private void initViews() {
        // Assigned before LoadCallLogTask can run, since queryCallLog calls it for each number.
        blockListManager = BlockingManager.getInstance();
        actionReceiver = new ActionBrodcastListener();

        IntentFilter filter = new IntentFilter();
        filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
        filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
        // Registered on the host activity and unregistered in onDestroy through context, which is
        // the same activity.
        getActivity().registerReceiver(actionReceiver, filter);

        selectAllView = (RelativeLayout) getActivity().findViewById(R.id.unknown_call_log_selectall_view);
        listView = (ListView) getActivity().findViewById(R.id.unknown_call_log_list_view);
        listView.setFooterDividersEnabled(false);

        searchViewParent = getActivity().findViewById(R.id.unknown_call_log_search_view_parent);
        selectImage = (ImageView) getActivity().findViewById(R.id.unknown_call_log_select_button_imageview);
        listView.setOnItemClickListener(itemClickListener);
        emptyView = (TextView) getActivity().findViewById(R.id.unknown_call_log_no_vendorfound_textview);

        searchBox = (EditText) getActivity().findViewById(R.id.unknown_call_log_search_box);
        searchButton = (ImageView) getActivity().findViewById(R.id.unknown_call_log_search_button_imageview);
        addButton = (Button) getActivity().findViewById(R.id.unknown_call_log_add_button);
        setButton = (Button) getActivity().findViewById(R.id.unknown_call_log_set_button);

        backButton = (RelativeLayout) getActivity().findViewById(R.id.back_view);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add button does not save anything itself; it tells the host, which decides
                // what happens next.
                contactSelectionCallback.onComplete();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        searchBox.addTextChangedListener(searchTextWatcher);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search icon starts a search at once, unless the box holds only whitespace.
                if (!TextUtils.isEmpty(searchBox.getText().toString().trim())) {
                    startSearch();
                }
            }
        });

        selectAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Select-all flips the state, then sets the count to the full list size minus
                // blocked rows (through updateSelectedCount), or to 0 when cleared. Nothing
                // happens until an adapter exists.
                selectAllChecked = !selectAllChecked;
                if (adapter != null) {
                    adapter.selectAll(selectAllChecked);
                    updateSelectIcon();
                    if (selectAllChecked) {
                        if (callLogContacts != null && callLogContacts.size() > 0) {
                            selectedCount = callLogContacts.size();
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

        // Newer platforms get a layout-change listener on the list; older ones use the global
        // layout observer. Both only set layoutReady.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
                        final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    layoutReady = true;
                }
            });
        } else {
            DebugLog.log("Less HONEYCOMB");
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    layoutReady = true;
                }
            });
        }

        // Keeps the keyboard closed when the screen first opens, even though the search box
        // exists.
        VBlockerUtils.hideKeyboard(context, searchBox);
    }

    /**
     * Passes every adapter row to SaveContactsTask, which keeps only rows that are checked and not
     * already blocked. Nothing is saved when there is no adapter or the list is empty.
     */
    public void saveSelectedNumbers() {
        ArrayList<ProfileInfo> selectedList = null;
        if (adapter != null) {
            selectedList = adapter.getItems();
            if (null != selectedList) {
                if (selectedList.size() > 0) {
                    saveContacts(selectedList);
                }
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> listView, final View selectedView, final int position, final long id) {
            // Blocked rows (isPremium) cannot be toggled. For other rows, checking adds one and
            // unchecking subtracts one, but the count never goes below 0. Example: count 2, tap a
            // checked row, count becomes 1 and the row is unchecked.
            if (listView != null) {
                selectedContact = adapter.getItemAt(position);
                if (!selectedContact.isPremium()) {
                    if (selectedContact.isVerified()) {
                        if (selectedCount != 0) {
                            selectedCount = selectedCount - 1;
                        }
                        selectedContact.setVerified(false);
                    } else {
                        selectedCount = selectedCount + 1;
                        selectedContact.setVerified(true);
                    }
                    adapter.notifyDataSetChanged();
                    // The host is told the new count after each toggle.
                    updateCountLabel(selectedCount);
                }

            }
        }
    };

    /**
     * Trims the text. Any non-blank text schedules a debounced search; blank text puts the full
     * call-log list back at once, without the delay.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charsequence, int arg1, int arg2, int arg3) {
            searchText = charsequence.toString().trim();
            if (!TextUtils.isEmpty(searchText) && searchText.length() > 0) {
                searchHandler.removeMessages(1);
                searchHandler.sendEmptyMessageDelayed(1, 500L);
            } else {
                populateAdapter();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence charsequence, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Keeps entries whose number joined to the name contains the search text, ignoring case.
     * Example: number 5551234 with name Unknown matches "1234" and "unkn". The entries are new
     * copies with uid, name, date and blocked flag only, so checked state is not carried over. The
     * result is null when the input list is null or empty.
     */
    private ArrayList<ProfileInfo> filterContacts(final ArrayList<ProfileInfo> contactList, final String constraint) {
        ArrayList<ProfileInfo> filteredValues = null;
        if (contactList != null && contactList.size() > 0) {
            filteredValues = new ArrayList<ProfileInfo>();
            String text = null;
            int size = contactList.size();
            for (int index = 0; index < size; index++) {
                text = (contactList.get(index).getUid() + contactList.get(index).getNickname()).toLowerCase();
                // The match uses the searchText field, which the text watcher has already trimmed.
                if (!TextUtils.isEmpty(text) && text.contains(searchText.toLowerCase())) {
                    // copy of the matching contact
                    ProfileInfo item = new ProfileInfo();
                    item.setUid(contactList.get(index).getUid());
                    item.setNickname(contactList.get(index).getNickname());
                    item.setAvatar(contactList.get(index).getAvatar());
                    item.setPremium(contactList.get(index).isPremium());
                    filteredValues.add(item);
                }
            }
        }

        return filteredValues;
    }

    /**
     * Each save, load or search first cancels any earlier task of the same kind, so at most one of
     * each runs at a time.
     */
    private void saveContacts(final ArrayList<ProfileInfo> contacts) {
        if (saveTask != null) {
            saveTask.cancel2(true);
            saveTask = null;
        }
        saveTask = new SaveContactsTask(contacts);
        saveTask.execute2();
    }

    private void loadCallLog() {
        if (loadTask != null) {
            loadTask.cancel2(true);
            loadTask = null;
        }
        loadTask = new LoadCallLogTask();
        loadTask.execute2();
    }

    private void startSearch() {
        if (searchTask != null) {
            searchTask.cancel2(true);
            searchTask = null;
        }
        searchTask = new FilterContactsTask();
        searchTask.execute2();
    }

    /**
     * Same UI-thread hand-off as refreshListAsync, but binds displayedContacts through
     * updateListView.
     */
    private void updateListAsync() {
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (context != null) {
                            updateListView();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Reuses the adapter if one exists and hands it the filtered list. A null or empty filter
     * result shows the empty text instead of the list.
     */
    private void updateListView() {
        if (displayedContacts != null && displayedContacts.size() > 0) {
            if (adapter == null) {
                adapter = new NumberListAdapter(context);
            }
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setItems(displayedContacts);
            listView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every call-log row newest first, which is the order CallLog.Calls.DEFAULT_SORT_ORDER
     * gives. Each number kept becomes a ProfileInfo: uid holds the cleaned number, nickname holds
     * the cached name or the unknown string, and avatar holds the call date string. The blocked
     * flag (premium) is set when the block manager finds a rule for the number.
     */
    private ArrayList<ProfileInfo> queryCallLog() {
        Cursor dbCursor = null;
        ArrayList<ProfileInfo> items = null;
        try {
            dbCursor = getActivity().getContentResolver()
                    .query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            int numberIndex = dbCursor.getColumnIndex(CallLog.Calls.NUMBER);
            int nameIndex = dbCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int dateIndex = dbCursor.getColumnIndex(CallLog.Calls.DATE);

            items = new ArrayList<ProfileInfo>();
            ProfileInfo item = null;
            String callerNumber = null;
            String name = null;
            String callDateStr = null;
            int totalCalls = dbCursor.getCount();
            dbCursor.moveToFirst();
            // Uses the count taken at the start and steps the cursor once per pass. A row that
            // throws still advances, because moveToNext comes after the inner catch.
            for (int index = 0; index < totalCalls; index++) {
                // an entry that fails to be read is skipped
                try {
                    callerNumber = dbCursor.getString(numberIndex);
                    if (!TextUtils.isEmpty(callerNumber)) {
                        callerNumber = VBlockerUtils.cleanPhoneNumber(callerNumber);

                        name = dbCursor.getString(nameIndex);
                        callDateStr = dbCursor.getString(dateIndex);

                        // An empty cached name becomes the app's unknown string, so the
                        // filterUnnamed check below keeps that row.
                        name = TextUtils.isEmpty(name) ? BlockerApplication.getUnknownString() : name;
                        item = new ProfileInfo();
                        item.setUid(callerNumber);
                        item.setNickname(name);
                        item.setAvatar(callDateStr);
                        item.setPlaceholder("is null");

                        RuleItem blockItem;
                        try {
                            blockItem = blockListManager.getBlockItem(context, callerNumber);
                        } catch (Exception ex) {
                            item.setPremium(BlockerDao.isBlockNumberExist(context, callerNumber, name));
                            blockItem = null;
                        }
                        item.setPremium(blockItem != null);
                        // With filterUnnamed set, only numbers whose cached name is the unknown
                        // string are listed, either because it was empty and replaced above or
                        // because it already was that string; named contacts are dropped. onActivityCreated() sets
                        // the flag to true before the first load.
                        if (filterUnnamed && !TextUtils.isEmpty(name)) {
                            if (name.equals(BlockerApplication.getUnknownString())
                                    && !seenNumbers.containsKey(callerNumber)) {
                                seenNumbers.put(callerNumber, callerNumber);
                                items.add(item);
                            }

                        } else if (!seenNumbers.containsKey(callerNumber)) {
                            seenNumbers.put(callerNumber, callerNumber);
                            items.add(item);
                        }
                    }
                } catch (Exception ex) {
                    // skipped entry
                }

                dbCursor.moveToNext();
            }
        } catch (Exception ex) {
            // the entries read so far are returned
        } finally {
            if (null != dbCursor) {
                dbCursor.close();
            }

        }
        return items;
    }

    /**
     * Logs the count and passes it to the host's onProgress with a fixed first argument of 3.
     */
    private void updateCountLabel(final int count) {
        DebugLog.log("M count-->" + count);
        contactSelectionCallback.onProgress(3, count);
    }

    /**
     * Sends 0 first, then removes one from the requested count for each blocked row. Example: 10
     * rows with 3 blocked, select-all asks for 10, and 7 is sent and stored in selectedCount. If
     * the list has no blocked rows, selectedCount is not changed here.
     */
    private void updateSelectedCount(int count) {
        updateCountLabel(0);
        if (count != 0 && callLogContacts != null && callLogContacts.size() > 0) {
            int size = callLogContacts.size();
            for (int index = 0; index < size; index++) {
                // numbers already in the block list are not counted
                if (callLogContacts.get(index).isPremium()) {
                    count--;
                    selectedCount = count;
                }
            }
        }
        contactSelectionCallback.onProgress(3, count);
    }

    /**
     * Runs filterContacts off the UI thread and then rebinds the list, unless the fragment has
     * been destroyed meanwhile.
     */
    public class FilterContactsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();

        }

        @Override
        protected Boolean doInBackground2(final Void... voi) {
            try {
                // Writes the shared field from the background thread; the UI reads it only later,
                // through updateListAsync.
                displayedContacts = filterContacts(callLogContacts, searchText);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(final Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                updateListAsync();
            }
        }
    }

    /**
     * Shows a loading dialog, queries the call log in the background, and binds the result through
     * refreshListAsync. The dialog is dismissed only while context is still set.
     */
    public class LoadCallLogTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            VBlockerUtils.showProgressDialog(context, UnknownNumberActivity.this.getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground2(final Void... voi) {
            try {
                callLogContacts = queryCallLog();
                // The shown list starts as the same object as the full list until a search
                // replaces it.
                displayedContacts = callLogContacts;
                // Kept in AppState so a later onActivityCreated() reuses it instead of querying again.
                AppState.getInstance().setBlockedNumbers(callLogContacts);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(final Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                refreshListAsync();
                updateSelectIcon();
            }
        }
    }

    /**
     * Writes a snapshot of the adapter's rows given at construction. The checked state is read
     * when doInBackground2 runs.
     */
    public class SaveContactsTask extends BackgroundTask<Void, Void, Boolean> {
        private ArrayList<ProfileInfo> contacts;

        public SaveContactsTask(final ArrayList<ProfileInfo> ct) {
            contacts = ct;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        /**
         * addToWhitelist chooses the store: selected rows become MessageItems written with
         * addMessages, or RuleItems written with addRules. Only rows that are verified and not
         * already blocked are written; an empty selection still calls the write with an empty
         * list. Any exception makes the result false.
         */
        @Override
        protected Boolean doInBackground2(final Void... voi) {
            try {
                if (addToWhitelist) {
                    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
                    MessageItem message = null;
                    ProfileInfo item = null;
                    int size = contacts.size();
                    for (int index = 0; index < size; index++) {
                        item = contacts.get(index);
                        if (item.isVerified() && !item.isPremium()) {
                            message = new MessageItem();
                            // For the whitelist store, the date and time go into the date and
                            // thread-id fields, the name into subject, and the number into body.
                            // The initial is the first letter of the name, or of the unknown
                            // string when the name is empty.
                            message.setDate(VBlockerUtils.getDateString());
                            message.setThreadId(VBlockerUtils.getTimeWithMillis());
                            message.setSubject(contacts.get(index).getNickname());
                            message.setBody(contacts.get(index).getUid());
                            message.setAddress("call");
                            message.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
                            if (!TextUtils.isEmpty(message.getSubject())) {
                                message.setDisplayName(message.getSubject().substring(0, 1).toUpperCase());
                            } else {
                                message.setDisplayName(BlockerApplication.getUnknownString().substring(0, 1).toUpperCase());
                            }
                            items.add(message);
                        }

                    }
                    BlockerDao.addWhiteNumbers(context, items, false);

                } else {
                    ArrayList<RuleItem> items = new ArrayList<RuleItem>();
                    RuleItem message = null;
                    ProfileInfo item = null;
                    int size = contacts.size();
                    for (int index = 0; index < size; index++) {
                        item = contacts.get(index);
                        if (item.isVerified() && !item.isPremium()) {
                            message = new RuleItem();
                            // For the block store, the same values go into category, target, label
                            // and pattern, with a random color as the sort index.
                            message.setCategory(VBlockerUtils.getDateString());
                            message.setTarget(VBlockerUtils.getTimeWithMillis());
                            message.setLabel(contacts.get(index).getNickname());
                            message.setPattern(contacts.get(index).getUid());
                            message.setDescription("call");
                            message.setSortIndex(ThemeManager.getInstance().getRandomColor(context));
                            VBlockerUtils.markEntrySelected(context, message);
                            items.add(message);
                        }

                    }
                    BlockerDao.addBlockNumbers(context, items);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(final Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                DebugLog.log("UnKno");
                // The host is told that unknown numbers were saved, whether the write succeeded or
                // not, because result is not checked.
                contactSelectionCallback.onCountChanged(Constants.UNKNOWN_NUMBERS_SAVED);
            }
        }
    }

    /**
     * Binds the full call-log list, creating the adapter the first time. The adapter keeps one
     * contact-click callback and the selection mode for the fragment's whole lifetime.
     */
    private void populateAdapter() {
        if (callLogContacts == null || callLogContacts.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            if (null == adapter) {
                adapter = new NumberListAdapter(context);
                adapter.setItemClickListener(new NumberListAdapter.ContactClickListener() {

                    @Override
                    public void onItemClick(final int position, final ProfileInfo profileInfo) {
                        // A click is accepted only after a layout pass since the last accepted
                        // click; it clears layoutReady until the list lays out again.
                        if (layoutReady) {
                            layoutReady = false;
                            pendingContact = profileInfo;
                            // A preference decides whether a confirmation dialog is shown before
                            // the number is removed from the block list.
                            if (PreferenceStore.isConfirmDialog(context)) {
                                showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_inblocklist_number),
                                        getString(R.string.ok), getString(R.string.cancel), false, profileInfo);
                            } else {
                                blockContact(profileInfo);
                            }
                        }
                    }
                });
                adapter.setSelectionMode(addToWhitelist);
            }

            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setItems(callLogContacts);
            listView.setAdapter(adapter);

        }

    }

    /**
     * Clears the blocked mark at once so the row redraws, holds the quiet-reload flag off while the
     * number is removed, and starts the removal task, which turns the flag back on when done.
     */
    private void blockContact(final ProfileInfo contact) {
        contact.setPremium(false);
        adapter.notifyDataSetChanged();
        AppState.getInstance().setQuietReload(false);
        addToBlockList(contact);

    }

    /**
     * Shows the plain add label for zero, and the count in brackets otherwise. Example: 3 gives
     * the add label followed by " ( 3 )".
     */
    public void updateAddButton(final int count) {
        if (count == 0) {
            addButton.setText(getString(R.string.add));
        } else {
            addButton.setText(getString(R.string.add) + " ( " + String.valueOf(count) + " )");
        }
    }

    /**
     * Builds a themed dialog from the custom layout with the number row hidden. With singleBut
     * set, only the OK button shows. The title and message arguments are set on the dialog; the
     * contact is removed from the block list only when OK is pressed.
     */
    private void showConfirmDialog(String title, String message, String positiveBut, String negativeBut, boolean singleBut,
            final ProfileInfo info) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.delete_custom_dialog_view, null);
        RelativeLayout titleBar = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);

        View contentView = dialogView.findViewById(R.id.contents_view);
        contentView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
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

        // Any dialog still open is dismissed first, so at most one confirmation dialog is held.
        if (null != confirmDialog) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        confirmDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        confirmDialog.setContentView(dialogView);
        // Touches outside the dialog do not close it; only the two buttons do.
        confirmDialog.setCanceledOnTouchOutside(false);

        titleTextView.setText(title);
        messageTextView.setText(message);
        if (singleBut) {
            okButton.setText(positiveBut);
            cancelButton.setVisibility(View.GONE);
        } else {
            okButton.setText(positiveBut);
            cancelButton.setText(negativeBut);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                blockContact(info);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Starts a new removal task for each call; earlier ones are not cancelled.
     */
    private void addToBlockList(final ProfileInfo contact) {
        new AddToBlockListTask(contact).execute2();
    }

    /**
     * Removes one number from the block list in the background behind a loading dialog, then
     * refreshes shared state on the UI thread.
     */
    public class AddToBlockListTask extends BackgroundTask<Void, Void, Boolean> {
        ProfileInfo contact;

        public AddToBlockListTask(final ProfileInfo contact) {
            this.contact = contact;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            VBlockerUtils.showProgressDialog(context, UnknownNumberActivity.this.getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground2(final Void... voi) {
            try {

                // When removing the number from the blocked numbers reports false,
                // removeBlacklistItemByNumberLike is tried for the same number.
                if (!BlockerDao.removeBlacklistItem(context, contact.getUid())) {
                    BlockerDao.removeBlacklistItemByNumberLike(context, contact.getUid());
                }

            } catch (Exception ex) {
                // A failure returns false. onPostExecute2 runs its follow-up whether or not the
                // removal succeeded.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(final Boolean result) {
            // The follow-up runs only while context is set, that is before onDestroy() has run. It
            // refreshes the settings store, turns the quiet-reload flag back on and broadcasts that
            // the block list changed.
            if (null != context) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                BlockageService.getSettingsStore().initialize(context, 3);
                AppState.getInstance().setQuietReload(true);
                context.sendBroadcast(new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED"));
            }

        }
    }

    /**
     * Cancels the running tasks and pending searches, unregisters the receiver and clears
     * references. All of this depends on context still being set from onAttach.
     */
    @Override
    public void onDestroy() {
        if (context != null) {
            // unregister the broadcast listener
            if (actionReceiver != null) {
                context.unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }
            blockListManager = null;

            // clear all the collected numbers
            if (seenNumbers != null) {
                seenNumbers.clear();
                seenNumbers = null;
            }

            // Removing the pending message before clearing the handler stops a delayed search from
            // running against released views.
            if (searchHandler != null) {
                searchHandler.removeMessages(1);
                searchHandler = null;
            }

            if (loadTask != null) {
                loadTask.cancel2(true);
                loadTask = null;
            }

            if (searchTask != null) {
                searchTask.cancel2(true);
                searchTask = null;
            }
            if (saveTask != null) {
                saveTask.cancel2(true);
                saveTask = null;
            }

            addToWhitelist = false;

            backButton = null;
            emptyView = null;
            addButton = null;
            setButton = null;
            listView = null;
            // Clearing context is what makes the UI-thread runnables and task callbacks skip their
            // work from now on.
            context = null;
            super.onDestroy();
        }

    }

    /**
     * Reapplies the theme or reloads the banner when the matching broadcast arrives; any other
     * action is ignored.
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

}
