/*
 * Runs a phone-number verification screen. On creation it generates a numeric PIN, stores it in
 * preferences and texts it to the user's SMS number, then waits for the user to type it into the
 * PIN field. Broadcasts drive the view changes: the SMS sent result switches between the message
 * view and the resend control, and a custom show-verify-message action fills in the stored message
 * and PIN. Once the entered PIN matches the stored one, Next starts VerifyTask. Its flowStep field
 * picks one of three jobs: look the user up on the server and insert them locally, look them up
 * and update them locally, or resend a fresh PIN. The screen_flow extra selects between the insert
 * path and the update-or-return path, and the outcome reaches the caller through setResult.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.billing.UserServerSync;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.PinEntryEditText;

import java.util.ArrayList;

/**
 * This screen will perform verify code and registration of new user with
 * server.
 *
 */
public class VerifyUserActivity extends ActionBarActivity {

    /**
     * View references filled by bindViews before any other setup in onCreate touches them;
     * onDestroy sets most of them back to null.
     */
    private PinEntryEditText pinEntry;
    private ProgressBar progressBar;
    private LinearLayout smsMessageView;
    private RelativeLayout smsView;
    private RelativeLayout callView;
    private FancyButton nextButton;
    private TextView messageTextView;
    private TextView smsMessageTextView;
    private TextView smsPinTextView;

