/*
 * Tests the app PIN, which sits behind the premium purchase. Before the pack is owned, the PIN
 * entry leads to PremiumActivity. Once the pack is marked owned and BillingManager is
 * re-initialised, the PIN is chosen and changed through PasswordActivity. Later, SplashActivity
 * and CallBlockerSettingsActivity ask for it. The lock screen's keypad is driven by finding
 * RippleView keys in the view tree. lockOf checks the type extra of each lock request, and
 * CallBlockingSettingsTest.finished returns the lock's result to its caller.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.util.Inventory;
import com.github.orangegangsters.lollipin.lib.RippleView;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppPinTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /**
     * The premium options screen, set by the test before pinDialog uses it.
     */
    private Activity options;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
    }


    /** Taps the digits on the lock screen's pad. */
    private static void type(View view, String digits) {
        for (char digit : digits.toCharArray()) {
            tap(view, String.valueOf(digit));
        }
    }

    /**
     * This searches the whole tree and clicks every RippleView whose text equals the key, so each
     * digit press depends on exactly one key showing that digit.
     */
    private static void tap(View view, String key) {
        if (view instanceof RippleView && ((RippleView) view).getText().toString().equals(key)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), key);
            }
        }
    }

    /** Opens the lock screen the caller started, with that intent. */
    private static PasswordActivity lockOf(Activity caller, int type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The tests expect type 0 when choosing a PIN, 2 when changing it, and 4 when the splash
        // or settings screen asks for it.
        assertEquals(type, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    /** Picks an entry of the PIN dialog of the premium options, enters the PINs, returns the result. */
    private void pinDialog(int entry, int type, String pins) throws Exception {
        options.findViewById(R.id.password_header_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        PasswordActivity lock = lockOf(options, type);
        // The digits cover every prompt of the flow. "12341234" enters 1234 and confirms it.
        // "123456785678" gives the old 1234, then 5678 twice.
        type(lock.getWindow().getDecorView(), pins);
        assertTrue(lock.isFinishing());
        CallBlockingSettingsTest.finished(options, lock);
    }

    @Test
    public void thePaidPinIsSetChangedAndAskedAtStartAndBeforeSettingsRefusingAWrongOne() throws Exception {
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.premium_option_header_layout).performClick();
        options = Robolectric.buildActivity(PremiumOptionsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        // Without the pack owned, the PIN entry leads to the purchase screen instead of the
        // dialog.
        options.findViewById(R.id.password_header_layout).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // After the pack is marked owned, BillingManager is initialised again so it picks up the
        // new ownership.
        Inventory.markOwnedForTest(SmsBlockingSettingsTest.PACK1);
        BillingManager.getInstance().init(RuntimeEnvironment.getApplication());

        pinDialog(R.id.choose_password_layout, 0, "12341234");
        assertEquals(options.getString(R.string.password_enabled), ShadowToast.getTextOfLatestToast());
        pinDialog(R.id.change_password_layout, 2, "123456785678");
        assertEquals(options.getString(R.string.password_change), ShadowToast.getTextOfLatestToast());
        options.findViewById(R.id.password_layout).performClick();
        options.findViewById(R.id.password_settings_layout).performClick();
        options.findViewById(R.id.back_view).performClick();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds on the clock let the splash's delayed start run, after which it asks for
        // the PIN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PasswordActivity lock = lockOf(splash, 4);
        // The old PIN 1234 leaves the lock open; only the changed PIN 5678 closes it.
        type(lock.getWindow().getDecorView(), "1234");
        assertFalse(lock.isFinishing());
        type(lock.getWindow().getDecorView(), "5678");
        assertTrue(lock.isFinishing());
        CallBlockingSettingsTest.finished(splash, lock);
        // Once the lock returns its result, the splash moves on to HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(CallBlockerSettingsActivity.class).setup().get();
        lock = lockOf(settings, 4);
        type(lock.getWindow().getDecorView(), "0000");
        assertFalse(lock.isFinishing());
        // A wrong PIN keeps the lock open. Backing out returns to settings, which then finishes
        // instead of showing.
        lock.onBackPressed();
        CallBlockingSettingsTest.finished(settings, lock);
        assertTrue(settings.isFinishing());
    }
}
