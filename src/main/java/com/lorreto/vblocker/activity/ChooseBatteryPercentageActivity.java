/*
 * Lets the user choose a battery level from a list built from two parallel string arrays: labels
 * for display and values for storage, with the stored value pre-selected. Tapping a row only moves
 * the adapter's selection. The done view writes the chosen position and value to PreferenceStore,
 * broadcasts a settings update and returns RESULT_OK, while back leaves the RESULT_CANCELED set in
 * onCreate. Each list step starts a thread that only posts its work back to the UI thread, and
 * each posted runnable returns early once onDestroy has nulled context.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.BatteryAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.model.NamedToggle;
import com.lorreto.vblocker.util.PreferenceStore;

import java.util.ArrayList;

/**
 * Class ChooseBatteryPercentageActivity
 * <p/>
 * Screen class to set the battery percentage.
 *
 */
public class ChooseBatteryPercentageActivity extends Activity  {

    //Vars
    private Context         context;
    private ListView        listView;
    private RelativeLayout  rootView;
    private RelativeLayout  titleBarView;
    private BatteryAdapter  adapter;
    private ArrayList<NamedToggle> batteryItems;
    /**
     * Row whose value matched the stored percentage when the list was built; saveSelection
     * replaces it with the adapter's selection.
     */
    private NamedToggle  selectedItem;
    private String[] labels;
    /**
     * Parallel to labels: values[i] is the stored setting for the row shown as labels[i].
     */
    private String[] values;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

            if (parent != null) {
                selectItem(position);
            }
        }
    };

    /**
     * Android callback when activity is started
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.battery_layout);

        context = this;

        // Track this screen launch.
        TrackerManager.getInstance().trackScreen(context, "Battery level screen launched");

        // Set result canceled, will updated to success on save.
        setResult(RESULT_CANCELED);

        // Intialize views
        findViews();

        applyTheme();

        populateListAsync();
    }

    /**
     * Loads the data in the List and binds an adapter to the ListView
     */
    private void populateListAsync() {


        // The body is posted back with runOnUiThread, so the list is built on the UI thread once
        // it is free, not on this thread.
        Thread populateListThread = new Thread() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (context == null) {
                            return;
                        }

                        populateList();
                    }
                });
            }
        };

        populateListThread.start();
    }

    /**
     * Called when any view is clicked.
     *
     * @param clickedView
     */
    public void viewClickHandler(View clickedView) {

        // Dispatches by the clicked view's id; any other id is ignored.
        switch (clickedView.getId()) {

            case (R.id.back_view):
                // User wants to go back, so finish activity.
                finish();
                break;

            case (R.id.done_imageview):
                // User has confirmed a battery percentage. Save the current selection.

                saveSelection();
                break;

            default:
                break;
        }
    }

    /**
     * Saves the selection on the UI thread
     */
    private void saveSelection() {

        Thread saveSelectionThread = new Thread() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (context == null) {
                            return;
                        }

                        // The selection is read from the adapter at save time, so it reflects the
                        // last row tapped.
                        selectedItem = adapter.getSelectedItem();

                        // With no selection, nothing is saved or broadcast, but RESULT_OK is still
                        // set below.
                        if (selectedItem != null) {

                            // Update settings so the new selection is reflected

                            PreferenceStore.setBatteryPercentagePosi(context,adapter.getSelectedPosition());
                            // The selected position indexes values directly, so position 2 stores
                            // values[2].
                            PreferenceStore.setBatteryPercentage(context, values[adapter.getSelectedPosition()]);

                            Intent settingsIntent = new Intent();

                            settingsIntent.setAction("vblocker.intent.action.settings.update");
                            sendBroadcast(settingsIntent);
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        };

        saveSelectionThread.start();
    }

    /**
     * Loads the data in the List and binds an adapter to the ListView
     */
    private void populateList() {

        // values must have at least as many entries as labels, since it is indexed by each label's
        // position.
        labels = getResources().getStringArray(R.array.battery_string_items);
        values = getResources().getStringArray(R.array.battery_value_items);

        NamedToggle namedToggle;

        batteryItems = new ArrayList<NamedToggle>();
        int length = labels.length;
        for (int i = 0; i < length; i++) {
            namedToggle = new NamedToggle();
            namedToggle.setName(labels[i]);
            // On a match, the row is enabled and its index is saved as the position; a stored
            // value equal to values[3] saves 3. When no value matches, the saved position keeps
            // its previous value, and when several match, the last one wins.
            if (values[i].equals(PreferenceStore.getBatteryPercentage(context))) {
                namedToggle.setEnabled(true);
                selectedItem = namedToggle;
                PreferenceStore.setBatteryPercentagePosi(context,i);
            } else {
                namedToggle.setEnabled(false);
            }
            batteryItems.add(namedToggle);
        }

        // An empty labels array hides the list instead of binding an adapter.
        if (batteryItems != null && batteryItems.size() > 0) {

            // The adapter is created once and reused if the list is rebuilt.
            if (adapter == null) {
                adapter = new BatteryAdapter(context);
            }

            listView.setVisibility(View.VISIBLE);
            adapter.setItems(batteryItems);
            // The initial selection comes from the saved position, which the loop above has just
            // updated when a value matched.
            adapter.setSelectedPosition(PreferenceStore.getBatteryPercentagePosi(context));
            listView.setAdapter(adapter);

        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes views from the xml
     */
    private void findViews() {

        // Initialize list view and its click listener.
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Marks the item selected by the user.
     *
     * @param position
     */
    private void selectItem(final int position) {

        Thread selectItemThread = new Thread() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (context == null) {
                            return;
                        }

                        // Only the adapter's selection changes; nothing is persisted until the
                        // done view is pressed.
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        selectItemThread.start();
    }

    /**
     * Applies theme to action bar (own) and back ground color.
     */
    private void applyTheme() {

        // Initialize views if not already done.
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }

        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }


        titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));

        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
    }

    @Override
    protected void onDestroy() {

        if (context == null) {
            return;
        }

        listView = null;
        rootView = null;
        titleBarView = null;
        adapter = null;
        batteryItems = null;
        selectedItem = null;
        // Clearing context also makes any still-pending posted runnable return early instead of
        // touching released views.
        context = null;

        super.onDestroy();
    }
}
