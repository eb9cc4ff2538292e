/*
 * The constructor records the previously installed default handler before replacing it, so that
 * handler still receives each crash after this one has done its work. On a crash, sendCrashReport
 * builds one text report from the exception, its direct cause, device fields and fixed app version
 * strings. It hands that report to FirebaseCrash wrapped in a new Exception. Any failure while
 * reporting is caught so the restart still runs, and restartApp then arms a one-shot relaunch
 * alarm before forwarding the exception and exiting.
 */
package com.lorreto.vblocker.util2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.google.firebase.crash.FirebaseCrash;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.activity.SplashActivity;

/**
 * Installs itself as the process-wide handler for uncaught exceptions, sends a crash report, then
 * schedules a relaunch of SplashActivity, hands the exception to the previous handler and exits the
 * process.
 */
public class CrashHandler {
    private Context context;
    /**
     * This is the handler that was installed before this one. It still gets each crash, after the
     * relaunch alarm is set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Class activityClass;
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            try {

                // Errors while building or sending the report are swallowed so they cannot stop
                // the restart below.
                CrashHandler.sendCrashReport(exception);

            } catch (Exception e) {
                e.printStackTrace();
            }

            restartApp(thread, exception);
        }
    };

    /**
     * Creating an instance installs its handler at once. A second instance would record this one
     * as its previous handler and chain in front of it.
     */
    public CrashHandler(Context appContext, Class cls) {
        this.activityClass = cls;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        this.context = appContext;
    }

    public static void sendCrashReport(Throwable ex) {
        StackTraceElement[] stacktrace = ex.getStackTrace();
        // Frames are separated by a single dash rather than a newline, so they run together in the
        // report text. Only the section headers add line breaks.
        StringBuffer report = new StringBuffer(ex.toString());
        String lineSeparator = "-";
        report.append(lineSeparator);
        report.append("-- Stack trace--\n\n");

        for (int i = 0; i < stacktrace.length; i++) {
            report.append("    ");
            report.append(stacktrace[i].toString());
            report.append(lineSeparator);
        }

        // Append the cause and its stack trace, if any
        report.append(lineSeparator);
        report.append("-- Cause --\n\n");
        // Only the first level of cause is included, and deeper causes are not walked.
        Throwable cause = ex.getCause();
        if (cause != null) {
            report.append(cause.toString());
            report.append(lineSeparator);
            StackTraceElement[] trace = cause.getStackTrace();

            for (int i = 0; i < trace.length; i++) {
                report.append("    ");
                report.append(trace[i].toString());
                report.append(lineSeparator);
            }
        }

        report.append(lineSeparator);
        report.append("-- App Name--\n\n");
        report.append("com.lorreto.vblocker");
        report.append("-- Device Info--\n\n");
        report.append("Brand: ");
        report.append(Build.BRAND);
        report.append("\n\n");
        report.append("Device: ");
        report.append(Build.DEVICE);
        report.append("\n\n");
        report.append("Model: ");
        report.append(Build.MODEL);
        report.append("\n\n");
        report.append("Id: ");
        report.append(Build.ID);
        report.append("\n\n");
        report.append("Product: ");
        report.append(Build.PRODUCT);
        report.append("\n\n");
        report.append("-- Firmware ---\n\n");
        report.append("SDK: ");
        report.append(Build.VERSION.SDK);
        report.append("\n\n");
        report.append("OS Version: ");
        report.append(Build.VERSION.RELEASE);
        report.append("\n\n");
        report.append("App Version: ");

        report.append("28");
        report.append("\n\n");

        report.append("App Version name: ");

        report.append("3.0.5");
        report.append("\n\n");
        // When the application context is not yet available, nothing is sent, but the restart
        // still happens.
        if (BlockerApplication.getAppContext() != null) {
            com.google.firebase.a_2.a(BlockerApplication.getAppContext());
            FirebaseCrash.report(new Exception(report.toString()));
        }

    }

    private void restartApp(Thread thread, Throwable exception) {

        try {

            Intent restartIntent = new Intent(context, SplashActivity.class);
            if (restartIntent != null) {
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ONE_SHOT lets the pending intent fire only once, so one crash schedules at
                // most one relaunch.
                PendingIntent intent = PendingIntent.getActivity(context, 192837, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The alarm must be set before the process ends, since the alarm lives in the
                // system service and survives this process. It fires two seconds from now.
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, intent);
                defaultHandler.uncaughtException(thread, exception);
                // Exit status 0 ends the process if the previous handler returns, and the alarm
                // left with the system starts the app again.
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
