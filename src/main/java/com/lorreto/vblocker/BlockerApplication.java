/*
 * Sets up process-wide state when the app starts and exposes it through static getters. onCreate
 * stores the application context first, because every later step reads it through the static
 * field: the cipher, the store URL, the unknown string, startupTask, the background task and the
 * locale settings. startupTask then runs telephony, cache, settings, ads, the password lock, the
 * sender component, the blocking service and billing setup in that order. The static language
 * field is filled by detectLanguage, updated on each configuration change and saved to
 * PreferenceStore.
 */
package com.lorreto.vblocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lorreto.vblocker.activity.PasswordActivity;
import com.lorreto.vblocker.activity.SplashActivity;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.util2.CrashHandler;
import com.lorreto.vblocker.defaultsms.activity.SenderActivity;
import com.lorreto.vblocker.theme.StringCipher;
import com.lorreto.vblocker.util.CacheStore;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.Locale;

public class BlockerApplication extends MultiDexApplication {

    /**
     * Set first in onCreate, and read by the static getters and by startupTask, so any caller that
     * runs before onCreate gets null.
     */
    private static Context appContext;
    private static String unknownString;
    private static StringCipher sessionManager;
    public static String language;
    private static boolean paused;
    private static boolean proEnabled;
    private static String playStoreUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        setAppContext(getApplicationContext());
        // Pro mode here depends only on what isKitKatOrHigher reports about the platform, not on
        // purchase state.
        proEnabled = VBlockerUtils.isKitKatOrHigher();

        sessionManager = new StringCipher(appContext);
        // Built once from the package name so that getPlayStoreUrl needs no context later.
        playStoreUrl = "http://play.google.com/store/apps/details?id=" + appContext.getPackageName();
        unknownString = appContext.getResources().getString(R.string.unknown);

        detectLanguage();
        // run() is called directly, so all startup work runs synchronously on the main thread
        // before onCreate continues.
        startupTask.run();

        // The background task is started only when isNetworkConnected reports a connection.
        if (VBlockerUtils.isNetworkConnected(appContext)) {
            new BackgroundTask().execute();
        }
        initAnalytics();
        // Applies the language saved in PreferenceStore to the locale configuration; any exception
        // is swallowed so startup cannot fail at this step.
        applyStoredSettings();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    private void applyStoredSettings() {
        try {
            if (appContext != null) {
                VBlockerUtils.updateLocaleConfig(appContext, PreferenceStore.getLanguage(appContext));
            }
        } catch (Exception ex) {
        }
    }

    private void initAnalytics() {
        try {
            // ANR errors are sent through CrashHandler.sendCrashReport. Each setup block catches
            // its own exceptions, so a failure in one does not stop the other.
            new com.github.anrwatchdog.ANRWatchDog().setANRListener(new com.github.anrwatchdog.ANRWatchDog.ANRListener() {
                @Override
                public void onAppNotResponding(com.github.anrwatchdog.ANRError throwable) {
                    CrashHandler.sendCrashReport(throwable);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Created only for its side effects, and the instance is not kept. SplashActivity is
            // the activity class handed to the handler.
            new CrashHandler(getApplicationContext(), SplashActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void detectLanguage() {
        try {
            // If reading the resource configuration throws, the JVM default locale is used
            // instead.
            language = getResources().getConfiguration().locale.getLanguage();
        } catch (Exception ex) {
            language = Locale.getDefault().getLanguage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new code is saved only when it is non-empty and appContext has already been set by
        // onCreate.
        language = newConfig.locale.getLanguage();
        if (appContext != null && !TextUtils.isEmpty(language)) {
            PreferenceStore.setLanguage(appContext, language);
        }
    }

    /**
     * Returns "en" when language is null or empty.
     */
    public static String getLanguage2() {
        return !TextUtils.isEmpty(language) ? language : "en";
    }

    /**
     * The order matters: settings load after the cache task runs. The service starts only if it is
     * not already running and the saved service status is on. Billing is set up only when the user
     * is not premium.
     */
    Runnable startupTask = new Runnable() {
        @Override
        public void run() {
            CallSmsBlocker.getInstance().initTelephony(appContext);
            CacheStore.getInstance().runCacheTask(appContext, 1);
            CallSmsBlocker.getInstance().loadSettings(appContext);

            new AdViewHelper(appContext);
            initPasswordLock();
            updateSenderComponent();

            // The service name is the package name plus the simple class name, for example
            // com.lorreto.vblocker.BlockageService. This matches because BlockageService sits in
            // the root package.
            if (!VBlockerUtils.isServiceRunning(appContext, appContext.getPackageName() + "." + BlockageService.class.getSimpleName())) {
                if (PreferenceStore.isServiceStatus(appContext)) {
                    appContext.startService(new Intent(appContext, BlockageService.class));
                }
            }
            if (!PreferenceStore.isPremiumPro(appContext)) {
                BillingManager.getInstance().init(appContext);
            }
        }
    };


    /**
     * Runs {@link #syncInBackground()} off the main thread.
     */
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            syncInBackground();
            return null;
        }
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    private void syncInBackground() {
    }

    private void release() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        release();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        release();
    }

    // Enables the sender activity only when the content provider answers and an SmsManager exists
    private void updateSenderComponent() {
        // Defaults to true when the activate_sender preference has never been written.
        boolean isActive = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("activate_sender", true);
        int state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (isActive) {
            try {
                // The query only checks whether the provider answers; "_id LIMIT 1" keeps the
                // result to one row at most.
                Cursor cursor = getContentResolver().query(SenderActivity.CONTENT_URI, new String[]{"_id"}, null, null, "_id LIMIT 1");
                // Enabled is assumed once the query returns, then set back to disabled if the
                // cursor is null or no SmsManager is available.
                state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                if (cursor == null) {
                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                } else if (SmsManager.getDefault() == null) {
                    state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (IllegalArgumentException e) {
            } catch (SQLiteException e2) {
            }
        }
        // State is still disabled here when the preference is off or the query threw, because the
        // assignment to enabled comes after the query. DONT_KILL_APP keeps the running process
        // alive while the component state changes.
        ComponentName componentName = new ComponentName(appContext, SenderActivity.class);
        getPackageManager().setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }

    public static String getUnknownString() {
        return unknownString;
    }

    public static boolean isProEnabled() {
        return proEnabled;
    }

    public static String getPlayStoreUrl() {
        return playStoreUrl;
    }

    private static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static StringCipher getSessionManager() {
        return sessionManager;
    }

    private void initPasswordLock() {
        // Hands the application context, PasswordActivity and the security_lock drawable to the
        // lollipin manager that drives the app lock.
        com.github.orangegangsters.lollipin.lib.managers.c appLockManager = com.github.orangegangsters.lollipin.lib.managers.c.a();
        appLockManager.a(appContext, PasswordActivity.class);
        appLockManager.b().a(R.drawable.security_lock);
    }
}
