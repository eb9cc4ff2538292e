/*
 * Shows a backed-up block list that a caller hands over, and lets the user write its entries back
 * into the block database one at a time or all at once. newInstance must run first, because it
 * stores the list in a static field that LoadTask reads when onActivityCreated starts a load.
 * LoadTask reverses the stored entries and puts entries built from the list's filter config in
 * front, then updateListView shows the result on the UI thread. A restore tap, or the restore-all
 * button, starts SaveTask. SaveTask reads the shared items, selectedItem and restoreAll fields,
 * saves through BlockerDao, reinitializes BlockingManager and broadcasts a list-updated action.
 */
package com.lorreto.vblocker.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.ItemAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.model.FilterConfig;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;

public class RestoreBlackListFragment extends Fragment {
    private Activity activity;
    private ListView listView;
    private TextView emptyView;
    private Button settingsButton;
    private LoadTask loadTask;

    private ArrayList<RuleItem> items;
    private RuleItem selectedItem;
    private ItemAdapter adapter;

    /**
     * Static, so every instance shares it. Each newInstance call replaces it, and any instance
     * that loads later reads the list passed by the most recent call.
     */
    private static BlockList blackListStore;

    private View fragmentView;
    private View rootView;

    /**
     * ItemAdapter calls this when a row's restore action fires, handing over the row's RuleItem
     * for a single-item save.
     */
    ItemAdapter.ItemListener adapterListener = new ItemAdapter.ItemListener() {
        @Override
        public void onItemRestore(int index, RuleItem item) {
            restoreItem(item);
        }
    };

    /**
     * Selects SaveTask's path: true saves the whole items list, false saves only selectedItem.
     * SaveTask sets it back to false after a failed save or a completed bulk save.
     */
    private boolean restoreAll = false;

    /**
     * Flips the tapped row's checked flag and redraws the list. Nothing happens before the adapter
     * exists, which is only after a non-empty load.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
            if (adapter != null) {
                RuleItem item = adapter.getRuleItem(position);
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }

                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * The section number goes into the argument bundle under "position". The block list goes into
     * the static field instead, so it is not kept in the bundle.
     */
    public static RestoreBlackListFragment newInstance(int sectionNumber, BlockList blackList) {
        RestoreBlackListFragment fragment = new RestoreBlackListFragment();
        Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
        blackListStore = blackList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container no view is inflated. initViews still looks its views up through
        // the activity.
        if (container == null) {
            return null;
        }

        fragmentView = inflater.inflate(R.layout.restore_blacklist_layout, container,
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
        // Views must be bound before the load starts, because the load ends in updateListView,
        // which uses listView, emptyView and settingsButton.
        initViews();
        reloadBlackList();
    }

    private void initViews() {
        // Lookups go through the activity's view hierarchy rather than fragmentView, so these ids
        // have to be reachable from the activity once the fragment's layout is attached.
        listView = (ListView) getActivity().findViewById(R.id.blacklist_view);
        emptyView = (TextView) getActivity().findViewById(R.id.no_contents_textview);
        settingsButton = (Button) getActivity().findViewById(R.id.restore_blacklist_settings_button);
        settingsButton.setOnClickListener(settingsClickListener);
    }

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.restore_blacklist_settings_button:
                    // The flag is set before SaveTask starts so that doInBackground2 takes the
                    // bulk path. The save only starts when there is at least one item.
                    restoreAll = true;
                    if (items != null && items.size() > 0) {
                        new SaveTask().execute2();
                    }

                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        applyTheme();
    }

