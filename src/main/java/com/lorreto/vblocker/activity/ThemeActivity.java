/*
 * Lets the user preview and choose an app skin from a list loaded from resources, or pick a custom
 * colour. onCreate binds the views, registers a receiver for the premium purchase broadcast,
 * applies the saved skin on the UI thread and starts LoadSkinsTask. That task builds the skin list
 * off the UI thread, then installs it in the adapter. Tapping a row only previews it. The set
 * button stores the choice, broadcasts the theme update and finishes, while back writes back the
 * skin colour read at start. Skins at position 5 and up need the premium purchase, and the
 * receiver refreshes the list when that purchase arrives.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.PlanListAdapter;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.colorpicker.ColorPicker;
import com.lorreto.vblocker.colorpicker.OpacityBar;
import com.lorreto.vblocker.colorpicker.SVBar;
import com.lorreto.vblocker.colorpicker.SaturationBar;
import com.lorreto.vblocker.model.TextValue;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

/**
 * <h1>ThemeActivity</h1> This activity provide the different skins to change in application.
 *
 */
public class ThemeActivity extends Activity {

    /**
     * Set in onCreate and nulled in onDestroy; the UI-thread callbacks check it to skip work after
     * destruction.
     */
    private Context context;

    /**
     * Rebuilt by loadSkinList. The last entry is the custom-colour skin chosen through the colour
     * picker.
     */
    private ArrayList<TextValue> skins;

    private ListView skinListView;
    private PlanListAdapter skinAdapter;
    /**
     * At most one load runs: startLoadSkins cancels the previous task before starting a new one.
     */
    private LoadSkinsTask loadTask;

    /**
     * The skin colour stored when the screen opened. Both back paths write it back, discarding a
     * colour picked here without saving.
     */
    private int savedSkinIndex;

    //RelativeLayout for set skin color
    private RelativeLayout rootView;
    //Title bar for set skin color
    private RelativeLayout titleBarView;

    private Button skinButton;

    private TextView customSkinView;

    /**
     * Updated by the picker's listener as the colour moves; the confirm button then replaces it
     * with the picker's final colour.
     */
    private int pickedColor;
    private ThemeManager themeManager;
    private ActionBrodcastListener actionReceiver;

