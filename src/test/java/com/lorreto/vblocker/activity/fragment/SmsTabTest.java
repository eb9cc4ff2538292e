/*
 * Robolectric tests for Home's SMS tab (pager page 3) and the conversation and sender screens it
 * opens. setUp seeds one contact and three messages, two for Alice's number and one from a
 * non-numeric sender. It then waits until the list shows exactly two rows, one per conversation.
 * Rows are read as |-joined texts and checked only by prefix or suffix, since their remaining
 * texts are not compared. Sending is checked through Robolectric's ShadowSmsManager and a query of
 * the sent-message provider.
 */
package com.lorreto.vblocker.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.HomeTest;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.activity.ConversationListActivity;
import com.lorreto.vblocker.defaultsms.activity.SenderActivity;
import com.lorreto.vblocker.model.RuleItem;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsTabTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
        Device device = Device.install();
        device.contact("Alice Smith", "5550101");
        device.sms("5550101", 1, "Hello");
        device.sms("AD-SHOPIN", 1, "Big sale today");
        device.sms("5550101", 2, "Hi back");
        home = HomeTest.startHome();
        HomeTest.pager(home).setCurrentItem(3);
        list = (ListView) home.findViewById(R.id.sms_list_view);
        // Exactly two rows: the two messages for 5550101 are grouped into one conversation.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void theConversationsOpenWithTheirMessages() throws Exception {
        // Alice's conversation comes first and shows her contact name in place of the number,
        // together with Hi back, the last of her messages.
        assertTrue(HomeTest.rows(list).get(0).startsWith("Alice Smith|Hi back|"));
        assertTrue(HomeTest.rows(list).get(1).startsWith("AD-SHOPIN|Big sale today|"));
        HomeTest.tap(list, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationListActivity.class.getName(), intent.getComponent().getClassName());
        Activity conversation = Robolectric.buildActivity(ConversationListActivity.class, intent).setup().get();
        assertEquals("Alice Smith", conversation.getTitle().toString());
        ListView messages = (ListView) conversation.findViewById(R.id.sms_list_view);
        TestSupport.await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        assertTrue(HomeTest.rows(messages).get(0).startsWith("Alice Smith|Hello|"));
        // The second message row starts directly with its body, with no name before it, unlike the
        // first.
        assertTrue(HomeTest.rows(messages).get(1).startsWith("Hi back|"));

        conversation.findViewById(R.id.sms_compose_button).performClick();
        Intent reply = shadowOf(conversation).getNextStartedActivity();
        Activity sender = Robolectric.buildActivity(SenderActivity.class, reply).setup().get();
        // Composing from a conversation opens the sender with that conversation's number already
        // filled in.
        assertEquals("5550101", ((EditText) sender.findViewById(R.id.sender_number_edittext)).getText().toString());
    }

    @Test
    public void anSmsIsWrittenAndSent() throws Exception {
        home.findViewById(R.id.sms_compose_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SenderActivity.class.getName(), intent.getComponent().getClassName());
        Activity sender = Robolectric.buildActivity(SenderActivity.class, intent).setup().get();
        // Validation checks the number before the message. Each click below fills one more field
        // and expects the next toast.
        sender.findViewById(R.id.sender_send_button).performClick();
        assertEquals("Enter a valid number", ShadowToast.getTextOfLatestToast());
        ((EditText) sender.findViewById(R.id.sender_number_edittext)).setText("5550199");
        sender.findViewById(R.id.sender_send_button).performClick();
        assertEquals("Write a message", ShadowToast.getTextOfLatestToast());
        ((EditText) sender.findViewById(R.id.sender_message_edittext)).setText("See you at six");
        sender.findViewById(R.id.sender_send_button).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The message goes out through the multipart send call even though it is short, arriving
        // as a single part.
        assertEquals("5550199", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("See you at six"), sms.getLastSentMultipartTextMessageParams().getParts());
        Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), new String[]{"address", "body"}, null, null, null);
        // The new message is expected in the second row the sent-box query returns, not the first.
        assertTrue(sent.moveToFirst() && sent.moveToNext() && "See you at six".equals(sent.getString(1)));
        assertTrue(sender.isFinishing());
    }

    @Test
    public void aSenderIsBlockedFromTheConversations() throws Exception {
        // Finds whichever row holds the non-numeric sender.
        int row = HomeTest.rows(list).get(0).contains("Big sale") ? 0 : 1;
        // The long-click listener is called directly, with the row index as both position and id
        // and no view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the confirm button runs before the toast is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> "Added to the blocklist".equals(ShadowToast.getTextOfLatestToast()));
        RuleItem rule = new RuleItem();
        // The sender is not a contact, so the rule is stored under the label Unknown with the
        // sender name as its pattern.
        rule.setLabel("Unknown");
        rule.setPattern("AD-SHOPIN");
        assertTrue(BlockerDao.isBlockItemExist(app, rule));
        // The blocked conversation's row now ends with the blocklist notice, so the list is
        // updated without reopening the tab.
        assertTrue(HomeTest.rows(list).get(row).endsWith("|This number is in your blocklist"));
    }
}
