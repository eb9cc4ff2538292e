/*
 * Robolectric tests for Home's Recent tab (pager page 0): the day-grouped call log, its type
 * filters and search, the dial pad, the action grid for one number, and the call details screen.
 * setUp seeds one contact and four calls at fixed offsets from the current time. It keeps home and
 * list in fields and waits until the list has more than one row. Rows are compared as name|number
 * strings produced by shown, which cuts each row down to its first two texts. Started activities
 * are read through next, which runs pending main-looper work first.
 */
package com.lorreto.vblocker.activity.fragment;

import static com.lorreto.vblocker.activity.fragment.ContactsTabTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.CallDetailsActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.HomeTest;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /**
     * One day in milliseconds (86,400,000). The long literal makes the multiplication, and the 2 *
     * DAY offsets below, long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final String ALICE = "Alice Smith|5550101";
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
        Device device = Device.install();
        // All call times are offsets from this one instant, so they fall into the same day buckets
        // on every run.
        long now = System.currentTimeMillis();
        device.contact("Alice Smith", "5550101");
        // Calls one and two minutes ago fall under Today, the one a day and an hour ago under
        // Yesterday, and the one two days and an hour ago under Last 7 days. Alice's number
        // appears twice: incoming today and outgoing two days ago.
        device.call("5550101", null, CallLog.Calls.INCOMING_TYPE, 75, now - 60000);
        device.call("5550103", null, CallLog.Calls.OUTGOING_TYPE, 30, now - 120000);
        device.call("5550102", null, CallLog.Calls.MISSED_TYPE, 0, now - DAY - 3600000);
        device.call("5550101", null, CallLog.Calls.OUTGOING_TYPE, 20, now - 2 * DAY - 3600000);
        home = HomeTest.startHome();
        HomeTest.pager(home).setCurrentItem(0);
        list = (ListView) home.findViewById(R.id.recent_list_view);
        // More than one row means at least one call row is present besides the first day header.
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
    }

    @Test
    public void theCallLogIsShownByDay() {
        List<String> rows = shown();
        // Numbers without a contact show as Unknown, and within a day the newest call comes first
        // (Alice at one minute ago before 5550103 at two).
        assertEquals(Arrays.asList("Today", ALICE, "Unknown|5550103", "Yesterday", "Unknown|5550102", "Last 7 days", ALICE), rows);
    }

    @Test
    public void theCallsAreFilteredByTypeAndSearched() throws Exception {
        shadowOf(home).clickMenuItem(R.id.missed_call);
        // A day header appears only for days that still have matching calls, so the missed filter
        // leaves just Yesterday and its one row.
        TestSupport.await(() -> shown().equals(Arrays.asList("Yesterday", "Unknown|5550102")));
        shadowOf(home).clickMenuItem(R.id.outgoing_call);
        TestSupport.await(() -> shown().equals(Arrays.asList("Today", "Unknown|5550103", "Last 7 days", ALICE)));
        shadowOf(home).clickMenuItem(R.id.incoming_call);
        TestSupport.await(() -> shown().equals(Arrays.asList("Today", ALICE)));
        shadowOf(home).clickMenuItem(R.id.all_call);
        // All brings back the three headers and four calls.
        TestSupport.await(() -> shown().size() == 7);

        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.recent_action_search).getActionView();
        // Submitted queries match contact names, so alice keeps both of her calls under their own
        // day headers.
        search.setQuery("alice", true);
        TestSupport.await(() -> shown().equals(Arrays.asList("Today", ALICE, "Last 7 days", ALICE)));
        // A partial number such as 0103 matches too.
        search.setQuery("0103", true);
        TestSupport.await(() -> shown().equals(Arrays.asList("Today", "Unknown|5550103")));
    }

    @Test
    public void theDialPadCallsTextsAndAddsTheNumber() {
        home.findViewById(R.id.dialpad_button).performClick();
        GridView keys = (GridView) home.findViewById(R.id.gridView);
        assertTrue(keys.isShown());
        // Key positions 4, 4, 4 and 0 yield the digits 5551, so in this grid a key's position is
        // one less than its digit.
        for (int key : new int[]{4, 4, 4, 0}) {
            HomeTest.tap(keys, key);
        }
        // The SIM 1 button places the call directly with ACTION_CALL and a tel: URI, not a dial
        // intent.
        home.findViewById(R.id.dialer_call_sim1_button).performClick();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551", call.getDataString());

        // The typed number stays after calling, so tapping position 1 (digit 2) extends it to
        // 55512.
        HomeTest.tap(keys, 1);
        home.findViewById(R.id.sms_view).performClick();
        assertEquals("smsto:55512", next().getDataString());
        home.findViewById(R.id.add_to_contact).performClick();
        Intent add = next();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("55512", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aNumbersActionsBlockWhitelistReportCallTextAndAddIt() throws Exception {
        RuleItem rule = new RuleItem();
        // The missed number has no contact, so its rule is stored under the label Unknown.
        rule.setLabel("Unknown");
        rule.setPattern("5550102");
        assertEquals("Add to blocklist", action(0));
        toast("Added to the blocklist");
        assertTrue(BlockerDao.isBlockItemExist(app, rule));
        // Once the number is blocked, the same position shows the remove label, and tapping it
        // deletes the rule again.
        assertEquals("Remove from blocklist", action(0));
        toast("Removed from the blocklist");
        assertFalse(BlockerDao.isBlockItemExist(app, rule));

        MessageItem white = new MessageItem();
        white.setSubject("Unknown");
        white.setBody("5550102");
        assertEquals("Add to whitelist", action(1));
        toast("Added to the whitelist");
        assertTrue(BlockerDao.isWhitelistExist(app, white));

        action(2);
        Intent report = next();
        assertEquals(ReportSpamActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("5550102", ((SpamItem) report.getSerializableExtra("spam_item")).getSpamNumber());
        action(3);
        assertEquals("tel:5550102", next().getDataString());
        action(4);
        assertEquals("smsto:5550102", next().getDataString());
        action(5);
        // Action 5 hands the number to the contact insert screen through the standard Insert.PHONE
        // extra.
        assertEquals("5550102", next().getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void aNumbersDetailsShowItsCallsAndMakeItAFavorite() throws Exception {
        row(ALICE).findViewById(R.id.details_imageview).performClick();
        Intent intent = next();
        assertEquals(CallDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(CallDetailsActivity.class, intent).setup().get();
        ListView calls = (ListView) details.findViewById(R.id.list_view);
        // Three rows for Alice: her name and number first, then her two calls.
        TestSupport.await(() -> calls.getAdapter() != null && HomeTest.rows(calls).size() == 3);
        assertEquals("Alice Smith|5550101", HomeTest.rows(calls).get(0));
        // The last row is the 20-second outgoing call from two days ago, shown as 0:20, so the
        // older call comes last.
        assertTrue(HomeTest.rows(calls).get(2).endsWith("0:20"));

        View favorite = details.findViewById(R.id.add_to_favorite_imageview);
        // The favorite button is visible for a number that has a contact and is not yet a
        // favorite.
        assertTrue(favorite.isShown());
        favorite.performClick();
        AccountSettings alice = new AccountSettings();
        alice.setPassword("Alice Smith");
        alice.setUsername("5550101");
        toast("Added to favorites");
        assertTrue(BlockerDao.isFavoriteExist(app, alice));
        details.findViewById(R.id.call_imageview).performClick();
        assertEquals("tel:5550101", shadowOf(details).getNextStartedActivity().getDataString());
    }

    /** The rows shown, each as its name and number (or day). */
    private List<String> shown() {
        List<String> rows = HomeTest.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            String[] texts = rows.get(i).split("\\|");
            // Rows with two or more texts keep only the first two; a day header has one text and
            // stays as it is.
            rows.set(i, texts.length > 1 ? texts[0] + "|" + texts[1] : texts[0]);
        }
        return rows.subList(0, rows.size());
    }

    private View row(String text) {
        List<String> rows = shown();
        // If text is not among the rows, indexOf returns -1 and getView is called with that
        // position.
        int position = rows.indexOf(text);
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the missed caller's action dialog and taps an action; returns its label. */
    private String action(int position) throws Exception {
        // Always works on the missed caller 5550102, so every test of the action grid acts on the
        // same number.
        row("Unknown|5550102").findViewById(R.id.more_imageview).performClick();
        TestSupport.await(() -> HomeTest.actionGrid(home) != null);
        GridView grid = HomeTest.actionGrid(home);
        String label = HomeTest.texts(grid.getAdapter().getView(position, null, grid));
        HomeTest.tapAction(grid, position);
        return label;
    }

    private Intent next() {
        // Starting an activity may be posted to the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }
}
