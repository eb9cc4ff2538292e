/*
 * Shows a dialog for one message whose sender address and body are kept in PreferenceStore, and
 * lets the user mark the sender as spam or not spam, with the back key counting as not spam. Each
 * choice stores its action code in the shared reportType field and starts a
 * NotifySpamDialogReportTask, which reads that field in both its phases. For spam it builds a
 * SpamItem, raises the local count and stores a spam record, then on the main thread passes the
 * item to SpamReporter and sends list and database update broadcasts. For not spam it whitelists
 * the sender, then copies the message back into the SMS inbox and shows a toast; the activity
 * finishes after either path.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.SpamReporter;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.KeyValue;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * NotifySpamDialogActivity to display notifying spam notification
 */
public class NotifySpamDialogActivity extends Activity {

    private RelativeLayout rootLayout;
    private Context context;
    private NotifySpamDialogReportTask reportTask;

    private SpamItem spamMessage;

    private TextView messageView;
    private TextView titleView;

    /**
     * Action codes kept in reportType; being compile-time constants lets them serve as case labels
     * in the task's switch statements.
     */
    private final int spamAction = 1;
    private final int notSpamAction = 2;

    /**
     * Written by the click handlers and the back key just before a task starts, then read by both
     * doInBackground2 and onPostExecute2, so changing it while a task runs changes what that task
     * does.
     */
    private int reportType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before setContentView, which is why it comes ahead of the
        // layout being set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = NotifySpamDialogActivity.this;
        setContentView(R.layout.notify_spam_dialog);

        messageView = (TextView) findViewById(R.id.message);
        titleView = (TextView) findViewById(R.id.title);

        // Address and body are read again from the same PreferenceStore entries when the task
        // runs, so the dialog and the report both use the stored message.
        setTitleText(PreferenceStore.getAddress(context));
        setMessageText(PreferenceStore.getBody(context));

