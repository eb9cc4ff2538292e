/*
 * Robolectric test of the search on Home's Spam search tab (pager page 4). The search looks a
 * query up in recent calls, contacts, the whitelist, the blocklist and the local spam database
 * together. The test seeds each source with one entry whose number contains 01, plus a missed call
 * from 5550377 that must not match. It then checks one result row per source and that each filter
 * menu item narrows the list to that source's row alone. results skips the list's first row, the
 * search header.
 */
package com.lorreto.vblocker.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.HomeTest;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.VBlockerUtils;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpamSearchTabTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
    }

    @Test
    public void aSearchFindsTheNumberInEverySourceAndIsFilteredBySource() throws Exception {
        // The device is installed inside the test, after setUp, so only this test's data is
        // present when Home starts.
        Device device = Device.install();
        device.contact("Alice Smith", "5550101");
        device.call("5550101", null, CallLog.Calls.INCOMING_TYPE, 10, System.currentTimeMillis());
        device.call("5550377", null, CallLog.Calls.MISSED_TYPE, 0, System.currentTimeMillis());
        RuleItem rule = new RuleItem();
        rule.setCategory(VBlockerUtils.getDateString());
        rule.setTarget(VBlockerUtils.getTimeWithMillis());
        rule.setLabel("Telemarketer");
        rule.setPattern("5550201");
        rule.setDescription("call");
        // The block rule is written straight through BlockerDao before Home starts, so the tab
        // finds it on its first search.
        BlockerDao.addBlockItem(app, rule);
        MessageItem white = new MessageItem();
        white.setDate(VBlockerUtils.getDateString());
        white.setThreadId(VBlockerUtils.getTimeWithMillis());
        white.setSubject("Alice Smith");
        white.setBody("5550101");
        white.setAddress("call");
        white.setEnabled("true");
        BlockerDao.addWhiteNumber(app, white, false);
        SpamItem spam = new SpamItem();
        spam.setSpamNumber("5550301");
        spam.setSpamTitle("Fraud Co");
        spam.setCategory("Fraud");
        spam.setTotalBlockCount("3");
        // The local spam entry carries a block count of 3. Its row below shows that 3 as its last
        // text.
        SpamDatabase.addSpamItem(app, spam);

        HomeActivity home = HomeTest.startHome();
        HomeTest.pager(home).setCurrentItem(4);
        ListView list = (ListView) home.findViewById(R.id.spam_seatch_list_view);
        TestSupport.await(() -> home.findViewById(R.id.spam_search_box) != null);
        home.findViewById(R.id.spam_search_button_imageview).performClick();
        // Searching with an empty box only shows the empty-query toast.
        assertEquals(home.getString(R.string.empty_search_query), ShadowToast.getTextOfLatestToast());
        ((EditText) home.findViewById(R.id.spam_search_box)).setText(" 01 ");
        home.findViewById(R.id.spam_search_button_imageview).performClick();
        String recent = "Alice Smith|5550101|Recent", contact = "Alice Smith|5550101|Contact";
        String whitelisted = "Alice Smith|5550101|Whitelist", blocked = "Telemarketer|5550201|Blocklist";
        // The spam row ends with the block count 3, and the blank text sits between the category
        // and the count.
        String spammer = "Fraud Co|5550301|Spam|1 people reported this number|Fraud| |3";
        // Results come in a fixed source order: recent, contact, whitelist, spam, blocklist.
        // Alice's 5550101 shows up three times, once per source, and never as a duplicate within
        // one source.
        TestSupport.await(() -> results(list).equals(Arrays.asList(recent, contact, whitelisted, spammer, blocked)));
        // filters and shown are paired by index. The blacklist filter keeps the blocklist row and
        // spam_reason keeps the spam row, which is not the order of the unfiltered list.
        int[] filters = {R.id.search_type_recent, R.id.contact, R.id.search_type_whitelist, R.id.search_type_blacklist,
                R.id.search_type_spam_reason};
        String[] shown = {recent, contact, whitelisted, blocked, spammer};
        for (int i = 0; i < filters.length; i++) {
            shadowOf(home).clickMenuItem(filters[i]);
            String only = shown[i];
            // only is copied into a final local so the lambda can capture it inside the loop.
            TestSupport.await(() -> results(list).equals(Arrays.asList(only)));
        }
        shadowOf(home).clickMenuItem(R.id.search_type_all);
        TestSupport.await(() -> results(list).size() == 5);
    }

    /** The result rows, below the search header. */
    private static List<String> results(ListView list) {
        List<String> rows = HomeTest.rows(list);
        // subList(1, size) drops the header row. It needs at least the header to be present, or it
        // throws.
        return rows.subList(1, rows.size());
    }
}
