/*
 * Robolectric tests for BlacklistActivity: adding by hand, per-row call and SMS switches, sorting,
 * removing one or all, a number's history, and resetting the blocker's rules. The class also holds
 * static helpers that other screen tests import. open, list, rows, row and texts read the screen.
 * block and blocked write rules and history straight to the database. settle waits for the app's
 * background executor and the main looper. Every test starts from TestSupport.reset, and
 * assertions that follow a click call settle so they see what background work stored.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void aNumberIsAddedByHandOnceAndAnEmptyEntryIsRefused() throws Exception {
        BlacklistActivity screen = open(1);
        Dialog manual = manualDialog(screen, R.id.add_button_center);
        ((TextView) manual.findViewById(R.id.number_edittext)).setText("");
        manual.findViewById(R.id.ok_button).performClick();
        settle();
        assertTrue(manual.isShowing());
        assertNull(BlockerDao.getBlockItems(app));

        ((TextView) manual.findViewById(R.id.number_edittext)).setText("555 0123");
        manual.findViewById(R.id.ok_button).performClick();
        settle();
        RuleItem rule = BlockerDao.getBlockItems(app).get(0);
        // "555 0123" is stored without its space, and both call and SMS blocking are on.
        assertEquals("5550123|TRUE|TRUE", rule.getPattern() + "|" + rule.getCallFlag() + "|" + rule.getSmsFlag());
        assertEquals("[Unknown|5550123]", rows(list(screen)).toString());

        // A sender with letters is kept upper-cased and is not added twice, whatever its case.
        for (String sender : new String[] {"AD-SHOPIN", "ad-shopin"}) {
            manual = manualDialog(screen, R.id.add_button);
            ((TextView) manual.findViewById(R.id.number_edittext)).setText(sender);
            manual.findViewById(R.id.ok_button).performClick();
            settle();
        }
        assertEquals(2, BlockerDao.getBlockItems(app).size());
    }

    @Test
    public void theRowsSwitchSortAndAreRemovedOneByOneOrAll() throws Exception {
        block(app, "Bob", "5550001");
        block(app, "Ann", "5550002");
        block(app, "Cid", "5550003");
        // The word string shows as a "FREE" row on the list, though it is a preference and not a
        // database rule.
        PreferenceStore.setWordString(app, "FREE");
        BlacklistActivity screen = open(1);
        ListView list = list(screen);

        // Each tap on a switch flips that flag: both taps turn Bob's call and SMS off, and a third
        // tap turns the call back on.
        row(list, "Bob").findViewById(R.id.call_view).performClick();
        row(list, "Bob").findViewById(R.id.sms_view).performClick();
        settle();
        RuleItem bob = BlockerDao.getBlockItemByNumber(app, "5550001");
        assertEquals("FALSE|FALSE", bob.getCallFlag() + "|" + bob.getSmsFlag());
        row(list, "Bob").findViewById(R.id.call_view).performClick();
        settle();
        assertEquals("TRUE", BlockerDao.getBlockItemByNumber(app, "5550001").getCallFlag());

        Button sort = (Button) screen.findViewById(R.id.black_list_sort_button);
        // The first click sorts names ascending with the word row last. The second reverses the
        // order, putting FREE first.
        sort.performClick();
        assertEquals("[Ann|5550002, Bob|5550001, Cid|5550003, FREE]", rows(list).toString());
        sort.performClick();
        assertEquals("[FREE, Cid|5550003, Bob|5550001, Ann|5550002]", rows(list).toString());

        row(list, "Bob").findViewById(R.id.remove_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertNull(BlockerDao.getBlockItemByNumber(app, "5550001"));
        // Ann, Cid and the FREE row remain.
        assertEquals(3, list.getAdapter().getCount());

        // Remove-all asks first; cancelling keeps the list, and a later single remove takes one.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.remove_all));
        // Cancelling remove-all keeps everything. Removing Ann then leaves only Cid as a database
        // rule, since FREE is not one.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        row(list, "Ann").findViewById(R.id.remove_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals(1, BlockerDao.getBlockItems(app).size());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.remove_all));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertNull(BlockerDao.getBlockItems(app));
        // Remove-all also clears the word string and shows the empty-list text.
        assertNull(PreferenceStore.getWordString(app));
        assertTrue(screen.findViewById(R.id.blacklist_fragment_no_contents_textview).isShown());
    }

    @Test
    public void aNumbersHistoryIsShownAnsweredAndCleared() throws Exception {
        block(app, "Bob", "5550001");
        blocked(app, "message", "5550001", "Win a prize");
        blocked(app, "call", "5550001", " ");
        blocked(app, "message", "5550002", "Other");
        BlacklistActivity screen = open(1);
        ListView list = list(screen);
        // Bob's row counts his two unread records. The record for 5550002 is not shown, because no
        // rule lists that number.
        assertEquals("[Bob|5550001|2]", rows(list).toString());

        row(list, "Bob").findViewById(R.id.spam_view).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportSpamActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("5550001", ((SpamItem) report.getSerializableExtra("spam_item")).getSpamNumber());

        list.performItemClick(row(list, "Bob"), 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        HistoryDetailActivity history = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
        settle();
        ListView records = (ListView) history.findViewById(R.id.list_view);
        assertEquals(2, records.getAdapter().getCount());
        // Opening the history marks the number's records as read, so the unread count drops to 0.
        assertEquals(0, BlockerDao.countUnreadNonSeriesByNumber(app, "5550001"));

        ((TextView) history.findViewById(R.id.input_edittext)).setText("Stop please");
        history.findViewById(R.id.send_button).performClick();
        // The reply is sent through SmsManager to the number whose history is open.
        assertEquals("5550001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());

        records.getChildAt(0).findViewById(R.id.remove_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals(1, BlockerDao.getMessagesByNumber(app, "5550001").size());

        // Remove-all deletes only this number's records, leaving 5550002's, and closes the
        // history.
        history.findViewById(R.id.remove_all_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertNull(BlockerDao.getMessagesByNumber(app, "5550001"));
        assertEquals(1, BlockerDao.getMessagesByNumber(app, "5550002").size());
        assertTrue(history.isFinishing());
    }

    /** Reset asks first; OK reloads the rules that the blocker checks from the database. */
    @Test
    public void resetReloadsTheBlockRules() throws Exception {
        block(app, "Ann", "5550002");
        BlacklistActivity screen = open(1);
        // The blocker's rules are held in memory. Bob, added to the database after the screen
        // opened, stays unseen until reset reloads them.
        assertNull(BlockingManager.getInstance().getBlockItem(app, "5550001"));
        block(app, "Bob", "5550001");
        assertNull(BlockingManager.getInstance().getBlockItem(app, "5550001"));

        screen.findViewById(R.id.reset_app_textview).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(confirm.isShowing());
        assertEquals("Bob", BlockingManager.getInstance().getBlockItem(app, "5550001").getLabel());
    }

    /** Opens the add-by-hand dialog from an add button of the block list. */
    private static Dialog manualDialog(Activity screen, int addButton) {
        screen.findViewById(addButton).performClick();
        // The add button opens a chooser; its manual entry opens the number dialog, now the latest
        // one.
        ShadowDialog.getLatestDialog().findViewById(R.id.manually_layout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.blacklist_view);
    }

    /** A rule on the block list, as the add-by-hand dialog stores it. */
    public static void block(Context context, String name, String number) {
        RuleItem item = new RuleItem();
        item.setCategory(VBlockerUtils.getDateString());
        item.setTarget(VBlockerUtils.getTimeWithMillis());
        item.setLabel(name);
        item.setPattern(number);
        item.setDescription("call");
        VBlockerUtils.markEntrySelected(context, item);
        BlockerDao.addBlockItem(context, item);
    }

    /** A blocked call or SMS in the history, unread, as BlockingManager logs it. */
    public static void blocked(Context context, String type, String number, String note) {
        ContactItem item = new ContactItem();
        item.setEmail(VBlockerUtils.getDateString());
        item.setOrganization(VBlockerUtils.getTimeWithMillis());
        item.setNote(note);
        item.setPhone(number);
        item.setAddress(type);
        // Any type other than "call" is stored as "sms", while the address keeps the given type.
        item.setType("call".equals(type) ? "call" : "sms");
        item.setName("Unknown");
        BlockerDao.insertMessage(context, item);
    }

    /** Opens the block list screen on a tab, as the Blocker tab does. */
    static BlacklistActivity open(int tab) throws Exception {
        // The tab is set before the screen is built, so it opens on that tab. settle lets the
        // first load finish.
        PreferenceStore.setSelectedTab(RuntimeEnvironment.getApplication(), tab);
        BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        settle();
        return screen;
    }

    /** The visible texts of a view, joined by "|". */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        List<String> texts = new ArrayList<String>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return TextUtils.join("|", texts);
    }

    /** The names, numbers and unread counts that the rows of a list show. */
    static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<String>();
            // Only the name, number and unread count views are read, and empty or hidden ones are
            // skipped. So the word row gives just "FREE", and a row with none of these gives "".
            for (int id : new int[] {R.id.name_textview, R.id.number_textview, R.id.block_unread_count_textview}) {
                View text = list.getChildAt(i).findViewById(id);
                if (text != null && text.isShown() && ((TextView) text).length() > 0) {
                    texts.add(((TextView) text).getText().toString());
                }
            }
            rows.add(TextUtils.join("|", texts));
        }
        return rows;
    }

    /** The row of a list that shows the text. */
    static View row(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // This is a substring match, so the first row containing the text wins; "Free" finds
            // the row "Free,win|2".
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** Waits until the app's background tasks have run and their results reached the screen. */
    static void settle() throws Exception {
        // The private static executor of BackgroundTask is read by reflection so its active count
        // and queue can be checked.
        Field field = BackgroundTask.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        // Three quiet checks in a row are needed. Running the main looper can post results that
        // start new tasks, and any busy check resets the count to 0. The 20 ms sleep gives newly
        // submitted tasks time to start.
        for (int quiet = 0; quiet < 3; ) {
            TestSupport.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }
}
