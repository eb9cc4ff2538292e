/*
 * Shows the date formats defined by the label and value arrays in Constants, with the saved format
 * marked. On done, it stores the picked pattern and its position and broadcasts
 * "vblocker.intent.action.settings.update". Theming and list population are posted from helper
 * threads to the UI thread, so both run after onCreate returns. Tapping a row only moves the
 * adapter's selection; nothing is stored until done.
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
import com.lorreto.vblocker.adapter.DateFormatAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.PairItem;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.PreferenceStore;

import java.util.ArrayList;

public class ChooseDateFormatActivity extends Activity {
    private Context context;
    private RelativeLayout rootView;
    private RelativeLayout titleBar;
    private ListView dateList;
    private DateFormatAdapter dateAdapter;
    private ArrayList<PairItem> formats;
    /**
     * Set while the list is built, then replaced on done by the adapter's selected item.
     */
    private PairItem selectedFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_format_layout);
        context = this;
        // The activity reports cancelled unless done is pressed, and done sets RESULT_OK even when
        // nothing is selected.
        setResult(RESULT_CANCELED);
        // The list view must be looked up before populateList uses it.
        initList();
        applyThemeAsync();
        populateListAsync();
    }

    /**
     * The thread only posts to the UI thread. The context check skips the work if onDestroy has
     * already cleared context.
     */
    private void applyThemeAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (context != null) {
                            applyTheme();
                        }
                    }
                });
            }
        };
        thread.start();
    }

    private void populateListAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            populateList();
                        }
                    }
                });
            }
        };
        thread.start();

    }

    public void viewClickHandler(View v) {
        switch (v.getId()) {
            case R.id.done_imageview:
                // With no selected item, nothing is stored and no broadcast is sent, but the
                // result is still RESULT_OK.
                selectedFormat = dateAdapter.getSelectedItem();
                if (selectedFormat != null) {
                    PreferenceStore.setDateFormat(context, selectedFormat.getPrimary());
                    PreferenceStore.setDateFormatPosition(context, dateAdapter.getSelectedIndex());

                    Intent intent = new Intent();
                    // The broadcast is sent only after a new format and position have been stored.
                    intent.setAction("vblocker.intent.action.settings.update");
                    sendBroadcast(intent);
                }
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.back_view:
                finish();
                break;
        }
    }

    /**
     * Builds one PairItem for each label index, taking the value at the same index in
     * dateFormatValues. The values array must therefore be at least as long as the labels array.
     * The entry equal to the saved format is flagged and its index is stored as the position; for
     * example, a match at index 2 stores 2. With no match, the stored position is left unchanged.
     */
    private void populateList() {
        formats = new ArrayList<PairItem>();
        for (int i = 0, len = Constants.dateFormatLabels.length; i < len; i++) {
            PairItem format = new PairItem();
            format.setSecondary(Constants.dateFormatLabels[i]);
            format.setPrimary(Constants.dateFormatValues[i]);
            if (Constants.dateFormatValues[i].equals(PreferenceStore.getDateFormat(context))) {
                format.setFlagged(true);
                selectedFormat = format;
                PreferenceStore.setDateFormatPosition(context, i);
            } else {
                format.setFlagged(false);
            }
            formats.add(format);
        }

        // formats is never null here, so this branch only hides the list when there are no labels.
        if (formats != null && formats.size() > 0) {
            if (dateAdapter == null) {
                dateAdapter = new DateFormatAdapter(context);
            }
            dateList.setVisibility(View.VISIBLE);
            dateAdapter.setItems(formats);
            // The initial selection comes from the stored position, not from the flagged item.
            dateAdapter.setSelectedIndex(PreferenceStore.getDateFormatPosition(context));
            dateList.setAdapter(dateAdapter);
        } else {
            dateList.setVisibility(View.GONE);
        }

    }

    private void initList() {
        dateList = (ListView) findViewById(R.id.list_view);
        dateList.setOnItemClickListener(itemClickListener);
    }

    private void applyTheme() {
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }

        if (titleBar == null) {
            titleBar = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
        titleBar.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            // A tap only moves the highlighted row; the choice is stored only when done is
            // pressed.
            if (arg0 != null) {
                dateAdapter.setSelectedIndex(pos);
                dateAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing context makes any still-posted theme or list runnables skip their work.
        if (context != null) {
            dateList = null;
            rootView = null;
            titleBar = null;
            dateAdapter = null;
            formats = null;
            selectedFormat = null;
            context = null;
            super.onDestroy();
        }
    }
}
