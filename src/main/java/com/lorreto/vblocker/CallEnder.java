/*
 * Keeps one process-wide instance bound to a context and ends the current call with whichever API
 * the running Android version offers. Every error path collapses into a false result.
 */
package com.lorreto.vblocker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Ends the ringing call: through TelecomManager from Android 9 (ANSWER_PHONE_CALLS), below that
 * through the hidden ITelephony that TelephonyManager.getITelephony returns.
 */
public class CallEnder {
    /**
     * Created lazily by getInstance; later calls get this same instance back whatever context they
     * pass.
     */
    private static CallEnder instance;
    private final Context context;

    private CallEnder(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CallEnder getInstance(Context context) {
        if (instance == null) {
            instance = new CallEnder(context);
        }
        return instance;
    }

    /**
     * Returns whether the call was ended; any failure gives false.
     */
    @SuppressLint("MissingPermission")
    public boolean endCall() {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                return telecom != null && telecom.endCall();
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Looks the hidden method up by reflection on the manager's runtime class and opens
            // its access before invoking it.
            Method getITelephony = manager.getClass().getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(manager);
            // Boolean.TRUE.equals turns a null or false result into false.
            return Boolean.TRUE.equals(telephony.getClass().getMethod("endCall").invoke(telephony));
        } catch (Exception e) {
            return false;
        }
    }
}
