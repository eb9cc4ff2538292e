/*
 * Plays an incoming call from an unknown number through phone-state broadcasts and checks the
 * caller ID screen that the app opens and fills in from the test server. One test seeds a spam
 * report and checks the details link and block action, and the other registers the caller as an
 * app user and checks the report-spam flow. callEndsFrom sends the idle, ringing and idle states,
 * catches the started CallerIdActivity and idles long enough for its server lookup.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.ReportSpamTest.post;
import static com.lorreto.vblocker.activity.ReportSpamTest.settle;
import static com.lorreto.vblocker.activity.ReportSpamTest.tap;
import static com.lorreto.vblocker.activity.ReportSpamTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The server answers the lookups, the popup preference lets the caller ID screen open, and
        // the started service listens for phone-state changes.
        TestSupport.startServer();
        PreferenceStore.setWindowPopupEnabled(app, true);
        Robolectric.buildService(BlockageService.class).create().startCommand(0, 1);
    }

    /**
     * After a call from an unknown number the caller ID screen asks the server: a reported
     * spammer shows its reports, opens its details and is blocked on request.
     */
    @Test
    public void aReportedCallerIsShownWithItsDetailsAndBlocked() throws Exception {
        // The server holds a report for the number before the call, so the lookup finds it as a
        // reported spammer.
        SpamCommunityTest.report("+15550701", "Robo Sales", "Robocall", "other-1", 2);
        CallerIdActivity callerId = callEndsFrom("+15550701");
        assertEquals("Robo Sales", text(callerId, R.id.caller_id_name));
        assertEquals("+15550701", text(callerId, R.id.caller_id_number));
        assertEquals("United States", text(callerId, R.id.caller_id_location));
        assertEquals("1 people reported this number", text(callerId, R.id.caller_id_reported));
        assertEquals("Block", text(callerId, R.id.block_textview));

        // View opens the details screen with the reports as spam_list and closes the caller ID
        // screen.
        tap(callerId.findViewById(R.id.view_button));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(SpamNumbeDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Robocall", ((ArrayList<SpamItem>) details.getSerializableExtra("spam_list")).get(0).getCategory());
        assertTrue(callerId.isFinishing());

        // A second call opens a new caller ID screen, whose block action adds the number and name
        // to the block list, shows a toast and finishes.
        callerId = callEndsFrom("+15550701");
        tap(callerId.findViewById(R.id.block_view));
        settle();
        assertEquals("Added to the blocklist", ShadowToast.getTextOfLatestToast());
        assertTrue(BlockerDao.isBlockNumberExist(app, "+15550701", "Robo Sales"));
        assertTrue(callerId.isFinishing());
    }

    /** A caller who is a user of the app is shown from the server profile and can be reported. */
    @Test
    public void aKnownUserCallingIsShownAndCanBeReported() throws Exception {
        // Registering the number as an app user makes the lookup return a profile rather than
        // reports.
        post("add-user-v1.php", "mobno=5550702&countrycode=1&countrylocale=us&firstname=Kim&lastname=Park");
        CallerIdActivity callerId = callEndsFrom("5550702");
        assertEquals("Kim Park", text(callerId, R.id.caller_id_name));
        // A user with no reports has no View button, and the action label reads Spam instead of
        // Block.
        assertEquals(View.GONE, callerId.findViewById(R.id.view_button).getVisibility());
        assertEquals("Spam", text(callerId, R.id.block_textview));

        tap(callerId.findViewById(R.id.block_view));
        // The report screen receives a SpamItem whose title is the posted first and last names
        // joined with no space.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportSpamActivity.class.getName(), report.getComponent().getClassName());
        SpamItem item = (SpamItem) report.getSerializableExtra("spam_item");
        assertEquals("5550702", item.getSpamNumber());
        assertEquals("KimPark", item.getSpamTitle());
    }

    /** The idle phone rings from the number and goes idle again; the app opens its caller ID and looks it up. */
    private CallerIdActivity callEndsFrom(String number) throws Exception {
        // The first idle broadcast carries no number; the ringing and the final idle carry the
        // caller's number, and each broadcast is settled before the next.
        String[] states = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE};
        for (int i = 0; i < states.length; i++) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, states[i]).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, i == 0 ? null : number));
            settle();
        }
        // The screen starts asynchronously, so the test waits until a started intent is queued and
        // then checks its class and the caller_id_num extra.
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallerIdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(number, intent.getStringExtra("caller_id_num"));
        CallerIdActivity callerId = Robolectric.buildActivity(CallerIdActivity.class, intent).setup().get();
        // The name reads Unknown before the lookup, and the seven-second idle lets the delayed
        // lookup run and fill in the fields.
        assertEquals("Unknown", text(callerId, R.id.caller_id_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        settle();
        return callerId;
    }
}