    private void applyTheme() {
        // The root view is looked up once and cached for later resumes.
        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().findViewById(R.id.rootview);
        }

        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(activity,
                -1));
        settingsButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(activity,
                -1));
        settingsButton.setTextAppearance(activity, ThemeManager.getInstance().getButtonTextStyle(activity,
                -1));
    }

    private void updateListView() {
        if (items != null && items.size() > 0) {
            // The adapter is created once and reused, and later loads only replace its items. An
            // empty or null list shows the empty text and hides both the list and the restore-all
            // button.
            if (adapter == null) {
                adapter = new ItemAdapter(activity);
                adapter.setItemListener(adapterListener);
            }

            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setItems(items);
            listView.setAdapter(adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        }
    }

    private void sendUpdateBroadcast(Context context) {
        Intent broadcastIntent = new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED");
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * The item is marked restored and the list redrawn before the save, so the row updates at
     * once. The save writes selectedItem only while restoreAll is false.
     */
    private void restoreItem(RuleItem item) {
        this.selectedItem = item;
        this.selectedItem.setRestored(true);
        adapter.notifyDataSetChanged();

        if (this.selectedItem != null) {
            new SaveTask().execute2();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 102, 103, 104 and 506 reload the list. BlockingManager is reinitialized
        // for every RESULT_OK, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 102) {
                reloadBlackList();
            } else if (requestCode == 103) {
                reloadBlackList();
            } else if (requestCode == 104) {
                reloadBlackList();
            } else if (requestCode == 506) {
                reloadBlackList();
            }

            BlockingManager.getInstance().initialize(activity);
        }
    }

    private void reloadBlackList() {
        // Any load still running is cancelled first, so an older task cannot overwrite items after
        // a newer one starts.
        if (loadTask != null) {
            loadTask.cancel2(true);
            loadTask = null;
        }
        loadTask = new LoadTask();
        loadTask.execute2();
    }

    private void refreshOnUiThread() {
        // The worker thread only posts to the UI thread, so updateListView always runs on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked inside the runnable because onDestroy() may have cleared
                        // it before the posted work runs.
                        if (activity != null) {
                            updateListView();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // A null activity means teardown already ran, so nothing is released a second time.
        if (activity == null) {
            return;
        }

        if (loadTask != null) {
            loadTask.cancel2(true);
            loadTask = null;
        }

        // View and activity references are dropped, so posted work and task callbacks can see
        // activity as null and skip UI updates.
        fragmentView = null;
        emptyView = null;
        settingsButton = null;
        listView = null;
        activity = null;
        super.onDestroy();
    }

    /**
     * Loads the backed-up blacklist entries, putting the series and word filters at the top.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // The dialog stays up until onPostExecute2 dismisses it. That step runs only while the
            // activity is still set.
            VBlockerUtils.showProgressDialog(activity, getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                if (blackListStore != null) {
                    FilterConfig config = blackListStore.getConfig();
                    // items takes the store's list, and reversing it changes the order it is shown
                    // in. For example, a store holding A, B, C is shown as C, B, A.
                    items = blackListStore.getItems();

                    if (items != null) {
                        Collections.reverse(items);
                    }

                    // The config's caption makes a "series" entry and its hint makes a "word"
                    // entry. With both set the list becomes series, word, C, B, A. With only the
                    // hint set it becomes word, C, B, A.
                    if (config != null) {
                        String series = config.getCaption();
                        String word = config.getHint();

                        if (!TextUtils.isEmpty(series)) {
                            VBlockerUtils.splitByComma(series);

                            RuleItem item = new RuleItem();
                            item.setCategory(VBlockerUtils.getDateString());
                            item.setTarget(VBlockerUtils.getTimeWithMillis());
                            item.setLabel(series);
                            item.setLabel(series);
                            item.setDescription("series");
                            // The count is the number of unread records that BlockerDao reports
                            // for the block reason "series". It is stored as text.
                            item.setCount(String.valueOf(BlockerDao
                                    .countUnreadByBlockReason(activity, "series")));
                            // The url field holds the current date and time joined by a space.
                            item.setUrl(VBlockerUtils.getDateString() + " " + VBlockerUtils.getTimeWithMillis());

                            if (items == null) {
                                items = new ArrayList<RuleItem>();
                            }

                            items.add(0, item);
                        }

                        if (!TextUtils.isEmpty(word)) {
                            if (items == null) {
                                items = new ArrayList<RuleItem>();
                            }

                            VBlockerUtils.splitByComma(word);

                            RuleItem item = new RuleItem();
                            item.setCategory(VBlockerUtils.getDateString());
                            item.setTarget(VBlockerUtils.getTimeWithMillis());
                            item.setLabel(word);
                            item.setLabel(word);
                            item.setDescription("word");
                            item.setCount(String.valueOf(BlockerDao
                                    .countUnreadByBlockReason(activity, "word")));
                            item.setUrl(VBlockerUtils.getDateString() + " " + VBlockerUtils.getTimeWithMillis());

                            // Index 1 puts the word entry right after the series entry when that
                            // entry was added at index 0.
                            if (TextUtils.isEmpty(series)) {
                                items.add(0, item);
                            } else {
                                items.add(1, item);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception makes the result false. onPostExecute2 does not read the result, so
                // the list is still refreshed with whatever items holds.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // A null activity means the fragment was destroyed, so no dialog or list work is done.
            if (activity != null) {
                super.onPostExecute2(result);

                VBlockerUtils.dismissProgressDialog();
                refreshOnUiThread();
            }
        }
    }

    public class SaveTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                if (restoreAll) {
                    // Bulk mode passes the whole displayed list, including the config entries
                    // built by LoadTask. Otherwise only the last item handed to restoreItem is
                    // written.
                    BlockerDao.addOrUpdateBlockItems(activity, items);
                } else {
                    BlockerDao.addOrUpdateBlockItem(activity, selectedItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (activity != null) {
                super.onPostExecute2(result);
                // On a false or null result the flag is cleared and no success feedback is shown.
                // This way a later single restore does not run as a bulk save.
                if (result == null || !result) {
                    restoreAll = false;
                    return;
                }
                // BlockingManager is reinitialized so that blocking picks up the restored entries.
                // Receivers of the list-updated action are then notified.
                BlockingManager.getInstance().initialize(activity);
                sendUpdateBroadcast(activity);
                VBlockerUtils.showToast(activity,
                        getString(R.string.restore_success_message));

                Intent broadcastIntent = new Intent("vblocker.intent.action.BLAOCK_LIST_UPDATED");
                getActivity().sendBroadcast(broadcastIntent);

                // After a bulk restore the adapter's rows are cleared and the button is disabled.
                // A single restore leaves the list in place and keeps the button enabled.
                if (restoreAll) {
                    restoreAll = false;
                    adapter.clearItems();
                    settingsButton.setClickable(false);
                    settingsButton.setEnabled(false);
                } else {
                    settingsButton.setClickable(true);
                    settingsButton.setEnabled(true);
                }
            }
        }
    }
}
