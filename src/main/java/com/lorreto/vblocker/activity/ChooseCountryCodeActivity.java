/*
 * Lets the user choose which countries are active for international-call blocking, or for
 * international-SMS blocking when the "international_call" extra is false or missing.
 * LoadCountriesTask fetches the list from AppState and sets allSelected from the saved preference.
 * The list is then shown with active entries first. Typing starts a background filter after a 500
 * ms pause, and the result goes into filteredCountries. A tap toggles an entry's active flag and
 * copies that flag back into countries by name. SaveCountriesTask writes the active entries to
 * preferences, reinitializes BlockingManager and finishes with RESULT_OK. The countries,
 * filteredCountries, searchText and allSelected fields are written by background tasks and read on
 * the UI thread.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.CountryAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.model.NamedEntry;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The result stays RESULT_CANCELED unless SaveCountriesTask completes.
 */
public class ChooseCountryCodeActivity extends Activity {
    private Context context;
    private RelativeLayout rootView, searchViewParent;
    private RelativeLayout titleBar;
    private ListView countryList;
    private CountryAdapter countryAdapter;
    private ArrayList<NamedEntry> countries, filteredCountries;
    private NamedEntry selectedCountry;
    /**
     * Only addSelection fills these, and only during a save: selectedCodes receives entry names
     * and selectedNames receives entry descriptions, in the same order.
     */
    private ArrayList<String> selectedCodes = new ArrayList<String>();
    private ArrayList<String> selectedNames = new ArrayList<String>();
    private TextView noResultsText;
    private ImageView selectButton, searchButton;
    private EditText searchBox;
    /**
     * allSelected drives the select-all icon. The load task sets it and each tap on the select-all
     * row flips it.
     */
    private boolean internationalCall, internationalSms, allSelected;
    private String searchText;
    private RelativeLayout selectAllView;
    private SaveCountriesTask saveTask;
    private LoadCountriesTask loadTask;
    private SearchTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_layout);

        context = this;
        TrackerManager.getInstance().trackScreen(context, "Country screen launched");
        // Leaving by the back view, or any other way without saving, reports RESULT_CANCELED to
        // the caller.
        setResult(RESULT_CANCELED);
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // With no extras both flags stay false, so load and save use the SMS preferences.
            internationalCall = extra.getBoolean("international_call", false);
            internationalSms = extra.getBoolean("international_sms", false);
        }

        // initViews must run before startLoad, because showCountries and the listeners use the
        // views it looks up.
        initViews();
        applyTheme();
        startLoad();
    }

    public void viewClickHandler(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                finish();
                break;
            case R.id.done_imageview:
                startSave();
                break;
            default:
                break;
        }
    }

    /**
     * Called after loading and after each select-all toggle so the icon matches allSelected.
     */
    private void updateSelectAllIcon() {
        if (allSelected) {
            selectButton.setImageResource(R.drawable.ic_action_cancel);
        } else {
            selectButton.setImageResource(R.drawable.ic_restore_blacklist_settings);
        }
    }

    private void addSelection(String name, String label) {
        selectedCodes.add(name);
        selectedNames.add(label);
    }

    /**
     * The thread does no work of its own. It only posts showCountries to the UI thread, so the
     * list is rebuilt on a later pass of the main loop.
     */
    private void reloadCountriesAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            showCountries();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Shows the full, sorted country list, or hides the list when countries is null or empty. It
     * is also used to restore the full list when the search text is cleared.
     */
    private void showCountries() {
        if (countries != null && countries.size() > 0) {
            if (countryAdapter == null) {
                countryAdapter = new CountryAdapter(context);
            }
            // Sorting reorders countries itself, so a later save walks the entries in this order.
            sortCountries();
            countryList.setVisibility(View.VISIBLE);
            countryAdapter.setItems(countries);
            countryList.setAdapter(countryAdapter);
        } else {
            countryList.setVisibility(View.GONE);
        }
    }

    private void sortCountries() {
        Collections.sort(countries, new Comparator<NamedEntry>() {
            @Override
            public int compare(NamedEntry lhs, NamedEntry rhs) {
                return compareCountries(lhs, rhs);
            }
        });
    }

    // Active entries are ordered before inactive ones.
    public int compareCountries(NamedEntry lhs, NamedEntry rhs) {
        // Returns -1 when only lhs is active, 1 when only rhs is active, and 0 otherwise. For
        // example, lhs inactive and rhs active gives 1, so rhs sorts first. Collections.sort is
        // stable, so entries with the same state keep their loaded order.
        boolean rhsActive = rhs.isActive();
        boolean lhsActive = lhs.isActive();
        if (rhsActive && !lhsActive) {
            return 1;
        } else if (!rhsActive && lhsActive) {
            return -1;
        }
        return 0;
    }

    private void initViews() {
        selectAllView = (RelativeLayout) findViewById(R.id.selectall_view);
        countryList = (ListView) findViewById(R.id.list_view);
        countryList.setOnItemClickListener(itemClickListener);
        selectButton = (ImageView) findViewById(R.id.select_button_imageview);
        noResultsText = (TextView) findViewById(R.id.no_list_found_textview);
        searchBox = (EditText) findViewById(R.id.search_box);
        searchButton = (ImageView) findViewById(R.id.search_button_imageview);
        searchBox.addTextChangedListener(searchWatcher);

        // The search button skips the debounce: it drops any pending message 1 and searches at
        // once. Blank or whitespace-only text is ignored.
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = searchBox.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    searchHandler.removeMessages(1);
                    startSearch();
                }
            }
        });

        // The flag flips even when no adapter exists yet, but the adapter and the icon are only
        // updated once an adapter has been created.
        selectAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                if (countryAdapter != null) {
                    countryAdapter.setAllChecked(allSelected);
                    updateSelectAllIcon();
                }
            }
        });
    }

    /**
     * Any running save is cancelled and replaced, so at most one save task is tracked. startLoad
     * and startSearch follow the same pattern.
     */
    private void startSave() {
        if (saveTask != null) {
            saveTask.cancel2(true);
            saveTask = null;
        }
        saveTask = new SaveCountriesTask();
        saveTask.execute2();
    }

    private void startLoad() {
        if (loadTask != null) {
            loadTask.cancel2(true);
            loadTask = null;
        }
        loadTask = new LoadCountriesTask();
        loadTask.execute2();
    }

    private void startSearch() {
        if (searchTask != null) {
            searchTask.cancel2(true);
            searchTask = null;
        }
        searchTask = new SearchTask();
        searchTask.execute2();
    }

    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence message, int start, int before, int count) {
            // searchText is kept in a field because SearchTask reads it when it runs, so the
            // filter uses the latest text rather than the text from when the search was scheduled.
            searchText = message.toString().trim();
            if (!TextUtils.isEmpty(searchText) && searchText.length() > 0) {
                // Debounce: search once typing pauses
                searchHandler.removeMessages(1);
                // Debounce example: typing "ab" and then "abc" within 500 ms removes the first
                // pending message, so only one search runs, for "abc".
                searchHandler.sendEmptyMessageDelayed(1, 500);
            } else {
                // Empty or whitespace-only text shows the unfiltered list immediately, with no
                // search task.
                showCountries();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }
    };

    /**
     * The field is initialized when the activity is constructed on the main thread, so this
     * Handler delivers on the UI thread. Message content is ignored: any delivered message starts
     * a search.
     */
    private Handler searchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            searchHandler.removeMessages(1);
            startSearch();
        }
    };

    /**
     * Null or empty results hide the list and show the no-results text instead.
     */
    private void showSearchResults() {
        if (filteredCountries != null && filteredCountries.size() > 0) {
            if (countryAdapter == null) {
                countryAdapter = new CountryAdapter(context);
            }
            noResultsText.setVisibility(View.GONE);
            countryList.setVisibility(View.VISIBLE);
            countryAdapter.setItems(filteredCountries);
            countryList.setAdapter(countryAdapter);
        } else {
            noResultsText.setVisibility(View.VISIBLE);
            countryList.setVisibility(View.GONE);
        }
    }

    /**
     * Matches each entry by joining its description and name with no separator, lowercasing the
     * result, and looking for the lowercased searchText inside it. For example, description
     * "Alpha" and name "AB" give "alphaab", which matches "hab" across the join. Returns null for
     * a null or empty input list, and showSearchResults treats that as no results.
     */
    private ArrayList<NamedEntry> filterCountries(ArrayList<NamedEntry> countries, String searchKey) {
        ArrayList<NamedEntry> countriesTemp = null;
        if (countries != null && countries.size() > 0) {
            countriesTemp = new ArrayList<NamedEntry>();
            for (int i = 0, len = countries.size(); i < len; i++) {
                String name = countries.get(i).getDescription() + countries.get(i).getName();
                name = name.toLowerCase();
                if (!TextUtils.isEmpty(name) && name.contains(searchText.toLowerCase())) {
                    // Matches are copied into new NamedEntry objects, so toggling a filtered entry
                    // does not change countries. That is why the click listener copies the flag
                    // back by name.
                    NamedEntry country = new NamedEntry();
                    country.setDescription(countries.get(i).getDescription());
                    country.setName(countries.get(i).getName());
                    country.setActive(countries.get(i).isActive());
                    countriesTemp.add(country);
                }
            }
        }
        return countriesTemp;
    }

    /**
     * Views are looked up only once. The title bar and the search area take the action-bar color,
     * and the root view takes the screen background color.
     */
    private void applyTheme() {
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }

        if (titleBar == null) {
            titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
        if (searchViewParent == null) {
            searchViewParent = (RelativeLayout) findViewById(R.id.search_view_parent);
        }
        titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
        searchViewParent.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));

    }

    /**
     * Toggles the tapped entry's active flag and copies the new state into the first entry in
     * countries with the same name. With duplicate names only that first entry changes. This keeps
     * countries, which save reads, in step when the list shows filtered copies.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            if (arg0 != null) {
                // The selected index is set before getItemAt reads the entry at that position.
                countryAdapter.setSelectedIndex(pos);
                NamedEntry mCountry = countryAdapter.getItemAt(pos);
                if (mCountry.isActive()) {
                    mCountry.setActive(false);
                } else {
                    mCountry.setActive(true);
                }
                if (countries != null && countries.size() > 0) {
                    for (int i = 0, len = countries.size(); i < len; i++) {
                        if (mCountry.getName().equals(countries.get(i).getName())) {
                            countries.get(i).setActive(mCountry.isActive());
                            break;
                        }
                    }
                }
                countryAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The pending debounce message is removed first so that no search starts after teardown.
        searchHandler.removeMessages(1);
        // Each running task is cancelled and its reference dropped before the view and data fields
        // are cleared.
        if (context != null) {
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

            countryList = null;
            rootView = null;
            searchViewParent = null;
            titleBar = null;
            countryAdapter = null;
            countries = null;
            filteredCountries = null;
            selectedCountry = null;
            searchBox = null;
            searchButton = null;
            noResultsText = null;
            super.onDestroy();
        }
    }

    /**
     * Runs in the background and replaces countries, filteredCountries and allSelected.
     * internationalCall chooses both the list passed to AppState and the preference key that is
     * read.
     */
    private class LoadCountriesTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground2(Void... params) {
            if (internationalCall) {
                countries = AppState.getInstance().loadCountries(context, true);

                ArrayList<String> temp = VBlockerUtils.splitByComma(PreferenceStore.getCountryName(context));

                // This compares only counts, not names. For example, 3 saved entries and 3 loaded
                // countries gives true. A null saved list or a null country list gives false.
                if (temp != null && countries != null && temp.size() == countries.size()) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }
                // filteredCountries points to the same list as countries until a search replaces
                // it.
                filteredCountries = countries;
            } else {
                countries = AppState.getInstance().loadCountries(context, false);

                ArrayList<String> temp = VBlockerUtils.splitByComma(PreferenceStore.getCountryNameSms(context));

                if (temp != null && countries != null && temp.size() == countries.size()) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }
                filteredCountries = countries;
            }
            return null;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                // After the dialog is dismissed, showCountries is posted for a later pass, while
                // the icon is updated immediately from the allSelected value the background step
                // set.
                reloadCountriesAsync();
                updateSelectAllIcon();
            }
        }

        @Override
        protected void onPreExecute2() {
            if (context != null) {
                super.onPreExecute2();
                VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
            }
        }
    }

    /**
     * Filters countries in the background and then shows the result. If filterCountries throws,
     * filteredCountries keeps its previous value and showSearchResults displays that.
     */
    public class SearchTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                filteredCountries = filterCountries(countries, searchText);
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
                showSearchResults();
            }
        }
    }

    /**
     * Both preference keys are cleared to null first. If countries is null or empty they stay null
     * and BlockingManager is not reinitialized. Otherwise the active entries are collected in the
     * current order of countries.
     */
    private class SaveCountriesTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground2(Void... params) {
            if (internationalCall) {
                PreferenceStore.setCountryCode(context, null);
                PreferenceStore.setCountryName(context, null);
                if (countries != null && countries.size() > 0) {
                    for (int i = 0, len = countries.size(); i < len; i++) {
                        NamedEntry cnt = countries.get(i);
                        if (cnt.isActive()) {
                            addSelection(cnt.getName(), cnt.getDescription());
                        }
                    }
                    // The comma-joined descriptions go into the country-code key and the
                    // comma-joined names into the country-name key. For example, active entries
                    // ("Alpha", "AB") and ("Beta", "BC") store the joined descriptions "Alpha" and
                    // "Beta" in the first key and the joined names "AB" and "BC" in the second.
                    PreferenceStore.setCountryCode(context, VBlockerUtils.joinWithComma(selectedNames));
                    PreferenceStore.setCountryName(context, VBlockerUtils.joinWithComma(selectedCodes));
                    BlockingManager.getInstance().initialize(context, 5);
                }
            } else {
                PreferenceStore.setCountryCodeSms(context, null);
                PreferenceStore.setCountryNameSms(context, null);
                if (countries != null && countries.size() > 0) {
                    for (int i = 0, len = countries.size(); i < len; i++) {
                        NamedEntry cnt = countries.get(i);
                        if (cnt.isActive()) {
                            addSelection(cnt.getName(), cnt.getDescription());
                        }
                    }
                    PreferenceStore.setCountryCodeSms(context, VBlockerUtils.joinWithComma(selectedNames));
                    PreferenceStore.setCountryNameSms(context, VBlockerUtils.joinWithComma(selectedCodes));
                    BlockingManager.getInstance().initialize(context, 5);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                // RESULT_OK is set only here, after the save step has finished.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        protected void onPreExecute2() {
            if (context != null) {
                super.onPreExecute2();
                VBlockerUtils.showProgressDialog(context, getString(R.string.saving_loading));
            }
        }
    }
}
