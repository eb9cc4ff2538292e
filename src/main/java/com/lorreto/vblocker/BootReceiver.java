/*
 * Restarts blocking after the device boots or reboots. It starts BlockageService when the saved
 * service status is on, and schedules the daily spam list update again when auto update is
 * enabled. User-present broadcasts are matched but do nothing.
 */
package com.lorreto.vblocker;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class BootReceiver extends BroadcastReceiver {
    private String pendingAction = "";
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("VB BootReceiver-->" + intent.getAction());
        this.context = context;

        if ((intent != null && context != null) && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_REBOOT))) {
            if (PreferenceStore.isServiceStatus(context)) {
                context.startService(new Intent(context, BlockageService.class));
            }
            try {
                if (PreferenceStore.isAutoSpamUpdate(context)) {
                    // The interval is AlarmManager.INTERVAL_DAY. Any scheduling exception is
                    // swallowed, so the service start above is not affected.
                    VBlockerUtils.scheduleSpamAutoUpdate(context, AlarmManager.INTERVAL_DAY);
                }
            } catch (Exception e) {
            }

        } else if ((intent != null && context != null) && (intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
        }
    }
}
