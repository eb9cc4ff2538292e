/*
 * Robolectric tests for adding numbers to the block list through the add dialog's sources: call
 * log, contacts, SMS senders, unknown callers, and series and word rules. Each source opens a
 * WordSeriesActivity. setUp seeds a fake device with one contact, four incoming calls, two SMS and
 * an existing rule for 5550003, so every picker has rows and one row marked as already added.
 * addFrom opens a picker and finish hands its result back to the block list. picks and texts read
 * back the rows the lists lay out. Each step that starts background work is followed by settle, so
 * assertions see finished results.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.BlockListTest.list;
import static com.lorreto.vblocker.activity.BlockListTest.open;
import static com.lorreto.vblocker.activity.BlockListTest.rows;
import static com.lorreto.vblocker.activity.BlockListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.RuleItem;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The height qualifier gives a tall screen, so every row exists as a list child; picks and texts
 * only read rows through getChildAt.
 */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class AddNumbersTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /**
     * This is 86,400,000 ms. The long factor at the end makes the product a long, and the call
     * times below step back whole days from now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Device device = Device.install();
        long now = System.currentTimeMillis();
        // The contact's number has a space and its call below has a dash, yet the pickers show
        // 5550002, so separators are dropped before rows are shown and matched.
        device.contact("Ann", "555 0002");
        device.call("5550001", null, CallLog.Calls.INCOMING_TYPE, 0, now - DAY);
        device.call("555-0002", "Ann", CallLog.Calls.INCOMING_TYPE, 0, now - 2 * DAY);
        device.call("5550003", null, CallLog.Calls.INCOMING_TYPE, 0, now - 3 * DAY);
        // This second, older call from 5550001 does not get its own row: the call log picker lists
        // the number once, at the place of its newest call.
        device.call("5550001", null, CallLog.Calls.INCOMING_TYPE, 0, now - 4 * DAY);
        device.sms("AD-SHOPIN", 1, "Sale today");
        device.sms("5550002", 1, "Hi");
        // With 5550003 already on the block list, each picker that shows it adds the "Already
        // added" text to its row.
        BlockListTest.block(app, "Cid", "5550003");
    }

    @Test
    public void callLogNumbersAreSortedSearchedPickedAndBlocked() throws Exception {
        BlacklistActivity blocklist = open(1);
        WordSeriesActivity add = addFrom(blocklist, R.id.call_logs_layout);
        ListView calls = (ListView) add.findViewById(R.id.call_log_list_view);
        // The default order is newest call first: 1, 2 and 3 days ago.
        assertEquals("[Unknown|5550001, Ann|5550002, Unknown|5550003|Already added]", picks(calls).toString());

        // Sorting A to Z puts the named caller Ann ahead of the Unknown rows.
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.sort_a_z));
        assertEquals("[Ann|5550002, Unknown|5550001, Unknown|5550003|Already added]", picks(calls).toString());
        // After sorting, row 1 is 5550001 and row 2 is the already added 5550003. Only the first
        // tap counts, so the button reads "Add ( 1 )". A second tap on row 1 clears it, and the
        // label drops back to plain "Add".
        tap(calls, 1);
        tap(calls, 2);
        assertEquals("Add ( 1 )", ((TextView) add.findViewById(R.id.call_log_add_button)).getText().toString());
        tap(calls, 1);
        assertEquals("Add", ((TextView) add.findViewById(R.id.call_log_add_button)).getText().toString());

        ((TextView) add.findViewById(R.id.call_log_search_box)).setText("ann");
        // Advancing the main looper clock by 600 ms lets any delayed filtering posted by the
        // search box run. The lower-case query still matches Ann.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        assertEquals("[Ann|5550002]", picks(calls).toString());
        tap(calls, 0);
        add.findViewById(R.id.call_log_add_button).performClick();
        // Only Ann was picked when Add was pressed, so the list shows her next to the Cid rule
        // from setUp.
        finish(blocklist, add);
        assertEquals("[Ann|5550002, Cid|5550003]", rows(list(blocklist)).toString());
    }

    @Test
    public void contactsSmsSendersAndUnknownCallersAreBlocked() throws Exception {
        BlacklistActivity blocklist = open(1);
        // Each row holds, for one source: the layout in the add dialog, the picker list, and that
        // picker's add button.
        int[][] sources = {
                {R.id.contact_layout, R.id.contact_list_view, R.id.contact_add_button},
                {R.id.message_logs_layout, R.id.message_log_list_view, R.id.message_log_add_button},
                {R.id.unknown_layout, R.id.unknown_call_log_list_view, R.id.unknown_call_log_add_button}};
        // These are the expected pickers, index-aligned with sources. The runs are in order: Ann
        // is added from contacts first, so the SMS picker already marks her as added. The
        // unknown-callers picker lists only numbers without a contact.
        String[] lists = {"[Ann|5550002]", "[Unknown|AD-SHOPIN, Ann|5550002|Already added]", "[Unknown|5550001, Unknown|5550003|Already added]"};
        for (int i = 0; i < sources.length; i++) {
            WordSeriesActivity add = addFrom(blocklist, sources[i][0]);
            ListView numbers = (ListView) add.findViewById(sources[i][1]);
            assertEquals(lists[i], picks(numbers).toString());
            // The first row is picked each time: Ann, then AD-SHOPIN, then 5550001.
            tap(numbers, 0);
            add.findViewById(sources[i][2]).performClick();
            finish(blocklist, add);
        }
        // The three picked numbers and setUp's 5550003, sorted, show that each source stored a
        // rule.
        assertEquals("[5550001, 5550002, 5550003, AD-SHOPIN]", patterns().toString());
    }

    @Test
    public void seriesAndWordsAreAddedRemovedAndTheirBlocksShown() throws Exception {
        // These blocked records feed the counts checked below: one for the series 98* and two for
        // the word FREE.
        blockedBy("series", "98*", "9812345", "Hello");
        blockedBy("word", "FREE", "5550007", "Free entry");
        blockedBy("word", "FREE", "5550008", "Free gift");
        BlacklistActivity blocklist = open(1);
        WordSeriesActivity add = addFrom(blocklist, R.id.word_series_layout);
        // Opened from the word/series source, the pager starts on page 4, the series page; page 5
        // is the word page.
        assertEquals(4, ((ViewPager) add.findViewById(R.id.viewpager)).getCurrentItem());
        add.findViewById(R.id.series_add_button).performClick();
        ((TextView) add.findViewById(R.id.series_edittext)).setText("98*, *123");
        add.findViewById(R.id.series_ok_button).performClick();
        settle();
        assertEquals("*123,98*", PreferenceStore.getSeriesString(app));
        assertEquals("[*123, 98*|1]", texts((ListView) add.findViewById(R.id.series_listview)).toString());

        ((ViewPager) add.findViewById(R.id.viewpager)).setCurrentItem(5);
        settle();
        add.findViewById(R.id.word_add_button).performClick();
        ((TextView) add.findViewById(R.id.word_edittext)).setText(" Free, lottery,win ");
        add.findViewById(R.id.word_ok_button).performClick();
        settle();
        ListView words = (ListView) add.findViewById(R.id.word_listview);
        // Rows appear asynchronously, so this waits until all three words are laid out before
        // sorting.
        TestSupport.await(() -> words.getChildCount() == 3);
        add.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.sort_a_z));
        // "Free" counts both records blocked under "FREE", so the count matches the word
        // regardless of case.
        assertEquals("[Free|2, lottery, win]", texts(words).toString());
        // After sorting, child 1 is "lottery". Its removal is confirmed in the dialog, leaving
        // "Free" and "win" in the stored word string.
        words.getChildAt(1).findViewById(R.id.word_item_remove_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals("[Free, win]", sorted(PreferenceStore.getWordString(app)));
        add.onBackPressed();
        finish(blocklist, add);

        ListView rules = list(blocklist);
        // The series and the words each appear as one combined row with their blocked counts.
        // Sorting the rows makes the check independent of list order.
        assertEquals("[*123,98*|1, Cid|5550003, Free,win|2]", sortedRows(rules));
        // Tapping the word row opens its history, which holds the two FREE records.
        rules.performItemClick(BlockListTest.row(rules, "Free"), rules.indexOfChild(BlockListTest.row(rules, "Free")), 0);
        HistoryDetailActivity history = Robolectric.buildActivity(HistoryDetailActivity.class,
                shadowOf(blocklist).getNextStartedActivity()).setup().get();
        settle();
        ListView records = (ListView) history.findViewById(R.id.list_view);
        assertEquals(2, records.getAdapter().getCount());
        records.performItemClick(records.getChildAt(1), 1, 1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the second record opens the message detail for position 1.
        assertEquals(1, detail.getIntExtra("message_position", -1));
    }

    /** Opens the add screen from a source of the block list's add dialog. */
    static WordSeriesActivity addFrom(Activity screen, int source) throws Exception {
        screen.findViewById(R.id.add_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        // peek leaves the request queued, because finish later takes it with
        // getNextStartedActivityForResult to route the result.
        ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(WordSeriesActivity.class.getName(), next.intent.getComponent().getClassName());
        // Robolectric does not start activities by itself, so the picker is built from the intent
        // the block list sent.
        WordSeriesActivity add = Robolectric.buildActivity(WordSeriesActivity.class, next.intent).setup().get();
        settle();
        return add;
    }

    /** Lets the add screen close after its save and hands its result back, as the system does. */
    static void finish(Activity caller, WordSeriesActivity add) throws Exception {
        settle();
        // Advancing one second lets any delayed close posted after the save run before the screen
        // is checked as finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(add.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // The picker's result code is delivered with no data intent, the way the system answers
        // the block list's request.
        shadowOf(caller).receiveResult(request.intent, shadowOf(add).getResultCode(), null);
        settle();
    }

    static void tap(ListView list, int position) {
        // The position doubles as the item id, and idle then runs whatever the click posted.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The numbers, names and "already added" marks of the rows of a picker list. */
    static List<String> picks(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        // A list that is not shown gives no rows, even if it has children.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collect(list.getChildAt(i), texts);
            // Children with no matching text, such as headers, are left out instead of becoming
            // empty entries.
            if (!texts.isEmpty()) {
                rows.add(TextUtils.join("|", texts));
            }
        }
        return rows;
    }

    /**
     * The tree is walked depth-first, so texts keep layout order, for example "Ann|5550002". Only
     * shown TextViews with an id are read, and only if their entry name ends in one of the three
     * suffixes.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (name.endsWith("number_textview") || name.endsWith("name_textview") || name.endsWith("already_added_textview")) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Sorted rule patterns from the database. Because BlockerDao.getBlockItems gives null when no
     * rule exists, this expects at least one rule.
     */
    private List<String> patterns() {
        List<String> patterns = new ArrayList<String>();
        for (RuleItem rule : BlockerDao.getBlockItems(app)) {
            patterns.add(rule.getPattern());
        }
        Collections.sort(patterns);
        return patterns;
    }

    /** A call or SMS that a series or word rule blocked, as BlockingManager logs it. */
    private void blockedBy(String reason, String value, String number, String text) {
        ContactItem item = new ContactItem();
        item.setEmail(VBlockerUtils.getDateString());
        item.setOrganization(VBlockerUtils.getTimeWithMillis());
        item.setNote(text);
        item.setPhone(number);
        item.setAddress("message");
        item.setType(reason);
        item.setTitle(value);
        item.setName("Unknown");
        BlockerDao.insertMessage(app, item);
    }

    /** The texts of each row of a list, joined by "|". */
    static List<String> texts(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(BlockListTest.texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * The stored word order is not fixed, so the items are sorted; for example "win,Free" gives
     * "[Free, win]", capitals first.
     */
    private static String sorted(String commaList) {
        List<String> items = new ArrayList<String>(Arrays.asList(commaList.split(",")));
        Collections.sort(items);
        return items.toString();
    }

    private static String sortedRows(ListView list) {
        List<String> rows = rows(list);
        Collections.sort(rows);
        return rows.toString();
    }
}
