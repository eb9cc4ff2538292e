/*
 * Tests SMS blocking end to end. setUp starts a BlockageService, deliver broadcasts an SMS to it
 * and reads back the reason it logged, and openSmsSettings reaches the SMS settings screen the way
 * a user does, from the settings hub. The single test switches block-all and the paid auto-reply
 * on, checks what the engine does with an incoming SMS, then switches block-all off again.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.BlockageService;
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
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SmsBlockingSettingsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The first pack's SKU (auto-reply, PIN, backup), as BillingManager hands it to the inventory. */
    static final String PACK1 = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ==";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The service gets one start command before every test, so that deliver always has a
        // running engine whose behaviour follows the current settings.
        Robolectric.buildService(BlockageService.class).create().startCommand(0, 1);
    }


    /** An SMS arrives as the radio delivers it; the reason the engine logged, or null. */
    private String deliver(final String from) throws Exception {
        // The ordered broadcast carries the SMS_DELIVER action for the given sender, with no
        // receiver permission. The reason is then looked up by the same number through
        // CallBlockingSettingsTest.loggedReason.
        app.sendOrderedBroadcast(TestSupport.smsIntent("android.provider.Telephony.SMS_DELIVER", from, "Win a prize"), null);
        return CallBlockingSettingsTest.loggedReason(app, from);
    }

    private Activity openSmsSettings() throws Exception {
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.sms_header_layout).performClick();
        // The hub's click is checked to target SMSBlockerSettingsActivity, and the settings
        // activity is then built from that very intent.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(SMSBlockerSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SMSBlockerSettingsActivity.class, intent).setup().get();
        final TextView reply = (TextView) settings.findViewById(R.id.auto_response_sms_sub_textview);
        // A non-empty auto-reply subtitle shows that the screen has loaded its stored settings, so
        // no click lands before the load.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return reply.getText().length() > 0;
            }
        });
        return settings;
    }

    @Test
    public void blockAllAndThePaidAutoReplyReachTheSmsEngine() throws Exception {
        // With nothing switched on yet, a delivered SMS logs no reason.
        assertNull(deliver("+15550100"));

        Activity settings = openSmsSettings();
        settings.findViewById(R.id.block_allsms_layout).performClick();
        // Unpaid, tapping the auto-reply checkbox opens PremiumActivity instead of toggling it.
        settings.findViewById(R.id.auto_response_sms_cb_imageview).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Once PACK1 is marked owned and billing is initialised again, the same tap toggles the
        // auto-reply.
        Inventory.markOwnedForTest(PACK1);
        BillingManager.getInstance().init(app);
        settings.findViewById(R.id.auto_response_sms_cb_imageview).performClick();
        // The auto-reply row opens a dialog; the text typed there is saved on OK and shown as the
        // row's subtitle.
        settings.findViewById(R.id.auto_response_sms_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_edittext)).setText("Busy, text later");
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("Busy, text later", ((TextView) settings.findViewById(R.id.auto_response_sms_sub_textview)).getText().toString());
        settings.findViewById(R.id.back_view).performClick();
        assertTrue(settings.isFinishing());

        // Block-all makes the engine log "sms" and send the saved text back to the sender as a
        // multipart message, whose first part is the whole reply.
        assertEquals("sms", deliver("+15550100"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("+15550100", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Busy, text later", sms.getLastSentMultipartTextMessageParams().getParts().get(0));

        settings = openSmsSettings();
        // A second tap on block-all switches it off. After leaving with back, the same SMS again
        // logs no reason.
        settings.findViewById(R.id.block_allsms_layout).performClick();
        settings.onBackPressed();
        assertNull(deliver("+15550100"));
    }
}
