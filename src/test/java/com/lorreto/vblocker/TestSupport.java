package com.lorreto.vblocker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.StandInServer;

/**
 * Shared by the tests: Robolectric gives each test a new Application but keeps the classes, so
 * the app's singletons would carry the last test's context and closed database into the next.
 */
public final class TestSupport {

    /** Classes and the static fields that hold the app's shared instances and caches. */
    private static final String[][] SHARED = {
            {"com.lorreto.vblocker.BlockageService", "settingsStore", "contactStore", "blockStore"},
            {"com.lorreto.vblocker.database.BlockerDatabase", "instance"},
            {"com.lorreto.vblocker.util.CacheStore", "instance"},
            {"com.lorreto.vblocker.billing.SpamSyncManager", "instance"},
            {"com.lorreto.vblocker.billing.BillingManager", "instance"},
            {"com.lorreto.vblocker.billing.BackupManager", "instance"},
            {"com.lorreto.vblocker.billing.SpamReporter", "instance"},
            {"com.lorreto.vblocker.billing.UserServerSync", "instance"},
            {"com.lorreto.vblocker.billing.TrackerManager", "trackerManager"},
            {"com.lorreto.vblocker.CallEnder", "instance"},
            {"com.lorreto.vblocker.BooleanEventHub", "instance"},
            {"com.lorreto.vblocker.TextEventHub", "instance"},
            {"com.lorreto.vblocker.tasks.BlacklistLoader", "instance"},
            {"com.lorreto.vblocker.tasks.HomeLoader", "instance"},
            {"com.lorreto.vblocker.defaultsms.SmileyParser", "instance"},
    };

    private TestSupport() {
    }

    /**
     * Makes the device a phone that calls and texts, drops the app's shared instances, clears its
     * caches and the products a test bought; call it first in each test. The app's crash handler
     * is taken off again, as it would end the test JVM on an exception in a background thread.
     */
    public static void reset() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        phone();
        for (String[] entry : SHARED) {
            // A class or field name that no longer exists throws here, so this list must follow
            // renames in the app.
            Class<?> owner = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = owner.getDeclaredField(entry[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Purchases recorded during a test stay in this static set across tests unless it is
        // emptied here.
        Field owned = Class.forName("com.android.vending.billing.util.Inventory").getDeclaredField("ownedForTest");
        owned.setAccessible(true);
        ((java.util.Set<?>) owned.get(null)).clear();
        // Emptied so that no name or URI looked up in the last test's device data is returned in
        // this one.
        for (String cache : new String[]{"nameCache", "uriCache"}) {
            Field field = Class.forName("com.lorreto.vblocker.util.VBlockerUtils").getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    /** The device has telephony, calling and messaging, as a phone has. */
    public static void phone() {
        // Features are set on the current Application's package manager, so this has to run again
        // for each test's new app.
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        device.setSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING, true);
        device.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    /**
     * A rule for each test class: after each test, the work that it started on BackgroundTask
     * threads finishes and hands its results over in the test's own app, so that none of it
     * reaches the next test's app, which Robolectric sets up on the same main looper.
     */
    public static TestRule finishBackgroundWork() {
        return new ExternalResource() {
            @Override
            protected void after() {
                try {
                    // Runs after the test body, even when the test failed; a timeout or reflection
                    // error becomes an AssertionError and fails the test.
                    awaitBackgroundWork();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** Runs the main looper until no BackgroundTask is running or waiting and their results are in. */
    public static void awaitBackgroundWork() throws Exception {
        Field field = Class.forName("com.lorreto.vblocker.util.BackgroundTask").getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Work counts as finished only when no thread is running a task and nothing waits
                // in the queue.
                return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            }
        });
        // One more idle delivers results that the last tasks posted to the main looper after the
        // poll saw the pool empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an empty stand-in server and points the app at it. */
    public static String startServer() throws Exception {
        String base = StandInServer.start(0);
        // commit writes synchronously, so the URL is in place before the test's next step runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("cmb_pref", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", base).commit();
        return base;
    }

    /**
     * Runs the main looper until the condition holds, for work that the app does on
     * BackgroundTask threads and hands back to the main thread; fails after ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time, since background threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before each check so that results handed to the main thread are
            // counted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the last poll still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            // A short sleep between polls leaves time to the background threads.
            Thread.sleep(20);
        }
    }

    /**
     * An incoming-SMS broadcast as the radio sends it: one 3GPP SMS-DELIVER PDU in "pdus". A
     * sender with letters is sent as an alphanumeric address (as "AD-SHOPIN"), digits as a
     * number; the text is UCS-2.
     */
    public static Intent smsIntent(String action, String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // An empty service-center field, then the first octet of an SMS-DELIVER.
        pdu.write(0x00);
        pdu.write(0x04);
        if (from.matches("\\+?[0-9]+")) {
            String digits = from.replace("+", "");
            // The length counts digits, not bytes: 7 for "5550100".
            pdu.write(digits.length());
            // The type-of-address byte marks a number written with '+' as international.
            pdu.write(from.startsWith("+") ? 0x91 : 0x81);
            // Digits go two to a byte with the low nibble first, and an odd count is padded with
            // F. Worked: "5550100" becomes "5550100F" and writes 0x55, 0x05, 0x01, 0xF0.
            String padded = digits.length() % 2 == 0 ? digits : digits + "F";
            for (int i = 0; i < padded.length(); i += 2) {
                pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
            }
        } else {
            byte[] packed = packSeptets(from);
            // For letters, the length is in semi-octets of packed data. "AD-SHOPIN" has 9
            // characters, which is 63 bits and (63+3)/4 = 16 semi-octets, matching the 8 bytes
            // packSeptets returns.
            pdu.write((from.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 0, packed.length);
        }
        // Protocol identifier 0, then the data coding byte that marks the text as UCS-2.
        pdu.write(0x00);
        pdu.write(0x08);
        byte[] stamp = {0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(Charset.forName("UTF-16BE"));
        // The length byte counts bytes of UCS-2 text, two per character: 28 for "Big sale today".
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        // Wrapped as a one-element pdus array with format 3gpp, the extras that SmsMessage reads
        // from an SMS broadcast.
        return new Intent(action).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** GSM 7-bit packing; plain letters, digits and '-' have their ASCII codes there. */
    private static byte[] packSeptets(String text) {
        // Seven bits per character, rounded up to whole bytes: 9 characters need 8 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Only the low seven bits of each char are kept.
            int septet = text.charAt(i) & 0x7F;
            // Each septet starts at bit i*7; its low bits go into the byte holding that bit,
            // shifted up by the bit's offset within it.
            out[bit / 8] |= (byte) (septet << (bit % 8));
            // At an offset of 2 or more the seven bits run past the byte, and the high ones go
            // into the next byte. For i = 1 the offset is 7, so one bit lands in byte 0 and six
            // land in byte 1.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return out;
    }
}
