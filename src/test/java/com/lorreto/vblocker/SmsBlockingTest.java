/*
 * Feeds SMS-DELIVER broadcasts built by TestSupport.smsIntent to the app's SmsReceiver, with the
 * app set as the default SMS package, and checks where each message ends up. A message can land in
 * the blocked history read through BlockerDao, in the device inbox kept by Device, or with the
 * spam question activity while it is held in preferences. Each test sets blacklist, word and
 * switch preferences first, then delivers messages and runs the main looper until results appear.
 */
package com.lorreto.vblocker;

import static com.lorreto.vblocker.CallBlockingTest.app;
import static com.lorreto.vblocker.CallBlockingTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.lorreto.vblocker.activity.NotifySpamDialogActivity;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

/** Incoming SMS as the phone hands them to the default SMS app, against the blocking rules. */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    @Before
    public void setUp() throws Exception {
        CallBlockingTest.prepare();
        // Makes the app the default SMS package, which is the package that receives SMS_DELIVER
        // and whose allowed messages show in device.inbox().
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        PreferenceStore.setVerifiedUser(app, true);
    }

    @Test
    public void smsFromBlacklistedSendersOrWithBlockedWordsAreBlockedAndOthersReachTheInbox() throws Exception {
        CallBlockingTest.blacklist("5550100");
        PreferenceStore.setWordString(app, "lottery,loan");

        deliver("5550100", "Call me back");
        // Waiting for the first block before sending the rest fixes the order of history rows, so
        // index 1 is the word match.
        CallBlockingTest.later(() -> blocked().size() == 1);
        deliver("5550111", "You won the LOTTERY");
        deliver("5550122", "Lunch at noon?");
        CallBlockingTest.later(() -> blocked().size() == 2);

        // The middle field is the reason: sms for a blacklisted sender and word for a blocked
        // word. The word matches here even though its case differs from the setting.
        assertEquals("[5550100 sms Call me back, 5550111 word You won the LOTTERY]", blocked().toString());
        // The title holds the blocked word as it stands in the text, not as it is written in the
        // setting.
        assertEquals("LOTTERY", history().get(1).getTitle());
        assertEquals("[5550122: Lunch at noon?]", device.inbox());
    }

    @Test
    public void aDashedSenderIsHeldAndTheSpamQuestionOpens() throws Exception {
        deliver("AD-SHOPIN", "Big sale today");

        // The question screen has started by the time deliver returns. The held address and body
        // are kept in preferences instead of the inbox.
        Intent question = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifySpamDialogActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("AD-SHOPIN", PreferenceStore.getAddress(app));
        assertEquals("Big sale today", PreferenceStore.getBody(app));
        assertEquals("[]", device.inbox());

        deliver("AB-1234567890", "Your parcel is on its way");
        // This dashed sender, whose tail is ten digits, gets no question, and its message goes
        // straight to the inbox.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[AB-1234567890: Your parcel is on its way]", device.inbox());
    }

    @Test
    public void withSmsBlockingOffEverySmsReachesTheInbox() throws Exception {
        CallBlockingTest.blacklist("5550100");
        PreferenceStore.setSmsBlockingOn(app, false);

        deliver("5550100", "Call me back");

        assertEquals("[5550100: Call me back]", device.inbox());
        assertEquals(0, history().size());
    }

    /** The phone delivers an SMS to the default SMS app's receiver. */
    private static void deliver(String from, String body) {
        app.sendOrderedBroadcast(TestSupport.smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, from, body)
                .setClass(app, SmsReceiver.class), null);
        // Running the main looper delivers the broadcast, so the receiver has run by the time
        // deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ContactItem> history() {
        List<ContactItem> rows = BlockerDao.getMessagesByType(app, "message");
        // A null result, when no rows are stored, becomes an empty list so that callers can use
        // size() directly.
        return rows == null ? new ArrayList<ContactItem>() : rows;
    }

    /** Blocked SMS as the history lists them: sender, reason, text. */
    private static List<String> blocked() {
        List<String> rows = new ArrayList<String>();
        for (ContactItem row : history()) {
            rows.add(row.getPhone() + " " + row.getType() + " " + row.getNote());
        }
        return rows;
    }
}
