/*
 * Simulates incoming calls with phone-state broadcasts and reads what the blocking engine did: how
 * often TelecomManager.endCall ran (counted by the Telecom shadow), which blocked-call row was
 * logged, which notifications and SMS replies appeared, and which ringer modes were set (recorded
 * by the Ringer shadow). Each test sets preferences, reloads the engine with loadSettings, starts
 * BlockageService, then uses call(), which returns the logged block reason or null. The static
 * app, device and helpers are shared with other test classes, so prepare() must run first. later()
 * moves the main looper on in 500 ms steps because the engine posts its work with delays.
 */
package com.lorreto.vblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorreto.vblocker.activity.BlockListTest;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.SpamReporter;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.DeviceInfo;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Incoming calls as the phone announces them, against each rule of the blocking engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallBlockingTest.Telecom.class, CallBlockingTest.Ringer.class})
public class CallBlockingTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    // Static so other test classes can reach them through static imports; prepare() sets both.
    static Application app;
    static Device device;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    /** A fresh phone with an empty call log, contacts and SMS store; the engine has read the settings. */
    static void prepare() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        device = Device.install();
        // The shadows' counters are static and outlive a test, so they are zeroed for each one.
        Telecom.ended = 0;
        Ringer.modes.clear();
        // The engine is a singleton that takes its settings on this call; tests that change
        // preferences call loadSettings again for that reason.
        CallSmsBlocker.getInstance().loadSettings(app);
    }

    @Test
    public void aCallFromABlacklistedNumberIsEndedLoggedNotifiedAndAnswered() throws Exception {
        // A known ringtone is set so the end of the test can check that blocking left it
        // unchanged.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        PreferenceStore.setIsAutoReplyCallSet(app, true);
        PreferenceStore.setAutoReplyCall(app, "In a meeting");
        CallSmsBlocker.getInstance().loadSettings(app);
        blacklist("5550100");
        startService();
        // An earlier call from another number is logged; it must survive the blocked call's
        // handling (see device.numbers() below).
        device.call("5550199", null, CallLog.Calls.INCOMING_TYPE, 0, System.currentTimeMillis());

        // Modes are cleared so index 0 is the first mode set for the blocked call.
        Ringer.modes.clear();
        ring("5550100");
        device.call("5550100", null, CallLog.Calls.INCOMING_TYPE, 0, System.currentTimeMillis());
        hangUp();
        later(() -> Telecom.ended == 1 && shown("calls blocked") != null);

        // The ringer is switched to vibrate for the blocked call, then set back to normal with the
        // ring stream left unmuted.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, (int) Ringer.modes.get(0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        ContactItem logged = history("5550100");
        assertEquals("call", logged.getType());
        assertEquals("Pest", logged.getName());
        assertEquals("1 calls blocked", shown("calls blocked").extras.getString(Notification.EXTRA_TEXT));
        // Only the unrelated number remains in the device's call log after the blocked call is
        // handled.
        assertEquals("[5550199]", device.numbers());
        ShadowSmsManager.TextMultipartParams reply = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", reply.getDestinationAddress());
        assertEquals("In a meeting", reply.getParts().get(0));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        hangUp();
        // Going off-hook and back to idle leaves the original ringtone in place.
        assertEquals("content://media/internal/audio/media/7", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void privateAndUnknownCallersAreBlockedWhenSetAndContactsPass() throws Exception {
        device.contact("Annie", "5550111");
        PreferenceStore.setBlockPrivateNumberCall(app, true);
        PreferenceStore.setBlockUnknownNumber(app, true);
        CallSmsBlocker.getInstance().loadSettings(app);
        startService();

        // An empty number counts as private: it is logged under "Empty-number" with the name
        // "Private call".
        assertEquals("private number", call(""));
        assertEquals("Private call", history("Empty-number").getName());
        assertEquals("call", call("5550122"));
        // With unknown numbers blocked, a number not in contacts is blocked while Annie's number
        // passes.
        assertNull(call("5550111"));
    }

    @Test
    public void whenAllCallsAreBlockedOnlyTheWhitelistPassesAndIsLoggedAsLetThrough() throws Exception {
        PreferenceStore.setBlockAllNumber(app, true);
        CallSmsBlocker.getInstance().loadSettings(app);
        MessageItem friend = new MessageItem();
        friend.setDate(VBlockerUtils.getDateString());
        friend.setThreadId(VBlockerUtils.getTimeWithMillis());
        friend.setSubject("Bob");
        // The whitelist row keeps the number in body and the name in subject.
        friend.setBody("5550133");
        friend.setAddress("call");
        friend.setEnabled("true");
        BlockerDao.addWhiteNumber(app, friend, false);
        startService();

        assertEquals("call", call("5550144"));
        assertNull(call("5550133"));
        later(() -> BlockerDao.getWhitelistByNumber(app, "5550133") != null);
        // The whitelisted number's row keeps address "call" after its call passes.
        assertEquals("call", BlockerDao.getWhitelistByNumber(app, "5550133").get(0).getAddress());
    }

    @Test
    public void callsFromBlockedCountriesAreBlocked() throws Exception {
        PreferenceStore.setInternationBlocking(app, true);
        PreferenceStore.setCountryCode(app, "44,91");
        CallSmsBlocker.getInstance().loadSettings(app);
        startService();

        // Country codes are a comma list; both the "+" and "00" prefixes are matched against them,
        // and +1, not listed, passes.
        assertEquals("international", call("+447700900123"));
        assertEquals("international", call("00919876543210"));
        assertNull(call("+15550100"));
    }

    @Test
    public void numbersOfABlockedSeriesAreBlocked() throws Exception {
        // "*123" matches numbers ending in 123 and "140*" numbers starting with 140; 5551234
        // matches neither.
        PreferenceStore.setSeriesString(app, "*123,140*");
        startService();

        assertEquals("series", call("5550123"));
        assertEquals("series", call("1409999"));
        assertNull(call("5551234"));
    }

    @Test
    public void callsAreBlockedWhileTheBatteryIsAtOrBelowTheChosenLevel() throws Exception {
        PreferenceStore.setBatteryCall(app, true);
        PreferenceStore.setBatteryPercentage(app, "20");
        CallSmsBlocker.getInstance().loadSettings(app);
        startService();

        // A charge equal to the 20 percent threshold blocks; 50 percent lets the call through.
        battery(20);
        assertEquals("battery", call("5550155"));
        battery(50);
        assertNull(call("5550155"));
    }

    @Test
    public void callsInsideAScheduledWindowAreBlockedAndOutsideItPass() throws Exception {
        PreferenceStore.setScheduleBlockingOn(app, true);
        CallSmsBlocker.getInstance().loadSettings(app);
        startService();
        // The phone's time zone is one where it is now about noon.
        TimeZone zone = TimeZone.getDefault();
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: if the UTC hour is 9 the zone becomes GMT+3 and the local time is 12:mm, inside
        // 11:00–13:59 for any minute but outside 06:00–07:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        try {
            schedule("06:00", "07:30");
            assertNull(call("5550166"));
            schedule("11:00", "13:59");
            assertEquals("schedule", call("5550166"));
        } finally {
            // The default zone is restored in finally so a failure cannot leave other tests in the
            // shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void numbersOnTheCommunitySpamListAreBlocked() throws Exception {
        TestSupport.startServer();
        SpamItem spam = new SpamItem();
        spam.setSpamNumber("5550177");
        spam.setSpamTitle("Robocall");
        spam.setCategory("Telemarketing");
        spam.setSyncStatus("FALSE");
        SpamReporter.getInstance().markSpam(app, spam);
        startService();
        // The test waits until the engine knows the number as a spammer before calling.
        later(() -> BlockingManager.getInstance().isSpammer(app, "5550177"));

        assertEquals("spam", call("5550177"));
        PreferenceStore.setSpamCommunityOn(app, false);
        CallSmsBlocker.getInstance().loadSettings(app);
        // With the community switch off and settings reloaded, the same number passes.
        assertNull(call("5550177"));
    }

    // ---------------------------------------------------------------- the app's own steps

    /** Starts the blocker service as the system does for the switches; the phone is idle. */
    static ServiceController<BlockageService> startService() {
        ServiceController<BlockageService> service = Robolectric.buildService(BlockageService.class,
                new Intent(app, BlockageService.class)).create().startCommand(0, 1);
        // The idle broadcast puts the engine in a known idle state before any test rings.
        hangUp();
        return service;
    }

    /** Adds a number to the block list as the Blocklist tab's add dialog does. */
    static void blacklist(String number) throws Exception {
        BlockListTest.block(app, "Pest", number);
        // After the row is added, the manager is re-initialised and the test waits until it
        // returns the new item.
        BlockingManager.getInstance().initialize(app, 3);
        later(() -> BlockingManager.getInstance().getBlockItem(app, number) != null);
    }

    /** A call rings and is hung up; the reason the engine logged, or null when it let it through. */
    static String call(String number) throws Exception {
        // Empty numbers are looked up under "Empty-number", e.g. call("") reads the row for
        // "Empty-number".
        String logged = number.isEmpty() ? "Empty-number" : number;
        int ended = Telecom.ended;
        ContactItem calls = new ContactItem();
        calls.setAddress("call");
        // Earlier call rows are deleted so history() can only find this call's row; the background
        // wait lets the deletion finish before ringing.
        BlockerDao.removeMessagesByType(app, calls);
        TestSupport.awaitBackgroundWork();
        ring(number);
        hangUp();
        long until = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of wall time for endCall; if none comes, the call counts as let through.
        later(() -> Telecom.ended > ended || System.currentTimeMillis() > until);
        if (Telecom.ended > ended) {
            // The log row is written after the call ends, so it is awaited separately.
            later(() -> history(logged) != null);
        }
        ContactItem row = history(logged);
        // A row must exist exactly when the call was ended; any mismatch fails with "call ended".
        assertEquals("call ended", row != null, Telecom.ended > ended);
        return row == null ? null : row.getType();
    }

    static void ring(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    static void hangUp() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    static void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling the main looper runs the receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest blocked-call record of a number, or null. */
    static ContactItem history(String number) {
        List<ContactItem> rows = BlockerDao.getMessagesByType(app, "call");
        ContactItem last = null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            // The loop keeps the last matching row in list order; numbers must match exactly.
            last = number.equals(rows.get(i).getPhone()) ? rows.get(i) : last;
        }
        return last;
    }

    /** The app's notification whose text has the words, or null. */
    static Notification shown(String words) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null && text.toString().contains(words)) {
                return n;
            }
        }
        return null;
    }

    /** Lets the clock run on (the engine posts its steps seconds later) until the condition holds. */
    static void later(Callable<Boolean> condition) throws Exception {
        TestSupport.await(() -> {
            // Each poll moves the looper's clock on by 500 ms and runs tasks that have come due,
            // so delayed posts fire; TestSupport.await repeats this until the condition holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }

    /** The battery reports its charge as the system's sticky broadcast. */
    private static void battery(int percent) {
        // With scale 100 the level is the percentage itself.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** A schedule for every day, as the schedule screen saves it. */
    private static void schedule(String from, String to) {
        DeviceInfo schedule = new DeviceInfo();
        // The schedule is stored in DeviceInfo's fields: the day numbers 1 to 7 in locale, start
        // in brand, end in model and "repeat" in timezone.
        schedule.setLocale("2,3,4,5,6,7,1");
        schedule.setCarrier("is null");
        schedule.setBrand(from);
        schedule.setModel(to);
        schedule.setTimezone("repeat");
        BlockerDao.addSchedule(app, schedule);
    }

    // ---------------------------------------------------------------- device stand-ins

    /** The telecom service ends the ringing call (Robolectric's own answers false and keeps nothing). */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            // Every ended call is counted, and true is returned so the app sees the call end
            // succeed.
            ended++;
            return true;
        }
    }

    /** Keeps the ringer modes the app sets, in order. */
    @Implements(AudioManager.class)
    public static class Ringer extends ShadowAudioManager {
        static final List<Integer> modes = new ArrayList<Integer>();

        @Implementation
        @Override
        protected void setRingerMode(int mode) {
            // The mode is recorded before delegating, and the delegation keeps getRingerMode
            // reporting the last mode set.
            modes.add(mode);
            super.setRingerMode(mode);
        }
    }
}
