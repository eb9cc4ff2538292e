/*
 * Gives SmsManager a fixed subscription id of 1, so code that reads it, such as message splitting,
 * gets a value instead of asking for an absent service. Everything else keeps ShadowSmsManager's
 * behaviour.
 */
package com.lorreto.vblocker;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's SMS subscription (robolectric.properties names this shadow): Robolectric has no
 * SMS service for SmsManager to ask, so divideMessage would throw. Sending is Robolectric's own.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