    /**
     * Row taps only preview a skin; nothing is stored until the set button is pressed.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent != null) {
                selectSkin(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.background_change_layout);
        context = this;

        themeManager = ThemeManager.getInstance();

        setupViews();

        refreshSkinsOnUi();

        startLoadSkins();
    }

    /**
     * The thread only hops back to the UI thread, so the ad load and the colour work run on the
     * main thread shortly after onCreate.
     */
    private void refreshSkinsOnUi() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (context != null) {
                            showBottomAds();

                            // The screen is first painted with the saved theme; the skin colour is
                            // captured here so leaving can restore it.
                            applyColors(PreferenceStore.getThemeChange(context));
                            savedSkinIndex = PreferenceStore.getSkinColor(context);
                        }
                    }
                });
            }

        };

        thread.start();

    }

    private void showBottomAds() {
        VBlockerUtils.loadBannerAd(this, (RelativeLayout) findViewById(R.id.bottom_ads_view), AdsProvider.getBanner1Id(context));
    }

    private void applyColors(int index) {
        // Looked up once and reused. skinButton must already be bound by setupViews before this
        // runs.
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }
        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, index));
        skinButton.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, index));
        titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, index));

        skinButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, index));
    }

    /**
     * To Fetch the View from layout which are to be used to apply functionality and other operations
     */
    private void setupViews() {
        // The receiver stays registered until onDestroy unregisters it.
        actionReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
        registerReceiver(actionReceiver, filter);

        skinButton = (Button) findViewById(R.id.set_background_button);

        skinListView = (ListView) findViewById(R.id.list_view);
        skinListView.setOnItemClickListener(itemClickListener);

        customSkinView = (TextView) findViewById(R.id.custome_skin);

        customSkinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The custom-colour option needs the loaded list, because its slot is the list's
                // last entry.
                if (skins != null) {
                    showColorPickerDialog();
                }
            }
        });
    }

    private void selectSkin(int position) {
        // Taps that arrive before the list has loaded are ignored.
        if (skins != null) {
            updateSelectedSkin(position);
        }
    }

    /**
     * Method to show color picker dialog
     */
    private void showColorPickerDialog() {

        // API 11 and later use the Holo light dialog theme; older versions use the plain light
        // theme.
        Context dialogContext = this.context;

        if (Build.VERSION.SDK_INT >= 11) {
            dialogContext = new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            dialogContext = new ContextThemeWrapper(this.context, android.R.style.Theme_Light_NoTitleBar);
        }

        final Dialog dialog = new Dialog(dialogContext);

        dialog.setTitle(getString(R.string.choose_skin_color));
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.color_picker_dialog);

        final ColorPicker colorPicker = (ColorPicker) dialog.findViewById(R.id.color_picker);

        colorPicker.setShowOldCenterColor(false);

        SVBar svBar = (SVBar) dialog.findViewById(R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);
        SaturationBar saturationBar = (SaturationBar) dialog.findViewById(R.id.saturationbar);

        colorPicker.addSVBar(svBar);
        colorPicker.addOpacityBar(opacityBar);
        colorPicker.addSaturationBar(saturationBar);

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                // Runs on every change while the picker moves, not only on confirm.
                pickedColor = color;
            }
        });

        Button confirmButton = (Button) dialog.findViewById(R.id.color_picked_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (pickedColor == 0) {
                    pickedColor = -8847616;
                }

                // The custom skin is selected once before and once after the picked colour is
                // stored, so applyColors runs again with the new colour in place.
                selectSkin(skins.size() - 1);

                pickedColor = colorPicker.getColor();

                // Stored at once, so leaving through back still overwrites it with savedSkinIndex.
                PreferenceStore.setSkinColor(context, pickedColor);

                if (skins != null) {
                    updateSelectedSkin(skins.size() - 1);
                }
            }

        });

        dialog.show();
    }

    /**
     * To update the selected skin from list
     *
     * @param position
     */
    private void updateSelectedSkin(int position) {
        // Moves the adapter's highlight and repaints this screen with that index's colours,
        // without saving anything.
        skinAdapter.setSelectedPosition(position);
        skinAdapter.notifyDataSetChanged();
        applyColors(position);
    }

    protected void refreshSelection() {
        // Re-highlights the saved theme index, which drops an unsaved preview from the list; the
        // on-screen colours are not reapplied here.
        int savedThemeIndex = PreferenceStore.getThemeChange(context);
        skinAdapter.setSelectedPosition(savedThemeIndex);
        skinAdapter.notifyDataSetChanged();
    }

    /**
     * OnClick event for the back and set-background views of this layout.
     *
     * @param view
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {

            case R.id.back_view:
                // Leaving writes back the skin colour that was read when the screen opened.
                PreferenceStore.setSkinColor(context, savedSkinIndex);
                finish();
                break;

            case R.id.set_background_button:
                boolean isUserAllowed = true;
                // Positions 5 and up are premium skins. For example, position 6 for a free user
                // opens the premium screen and saves nothing, while position 3 is saved.
                if (skinAdapter.getSelectedPosition() >= 5 && !PreferenceStore.isPremium1Purchased(context)) {
                    VBlockerUtils.openPremium(context);
                    isUserAllowed = false;
                }
                if (isUserAllowed) {
                    // Saving stores the index, notifies other screens through the
                    // UPDATE_BACKGROUND_THEME broadcast and closes; savedSkinIndex is not written
                    // back on this path, so a picked custom colour stays.
                    PreferenceStore.setThemeChange(context, skinAdapter.getSelectedPosition());
                    refreshSelection();
                    sendBroadcast(new Intent("vblocker.intent.action.UPDATE_BACKGROUND_THEME"));
                    TrackerManager.getInstance().trackScreen(context, "Skin updated");
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * To Adjust and update the adapter set into ListView.
     */
    private void setupSkinAdapter() {

        // Creates and attaches the adapter only once; later calls, after a reload or a purchase,
        // just replace its items.
        if (skinAdapter == null) {
            skinAdapter = new PlanListAdapter(context);
            skinListView.setAdapter(skinAdapter);

            skinAdapter.setListener(new PlanListAdapter.PlanSelectListener() {

                @Override
                public void onItemSelected(int position, TextValue object) {
                    selectSkin(position);
                }
            });
        }

        skinAdapter.setItems(skins);
    }

    /**
     * To Start loading the skins through AsyncTask
     */
    private void startLoadSkins() {
        // A cancelled AsyncTask does not get onPostExecute, so only the newest task updates the
        // adapter.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadSkinsTask();
        loadTask.execute();
    }

    /**
     * <h1>LoadSkinsTask</h1> This class is used to load the skin list in background.
     *
     */
    public class LoadSkinsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog covers the load; onLoadFinished dismisses it.
            VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground(Void... arg) {

            // Any exception while loading becomes a false result, but onLoadFinished reloads the
            // adapter either way.
            boolean success = true;

            try {
                loadSkinList(context);
            } catch (Exception ex) {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            onLoadFinished(result);
        }

        protected void onLoadFinished(Boolean result) {

            // Once onDestroy has nulled context, the dialog dismissal and the reload are skipped.
            if (context != null) {
                super.onPostExecute(result);
                VBlockerUtils.dismissProgressDialog();
                reloadAfterLoad();
            }
        }
    }

    /**
     * To Load skin titles from resources
     *
     * @param context
     */
    public void loadSkinList(Context context) {

        // Makes one TextValue per skin_titles entry, in array order, so list positions are the
        // theme indices that get saved. The field is replaced with a new list rather than
        // refilled.
        if (skins != null) {
            skins.clear();
            skins = null;
        }

        skins = new ArrayList<TextValue>();

        String[] skinList = context.getResources().getStringArray(R.array.skin_titles);

        TextValue skinItem = null;

        for (int i = 0; i < skinList.length; i++) {
            skinItem = new TextValue();
            skinItem.setText(skinList[i]);
            skins.add(skinItem);
        }
    }

    /**
     * To Load set the skins list to adapter, update adapter.
     */
    private void reloadAfterLoad() {
        // Called from onPostExecute, which is already on the UI thread; the extra thread posts the
        // adapter setup back to it.
        Thread thread = new Thread() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (context != null) {
                            setupSkinAdapter();
                            refreshSelection();
                        }
                    }
                });
            }

        };

        thread.start();
    }

    /**
     * Receiver for the premium purchase broadcast
     */
    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a purchase, the loaded list is reused if present and reloaded otherwise; the
            // screen is then repainted with the saved theme.
            if (intent.getAction().equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")) {

                if (skins != null && skins.size() > 0) {
                    setupSkinAdapter();
                    refreshSelection();
                } else {
                    startLoadSkins();
                }

                applyColors(PreferenceStore.getThemeChange(ThemeActivity.this.context));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same restore as the back view, before the normal back handling.
        PreferenceStore.setSkinColor(context, savedSkinIndex);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Cancels loading, clears the adapter and unregisters the receiver from setupViews, then
        // nulls context so any callback still pending does nothing.
        if (context != null) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            if (skinAdapter != null) {
                skinAdapter.clear();
                skinAdapter = null;
            }

            if (actionReceiver != null) {
                context.unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }

            skins = null;
            skinListView = null;
            context = null;
        }

        super.onDestroy();
    }
}
