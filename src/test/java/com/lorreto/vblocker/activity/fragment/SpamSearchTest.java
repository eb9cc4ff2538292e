/*
 * Robolectric test that the Spam search tab merges numbers reported to the test server with the
 * spam list stored on the device. setUp sets the SIM country to us, which is how the +1 numbers
 * get United States as their location. The test waits for the first sync, posts reports through
 * SpamCommunityTest, stores two local spam entries, searches for Debt and reads the rows from the
 * adapter wrapped inside the list's header adapter. row finds a row by its number and text reads
 * one TextView of a row.
 */
package com.lorreto.vblocker.activity.fragment;

import static com.lorreto.vblocker.activity.ReportSpamTest.settle;
import static com.lorreto.vblocker.activity.ReportSpamTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.SpamCommunityTest;
import com.lorreto.vblocker.lib.FlowLayout;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpamSearchTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
        // The SIM country decides how numbers are located; the test expects United States for the
        // +1 numbers.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Activity.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    /**
     * The Spam search tab also asks the server: its reports of a number come as one row with their
     * count, categories and country, marked as community spam, and the menu shows those alone.
     */
    @Test
    public void theSpamSearchTabFindsNumbersReportedOnTheServer() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Reports are posted only after the first sync has finished, so that sync cannot interfere
        // with the data posted next.
        TestSupport.await(() -> PreferenceStore.isFirstTimeSync(RuntimeEnvironment.getApplication()));
        settle();
        // +15550801 is reported twice by different reporters, with counts 6 and 1. +15550809 has
        // no Debt in its name or category, so the search must leave it out.
        SpamCommunityTest.report("+15550801", "Debt Hounds", "Debt collector", "other-1", 6);
        SpamCommunityTest.report("+15550801", "Debt Hounds", "Fraud", "other-2", 1);
        SpamCommunityTest.report("+15550809", "Fine Shop", "Other", "other-1", 0);
        SpamCommunityTest.report("+15550802", "Debt Local", "Fraud", "other-3", 2);
        // +15550802 is both reported on the server and stored locally. +15550803 exists only
        // locally and can match Debt only through its category.
        SpamCommunityTest.store(SpamCommunityTest.spam("+15550802", "Debt Local", "Fraud", "other-3", "2"),
                SpamCommunityTest.spam("+15550803", "Quiet Co", "Debt collector", "other-3", "0"));
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(4);
        // Idles the main looper so the page switch finishes before the search box is used.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) home.findViewById(R.id.spam_search_box)).setText("Debt");
        tap(home.findViewById(R.id.spam_search_button_imageview));
        settle();
        ListView list = (ListView) home.findViewById(R.id.spam_seatch_list_view);
        // The list's adapter wraps the result adapter in a header adapter. Unwrapping it makes the
        // count of 3 exclude the header row.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(3, rows.getCount());
        View server = row(list, rows, "+15550801");
        assertEquals("Community spam", text(server, R.id.search_featured_textview));
        assertEquals("Debt Hounds", text(server, R.id.recent_name_textview));
        // The total block count sums both reports of the number: 6 + 1 = 7.
        assertEquals("7", text(server, R.id.total_block_search_count_textview));
        // Two reports from two reporters give a reporter count of 2.
        assertEquals("2 people reported this number", text(server, R.id.reported_as_spam_textview));
        assertEquals("United States", text(server, R.id.spam_number_location));
        FlowLayout categories = (FlowLayout) server.findViewById(R.id.spam_category_view);
        assertEquals("Debt collector", ((TextView) categories.getChildAt(0)).getText().toString());
        // The second category is the third child, so the first category's view is followed by one
        // more view before it.
        assertEquals("Fraud", ((TextView) categories.getChildAt(2)).getText().toString());
        // The number reported to the server and also stored locally shows once, marked Spam rather
        // than Community spam.
        assertEquals("Spam", text(row(list, rows, "+15550802"), R.id.search_featured_textview));
        assertEquals("Quiet Co", text(row(list, rows, "+15550803"), R.id.recent_name_textview));

        // The server-only filter keeps just +15550801; +15550802 is left out because its row is
        // the local one.
        shadowOf(home).clickMenuItem(R.id.search_type_spam_server);
        settle();
        rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("+15550801", text(rows.getView(0, null, list), R.id.recent_number_textview));
    }

    /**
     * Builds each row fresh with getView, and throws an AssertionError naming the number when no
     * row matches.
     */
    private static View row(ListView list, ListAdapter rows, String number) {
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            if (number.equals(text(row, R.id.recent_number_textview))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    /**
     * Assumes the id belongs to a TextView inside row; any other view type fails the cast.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
