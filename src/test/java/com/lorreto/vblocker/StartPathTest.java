/*
 * Checks the two ways into the app from fresh state. The launcher intent leads a new user to the
 * welcome screen, whose get-started button opens number entry. The splash screen leads on to home,
 * whose pager carries six titled tabs. Each test reads the next started activity from the shadow
 * of the one before, and builds that activity itself only where it needs to look inside.
 */
package com.lorreto.vblocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.lorreto.vblocker.activity.EnterNumberActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.SplashActivity;
import com.lorreto.vblocker.activity.WelcomeScreenActivity;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Only reset is called, with no call or user setup, so the app sees the state it has
        // before any use.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aNewUserLandsOnTheWelcomeScreenAndGetsStartedOnNumberEntry() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeScreenActivity.class.getName(), launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, launch).setup().get();

        welcome.findViewById(R.id.get_started_button).performClick();

        assertEquals(EnterNumberActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReturningUserGoesFromSplashToHomeWithItsTabs() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the splash screen's delayed start run within three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();

        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        String[] tabs = {"Recent", "Blocker", "Whitelist", "SMS", "Spam search", "Contacts"};
        // The count and order must match tabs, so adding, removing or moving a tab fails here.
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], pager.getAdapter().getPageTitle(i).toString());
        }
    }
}
