/*
 * Checks that the notification settings screen shapes the notification shown for a blocked call:
 * the date format, the tone, sound, vibration, the confirm dialog and the master switch.
 * openNotificationSettings reaches the screen from a fresh settings hub and waits for it to load.
 * blockedCallNotification has the contact store block a listed number and returns what
 * Robolectric's notification manager then holds. The test changes settings and leaves the screen,
 * then checks one notification. It then reopens the screen, turns notifications off, and checks
 * that no notification is shown.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;
    /**
     * Robolectric's record of posted notifications, read back by blockedCallNotification.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * This screen is started with a plain startActivity, not for a result, so the hub's next
     * started activity is read directly. The method returns once the date-format label has text,
     * which shows the screen has loaded its settings.
     */
    private Activity openNotificationSettings() throws Exception {
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.notification_header_layout).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup().get();
        final TextView date = (TextView) settings.findViewById(R.id.date_format_value_textview);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return date.getText().length() > 0;
            }
        });
        return settings;
    }

    /** A listed number rings and is blocked; the notification the app then shows, or null. */
    private Notification blockedCallNotification() throws Exception {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Earlier notifications were just cancelled, so anything found after this block belongs to
        // this call.
        BlockageService.getContactStore().blockCall(app, "5550101", AudioManager.RINGER_MODE_NORMAL);
        // Allows the notification three seconds. Each check advances the main looper by 500 ms so
        // posted work can run. The loop ends when a notification appears or the deadline passes,
        // so an absent notification returns null rather than hanging.
        final long until = System.currentTimeMillis() + 3000;
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return !notifications.getAllNotifications().isEmpty() || System.currentTimeMillis() > until;
            }
        });
        CallBlockingSettingsTest.loggedReason(app, "5550101");
        return notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
    }

    @Test
    public void toneDateFormatSoundAndVibrationShapeTheBlockedCallNotification() throws Exception {
        // The number is listed before the screen opens so the later blocked call matches it.
        CallBlockingSettingsTest.listNumber(app, "5550101");
        Activity settings = openNotificationSettings();

        settings.findViewById(R.id.date_format_layout).performClick();
        ChooseDateFormatActivity date = CallBlockingSettingsTest.next(settings, ChooseDateFormatActivity.class);
        // Option 4 of the date-format list is chosen; the summary label must then start with
        // "yyyy-MM-dd - ".
        CallBlockingSettingsTest.choose(settings, date, 4);
        assertTrue(((TextView) settings.findViewById(R.id.date_format_value_textview)).getText().toString().startsWith("yyyy-MM-dd - "));

        settings.findViewById(R.id.sound_tone_layout).performClick();
        NotificationToneActivity tone = CallBlockingSettingsTest.next(settings, NotificationToneActivity.class);
        // Lets the tone screen's background loading finish before its ringtone row is clicked.
        TestSupport.awaitBackgroundWork();
        tone.findViewById(R.id.choose_ringtone_layout).performClick();
        // The row launches the system ringtone picker for a result. The test answers with a fixed
        // media URI as if the user had picked it, then ticks the row's check image, found through
        // the row's parent view.
        Intent picker = shadowOf(tone).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(tone).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        ((View) tone.findViewById(R.id.choose_ringtone_layout).getParent()).findViewById(R.id.check_imageview).performClick();
        tone.findViewById(R.id.done_imageview).performClick();
        CallBlockingSettingsTest.finished(settings, tone);

        // Sound, vibration and the confirm dialog are each clicked once before leaving. The
        // notification must then carry the picked sound and the vibrate default, and the confirm
        // box must read unchecked on return.
        settings.findViewById(R.id.sound_layout).performClick();
        settings.findViewById(R.id.vibration_layout).performClick();
        settings.findViewById(R.id.confirm_dialog_layout).performClick();
        settings.findViewById(R.id.back_view).performClick();

        Notification shown = blockedCallNotification();
        assertNotNull(shown);
        assertEquals(picked, shown.sound);
        // Only the vibrate bit of defaults is checked; other default flags may be set or clear.
        assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);

        settings = openNotificationSettings();
        assertEquals(R.drawable.cb_unchecked, shadowOf(settings.findViewById(R.id.confirm_dialog_cb_imageview).getBackground()).getCreatedFromResId());
        // Clicking the parent row switches notifications off; after backing out, a blocked call
        // must post nothing.
        settings.findViewById(R.id.notification_parent_layout).performClick();
        settings.onBackPressed();
        assertEquals(null, blockedCallNotification());
    }
}
