/*
 * Lists every spam report whose status is "TRUE", with ad placeholder rows inserted when banner
 * ads are enabled, and filters it from the search box. LoadSpamListTask reads the list on a worker
 * and then hands it to updateListView on the main thread. Tapping a row opens
 * SpamNumbeDetailsActivity with request code 6002, and a RESULT_OK from that screen reloads the
 * list. Removing a row, or choosing restore from the menu, runs UnmarkSpamTask. That task updates
 * statuses, sets the quiet-reload flag, re-initializes BlockingManager and reloads the list.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.SpamListAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.IntConstants;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SpamNumberListActivity extends ActionBarActivity
{
    private ListView listView;
    private TextView emptyView;

    /**
     * Rows shown by the adapter, including any ad placeholders added by addAdPlaceholders.
     */
    private ArrayList<SpamItem> spamList;
    private SpamListAdapter adapter;

    private LoadSpamListTask loadTask;
    private UnmarkSpamTask unmarkTask;

    private RelativeLayout rootView;
    /**
     * Cleared in onDestroy. Task callbacks and the posted UI update check it to skip work after
     * the screen is gone.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spam_list_layout);

        context = this;

        initList();
        loadSpamList();
        applyTheme();
    }

    public void viewClickHandler(View view)
    {
        switch(view.getId())
        {
            case R.id.back_view:
            {
                finish();
            }
            break;

            default:
            break;
        }
    }

    private void initList()
    {
        listView = (ListView) findViewById(R.id.list_view);
        emptyView = (TextView) findViewById(R.id.no_list_textview);

        listView.setTextFilterEnabled(true);
        // Opens the details screen with only "spam_item". With no list passed, that screen loads
        // all reports for the number itself.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long itemId)
            {
                SpamItem item = adapter.getItemAt(itemIndex);
                Intent intent = new Intent(context, SpamNumbeDetailsActivity.class);
                intent.putExtra("spam_item", item);
                startActivityForResult(intent, 6002);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a RESULT_OK with request code 6002 reloads the list. The details screen returns
        // that after marking a number not spam, and returns cancelled otherwise.
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
                case 6002:
                {
                    loadSpamList();
                }
                break;
            }
        }
    }

    private void applyTheme()
    {
        int theme = -1;

        if(rootView == null)
        {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }

        // The same theme value selects both the screen background here and the action-bar colour
        // below.
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, theme));

        try
        {
            int colorCode = ThemeManager.getInstance().getActionBarColor(context, theme);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorCode));

            getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.common_spammer) + " </font>"));

            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch(Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.spam_list_menu, menu);

        // Submit and text change both run the adapter's filter with the current text. Before the
        // first load creates the adapter, typing does nothing.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView != null)
        {
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setMaxWidth(2129960);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String newText)
                {
                    if(adapter != null)
                    {
                        adapter.getFilter().filter(newText);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query)
                {
                    if(adapter != null)
                    {
                        adapter.getFilter().filter(query);
                    }

                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.restore:
            {
                // With the second argument false the task calls updateSpamItemStatus with "FALSE"
                // and "TRUE" instead of a per-number update. The empty item only fills the
                // parameter.
                SpamItem i = new SpamItem();
                startUnmarkTask(i, false);
            }
            break;

            case android.R.id.home:
            {
                finish();
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void loadSpamList()
    {
        if(loadTask != null)
        {
            loadTask.cancel2(true);
            loadTask = null;
        }

        loadTask = new LoadSpamListTask();
        loadTask.execute2();
    }

    /**
     * Inserts SPAM_LIST_AD_COUNT empty items of type 1 into spamList. The target index grows by
     * the interval plus one after the first insert, so with interval N the targets are N, 2N+1,
     * 3N+2 and so on. Each target skips the previous placeholder and still leaves N number rows
     * between ads. An insert happens only when its index is below the current size, which already
     * counts earlier placeholders. The list must be non-empty and ads enabled.
     */
    private void addAdPlaceholders()
    {
        if(VBlockerUtils.shouldShowBannerAd(context))
        {
            if(spamList != null && spamList.size() > 0)
            {
                int plcaceHolderIndex = 0;

                for(int i = 0; i < IntConstants.SPAM_LIST_AD_COUNT; i++)
                {
                    SpamItem tempItem = new SpamItem();
                    tempItem.setItemType(1);

                    plcaceHolderIndex = plcaceHolderIndex + (i == 0 ? 0 : 1) + IntConstants.SPAM_LIST_AD_INTERVAL;
                    if(plcaceHolderIndex < spamList.size())
                    {
                        spamList.add(plcaceHolderIndex, tempItem);
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter and its remove listener only once and reuses them. Each reload hands it
     * the new list and sets it on the ListView again. An empty or null list hides the ListView and
     * shows the empty-text view.
     */
    private void updateListView()
    {
        if(spamList != null && spamList.size() > 0)
        {
            if(adapter == null)
            {
                adapter = new SpamListAdapter(context);
                adapter.setRemoveListener(new SpamListAdapter.SpamListRemoveListener()
                {
                    @Override
                    public void onRemove(int position, SpamItem item)
                    {
                        // A removed row is updated by its number, so every report of that number
                        // leaves the list on reload.
                        startUnmarkTask(item, true);
                        TrackerManager.getInstance().trackScreen(context, "Spam Community - Delete reported number");
                    }
                });
            }

            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setItems(spamList);
            listView.setAdapter(adapter);
        }
        else
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any unmark task still running before starting the new one, so only the latest
     * request stays active.
     */
    private void startUnmarkTask(SpamItem item, boolean updateDatabalse)
    {
        if(unmarkTask != null)
        {
            unmarkTask.cancel2(true);
            unmarkTask = null;
        }

        unmarkTask = new UnmarkSpamTask(item, updateDatabalse);
        unmarkTask.execute2();
    }

    public class UnmarkSpamTask extends BackgroundTask<Void, Void, Boolean>
    {
        SpamItem spamItem;
        boolean succeeded = true;
        /**
         * True updates only spamItem's number; false runs the status update across all rows.
         */
        boolean shouldDelete;

        public UnmarkSpamTask(SpamItem item, boolean doDelete)
        {
            super();
            spamItem = item;
            shouldDelete = doDelete;
        }

        @Override
        protected void onPreExecute2()
        {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params)
        {
            try
            {
                SpamItem item = new SpamItem();
                if(shouldDelete)
                {
                    item.setStatus("FALSE");
                    SpamDatabase.updateSpamItemStatusByNumber(context, item, spamItem.getSpamNumber());
                }
                else
                {
                    SpamDatabase.updateSpamItemStatus(context, "FALSE", "TRUE");
                }
            }
            catch(Exception e)
            {
                succeeded = false;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result)
        {
            // After either kind of update, quiet reload suppresses the progress dialog for the
            // reload below, and BlockingManager is re-initialized with the current data.
            if(context != null)
            {
                super.onPostExecute2(result);
                AppState.getInstance().setQuietReload(true);
                BlockingManager.getInstance().initialize(context, 6);

                loadSpamList();
            }
        }
    }

    public class LoadSpamListTask extends BackgroundTask<Void, Void, Boolean>
    {
        boolean succeeded = true;

        @Override
        protected void onPreExecute2()
        {
            super.onPreExecute2();

            if(!AppState.getInstance().getQuietReload())
            {
                VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
            }
        }

        @Override
        protected Boolean doInBackground2(Void... params)
        {
            try
            {
                // Ad placeholders are inserted here on the worker, so the adapter gets the list
                // with them already in place.
                spamList = SpamDatabase.getSpamItemsByStatus(context, "TRUE");
                if(spamList != null && spamList.size() > 0)
                {
                    addAdPlaceholders();
                }
            }
            catch(Exception e)
            {
                // On failure spamList may still hold whatever the query returned, and the UI
                // update below still runs.
                succeeded = false;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result)
        {
            if(context != null)
            {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();
                reloadOnUiThread();
            }
        }
    }

    /**
     * Starts a thread that only posts updateListView to the main thread. The context check skips
     * the update when the screen has been destroyed in between.
     */
    private void reloadOnUiThread()
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(context != null)
                        {
                            updateListView();
                        }
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * Sets the quiet-reload flag and cancels both tasks. Clearing context marks the screen
     * destroyed for pending callbacks.
     */
    @Override
    protected void onDestroy()
    {
        if(context != null)
        {
            AppState.getInstance().setQuietReload(true);

            if(loadTask != null)
            {
                loadTask.cancel2(true);
                loadTask = null;
            }

            if(unmarkTask != null)
            {
                unmarkTask.cancel2(true);
                unmarkTask = null;
            }

            listView = null;
            emptyView = null;
            spamList = null;
            adapter = null;
            rootView = null;
            context = null;
            super.onDestroy();
        }
    }
}
