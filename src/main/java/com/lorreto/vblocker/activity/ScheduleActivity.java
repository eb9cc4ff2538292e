/*
 * Shows the user's blocking schedules, lets them open, create or delete one, and edits four on/off
 * settings for schedule blocking. onCreate builds the views, reads the four settings from
 * PreferenceStore into boolean fields, applies the theme and starts LoadScheduleTask. A successful
 * load redraws the list on the UI thread through postListUpdate. Deletes run in DeleteScheduleTask
 * and then reload the list, and a SCHEDULE_LIST_UPDATE broadcast reloads it too. Checkbox toggles
 * only change the fields until saveSettings writes them. deleteAll and selectedSchedule carry the
 * click or adapter callback's choice into the delete task, so they must be set before
 * startDeleteTask runs.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.adapter.ScheduleListAdapter;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.DeviceInfo;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ScheduleActivity extends Activity {

    /**
     * Set to this in onCreate and nulled in onDestroy; task callbacks and the posted runnable
     * check it for null to skip UI work once the activity is destroyed.
     */
    private Context context;

    private RelativeLayout rootView;
    private RelativeLayout titleBarView;
    private ImageView scheduleImage, autoResponseCallImage, autoResponseSmsImage, whitelistScheduleImage;
    private ListView listView;
    private Dialog dialog;
    private TextView noContentsTextView;
    private Button createScheduleButton, removeButton;

    private LoadScheduleTask loadTask;
    private DeleteScheduleTask deleteTask;

    /**
     * Replaced by each load, reversed in place by updateListView before display, and passed whole
     * to BlockerDao.removeSchedules on delete-all.
     */
    private ArrayList<DeviceInfo> schedules;
    private ScheduleListAdapter scheduleAdapter;
    /**
     * Set by the adapter's delete callback and read by DeleteScheduleTask when deleteAll is false.
     */
    private DeviceInfo selectedSchedule;

    private ActionBrodcastListener actionReceiver;

    /**
     * The first four mirror the checkbox images and stay in memory until saveSettings; deleteAll
     * chooses between removing every loaded schedule and removing only selectedSchedule, and is
     * read on the background thread.
     */
    private boolean scheduleEnabled, autoResponseCallEnabled, autoResponseSmsEnabled, whitelistScheduleEnabled, deleteAll;

    private LinearLayout buttonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_layout);
        context = this;

        // The result is set to OK up front and nothing later changes it, so the caller receives OK
        // however the screen is closed.
        setResult(Activity.RESULT_OK);

        initViews();
        applyTheme();

        // Loading is asynchronous, so updateCheckboxes first draws the stored settings; if the
        // load finds no schedules, updateListView later forces three of them off.
        loadSchedules();
        updateCheckboxes();
    }

    private void updateCheckboxes() {
        updateScheduleImage();
        updateWhitelistImage();
        updateAutoResponseCallImage();
        updateAutoResponseSmsImage();
    }

    private void initViews() {
        // Registered here and unregistered in onDestroy; any SCHEDULE_LIST_UPDATE broadcast
        // received while the activity lives triggers a quiet reload.
        actionReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("vblocker.intent.action.SCHEDULE_LIST_UPDATE");
        registerReceiver(actionReceiver, filter);

        noContentsTextView = (TextView) findViewById(R.id.no_contents_textview);
        createScheduleButton = (Button) findViewById(R.id.create_schedule_button);
        removeButton = (Button) findViewById(R.id.remove_button);
        listView = (ListView) findViewById(R.id.list_view);

        autoResponseCallImage = (ImageView) findViewById(R.id.schedule_auto_response_call_cb_imageview);
        autoResponseSmsImage = (ImageView) findViewById(R.id.schedule_auto_response_sms_cb_imageview);
        whitelistScheduleImage = (ImageView) findViewById(R.id.whitelist_schedule_cb_imageview);
        scheduleImage = (ImageView) findViewById(R.id.schedule_cb_imageview);
        buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

        // A tapped row opens CreateScheduleActivity with its DeviceInfo under "schedule_item"; the
        // position indexes the adapter's items, which are the reversed list shown on screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo schedule = scheduleAdapter.getItemAt(position);
                Intent intent = new Intent(context, CreateScheduleActivity.class);
                intent.putExtra("schedule_item", schedule);
                startActivity(intent);
            }
        });

        // Read once here; later toggles change only these fields and the images, and nothing
        // reaches PreferenceStore until saveSettings.
        scheduleEnabled = PreferenceStore.isScheduleBlockingOn(context);
        whitelistScheduleEnabled = PreferenceStore.isDisable(context);
        autoResponseCallEnabled = PreferenceStore.isAutoReplyCallSchedule(context);
        autoResponseSmsEnabled = PreferenceStore.isAutoReplySmsSchedule(context);
    }

    /**
     * Dispatches clicks by view id; a row and its checkbox image share a case, so tapping either
     * toggles the same setting.
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {
        case R.id.back_view:
            finish();
            break;

        case R.id.done_imageview:
            // Done saves only when at least one schedule is loaded, so it also shows the toast
            // while the first load has not finished and schedules is still null.
            if (schedules != null && schedules.size() > 0) {
                saveSettings(true);
            } else {
                VBlockerUtils.showToast(context, getString(R.string.add_schedule));
            }
            break;

        case R.id.remove_button:
            // Set before either path so the task removes the whole list; if the dialog is
            // cancelled the flag stays true, but the row delete callback resets it before its own
            // delete.
            deleteAll = true;
            if (PreferenceStore.isConfirmDialog(context)) {
                showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_all_schedule), getString(R.string.ok), getString(R.string.cancel), false);
            } else {
                startDeleteTask();
            }
            break;

        case R.id.set_schedule_layout:
        case R.id.schedule_cb_imageview:
            // Schedule blocking can be toggled only while the list has entries, matching the
            // forced-off state updateListView saves when the list is empty.
            if (schedules != null && schedules.size() > 0) {
                toggleSchedule();
            } else {
                VBlockerUtils.showToast(context, getString(R.string.add_schedule));
            }
            break;

        case R.id.schedule_auto_response_call_layout:
        case R.id.schedule_auto_response_call_cb_imageview:
            toggleAutoResponseCall();
            break;

        case R.id.schedule_auto_response_sms_layout:
        case R.id.schedule_auto_response_sms_cb_imageview:
            toggleAutoResponseSms();
            break;

        case R.id.whitelist_schedule_layout:
        case R.id.whitelist_schedule_cb_imageview:
            toggleWhitelistSchedule();
            break;

        case R.id.create_schedule_button:
            startActivity(new Intent(context, CreateScheduleActivity.class));
            break;
        }
    }

    private void loadSchedules() {
        // Any earlier load is cancelled through cancel2 and dropped before a new one starts, so
        // loadTask always references the newest task.
        if (loadTask != null) {
            loadTask.cancel2(true);
            loadTask = null;
        }
        loadTask = new LoadScheduleTask();
        loadTask.execute2();
    }

    public class LoadScheduleTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // Dismissed in onPostExecute2 whatever the result, so a failed load still clears the
            // dialog but leaves the list as it was.
            VBlockerUtils.showProgressDialog(context, getString(R.string.loading));
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                // This writes the activity's field from the background thread. On an exception the
                // previous list stays and the list is not redrawn.
                schedules = BlockerDao.getSchedules(context);
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // After onDestroy nulls context, a finishing task skips the dialog and list work.
            if (context != null) {
                super.onPostExecute2(result);
                VBlockerUtils.dismissProgressDialog();

                if (Boolean.TRUE.equals(result)) {
                    postListUpdate();
                }

            }
        }
    }

    /**
     * The new thread does nothing but post updateListView back to the UI thread, so the redraw
     * runs after the current callback returns and only if context is still set by then.
     */
    private void postListUpdate() {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (context != null) {
                            updateListView();
                        }
                    }
                });
            }
        }.start();
    }

    private void updateListView() {
        if (schedules != null && schedules.size() > 0) {
            // Reverses in place, so DAO order A, B, C is shown as C, B, A; this runs once per
            // successful load because postListUpdate is called only from LoadScheduleTask.
            Collections.reverse(schedules);
            // The adapter and its delete listener are created once and reused; the listener reads
            // fields, so it stays valid across reloads.
            if (scheduleAdapter == null) {
                scheduleAdapter = new ScheduleListAdapter(context);
                scheduleAdapter.setOnScheduleDeleteListener(new ScheduleListAdapter.OnScheduleDeleteListener() {

                    @Override
                    public void onScheduleDelete(DeviceInfo schedule, int position) {
                        // A row delete clears deleteAll so the task removes only this schedule;
                        // the position argument is not used.
                        deleteAll = false;
                        selectedSchedule = schedule;
                        if (PreferenceStore.isConfirmDialog(context)) {
                            showConfirmDialog(getString(R.string.confirmation), getString(R.string.delete_schedule), getString(R.string.ok), getString(R.string.cancel), false);
                        } else {
                            startDeleteTask();
                        }
                    }
                });
            }
            noContentsTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Items are replaced and the adapter is set again on every redraw.
            scheduleAdapter.setItems(schedules);
            listView.setAdapter(scheduleAdapter);

            removeButton.setVisibility(View.VISIBLE);
            createScheduleButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
            noContentsTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            createScheduleButton.setVisibility(View.VISIBLE);

            // With no schedules, blocking and both auto replies are forced off and saved without a
            // toast, so stored settings match the empty list; the whitelist flag keeps its value.
            scheduleEnabled = false;
            autoResponseCallEnabled = false;
            autoResponseSmsEnabled = false;
            updateCheckboxes();
            saveSettings(false);
        }

        // The button row becomes visible after the first successful load, whether or not the list
        // is empty.
        buttonLayout.setVisibility(View.VISIBLE);
    }

    private void startDeleteTask() {
        // Same pattern as loadSchedules: any previous delete task is cancelled through cancel2 and
        // replaced.
        if (deleteTask != null) {
            deleteTask.cancel2(true);
            deleteTask = null;
        }
        deleteTask = new DeleteScheduleTask();
        deleteTask.execute2();
    }

    public class DeleteScheduleTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... param) {
            try {
                // The flag is cleared here on the background thread, so a later delete started
                // without setting it removes only selectedSchedule.
                if (deleteAll) {
                    deleteAll = false;
                    if (schedules != null) {
                        BlockerDao.removeSchedules(context, schedules);
                    }
                } else {
                    if (selectedSchedule != null) {
                        BlockerDao.removeSchedule(context, selectedSchedule);
                    }
                }
            } catch (Exception exception) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (context != null) {
                super.onPostExecute2(result);
                // AppState gets the same quiet-reload flag as the broadcast path before the list
                // is reloaded.
                AppState.getInstance().setQuietReload(true);
                loadSchedules();
            }
        }
    }

    private void toggleWhitelistSchedule() {
        // Only the field and image change; the value is written when Done calls saveSettings.
        whitelistScheduleEnabled = !whitelistScheduleEnabled;
        updateWhitelistImage();
    }

    private void updateWhitelistImage() {
        if (whitelistScheduleEnabled) {
            whitelistScheduleImage.setBackgroundResource(R.drawable.cb_checked);
        } else {
            whitelistScheduleImage.setBackgroundResource(R.drawable.cb_unchecked);
        }
    }

    private void toggleSchedule() {
        scheduleEnabled = !scheduleEnabled;
        updateScheduleImage();
    }

    private void updateScheduleImage() {
        if (scheduleEnabled) {
            scheduleImage.setBackgroundResource(R.drawable.cb_checked);
        } else {
            scheduleImage.setBackgroundResource(R.drawable.cb_unchecked);
        }
    }

    private void toggleAutoResponseCall() {
        autoResponseCallEnabled = !autoResponseCallEnabled;
        updateAutoResponseCallImage();
    }

    private void updateAutoResponseCallImage() {
        if (autoResponseCallEnabled) {
            autoResponseCallImage.setBackgroundResource(R.drawable.cb_checked);
        } else {
            autoResponseCallImage.setBackgroundResource(R.drawable.cb_unchecked);
        }
    }

    private void toggleAutoResponseSms() {
        autoResponseSmsEnabled = !autoResponseSmsEnabled;
        updateAutoResponseSmsImage();
    }

    private void updateAutoResponseSmsImage() {
        if (autoResponseSmsEnabled) {
            autoResponseSmsImage.setBackgroundResource(R.drawable.cb_checked);
        } else {
            autoResponseSmsImage.setBackgroundResource(R.drawable.cb_unchecked);
        }
    }

    /**
     * All four preferences are written before the SCHEDULE_ENABLED broadcast and the
     * CallSmsBlocker.loadSettings call, so anything reading preferences in response sees the new
     * values.
     */
    private void saveSettings(boolean showSavedToast) {
        PreferenceStore.setScheduleBlockingOn(context, scheduleEnabled);
        PreferenceStore.setDisable(context, whitelistScheduleEnabled);

        PreferenceStore.setAutoReplyCallSchedule(context, autoResponseCallEnabled);
        PreferenceStore.setAutoReplySmsSchedule(context, autoResponseSmsEnabled);

        sendBroadcast(new Intent("vblocker.intent.action.SCHEDULE_ENABLED"));

        CallSmsBlocker.getInstance().loadSettings(context);

        if (showSavedToast) {
            VBlockerUtils.showToast(context, getString(R.string.settings_saved));
        }

    }

    /**
     * rootView and titleBarView are looked up on first use; the buttons come from initViews, so
     * onCreate must call initViews before this or the button calls hit null.
     */
    private void applyTheme() {
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }

        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }

        titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, -1));
        createScheduleButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
        createScheduleButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
        removeButton.setBackgroundDrawable(ThemeManager.getInstance().getButtonDrawable(context, -1));
        removeButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
    }

    /**
     * Builds a fresh themed dialog from delete_custom_dialog_view with number_layout hidden; OK
     * starts the delete using the deleteAll and selectedSchedule values the caller set beforehand.
     * Both calls here pass false, so Cancel is always shown.
     */
    private void showConfirmDialog(String title, String message, String okButtonText, String cancelButtonText, boolean isSingleButton) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.delete_custom_dialog_view, null);

        RelativeLayout titleBarView = (RelativeLayout) contentView.findViewById(R.id.title_bar_view);
        View contentsView = contentView.findViewById(R.id.contents_view);

        contentsView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, -1));
        Button okButton = (Button) contentView.findViewById(R.id.ok_button);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancel_button);
        okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
        okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));
        cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, -1));
        cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, -1));

        TextView titleTextView = (TextView) contentView.findViewById(R.id.title_textview);
        TextView messageTextView = (TextView) contentView.findViewById(R.id.message_textview);

        RelativeLayout numberLayout = (RelativeLayout) contentView.findViewById(R.id.number_layout);
        numberLayout.setVisibility(View.GONE);

        // Any dialog still held is dismissed, so only one confirmation is open and the field
        // always points to the one the button listeners dismiss.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(contentView);
        // Taps outside the dialog do not close it, so it closes through its OK and Cancel buttons.
        dialog.setCanceledOnTouchOutside(false);

        titleTextView.setText(title);
        messageTextView.setText(message);
        if (isSingleButton) {
            okButton.setText(okButtonText);
            cancelButton.setVisibility(View.GONE);
        } else {
            okButton.setText(okButtonText);
            cancelButton.setText(cancelButtonText);
        }

        // OK dismisses first and then starts the delete; no delete happens unless OK is pressed.
        okButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startDeleteTask();
            }
        });

        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onDestroy() {

        // Cleanup runs only while context is set: the pending load is cancelled, the receiver
        // registered in initViews is unregistered, and view references are dropped.
        if (context != null) {
            if (loadTask != null) {
                loadTask.cancel2(true);
                loadTask = null;
            }

            if (actionReceiver != null) {
                context.unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }

            rootView = null;
            titleBarView = null;
            scheduleImage = null;
            removeButton = null;
            removeButton = null;

            // Nulling context is the signal that pending onPostExecute2 calls and the posted
            // redraw check to skip UI work.
            context = null;
            super.onDestroy();
        }
    }

    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, and a match triggers the same quiet reload
            // that follows a delete.
            if (intent.getAction().equals("vblocker.intent.action.SCHEDULE_LIST_UPDATE")) {
                AppState.getInstance().setQuietReload(true);
                loadSchedules();
            }
        }
    }

}