        findViewById(R.id.spam_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = spamAction;
                // The contact name passed on is always the unknown placeholder; reportSpam looks
                // up the real name on its own.
                startReportTask(PreferenceStore.getAddress(context), BlockerApplication.getUnknownString());
            }
        });

        findViewById(R.id.not_spam_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportType = notSpamAction;
                startReportTask(PreferenceStore.getAddress(context), BlockerApplication.getUnknownString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the dialog directly; it acts as a not-spam
        // choice and the task's finish closes it.
        reportType = notSpamAction;
        startReportTask(PreferenceStore.getAddress(context), BlockerApplication.getUnknownString());
    }

    /**
     * Sets the message on the title.
     *
     * @param text message that will b shown.
     */
    protected void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    /**
     * Sets the message on the dialog.
     *
     * @param text message that will be shown.
     */
    protected void setMessageText(CharSequence text) {
        messageView.setText(text);
    }

    private void startReportTask(String phoneNumber, String contactName) {
        // Cancels any earlier task before starting a new one, so repeated taps replace the running
        // task instead of stacking more.
        if (reportTask != null) {
            reportTask.cancel2(true);
            reportTask = null;
        }

        reportTask = new NotifySpamDialogReportTask(phoneNumber, contactName);
        reportTask.execute2();
    }

    /**
     * Reports the sender as spam or moves the message back to the inbox in the background.
     */
    public class NotifySpamDialogReportTask extends BackgroundTask<Void, Void, Boolean> {
        private String phoneNumber;
        private String contactName;

        public NotifySpamDialogReportTask(String number, String contactName) {
            this.phoneNumber = number;
            this.contactName = contactName;
        }

        @Override
        protected void onPreExecute2() {
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {

                switch (reportType) {
                    case spamAction:
                        List<String> list = new ArrayList<>();
                        String[] reasonArray = getResources().getStringArray(R.array.report_spam_catergory_array);
                        String deafultSpamText = getString(R.string.spam_reason);
                        for (String reason : reasonArray) {
                            list.add(reason);
                        }
                        // The category is always the second entry of the reason array; an array
                        // with fewer than two entries makes get(1) throw, and the catch below
                        // turns that into a false result.
                        String listValue = list != null ? list.get(1) : deafultSpamText;

                        spamMessage = new SpamItem();
                        spamMessage.setSpamNumber(phoneNumber);
                        spamMessage.setSpamTitle(contactName);
                        spamMessage.setMessage(getString(R.string.default_spammer_msg));
                        spamMessage.setCategory(listValue);
                        spamMessage.setDeviceId(VBlockerUtils.getAndroidId(context));
                        spamMessage.setDeviceName(VBlockerUtils.getDeviceModel(context));
                        spamMessage.setAppVersion(VBlockerUtils.getAppVersionName(context));
                        spamMessage.setCountryCode(PreferenceStore.getUserCountryCode(context));
                        spamMessage.setCountryLocale(PreferenceStore.getUserCountryLocale(context));
                        spamMessage.setDeviceVersion(VBlockerUtils.getAndroidVersion(context));
                        spamMessage.setSyncStatus("FALSE");
                        spamMessage.setTimestamp(DateUtil.getNowTimestamp());
                        // A new record starts with its last-modified time equal to its creation
                        // timestamp.
                        spamMessage.setLastModified(spamMessage.getTimestamp());

                        // The count is raised before reportSpam runs, so it stays raised even if
                        // storing the record then throws.
                        PreferenceStore.setLocalCount(context, PreferenceStore.getLocalCount(context) + 1);

                        reportSpam();

                        break;

                    case notSpamAction:
                        addToWhitelist(phoneNumber, contactName);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("TEST", "LoadAdapterTask err->" + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // context is cleared in onDestroy, so a task that completes after the activity is
            // destroyed skips all its UI work and finish.
            if (context != null) {
                super.onPostExecute2(result);

                switch (reportType) {
                    case spamAction:
                        // spamMessage stays null when the background step threw before creating
                        // it, in which case nothing is handed to SpamReporter.
                        if (spamMessage != null) {
                            SpamReporter.getInstance().markSpam(BlockerApplication.getAppContext(), spamMessage);
                        }
                        BlockingManager.getInstance().initialize(context, 3);
                        context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_LIST_UPDATED"));
                        context.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED"));
                        break;
                    case notSpamAction:
                        // Re-inserts the stored address, body and date into the SMS inbox, which
                        // is what the toast reports.
                        VBlockerUtils.insertSmsToInbox(context, PreferenceStore.getAddress(context), PreferenceStore.getBody(context), PreferenceStore.getDate(context));
                        String infoMsg = getString(R.string.sms_move_inbox);
                        VBlockerUtils.showToast(context, infoMsg);
                        BlockingManager.getInstance().initialize(context, 2);
                        break;
                }

                // Runs for both actions, and for any other reportType value too, so the dialog
                // always closes once the task completes.
                finish();
            }
        }
    }

    /**
     * Builds a whitelist record with the name as subject, the number as body and "message" as
     * address, enabled, keyed by current time; an empty or null number adds nothing and sends no
     * broadcast.
     */
    private void addToWhitelist(String number, String contactName) {
        MessageItem itemToDelete = new MessageItem();
        itemToDelete.setSubject(contactName);
        itemToDelete.setBody(number);

        if (!TextUtils.isEmpty(number)) {
            MessageItem newItem = new MessageItem();
            newItem.setDate(VBlockerUtils.getDateString());
            newItem.setThreadId(VBlockerUtils.getTimeWithMillis());
            newItem.setSubject(contactName);
            newItem.setBody(number);
            newItem.setAddress("message");
            newItem.setEnabled("true");

            BlockerDao.addWhiteNumber(context, newItem, false);
            BlockingManager.getInstance().initialize(context, 2);
            context.sendBroadcast(new Intent("vblocker.intent.action.WHITELIST_UPDATED"));
        }
    }

    /**
     * Stores a record of type "spam" with the sender's address as phone and the body as note, plus
     * the current date and millisecond time; the name comes from the BlockingManager lookup for
     * that address, or the unknown placeholder when the lookup returns null.
     */
    private void reportSpam() {
        String unknown = BlockerApplication.getUnknownString();
        ContactItem item = new ContactItem();
        item.setEmail(VBlockerUtils.getDateString());
        item.setOrganization(VBlockerUtils.getTimeWithMillis());
        item.setPhone(PreferenceStore.getAddress(context));
        item.setAddress("message");
        item.setNote(PreferenceStore.getBody(context));
        item.setType("spam");
        KeyValue pair = BlockingManager.getInstance().getContactItem(context, PreferenceStore.getAddress(context));
        item.setName(pair != null ? pair.getValue() : unknown);
        BlockerDao.insertMessage(context, item);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running task and drops view and context references; a null context here is
        // what makes a late onPostExecute2 do nothing.
        if (context != null) {

            if (reportTask != null) {
                reportTask.cancel2(true);
                reportTask = null;
            }

            rootLayout = null;
            titleView = null;
            messageView = null;
            context = null;

            super.onDestroy();
        }
    }
}
