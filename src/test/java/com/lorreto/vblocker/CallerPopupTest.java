/*
 * Drives the app through incoming and outgoing calls under Robolectric and checks the windows it
 * lays over the call screen and the caller-id screen it opens afterward. Each test starts from
 * CallBlockingTest.prepare with overlay permission granted, sets the app's preferences, then
 * rings, dials or hangs up through CallBlockingTest's helpers and the local dial broadcast. Work
 * the app finishes later is waited for with later. The backgroundWork rule lets any work still
 * running finish before the next test's app is set up. The newest view in the shadow window
 * manager stands for the app's popup.
 */
package com.lorreto.vblocker;

import static com.lorreto.vblocker.CallBlockingTest.app;
import static com.lorreto.vblocker.CallBlockingTest.later;
import static com.lorreto.vblocker.activity.fragment.SpamSearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.CallerIdActivity;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.SpamReporter;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The windows and screens the app shows around calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallBlockingTest.Telecom.class})
public class CallerPopupTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    @Before
    public void setUp() throws Exception {
        CallBlockingTest.prepare();
        // Reports the overlay permission as granted for every test, before any window is asked
        // for.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void whileBlockingIsOffASpamCallerGetsAWarningWindow() throws Exception {
        TestSupport.startServer();
        SpamItem spam = new SpamItem();
        spam.setSpamNumber("5550177");
        spam.setSpamTitle("Robocall");
        SpamReporter.getInstance().markSpam(app, spam);
        // Polls until the local spam table holds the number, so the ring below meets a number
        // already known as spam.
        later(() -> SpamDatabase.isSpamNumber(app, "5550177"));
        // With the blocking service and the community switch both off, the call is let through,
        // and this is the case where the warning window shows.
        PreferenceStore.setServiceStatus(app, false);
        PreferenceStore.setSpamCommunityOn(app, false);

        CallBlockingTest.ring("5550177");
        later(() -> popup() != null);

        View popup = popup();
        assertEquals("Robocall", text(popup, R.id.spam_caller_id_name));
        assertEquals("5550177", text(popup, R.id.spam_caller_number));
        // The count comes from the single report made above.
        assertEquals("1 people reported this number", text(popup, R.id.report_spam));
        popup.findViewById(R.id.cancel_button).performClick();
        // Cancel removes the window from the window manager, so the list of views is empty again.
        assertNull(popup());
        CallBlockingTest.hangUp();
    }

    @Test
    public void whenSwitchedOnDialingABlacklistedNumberShowsTheOutgoingWindow() throws Exception {
        CallBlockingTest.blacklist("5550100");
        dial("5550100");
        // While the outgoing-call window setting is still off, dialling a blacklisted number adds
        // no window.
        assertNull(popup());

        PreferenceStore.setOutCallWindow(app, true);
        dial("5550100");
        later(() -> popup() != null);

        View popup = popup();
        assertEquals("Pest", text(popup, R.id.spam_caller_id_name));
        assertEquals("This number is in your blocklist", text(popup, R.id.report_spam));
        popup.findViewById(R.id.view_button).performClick();
        // The view button ends the call, which the shadowed Telecom counts in ended. It also
        // removes the window and opens the blocklist screen.
        later(() -> CallBlockingTest.Telecom.ended == 1);
        assertNull(popup());
        assertEquals(BlacklistActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterACallFromAnUnknownNumberTheCallerIdScreenOpens() throws Exception {
        CallBlockingTest.device.contact("Annie", "5550111");
        PreferenceStore.setWindowPopupEnabled(app, true);
        CallSmsBlocker.getInstance().loadSettings(app);
        CallBlockingTest.startService();

        // The first call comes from a saved contact and the second from a number with no contact.
        // Each call ends when the phone state goes back to idle.
        CallBlockingTest.ring("5550111");
        CallBlockingTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550111");
        CallBlockingTest.ring("5550188");
        CallBlockingTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550188");
        later(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The first activity started is the one for 5550188, so the contact's call opened no
        // caller-id screen ahead of it.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("5550188", screen.getStringExtra("caller_id_num"));
    }

    /** The phone announces an outgoing call. */
    private static void dial(String number) {
        // Sent as an ordered broadcast, like the system's outgoing-call broadcast. Idling the main
        // looper afterward runs the receivers before dial returns.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's window over the call screen, or null. */
    private static View popup() {
        // Robolectric's window manager shadow lists every view added and not yet removed; the last
        // one is taken as the most recent window.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }
}