    /**
     * Always this activity once onCreate runs; onDestroy clears it, and the null checks in
     * postSetupListeners and onPostExecute2 use that to tell whether the screen is still alive.
     */
    private Context appContext;
    /**
     * Written only by the PIN-entered listener and read only by the Next button, so Next acts on
     * the outcome of the last complete PIN entry.
     */
    private boolean pinVerified;
    private VerifyTask verifyTask;
    /**
     * Read from the screen_flow extra. A value of 1 sends Next through verifyStep; any other
     * value, including 0 when the extra is absent, goes through the register-or-return branch.
     */
    private int screenFlow;
    /**
     * Set just before startVerifyTask and read by VerifyTask both in the background and on
     * completion, so the value chosen before the start governs both halves of a run.
     */
    private int flowStep;
    /**
     * These are final ints with constant initializers, which makes them compile-time constants, so
     * VerifyTask can use them directly as switch case labels.
     */
    private final int verifyStep = 1;
    private final int resendStep = 2;
    private final int registerStep = 3;
    /**
     * Taken from the user_item extra. The caller must supply it, because sendPinIfNeeded,
     * showWaitingMessage's text and the Next handler all read from it.
     */
    private UserProfile user;
    private String displayNumber;
    private LinearLayout rootView;
    /**
     * Holds the result of the server lookup in VerifyTask. Non-null means the number already has a
     * server account, which selects the already-user branches in onPostExecute2.
     */
    private UserProfile serverUser;
    private ActionBrodcastListener actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_user_layout);
        appContext = this;
        // setting default result incase of user press back

        setResult(Activity.RESULT_CANCELED);
        // Views must be bound before the receivers and the later setup steps write to them.
        bindViews();
        // The receiver is registered before the PIN is sent, so the show-verify-message broadcast
        // can be caught as soon as it arrives.
        registerActionReceiver();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            user = (UserProfile) extras
                    .getSerializable("user_item");
            screenFlow = extras.getInt("screen_flow");
        }

        // Must follow the extras read, since the SMS number comes from user.
        sendPinIfNeeded();
        showWaitingMessage();
        applyRootBackground();
        // Listener attachment is deferred through a thread; see postSetupListeners.
        postSetupListeners();
    }

    /**
     * Only a positive generateRandomId result is used as a PIN. Zero or a negative value stores
     * and sends nothing, and the screen just keeps waiting.
     */
    private void sendPinIfNeeded() {
        int pin = VBlockerUtils.generateRandomId();
        if (pin > 0) {
            // The PIN is stored before the SMS goes out so the entry listener can compare against
            // it. A resend overwrites it, so only the newest PIN ever matches.
            PreferenceStore.setVerifyPin(appContext, String.valueOf(pin));

            // The PIN digits are appended after the formatted template, so a PIN of 4821 makes the
            // message end in 4821.
            String message = String.format(
                    getString(R.string.pin_verify_message),getString(R.string.app_name));
            message += String.valueOf(pin);

            // send pin to number
            sendSms(message, user.getSmsNumber());
        }
    }

    /**
     * Splits the text into SMS parts and gives every part the same sent PendingIntent. It then
     * registers receivers for the sent and delivered actions and hands the parts to SmsManager.
     */
    private void sendSms(String textMessage, String toNumber) {
        DebugLog.log("mobileNumber-->" + toNumber);
        SmsManager sms = SmsManager.getDefault();
        // divideMessage returns one string per SMS part; a short message gives a list of one.
        ArrayList<String> mSMSMessage = sms.divideMessage(textMessage);
        int parts = mSMSMessage.size();

        ArrayList<PendingIntent> sendPendingIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliverPendingIntent = new ArrayList<PendingIntent>();

        // Both PendingIntents use request code 0 and no flags. Every part shares the same sent
        // intent, so the sent receiver can fire once per part.
        PendingIntent mSendPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent("SMS_SENT"), 0);
        PendingIntent mDeliveredPI = PendingIntent.getBroadcast(appContext, 0,
                new Intent("SMS_DELIVERED"), 0);

        // The sent-intent list must hold one entry per message part, so it is filled to the same
        // length as the part list.
        for (int i = 0; i < parts; i++) {
            sendPendingIntents.add(mSendPI);
            deliverPendingIntent.add(mDeliveredPI);
        }

        // ---when the SMS has been sent---
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On success the received-message view is shown and the spinner hidden. Every
                // failure code, including ones not listed, shows an error dialog and reveals
                // smsView, which the user taps to resend.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        DebugLog.logWithTag("TEST", "Send Successful :");
                        smsMessageView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    // These four codes and the default branch behave the same way; only the logged
                    // text differs.
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        DebugLog.logWithTag("TEST", "Sent Error :"
                                + getResultCode());
                        VBlockerUtils.showAlertDialog(VerifyUserActivity.this,
                                getString(R.string.error),
                                getString(R.string.sending_sms_failed_msg));
                        smsView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        DebugLog.logWithTag("TEST", "Sent Error : result code:"
                                + getResultCode());
                        VBlockerUtils.showAlertDialog(VerifyUserActivity.this,
                                getString(R.string.error),
                                getString(R.string.sending_sms_failed_msg));
                        smsView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        }, new IntentFilter("SMS_SENT"));

        // ---when the SMS has been delivered---
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        DebugLog.logWithTag("TEST", "Delivered Success :");
                        progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        DebugLog.logWithTag("TEST", "Delivered error :");
                        VBlockerUtils.showAlertDialog(VerifyUserActivity.this,
                                getString(R.string.error),
                                getString(R.string.sending_sms_failed_msg));
                        smsView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("SMS_DELIVERED"));

        // send sms to recipient
        sms.sendMultipartTextMessage(toNumber, null, mSMSMessage,
                sendPendingIntents, null);
    }

    /*
     * 1. setting listeners to views 2. validating pin
     */
    private void postSetupListeners() {
        // The thread exists only to post setupListeners to the UI thread. The posted work
        // therefore runs after onCreate has returned, and the appContext check skips it if the
        // screen was already destroyed by then.
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setting listeners to view
                        if (appContext != null) {
                            setupListeners();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The displayed number is plain string concatenation: a country code of 91 and a mobile number
     * of 9876543210 give 919876543210.
     */
    private void showWaitingMessage() {
        if (user != null) {
            displayNumber = user.getCountryCode() + user.getMobileNumber();
            String message = String.format(
                    getString(R.string.waiting_sms_msg), displayNumber);
            messageTextView.setText(message);
        }
    }

    private void setupListeners() {

        pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                // An empty stored PIN, such as when generation produced no positive value, rejects
                // every entry just like a mismatch does.
                if (!TextUtils.isEmpty(PreferenceStore
                        .getVerifyPin(appContext))) {
                    // The entry is compared as a string against the stored String.valueOf(pin), so
                    // it must match the digits exactly.
                    if (str.toString().equals(
                            PreferenceStore.getVerifyPin(appContext))) {
                        pinVerified = true;

                    } else {
                        pinVerified = false;
                        pinEntry.setError(true);
                        // clear the wrong pin after a second
                        pinEntry.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pinEntry.setText(null);
                            }
                        }, 1000);
                    }
                } else {
                    pinVerified = false;
                    pinEntry.setError(true);
                    // clear the wrong pin after a second
                    pinEntry.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pinEntry.setText(null);
                        }
                    }, 1000);
                }
            }
        });

        // will resend the pin
        smsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                flowStep = resendStep;
                startVerifyTask();

            }
        });

        // will validate entered pin
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the PIN is wrong, nothing is started and only a toast appears.
                if (pinVerified) {
                    VBlockerUtils.hideKeyboard(appContext, pinEntry);
                    // The verified flag is saved before any server work, so it stays set even if
                    // VerifyTask later fails.
                    PreferenceStore.setVerifiedUser(appContext, true);
                    VBlockerUtils.showToast(appContext,
                            getString(R.string.pin_success));

                    // A screenFlow of 1 runs verifyStep. Otherwise a user without a server id runs
                    // registerStep, and one that already has a server id returns RESULT_OK at once
                    // with no data attached.
                    if (1 == screenFlow) {
                        // send update to server
                        flowStep = verifyStep;
                        startVerifyTask();
                    } else {
                        // if new user then register, otherwise return the
                        // result
                        if (TextUtils.isEmpty(user.getServerId())) {
                            flowStep = registerStep;
                            startVerifyTask();
                        } else {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    VBlockerUtils.showToast(appContext,
                            getString(R.string.invalid_code));
                }
            }
        });
    }

    /**
     * Only back_view is handled; any other view id does nothing.
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_view: {
                finish();
                break;
            }
        }
    }

    private void bindViews() {
        smsPinTextView = ((TextView) findViewById(R.id.sms_pin_textview));
        nextButton = (FancyButton) findViewById(R.id.next_button);
        smsMessageTextView = ((TextView) findViewById(R.id.sms_message_textview));
        messageTextView = ((TextView) findViewById(R.id.message_textview));
        smsMessageView = (LinearLayout) findViewById(R.id.sms_message_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        smsView = (RelativeLayout) findViewById(R.id.sms_view);
        callView = (RelativeLayout) findViewById(R.id.call_view);

    }

    /**
     * The root layout is looked up only once; later calls reuse it. The background color comes
     * from ThemeManager, and the action bar is styled afterwards.
     */
    private void applyRootBackground() {
        if (rootView == null) {
            rootView = (LinearLayout) findViewById(R.id.rootview);
        }
        rootView.setBackgroundColor(ThemeManager.getInstance()
                .getScreenBackgroundColor(appContext, -1));

        setupActionBar();
    }

    /**
     * Any exception from these action bar calls is caught and ignored, so a missing action bar
     * leaves the screen unstyled rather than stopping it. The title is the stored user number,
     * wrapped in an HTML font tag to make it white.
     */
    private void setupActionBar() {
        try {
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ThemeManager.getInstance()
                            .getActionBarColor(appContext, -1)));
            getSupportActionBar().setTitle(Html.fromHtml("<font color='"
                    + "#ffffff" + "'>"
                    + PreferenceStore.getUserNum(appContext) + " </font>"));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verify_user_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home only finishes, so the RESULT_CANCELED set in onCreate is what the caller receives.
     * How-to-use opens the web view only when a network is connected, and shows a toast otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }

            case R.id.how_to_use: {
                if (VBlockerUtils.isNetworkConnected(appContext)) {
                    Intent intent = new Intent(appContext, WebViewActivity.class);
                    intent.putExtra("webview_url", AppConstants.HOW_TO_USE_URL);
                    intent.putExtra("webview_title", getString(R.string.how_to_use));

                    startActivity(intent);
                } else {
                    VBlockerUtils.showToast(appContext, getString(R.string.no_internet_error_msg));
                }
                result = true;
                break;

            }
            case R.id.contact_support: {

                Intent intent = new Intent(appContext, FeedBackActivity.class);
                intent.putExtra("contact_support",
                        getString(R.string.contact_support_subject));

                startActivity(intent);
                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Any running task is cancelled and dropped before a fresh instance is created, so at most one
     * task is tracked and later cancelled by onDestroy.
     */
    private void startVerifyTask() {
        if (verifyTask != null) {
            verifyTask.cancel2(true);
            verifyTask = null;
        }

        verifyTask = new VerifyTask();
        verifyTask.execute2();
    }

    /**
     * Acts only when a PIN message has been stored. It leaves loading mode and shows that message
     * next to the PIN this screen generated and stored, not one parsed from the message.
     */
    private void showReceivedPin() {
        if (!TextUtils.isEmpty(PreferenceStore.getPinMessage(appContext))) {
            setLoading(false);
            smsMessageTextView.setText(PreferenceStore.getPinMessage(
                    appContext));
            smsPinTextView.setText(PreferenceStore.getVerifyPin(appContext));
        }
    }

    /**
     * Two exclusive states. Loading shows the spinner and waiting text with the message view
     * hidden; not loading shows the message view and hides the other two.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            smsMessageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            smsMessageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            messageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Depending on flowStep checks the user on the server and saves it
     * locally, or resends the pin.
     */
    public class VerifyTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * succeeded starts true, so resendStep, which never assigns it, returns true. failed is
         * set only by an exception, and it makes onPostExecute2 show an error and stop.
         */
        boolean succeeded = true;
        boolean failed = false;

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // The spinner shows for every step; onPostExecute2 hides it.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground2(Void... params) {
            try {
                // verifyStep and registerStep do the same server lookup and field merge. The only
                // difference is that verify inserts the user locally, while register updates the
                // existing local row.
                switch (flowStep) {
                    case verifyStep: {
                        // Without a network the user is still saved locally and the sync-needed
                        // flag is set. serverUser stays as it was, null on a first run, so
                        // onPostExecute2 then takes the new-user branch, since it checks failed
                        // rather than the returned value.
                        succeeded = VBlockerUtils
                                .isNetworkConnected(BlockerApplication
                                        .getAppContext());

                        if (succeeded) {
                            // check for user in server
                            serverUser = UserServerSync.getInstance()
                                    .getUserFromServer(appContext,
                                            user.getMobileNumber(), user.getCountryCode());

                            // When found, the server copy's profile fields overwrite the local
                            // user's, and its user type is also written to preferences.
                            if (serverUser != null) {

                                user.setFirstName(serverUser.getFirstName());
                                user.setLastName(serverUser.getLastName());
                                user.setEmail(serverUser.getEmail());
                                user.setServerId(serverUser.getServerId());

                                user.setUserType(serverUser.getUserType());
                                user.setGender(serverUser.getGender());
                                user.setBirthDate(serverUser.getBirthDate());
                                user.setStatus(serverUser.getStatus());
                                // update in preference
                                PreferenceStore.setUserBatch(appContext, user.getUserType());
                                user.setLastModified(DateUtil.getCurrentTimestamp());
                                // An empty saved path means no local image file was produced, so
                                // the server's photo value is kept unchanged instead.
                                String savedImgPath = VBlockerUtils
                                        .downloadImageToSdCard(serverUser
                                                .getPhotoBlob());
                                if (!TextUtils.isEmpty(savedImgPath)) {
                                    user.setPhotoBlob(savedImgPath);
                                } else {
                                    user.setPhotoBlob(serverUser.getPhotoBlob());
                                }

                                // insert user to local database
                                UserStore.insertUser(appContext, user);

                            } else {
                                user.setLastModified(DateUtil.getCurrentTimestamp());
                                // insert user to local database
                                UserStore.insertUser(appContext, user);
                            }

                        } else {
                            // mark that a server sync is needed later
                            PreferenceStore.setUserSerToLocSyncNeeded(appContext,
                                    true);
                            user.setLastModified(DateUtil.getCurrentTimestamp());
                            // insert user to local database
                            UserStore.insertUser(appContext, user);
                        }

                        break;
                    }
                    // The new PIN replaces the stored one, so the code from an earlier SMS stops
                    // matching. onPostExecute2 has no resend case, so only the spinner is hidden
                    // afterwards.
                    case resendStep: {
                        int pin = VBlockerUtils.generateRandomId();
                        if (pin > 0) {
                            PreferenceStore.setVerifyPin(appContext,
                                    String.valueOf(pin));

                            String message = String
                                    .format(getString(R.string.pin_verify_message),getString(R.string.app_name));
                            message += String.valueOf(pin);
                            // send pin to number
                            DebugLog.log("TASK_RESEND_SMS NUM->" + user.getSmsNumber());
                            // This resend goes through VBlockerUtils.sendSms, not this class's
                            // sendSms, so the sent and delivered receivers above are not
                            // registered again here.
                            VBlockerUtils.sendSms(appContext, user.getSmsNumber(), message);
                        }
                        break;
                    }
                    case registerStep: {

                        succeeded = VBlockerUtils
                                .isNetworkConnected(BlockerApplication
                                        .getAppContext());
                        if (succeeded) {

                            // check for user in server
                            serverUser = UserServerSync.getInstance()
                                    .getUserFromServer(appContext,
                                            user.getMobileNumber(), user.getCountryCode());

                            if (serverUser != null) {
                                user.setFirstName(serverUser.getFirstName());
                                user.setLastName(serverUser.getLastName());
                                user.setEmail(serverUser.getEmail());
                                user.setServerId(serverUser.getServerId());
                                user.setUserType(serverUser.getUserType());
                                user.setGender(serverUser.getGender());
                                user.setBirthDate(serverUser.getBirthDate());
                                user.setStatus(serverUser.getStatus());
                                // update in preference
                                PreferenceStore.setUserBatch(appContext, user.getUserType());

                                user.setLastModified(DateUtil.getCurrentTimestamp());
                                String savedImgPath = VBlockerUtils
                                        .downloadImageToSdCard(serverUser
                                                .getPhotoBlob());

                                if (!TextUtils.isEmpty(savedImgPath)) {
                                    user.setPhotoBlob(savedImgPath);
                                } else {
                                    user.setPhotoBlob(serverUser.getPhotoBlob());
                                }

                                // UPDATE user to local database
                                DebugLog.log("TASK_NEW_REGISTRATION mServerUser user");
                                // Register updates the existing local row, unlike verifyStep,
                                // which inserts a new one.
                                UserStore.updateUser(appContext, user);
                            } else {
                                DebugLog.log("TASK_NEW_REGISTRATION mServerUser null");
                                user.setLastModified(DateUtil.getCurrentTimestamp());
                                // UPDATE user to local database
                                UserStore.updateUser(appContext, user);
                            }

                        } else {
                            // mark that a server sync is needed later
                            PreferenceStore.setUserSerToLocSyncNeeded(appContext,
                                    true);
                            user.setLastModified(DateUtil.getCurrentTimestamp());
                            // UPDATE user to local database
                            UserStore.updateUser(appContext, user);
                        }

                        break;
                    }
                }

            } catch (Exception e) {
                // Any exception in any step is treated as a failure; what was already written
                // locally before the throw is not undone.
                succeeded = false;
                failed = true;
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // A null appContext means onDestroy has run, and then the result is dropped without
            // touching any views.
            if (appContext != null) {
                super.onPostExecute2(result);
                progressBar.setVisibility(View.GONE);
                // On failure only a toast appears; the screen stays open with its result
                // unchanged.
                if (failed) {
                    VBlockerUtils.showToast(appContext, getString(R.string.error));
                    return;
                }
                switch (flowStep) {
                    case verifyStep: {
                        // save in preference
                        PreferenceStore.setUserCountryCode(appContext, user.getCountryCode());
                        PreferenceStore.setUserCountryLocale(appContext,
                                CountryMap.getCountryLocale(user.getCountryName()));
                        PreferenceStore.setUserNum(appContext,
                                user.getCountryCode() + user.getMobileNumber());

                        // An existing server user gets a toast and the splash screen. A new user
                        // is sent to the server with addUser and opened in sign-up with the user
                        // attached. Both paths then finish with RESULT_OK.
                        if (serverUser != null) {
                            // server user
                            VBlockerUtils.showToast(appContext,
                                    getString(R.string.alredy_user_msg));
                            Intent intent = new Intent(appContext,
                                    SplashActivity.class);
                            startActivity(intent);
                        } else {
                            // new user
                            Intent intent = new Intent(appContext,
                                    UserSignUpActivity.class);
                            intent.putExtra("user_item",
                                    user);
                            TrackerManager.getInstance().trackScreen(appContext,
                                    "Start up - Phone Next");
                            user.setLastModified(DateUtil.getCurrentTimestamp());
                            UserServerSync.getInstance().addUser(

                                    BlockerApplication.getAppContext(), user);
                            startActivity(intent);
                        }
                        setResult(RESULT_OK);
                        finish();
                        break;
                    }
                    case registerStep: {
                        // save in preference

                        PreferenceStore.setUserCountryCode(appContext,
                                user.getCountryCode());
                        PreferenceStore.setUserCountryLocale(appContext,
                                CountryMap.getCountryLocale(user.getCountryName()));
                        PreferenceStore.setUserNum(appContext,
                                user.getCountryCode() + user.getMobileNumber());

                        // New users are added to the server here, and existing ones only see a
                        // toast. Either way the caller receives the merged user under
                        // user_item_result.
                        if (serverUser != null) {
                            // server user
                            VBlockerUtils.showToast(appContext,
                                    getString(R.string.alredy_user_msg));

                        } else {
                            // new user
                            DebugLog.log("TASK_NEW_REGISTRATION addUser to server");
                            user.setLastModified(DateUtil.getCurrentTimestamp());
                            UserServerSync.getInstance().addUser(

                                    BlockerApplication.getAppContext(), user);
                        }
                        setResult(
                                RESULT_OK,
                                new Intent().putExtra(
                                        "user_item_result",
                                        user));
                        finish();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the custom show-verify-message action. It fills in the stored message and
     * PIN, then focuses the PIN field and opens the keyboard.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("vblocker.intent.action.SHOW_VERIFY_MESSAGE")) {
                showReceivedPin();
                pinEntry.requestFocus();
                VBlockerUtils.showKeyboard(appContext, pinEntry);
            }
        }
    }

    /**
     * Registered on the activity in onCreate and removed through unregisterActionReceiver in
     * onDestroy.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("vblocker.intent.action.SHOW_VERIFY_MESSAGE");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Clearing the field after unregistering turns a second call into a no-op.
     */
    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            appContext.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    /**
     * The receiver is unregistered and any running task cancelled before the view references are
     * dropped. appContext is cleared last, which pending callbacks check to know the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (appContext != null) {
            unregisterActionReceiver();
            if (verifyTask != null) {
                verifyTask.cancel2(true);
                verifyTask = null;
            }
            smsPinTextView = null;
            messageTextView = null;
            smsMessageView = null;
            progressBar = null;
            pinEntry = null;
            smsView = null;
            callView = null;
            rootView = null;
            appContext = null;
            super.onDestroy();
        }
    }
}
