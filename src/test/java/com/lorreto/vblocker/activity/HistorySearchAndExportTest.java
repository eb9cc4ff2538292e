/*
 * Checks two features of the blocked-history store end to end on Robolectric: searching it by day
 * or month and by kind, then browsing and acting on one record; and exporting message history,
 * which a purchase unlocks. The blocked helper writes records straight through BlockerDao, so the
 * screens read them as if the blocking engine had logged them. The search helper taps Search, lets
 * background work settle and reads the phone numbers back from the shown list, so each assertion
 * compares a plain list. Both tests use the static helpers settle, next and text from sibling
 * tests.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.BlockListTest.settle;
import static com.lorreto.vblocker.activity.BlockedCallsAndSmsTest.next;
import static com.lorreto.vblocker.activity.ReportSpamTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.DatePicker;
import android.widget.ListView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistorySearchAndExportTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The first pack's SKU, as BillingManager hands it to the inventory. */
    private static final String PACK1 = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ==";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void theHistoryIsSearchedByDayOrMonthAndKindAndARecordIsBrowsed() throws Exception {
        Device device = Device.install();
        // The seeded records are a call and a message on one day, a message the next day and a
        // call a month later, so each filter below removes a different subset.
        blocked(app, "5 Mar 2024", "call", "5550001", " ");
        blocked(app, "5 Mar 2024", "message", "5550002", "Hello");
        blocked(app, "6 Mar 2024", "message", "5550003", "Hi there");
        blocked(app, "5 Apr 2024", "call", "5550004", " ");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView results = (ListView) search.findViewById(R.id.list_view);

        // DatePicker months are zero-based, so month 2 with day 5 picks the day of the first two
        // records.
        pick(search, R.id.bydate_view, 2024, 2, 5);
        // Checking only the call box narrows the day to the call; the box is then unchecked and
        // the message box checked, which leaves only the message.
        search.findViewById(R.id.call_cb_imageview).performClick();
        assertEquals("[5550001]", search(search).toString());
        search.findViewById(R.id.call_cb_imageview).performClick();
        search.findViewById(R.id.msg_cb_imageview).performClick();
        assertEquals("[5550002]", search(search).toString());
        // With both boxes unchecked again the day returns both kinds, so an empty kind filter
        // means no filter rather than no results.
        search.findViewById(R.id.msg_cb_imageview).performClick();
        assertEquals("[5550001, 5550002]", search(search).toString());
        // In month mode the day is ignored: the month holds three records, and the call of the
        // following month stays out.
        pick(search, R.id.bydmonth_view, 2024, 2, 1);
        assertEquals("[5550001, 5550002, 5550003]", search(search).toString());

        // A record opens with the others of the result beside it; the actions follow the arrows.
        results.performItemClick(results.getChildAt(0), 0, 0);
        // The tap starts MessageDetailActivity through an intent, which is built here as a real
        // activity so its arrows can walk the other results of the search.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("5550001", text(detail, R.id.number_textview));
        // The right arrow moves to the second result, the message, and the shown number and text
        // follow it.
        detail.findViewById(R.id.right_arrow_layout).performClick();
        assertEquals("5550002|Hello", text(detail, R.id.number_textview) + "|" + text(detail, R.id.message_textview));
        detail.findViewById(R.id.call_layout).performClick();
        // next returns the data of the next started intent with that action, so the call must
        // carry the current record's number.
        assertEquals("tel:5550002", next(detail, Intent.ACTION_CALL));
        detail.findViewById(R.id.msg_layout).performClick();
        assertEquals("5550002", shadowOf(detail).getNextStartedActivity().getStringExtra("address"));
        // Moving to the inbox copies the record into the device's SMS inbox, where it shows as
        // number and body.
        detail.findViewById(R.id.move_to_inbox_imageview).performClick();
        assertEquals("[5550002: Hello]", device.inbox());
        // Right then left lands back on the message, so the delete below removes the second
        // result, not the third.
        detail.findViewById(R.id.right_arrow_layout).performClick();
        detail.findViewById(R.id.left_arrow_layout).performClick();
        detail.findViewById(R.id.delete_layout).performClick();
        // Deleting needs the confirmation dialog's OK, and settle lets the deletion finish before
        // the checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The screen closes with RESULT_OK, and the year query with both kind flags false still
        // lists the other three records, so only the browsed one was removed.
        assertEquals("[5550001, 5550003, 5550004]", numbers(BlockerDao.getMessagesByDateAndKind(app, "2024", false, false)).toString());
    }

    @Test
    public void theHistoryExportIsLockedUntilThePackIsBoughtThenWritesTheFile() throws Exception {
        // External storage must report mounted so the export screen has somewhere to write the
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BlockListTest.blocked(app, "message", "5550001", "Win a prize");
        BlockListTest.blocked(app, "message", "5550002", "Hello");
        BlacklistActivity screen = BlockListTest.open(3);

        // Without the pack, the export button leads to the premium screen instead of exporting.
        screen.findViewById(R.id.message_export_button).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The pack is marked owned and billing is started, then the test waits for the purchase
        // flag to be stored, since the button checks that flag.
        Inventory.markOwnedForTest(PACK1);
        BillingManager.getInstance().init(app);
        TestSupport.await(() -> PreferenceStore.isPremium1Purchased(app));
        screen.findViewById(R.id.message_export_button).performClick();
        Intent export = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExportHistoryActivity.class.getName(), export.getComponent().getClassName());
        // The export screen is built from the intent the button started; settle lets it write the
        // file and show its path.
        Activity exporter = Robolectric.buildActivity(ExportHistoryActivity.class, export).setup().get();
        settle();
        File file = new File(text(exporter, R.id.file_value_textview));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Both seeded messages appear numbered in insertion order after their contact name. Only
        // messages were exported, so the word call never appears.
        assertTrue(written, written.startsWith("VBlocker: message History Export Date:"));
        assertTrue(written, written.contains("1. Unknown 5550001 Win a prize ") && written.contains("2. Unknown 5550002 Hello "));
        assertFalse(written, written.contains("call"));
    }

    /** Picks a day or a month in the search's date dialog. */
    private static void pick(Activity search, int button, int year, int month, int day) {
        // getLatestDialog returns the dialog this button opened, whose picker is set and then
        // confirmed with OK.
        search.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.expiration_date)).updateDate(year, month, day);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /** Searches and returns the numbers found. */
    private static List<String> search(SearchActivity search) throws Exception {
        search.findViewById(R.id.search_button).performClick();
        settle();
        ListView results = (ListView) search.findViewById(R.id.list_view);
        List<String> numbers = new ArrayList<String>();
        // A hidden list counts as no results, so the adapter left from an earlier search is not
        // read when nothing is found.
        for (int i = 0; results.isShown() && i < results.getAdapter().getCount(); i++) {
            numbers.add(((ContactItem) results.getAdapter().getItem(i)).getPhone());
        }
        return numbers;
    }

    /**
     * Maps DAO records to their phone numbers so they compare as a list string.
     */
    private static List<String> numbers(List<ContactItem> items) {
        List<String> numbers = new ArrayList<String>();
        for (ContactItem item : items) {
            numbers.add(item.getPhone());
        }
        return numbers;
    }

    /** A blocked call or SMS of the day, as BlockingManager logs it. */
    private static void blocked(Context context, String date, String type, String number, String note) {
        ContactItem item = new ContactItem();
        // The date and time go into the email and organization fields. The address keeps the given
        // kind, while type is reduced to call or sms.
        item.setEmail(date);
        item.setOrganization("10:00:00:000");
        item.setNote(note);
        item.setPhone(number);
        item.setAddress(type);
        item.setType("call".equals(type) ? "call" : "sms");
        // Unknown is the name that the export lines print before each number.
        item.setName("Unknown");
        BlockerDao.insertMessage(context, item);
    }
}
