/*
 * Holds the SIM state of each slot and the active flags derived from those states. create runs
 * load and then detect. A caller refreshing an existing instance must keep that order, since
 * detect only reads the states that load stored.
 */
package com.lorreto.vblocker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * SIM state of the first two slots: load reads each slot's state from TelephonyManager (below
 * Android 8, the second slot from SubscriptionManager), detect works out the active flags.
 */
public class SimInfo {
    private final Context context;
    /**
     * Both slots start absent, so a slot that was never read, or failed to read, counts as
     * inactive.
     */
    private int sim1State = TelephonyManager.SIM_STATE_ABSENT;
    private int sim2State = TelephonyManager.SIM_STATE_ABSENT;
    private boolean sim1Active;
    private boolean sim2Active;

    private SimInfo(Context context) {
        this.context = context;
    }

    /**
     * Returns a SimInfo already loaded and detected.
     */
    public static SimInfo create(Context context) {
        SimInfo simInfo = new SimInfo(context);
        simInfo.load();
        simInfo.detect();
        return simInfo;
    }

    public void load() {
        sim1State = readSimState(0);
        sim2State = readSimState(1);
    }

    public void detect() {
        // A slot is active only in the READY state; a locked or unknown state counts as inactive.
        sim1Active = sim1State == TelephonyManager.SIM_STATE_READY;
        sim2Active = sim2State == TelephonyManager.SIM_STATE_READY;
    }

    @SuppressLint("MissingPermission")
    private int readSimState(int slot) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                return manager.getSimState(slot);
            }
            // Below Android 8 this code reads slot 0 with the slot-less getSimState.
            if (slot == 0) {
                return manager.getSimState();
            }
            // Below Android 8 the second slot reads as READY only when an active subscription sits
            // in it, which needs API 22. Otherwise it falls through to absent.
            if (Build.VERSION.SDK_INT >= 22 && SubscriptionManager.from(context)
                    .getActiveSubscriptionInfoForSimSlotIndex(slot) != null) {
                return TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
        }
        // Also reached on any exception, such as a missing permission or service, so failures read
        // as absent.
        return TelephonyManager.SIM_STATE_ABSENT;
    }

    public boolean isSim1Active() {
        return sim1Active;
    }

    public boolean isSim2Active() {
        return sim2Active;
    }

    public boolean isDualSimActive() {
        return sim1Active && sim2Active;
    }
}
