/*
 * Checks that once the application has started, an uncaught exception on any thread does two
 * things. It is passed on to the default handler that was set before the app's, and an
 * ELAPSED_REALTIME_WAKEUP alarm is set two seconds ahead, whose PendingIntent starts
 * SplashActivity in a new task. setUp saves the process-wide default handler and tearDown puts it
 * back, so the handlers installed here do not leak into later tests.
 */
package com.lorreto.vblocker.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.SplashActivity;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashRestartTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        before = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void aCrashRestartsTheAppAtTheSplashTwoSecondsLater() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // the platform's handler, which ends the crashed process; here it ends only the crashed thread
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                passedOn.add(e);
                throw new ThreadDeath();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already created the application, so onCreate runs a second time here,
        // after the test's handler is set. The handler the app installs now wraps that one and
        // hands the crash on to it.
        app.onCreate();
        // Runs the main-looper tasks due within five minutes, so work that onCreate posted is
        // finished before the crash happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        final RuntimeException crash = new RuntimeException("crash");
        Thread worker = new Thread() {
            @Override
            public void run() {
                throw crash;
            }
        };
        worker.start();
        // join returns only after the crash has gone through both handlers, so the checks below
        // see the alarm and the passed-on throwable.
        worker.join();

        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, restart.type);
        // Robolectric's clock stands still unless the looper is idled, so the trigger time must
        // equal the current elapsed time plus exactly 2000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 2000, restart.triggerAtTime);
        // getSavedIntent gives the Intent wrapped in the PendingIntent that the alarm would fire.
        Intent splash = shadowOf(restart.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The restart starts an activity from outside any activity, and that needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
