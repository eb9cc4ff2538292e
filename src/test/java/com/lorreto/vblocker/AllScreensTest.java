/*
 * Opens every activity the manifest declares under Robolectric, one after another, each with one
 * intent that carries every extra some screen reads. Shared state is reset before each screen so
 * one screen's leftovers cannot affect the next, and failures are gathered rather than stopping
 * the run, so the single assertion at the end lists every screen that threw.
 */
package com.lorreto.vblocker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.UserProfile;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** Every activity of the manifest opens, with the extras its callers always give it. */
    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        // Each failure is kept as "class: exception" so the assertion message names every broken
        // screen at once.
        List<String> failed = new ArrayList<String>();
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        UserProfile user = new UserProfile();
        user.setCountryCode("1");
        user.setMobileNumber("5550100");
        user.setSmsNumber("15550100");
        for (ActivityInfo screen : screens) {
            // The reset runs per screen, not once, because setting up one activity may write
            // preferences or rows that another screen would then read.
            TestSupport.reset();
            // A single intent serves all screens: each reads only the extras it needs and ignores
            // the rest.
            Intent intent = new Intent()
                    .putExtra("for_whitelist", new MessageItem())
                    .putExtra("extra_item_for_restore_backup", new BlockList())
                    .putExtra("user_item", user)
                    .putExtra("webview_url", "about:blank")
                    .putExtra("webview_title", "Help");
            try {
                // asSubclass throws when a manifest entry is not an Activity, and that failure is
                // recorded like any other; setup() drives the activity through create, start,
                // resume and visible.
                Robolectric.buildActivity(Class.forName(screen.name).asSubclass(Activity.class), intent).setup();
            } catch (Throwable e) {
                // Throwable is caught so that errors as well as exceptions are recorded against
                // the screen instead of aborting the loop.
                failed.add(screen.name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
