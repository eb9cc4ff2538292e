/*
 * Decides where the app goes at launch. First it checks whether a mandatory update must block
 * startup. It then updates first-run and timer flags in PreferenceStore and starts sponsor ads if
 * enabled. Finally it either shows a splash for two seconds or routes straight on.
 * launchNextScreen sends the user to UpdatesActivity, to PasswordActivity (request 502) or to
 * HomeActivity, and passes the sms_activity extra along. While the force-update dialog is showing,
 * onCreate skips the splash path, and the dialog's Later button resumes it through
 * showSplashOrProceed.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.NotificationHelper;
import com.lorreto.vblocker.billing.SponsorAdManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class SplashActivity extends Activity {

    /**
     * Holds this activity until onDestroy nulls it; the delayed and posted callbacks test it to
     * tell that the activity is gone.
     */
    private Context context;
    private TextView versionView;

    /**
     * Kept only so onDestroy can drop the reference; the dialog itself closes through its own
     * buttons or by being cancelled.
     */
    private AlertDialog forceUpdateDialog;
    /**
     * Read from the launching intent in launchNextScreen and copied onto the HomeActivity intent,
     * also when the password screen returns in onActivityResult.
     */
    private boolean openedFromSms;

    /**
     * Receives the message queued by showVersion and routes onward; the context check drops a
     * message that arrives after onDestroy.
     */
    private Handler splashHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (context != null) {
                launchNextScreen();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        TrackerManager.getInstance().trackScreen(context, "Splash screen launched");

        Bundle bundle = getIntent().getExtras();

        // A caller can force the mandatory check with the for_force_update extra; the final value
        // also decides whether the splash path runs at the end of onCreate.
        boolean forceUpdate = false;
        if (bundle != null) {
            forceUpdate = bundle.getBoolean("for_force_update");
        }

        // Example: a stored mandatory version of 42 with installed version 40 gives 42 > 40, so
        // the dialog is shown and startup waits on it. An installed 42 or later clears the stored
        // request and continues normally.
        if (forceUpdate || (PreferenceStore.isUpdateNow(context) && PreferenceStore.getMandetary(context) != 0)) {
            int versionCode = VBlockerUtils.getAppVersionCode(context);
            // Any pending update notification is removed before deciding, because this screen now
            // handles the update.
            NotificationHelper.cancelUpdateNotification(context);

            if (PreferenceStore.getMandetary(context) > versionCode) {
                forceUpdate = true;
                showForceUpdateDialog(context);
            } else {
                // The installed build already meets the mandatory version, so the stored
                // update-now request and any scheduled force update are cleared.
                PreferenceStore.setUpdateNow(context, false);
                VBlockerUtils.cancelForceUpdate(context);
                forceUpdate = false;
            }
        }

        // Both premium helpers read the first-user flags, so they must run before the block below
        // clears those flags.
        markPremiumActivated();

        resetPremiumState();

        // The first launch only records the install time that the rating timer measures from;
        // later launches run the timer checks instead.
        if (PreferenceStore.isFirstUser(context) || PreferenceStore.isSpamFirstTym(context)) {
            PreferenceStore.setFirstUser(context, false);
            PreferenceStore.setSpamFirstTym(context, false);
            PreferenceStore.setInstallTime(context, System.currentTimeMillis());
        } else {
            runExpiryCheck();
        }

        // Sponsor ads start only when fetching is enabled and a network connection exists at this
        // moment; otherwise nothing retries here.
        if (PreferenceStore.isAdsFetch(context)) {
            if(VBlockerUtils.isNetworkConnected(context)){
                DebugLog.log("pushAddAdsSpot");
                SponsorAdManager.init(context);
            }
        }

        // With the dialog up, navigation waits for the dialog's buttons instead.
        if (!forceUpdate) {
            showSplashOrProceed();
        }
    }

    /**
     * The worker thread only posts checkExpiryTimes back to the UI thread, so the preference work
     * itself runs on the main thread; the context check skips it if the activity was destroyed
     * meanwhile.
     */
    private void runExpiryCheck() {
        Thread thread = new Thread() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (context != null) {
                            checkExpiryTimes();
                        }
                    }
                });
            }

        };

        thread.start();
    }

    private void checkExpiryTimes() {
        // The application context keeps these preference writes independent of this activity's
        // lifetime.
        Context appContext = BlockerApplication.getAppContext();

        if (!PreferenceStore.isRatingAsked(appContext)) {
            long installTime = PreferenceStore.getInstallTime(appContext);
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - installTime;
            // 86400000 ms is 24 hours: installed at T, a launch at T plus 25 hours sets the rating
            // flag and one at T plus 23 hours does not.
            if (diff > 86400000L) {
                PreferenceStore.setRatingShow(appContext, true);
            }
        }

        // Zero means no pending later choice. Once 24 hours pass, the time is reset to zero and
        // the strategic dialog flag is set, so this fires once per stored time.
        if (PreferenceStore.getManLater(appContext) != 0) {
            long subscriptionLaterTime = PreferenceStore.getManLater(appContext);
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - subscriptionLaterTime;
            if (diff > 86400000L) {
                PreferenceStore.setManLater(appContext, 0L);
                PreferenceStore.setStrategicDialog(appContext, true);
            }
        }

        // Send a tracking hit at most every 6 hours
        if (PreferenceStore.isGoogleAnalyticOn(appContext) && PreferenceStore.getGanaTime(appContext) != 0) {
            // 21600000 ms is 6 hours. The stored time moves to now before the hit is sent, so the
            // next hit waits another 6 hours; a stored time of zero skips the block.
            long ganaTime = PreferenceStore.getGanaTime(appContext);
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - ganaTime;

            if (diff > 21600000L) {
                PreferenceStore.setGanaTime(appContext, currentTime);
                TrackerManager.getInstance().sendTrackingHit(appContext, PreferenceStore.isGoogleAnalyticOn(appContext));
            }
        }
    }

    /**
     * Called from onCreate and from the dialog's Later button. Both branches initialise
     * BlockingManager: the splash branch does it in showVersion before the delay, the other just
     * before routing.
     */
    private void showSplashOrProceed() {
        boolean showSplash = PreferenceStore.isSplashScreenShow(context);
        if (showSplash) {
            setContentView(R.layout.splash_layout);
            showVersion();
        } else {
            BlockingManager.getInstance().initialize(context);
            launchNextScreen();
        }
    }

    /**
     * Adds the SMS shortcut on a first run when pro is enabled; this relies on onCreate not having
     * cleared the first-user flags yet.
     */
    private void resetPremiumState() {
        if (BlockerApplication.isProEnabled() && (PreferenceStore.isFirstUser(context) || PreferenceStore.isSpamFirstTym(context))) {
            VBlockerUtils.addSmsShortcut(context);
        }
    }

    /**
     * A first-time user without pro starts with SMS blocking switched on.
     */
    private void markPremiumActivated() {
        if (PreferenceStore.isFirstUser(context) && !BlockerApplication.isProEnabled()) {
            PreferenceStore.setSmsBlockingOn(context, true);
        }
    }

    private void showVersion() {

        BlockingManager.getInstance().initialize(context);

        versionView = (TextView) findViewById(R.id.version_code_textview);

        try {
            // If the package lookup fails, only the trace is printed and the version text stays as
            // laid out; the delayed launch below still runs.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String versionName = pInfo.versionName;

            versionName = getString(R.string.version) + " " + versionName;

            versionView.setText(versionName);

        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        // Message 1 is the one onDestroy removes; after 2000 ms the handler calls
        // launchNextScreen.
        splashHandler.sendEmptyMessageDelayed(1, 2000L);
    }

    private void launchNextScreen() {

        // Non-phone devices get a toast and this screen closes. On phones, a pending app update
        // comes first, then first-run users go home, then premium users with a password go through
        // PasswordActivity, and everyone else goes home.
        if (VBlockerUtils.isPhoneDevice(context)) {

            // Failures reading the extras are swallowed, leaving openedFromSms unchanged.
            try {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    openedFromSms = bundle.getBoolean("sms_activity", false);
                }
            } catch (Exception ex) {
                /*Do nothing*/
            }

            if (PreferenceStore.isAppUpdate(context)) {
                Intent intent = new Intent(context, UpdatesActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (PreferenceStore.isFirstUser(context)) {
                    Intent intent = new Intent(context, HomeActivity.class);
                    if (openedFromSms) {
                        intent.putExtra("sms_activity", true);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    if (PreferenceStore.isPremium1Purchased(context)) {
                        // Only the password route keeps this activity open, because
                        // onActivityResult must continue to HomeActivity afterwards.
                        boolean isPasswordEnable = PreferenceStore.isPasswordEnabled(context) && PreferenceStore.isPasswordSet(context);
                        if (isPasswordEnable) {
                            Intent intent = new Intent(context, PasswordActivity.class);
                            intent.putExtra("type", 4);
                            startActivityForResult(intent, 502);
                        } else {
                            Intent intent = new Intent(context, HomeActivity.class);
                            if (openedFromSms) {
                                intent.putExtra("sms_activity", true);
                            }
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(context, HomeActivity.class);
                        if (openedFromSms) {
                            intent.putExtra("sms_activity", true);
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            }
        } else {
            VBlockerUtils.showToast(context, getString(R.string.telephony_not_supported));
            finish();
        }

        // Runs after every branch, including the non-phone toast.
        PreferenceStore.setFirstUser(BlockerApplication.getAppContext(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than OK closes this screen. An OK result for request 502 continues to
        // HomeActivity with the sms extra.
        if (Activity.RESULT_OK == resultCode) {
            if (502 == requestCode) {
                Intent data = new Intent(context, HomeActivity.class);
                if (openedFromSms) {
                    data.putExtra("sms_activity", true);
                }
                startActivity(data);
                finish();
            }
        } else {
            finish();
        }
    }

    public void showForceUpdateDialog(final Context context) {

        // A positive update-now code means the update can be postponed: the message includes that
        // code and a Later button is added. Otherwise only Update now is offered. Cancelling the
        // dialog closes the activity. Exceptions while building or showing the dialog are only
        // printed.
        forceUpdateDialog = null;

        try {
            Context dialogContext = context;

            // API 11 and later use the Holo light dialog theme; older versions use the plain light
            // theme.
            if (Build.VERSION.SDK_INT >= 11) {
                dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            } else {
                dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
            }

            String message = "";
            // The parameter shadows the field, so this.context names the field explicitly.
            if (PreferenceStore.getUpdateNowCode(this.context) > 0) {
                message = String.format(getString(R.string.force_updates_msg), PreferenceStore.getUpdateNowCode(this.context));
            } else {
                message = getString(R.string.force_updates_msg_now);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
            builder.setMessage(message).setTitle(context.getResources().getString(R.string.force_update_available));
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });

            if (PreferenceStore.getUpdateNowCode(this.context) > 0) {
                builder.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Later clears the update-now flag, records when the update was postponed,
                        // and resumes the normal startup path.
                        PreferenceStore.setUpdateNow(context, false);
                        PreferenceStore.setForceTime(SplashActivity.this.context, System.currentTimeMillis());

                        dialog.dismiss();

                        showSplashOrProceed();
                    }
                });

                builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Update now keeps the flag set, so the next launch checks again; it then
                        // opens the store listing and closes this screen.
                        PreferenceStore.setUpdateNow(context, true);
                        VBlockerUtils.openPlayStoreListing(SplashActivity.this.context);

                        dialog.dismiss();
                        finish();
                    }
                });
            } else {
                builder.setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        PreferenceStore.setUpdateNow(context, true);
                        VBlockerUtils.openPlayStoreListing(SplashActivity.this.context);

                        dialog.dismiss();
                        finish();
                    }
                });
            }

            forceUpdateDialog = builder.create();
            forceUpdateDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed so a queued launch cannot run after destruction; the
        // references are then dropped.
        if (context != null) {
            if (splashHandler != null) {
                splashHandler.removeMessages(1);
                splashHandler.removeMessages(2);
                splashHandler = null;
            }
            forceUpdateDialog = null;
            versionView = null;
            context = null;
            super.onDestroy();
        }
    }
}
