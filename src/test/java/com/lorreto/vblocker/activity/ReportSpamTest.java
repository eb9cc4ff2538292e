/*
 * Exercises the spam-reporting paths: the report form filled from the call log, contacts or SMS,
 * the bulk report from the block list, and the spam-or-not question raised for a blocked SMS from
 * a dashed sender. Each test starts from a reset state, with the server from
 * TestSupport.startServer running and ANDROID_ID fixed to "device-1". Results are checked on two
 * sides: spam_table rows read through column, and the server's replies to form POSTs sent by post.
 * Much of the work runs on BackgroundTask's executor and the main looper, so settle, tap and
 * clickItem wait or idle before acting. All four helpers are public static.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.BlockerDatabase;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.BackgroundTask;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class ReportSpamTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;
    private String server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // A fixed device id lets the uploaded report be matched on "deviceid":"device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** A number picked from the call log is reported: stored as active spam and sent to the server. */
    @Test
    public void aNumberPickedFromTheCallLogIsReportedAndUploaded() throws Exception {
        // One incoming call from "+1 555-0100" is placed in the call log set up by Device.install;
        // the form later shows it as "+15550100".
        Device.install().call("+1 555-0100", null, CallLog.Calls.INCOMING_TYPE, 0, System.currentTimeMillis());
        ReportSpamActivity screen = Robolectric.buildActivity(ReportSpamActivity.class).setup().get();
        settle();

        // The number indicator opens a source dialog. Item 0 picks the call log, and item 0 again
        // picks its only call. A number with no contact fills the name as "Unknown".
        tap(screen.findViewById(R.id.caller_number_select_indicator));
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("+15550100", text(screen, R.id.caller_number_edittext));
        assertEquals("Unknown", text(screen, R.id.caller_name_edittext));
        tap(screen.findViewById(R.id.caller_type_select_indicator));
        // Caller type 2 is stored and uploaded as category "Fraud".
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 2);
        ((EditText) screen.findViewById(R.id.message_edittext)).setText("Fake bank");
        tap(screen.findViewById(R.id.done_view));
        assertTrue(screen.isFinishing());
        // The report is saved and sent after the screen finishes, so the test waits for
        // spam_reported to read "TRUE" before it checks the toast, the status and the server.
        TestSupport.await(() -> "TRUE".equals(column("+15550100", "spam_reported")));

        assertEquals("Thank you for reporting spam", ShadowToast.getTextOfLatestToast());
        assertEquals("TRUE", column("+15550100", "status"));
        // Asks the server for its record of the number. The plus sign is form-encoded as %2B; left
        // as "+" it would decode as a space.
        String stored = post("api-v1.php", "spamnumber=%2B15550100");
        assertTrue(stored, stored.contains("\"category\":\"Fraud\"") && stored.contains("\"message\":\"Fake bank\"")
                && stored.contains("\"deviceid\":\"device-1\""));
    }

    /** The form needs a name and a number; contacts and SMS fill it as the call log does. */
    @Test
    public void theFormAsksForNameAndNumberAndPicksFromContactsAndSms() throws Exception {
        Device device = Device.install();
        device.contact("Annie", "555 0111");
        device.sms("AD-SHOPIN", 1, "Sale");
        ReportSpamActivity screen = Robolectric.buildActivity(ReportSpamActivity.class).setup().get();
        settle();

        // Done on an empty form shows the name error first, so the name is checked before the
        // number.
        tap(screen.findViewById(R.id.done_view));
        assertEquals("Enter the caller name", ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.caller_name_select_indicator));
        // Source item 1 picks from contacts, and the contact's number "555 0111" arrives with its
        // space removed.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("Annie", text(screen, R.id.caller_name_edittext));
        assertEquals("5550111", text(screen, R.id.caller_number_edittext));
        tap(screen.findViewById(R.id.caller_number_select_indicator));
        // Source item 2 picks from SMS. The sender fills the number and the name is cleared, so
        // Done still refuses to finish.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 2);
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        assertEquals("AD-SHOPIN", text(screen, R.id.caller_number_edittext));
        assertEquals("", text(screen, R.id.caller_name_edittext));
        tap(screen.findViewById(R.id.done_view));
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.caller_name_edittext)).setText("Shop");
        ((EditText) screen.findViewById(R.id.caller_number_edittext)).setText("");
        // With a name but an empty number, Done shows the number error and the form stays open.
        tap(screen.findViewById(R.id.done_view));
        assertEquals("Enter the caller number", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** Every number of the block list is reported at once, less the rows the user removes. */
    @Test
    public void theBlockListIsReportedAsSpam() throws Exception {
        // Three rules flagged for calls and SMS. Each label "Caller <number>" later comes back
        // from the server as spamtitle.
        for (String number : new String[] {"5550201", "5550202", "5550203"}) {
            RuleItem rule = new RuleItem();
            rule.setPattern(number);
            rule.setLabel("Caller " + number);
            rule.setDescription("call");
            rule.setCallFlag("TRUE");
            rule.setSmsFlag("TRUE");
            BlockerDao.addBlockItem(app, rule);
        }
        ReportSpamFromBlocklistActivity screen = Robolectric.buildActivity(ReportSpamFromBlocklistActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        // The row view is built straight from the adapter. Removing row 1 drops 5550202, leaving
        // two numbers to report.
        View row = list.getAdapter().getView(1, null, list);
        tap(row.findViewById(R.id.remove_imageview));
        assertEquals(2, list.getAdapter().getCount());

        tap(screen.findViewById(R.id.done_view));
        // Waits for both remaining numbers. The removed one must have no spam row and nothing on
        // the server, which answers "[]". 5550203 is checked to carry category "Telemarketer".
        TestSupport.await(() -> "TRUE".equals(column("5550201", "spam_reported")) && "TRUE".equals(column("5550203", "spam_reported")));

        assertEquals(null, column("5550202", "status"));
        assertEquals("Telemarketer", column("5550203", "category"));
        assertTrue(screen.isFinishing());
        assertTrue(post("api-v1.php", "spamnumber=5550201").contains("\"spamtitle\":\"Caller 5550201\""));
        assertEquals("[]", post("api-v1.php", "spamnumber=5550202"));
    }

    /**
     * A blocked SMS from a dashed sender asks whether it is spam: spam is reported, not spam
     * whitelists the sender and moves the SMS to the inbox.
     */
    @Test
    public void aBlockedSmsFromADashedSenderIsClassified() throws Exception {
        Device.install();
        // An SMS from "AD-SHOPIN" delivered through SMS_DELIVER opens the question dialog, which
        // shows the sender as title and the body as message.
        NotifySpamDialogActivity dialog = smsDialog("AD-SHOPIN", "Big sale today");
        assertEquals("AD-SHOPIN", text(dialog, R.id.title));
        assertEquals("Big sale today", text(dialog, R.id.message));
        tap(dialog.findViewById(R.id.spam_view));
        // Answering spam stores the sender as an active spam row with category "Spam". The
        // search_spammer=1 query asks the server whether the number is known, and its reply
        // confirms it.
        TestSupport.await(() -> "TRUE".equals(column("AD-SHOPIN", "spam_reported")));
        assertTrue(dialog.isFinishing());
        assertEquals("TRUE", column("AD-SHOPIN", "status"));
        assertEquals("Spam", column("AD-SHOPIN", "category"));
        assertTrue(post("api-v1.php", "search_spammer=1&spamnumber=AD-SHOPIN").contains("\"message\":\"This number is a spammer\""));

        dialog = smsDialog("BZ-OFFERS", "Loan approved");
        // Answering not spam must show a toast and write the SMS into the inbox provider as its
        // last row. It must also whitelist the sender with isWhitelistNumber "true" and leave no
        // spam row.
        tap(dialog.findViewById(R.id.not_spam_view));
        settle();
        assertTrue(dialog.isFinishing());
        assertEquals("Message moved to the inbox", ShadowToast.getTextOfLatestToast());
        Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] {"address", "body"}, null, null, null);
        assertTrue(inbox.moveToLast());
        assertEquals("BZ-OFFERS", inbox.getString(0));
        assertEquals("Loan approved", inbox.getString(1));
        Cursor white = BlockerDatabase.getInstance(app).getDatabase()
                .rawQuery("SELECT isWhitelistNumber FROM whitelist_table WHERE number = 'BZ-OFFERS'", null);
        assertTrue(white.moveToFirst());
        assertEquals("true", white.getString(0));
        assertEquals(null, column("BZ-OFFERS", "status"));
    }

    /** The SMS arrives as Android delivers it; the app opens its spam question. */
    private NotifySpamDialogActivity smsDialog(String from, String body) throws Exception {
        // Sends an ordered SMS_DELIVER broadcast built by TestSupport.smsIntent. The resulting
        // screen is looked for in the application's started-activity queue, so the test waits
        // there until one appears.
        app.sendOrderedBroadcast(TestSupport.smsIntent("android.provider.Telephony.SMS_DELIVER", from, body), null);
        TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifySpamDialogActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NotifySpamDialogActivity.class, next).setup().get();
    }

    /** Waits until the app's background tasks are done and their results are on the screen. */
    public static void settle() throws Exception {
        // Reads BackgroundTask's private static executor by reflection; a renamed field, or one
        // that is not a ThreadPoolExecutor, fails here.
        Field field = BackgroundTask.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        // Needs three quiet checks in a row, each 30 ms apart, where the pool has no active or
        // queued task and the main looper is idle. Any busy check resets the count to 0, because a
        // finished task can post main-thread work that starts another task.
        for (int quiet = 0; quiet < 3; ) {
            TestSupport.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            Thread.sleep(30);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** Clicks a view once the screen has given it its listener (some screens do that from a posted thread). */
    public static void tap(View view) throws Exception {
        // Waits until the view has a click listener; a click before then would do nothing.
        TestSupport.await(() -> shadowOf(view).getOnClickListener() != null);
        view.performClick();
    }

    public static void clickItem(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // Builds the row view itself and passes the position as both the position and the id. It
        // then idles the main looper so the dialog's handler has run before the caller reads the
        // screen or the next dialog.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A column of the spam table's first row for the number, or null. */
    public static String column(String number, String name) {
        // The column name is placed into the SQL text because column names can't be bound; only
        // the number is a bound parameter. The cursor is closed even if reading fails.
        Cursor cursor = BlockerDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT " + name + " FROM spam_table WHERE spamnumber = ?", new String[] {number});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** A form POST to the stand-in server; its reply. */
    public static String post(String path, String form) throws Exception {
        // The base URL comes from the app's "cmb_pref" preferences under "server_base_url", and
        // path is appended to it.
        String base = RuntimeEnvironment.getApplication().getSharedPreferences("cmb_pref", 0).getString("server_base_url", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST, and the form string
        // goes out as its UTF-8 body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Collects the whole reply; read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            reply.write(buffer, 0, n);
        }
        return reply.toString("UTF-8");
    }
}
