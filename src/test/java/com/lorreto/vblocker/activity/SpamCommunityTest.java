/*
 * Tests the community spam features against a server that TestSupport starts for each test. report
 * posts a number as another device would, and the app's downloads store rows that column reads
 * back by number and field. The public static helpers (nextSecond, report, spam, store, rowText,
 * find) build server rows and local rows and reach views, and other tests may use them too. The
 * first test needs its steps in order: every report made after a fetch comes after nextSecond, so
 * that the next fetch counts it as new.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.ReportSpamTest.column;
import static com.lorreto.vblocker.activity.ReportSpamTest.post;
import static com.lorreto.vblocker.activity.ReportSpamTest.settle;
import static com.lorreto.vblocker.activity.ReportSpamTest.tap;
import static com.lorreto.vblocker.activity.ReportSpamTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.DownloadService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.FlowLayout;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SpamCommunityTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The pro pack's SKU, as BillingManager hands it to the inventory. */
    static final String PRO = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhagjynMsAvbeA==";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The server runs before every test, because report and the app's fetches go through it.
        TestSupport.startServer();
        // The device id set here is the one carried by the own report in the daily-update test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // A US SIM makes the details screen name the country "United States". It matches the
        // countrylocale that report and spam send.
        shadowOf((TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    /**
     * Home fetches the community list. Switched off on the Blocker tab and on again on the
     * community screen, it fetches what is new; later the screen finds how many spammers are new
     * on the server and fetches them on "update now".
     */
    @Test
    public void communitySpamBlockingIsSwitchedOnCountsNewSpammersAndUpdates() throws Exception {
        report("+15550301", "Loan Co", "Fraud", "other-1", 3);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home fetches the community list on opening; the row reported just before shows up in the
        // table once that fetch is done.
        TestSupport.await(() -> "Loan Co".equals(column("+15550301", "spamtitle")));
        settle();
        // Tapping the Blocker tab's switch turns community blocking off.
        tap(home.findViewById(R.id.spam_blocker_switchview));
        assertFalse(PreferenceStore.isSpamCommunityOn(app));
        // The next report must be newer than the fetch just made, or the later fetch would not
        // pick it up.
        nextSecond();
        report("+15550302", "Survey Inc", "Survey", "other-2", 0);

        // The tab's parent layout, not its switch, opens SpamCommunityActivity.
        tap(home.findViewById(R.id.spam_blocker_parent_layout));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SpamCommunityActivity.class.getName(), next.getComponent().getClassName());
        Activity community = Robolectric.buildActivity(SpamCommunityActivity.class, next).setup().get();
        settle();
        assertEquals("Block numbers reported as spam by the community", text(community, R.id.heading_textview));
        FancyButton button = (FancyButton) community.findViewById(R.id.spam_enable_button);
        assertEquals("Enable spam blocking", button.getText().toString());
        tap(button);
        // The enable tap's work is delayed, so one second of the main looper is run first.
        // Enabling broadcasts the service-on action and fetches only what was reported since the
        // last fetch, here the Survey row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertTrue(PreferenceStore.isSpamCommunityOn(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "vblocker.intent.action.service.on".equals(sent.getAction())));
        assertEquals("Survey", column("+15550302", "category"));
        assertEquals("Your spam list is up to date", text(community, R.id.heading_textview));

        nextSecond();
        report("+15550303", "Prize Desk", "Fraud", "other-3", 0);
        // Sixty seconds of main-looper time let the screen check the server. Exactly one report
        // was made after the last fetch, so the heading reads "1 new spammers identified".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals("1 new spammers identified", text(community, R.id.heading_textview));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("UPDATE NOW", button.getText().toString());
        // The same button, now labelled "UPDATE NOW", fetches the new row and brings back the
        // heading and the check-update button.
        tap(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("Prize Desk", column("+15550303", "spamtitle"));
        assertEquals("Your spam list is up to date", text(community, R.id.heading_textview));
        assertEquals(View.VISIBLE, community.findViewById(R.id.spam_check_update_button).getVisibility());
    }

    /** Waits for the next second of the clock, so that the server's next change is newer than the last fetch. */
    public static void nextSecond() throws Exception {
        // The timestamp is compared as a string, so this waits until any part of it changes, which
        // the method's comment takes to mean the next second.
        final String now = DateUtil.getNowTimestamp();
        TestSupport.await(() -> !now.equals(DateUtil.getNowTimestamp()));
    }

    /**
     * The daily auto update is premium: unpaid, the tap opens the premium screen; once the pro
     * pack is bought it is switched on and its alarm uploads pending reports.
     */
    @Test
    public void theDailyAutoUpdateIsLockedUntilTheProPackIsBought() throws Exception {
        // The controller is kept so that the screen can be paused and resumed once the purchase is
        // known.
        ActivityController<SpamCommunityActivity> controller = Robolectric.buildActivity(SpamCommunityActivity.class).setup();
        SpamCommunityActivity community = controller.get();
        settle();
        tap(community.findViewById(R.id.auto_spam_update_view));
        assertEquals(PremiumActivity.class.getName(), shadowOf(community).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceStore.isAutoSpamUpdate(app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE));
        // An unpaid tap leaves the auto update off and schedules no alarm.
        assertNull(alarms.getNextScheduledAlarm());

        Inventory.markOwnedForTest(PRO);
        BillingManager.getInstance().init(app);
        // billing init completes in the background, so the test waits for the pro flag. It then
        // pauses and resumes so the screen shows the open lock.
        TestSupport.await(() -> PreferenceStore.isPremiumPro(app));
        controller.pause().resume();
        assertEquals(R.drawable.ic_lock_open, shadowOf(community.findViewById(R.id.auto_spam_update_lock_imageview).getBackground()).getCreatedFromResId());
        // Paid, the tap switches the auto update on and schedules a repeating alarm with an
        // interval of one day.
        tap(community.findViewById(R.id.auto_spam_update_view));
        assertTrue(PreferenceStore.isAutoSpamUpdate(app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        ArrayList<SpamItem> own = new ArrayList<SpamItem>();
        own.add(spam("+15550309", "Mine", "Robocall", "device-1", "1"));
        // A row carrying this device's id is stored through addSpamItems, not store's
        // addSpamItemList, to stand for a report still waiting to be uploaded.
        SpamDatabase.addSpamItems(app, own);
        // Instead of waiting a day, the intent saved in the alarm's PendingIntent is handed
        // straight to DownloadService.
        Intent daily = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DownloadService.ACTION_SPAM_UPDATE, daily.getAction());
        Robolectric.buildService(DownloadService.class, daily).create().startCommand(0, 1);
        // Once the upload has run, the row is marked as reported and the server's answer for that
        // number includes its category.
        TestSupport.await(() -> "TRUE".equals(column("+15550309", "spam_reported")));
        assertTrue(post("api-v1.php", "spamnumber=%2B15550309").contains("\"category\":\"Robocall\""));
    }

    /** The reported numbers: search, remove one, restore all. */
    @Test
    public void reportedNumbersCanBeSearchedRemovedAndRestored() throws Exception {
        store(spam("+15550401", "Acme Loans", "Fraud", "other-1", "5"), spam("+15550402", "Zed Polls", "Survey", "other-2", "0"));
        SpamNumberListActivity list = Robolectric.buildActivity(SpamNumberListActivity.class).setup().get();
        settle();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        assertEquals(2, rows.getAdapter().getCount());

        tap(list.findViewById(R.id.action_search));
        shadowOf(Looper.getMainLooper()).idle();
        // The search action puts a SearchView in the window, and find walks the decor view to
        // reach it. setQuery with submit false filters the list as typing would. The lower-case
        // query still matches "Zed Polls".
        find(list.getWindow().getDecorView(), SearchView.class).setQuery("zed", false);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Zed Polls", rowText(rows, 0, R.id.name_textview));
        // A fresh view for row 0 is asked of the adapter, and its remove icon is tapped. The row's
        // status becomes FALSE and it leaves the list, so only the other number stays.
        tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.remove_imageview));
        settle();
        assertEquals("FALSE", column("+15550402", "status"));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("+15550401", rowText(rows, 0, R.id.number_textview));

        // The restore menu item sets the removed row's status back to TRUE, and both rows show
        // again.
        shadowOf(list).clickMenuItem(R.id.restore);
        settle();
        assertEquals("TRUE", column("+15550402", "status"));
        assertEquals(2, rows.getAdapter().getCount());
    }

    /** A number's details: country, categories and totals, its actions, and "not spam". */
    @Test
    public void aNumbersDetailsShowItsReportsAndOfferItsActions() throws Exception {
        // Two rows for one number with totals 5 and 2 give "2 people reported this number" and
        // "Blocked 7 times", since 5 + 2 = 7. Their categories, Fraud and Sales, are listed
        // separately.
        store(spam("+15550501", "Acme Loans", "Fraud", "other-1", "5"), spam("+15550501", "Acme Loans", "Sales", "other-2", "2"));
        SpamNumberListActivity list = Robolectric.buildActivity(SpamNumberListActivity.class).setup().get();
        settle();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // The item click starts the details screen for a result, and its intent is kept so that
        // the result can be handed back later.
        shadowOf(rows).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        SpamNumbeDetailsActivity details = Robolectric.buildActivity(SpamNumbeDetailsActivity.class, open).setup().get();
        settle();

        assertEquals("United States", text(details, R.id.spam_number_location));
        assertEquals("2 people reported this number", text(details, R.id.reported_as_spam_textview));
        assertEquals("Blocked 7 times", text(details, R.id.total_block_count_textview));
        // The categories sit at children 0 and 2 of the FlowLayout; child 1 is not checked.
        FlowLayout categories = (FlowLayout) details.findViewById(R.id.spam_category_view);
        assertEquals("Fraud", ((TextView) categories.getChildAt(0)).getText().toString());
        assertEquals("Sales", ((TextView) categories.getChildAt(2)).getText().toString());

        tap(details.findViewById(R.id.call_view));
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        tap(details.findViewById(R.id.sms_view));
        // The sms action percent-encodes the leading plus of the number in its smsto URI.
        assertEquals("smsto:%2B15550501", shadowOf(app).getNextStartedActivity().getDataString());
        tap(details.findViewById(R.id.add_to_contact_view));
        assertEquals("+15550501", shadowOf(app).getNextStartedActivity().getStringExtra("phone"));
        tap(details.findViewById(R.id.share_view));
        // Share starts a wrapping intent that holds the real share intent in EXTRA_INTENT. Its
        // text is the title, a newline, then the number.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Acme Loans\n+15550501", share.getStringExtra(Intent.EXTRA_TEXT));

        // "Not spam" marks every row of the number FALSE and finishes the details screen.
        tap(details.findViewById(R.id.un_block_report_spam_view));
        settle();
        assertTrue(details.isFinishing());
        assertEquals("FALSE", column("+15550501", "status"));
        // The details screen's result code is fed back to the list, which then has no rows and
        // shows its empty-list text.
        shadowOf(list).receiveResult(open, shadowOf(details).getResultCode(), null);
        settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_list_textview).getVisibility());
    }

    /** Another device's report, as the server receives it. */
    public static void report(String number, String title, String category, String device, int blocks) throws Exception {
        // The number and title are URL-encoded, so "+" becomes "%2B" and a space becomes "+".
        // Category and device are appended as they are, so they must hold no characters that need
        // encoding. The timestamp is fixed and already encoded.
        post("add-spam-v1.php", "countrylocale=us&countrycode=1&status=TRUE&message=Spam&timestamp=2026-01-01+10%3A00%3A00"
                + "&spamnumber=" + URLEncoder.encode(number, "UTF-8") + "&spamtitle=" + URLEncoder.encode(title, "UTF-8")
                + "&category=" + category + "&deviceid=" + device + "&blockcount=" + blocks);
    }

    /** A row of the community list as the server sends it. */
    public static SpamItem spam(String number, String title, String category, String device, String total) {
        // blockCount is always "0" here, so only the total passed in feeds the details screen's
        // blocked count.
        SpamItem item = new SpamItem();
        item.setSpamNumber(number);
        item.setSpamTitle(title);
        item.setCategory(category);
        item.setDeviceId(device);
        item.setCountryLocale("us");
        item.setCountryCode("1");
        item.setStatus("TRUE");
        item.setTimestamp("2026-01-01 10:00:00");
        item.setBlockCount("0");
        item.setTotalBlockCount(total);
        return item;
    }

    /** Stores rows in the app's spam table, as a download from the server does. */
    public static void store(SpamItem... items) {
        // The varargs are copied into an ArrayList because addSpamItemList takes a list.
        ArrayList<SpamItem> list = new ArrayList<SpamItem>();
        for (SpamItem item : items) {
            list.add(item);
        }
        SpamDatabase.addSpamItemList(RuntimeEnvironment.getApplication(), list);
    }

    static String rowText(ListView rows, int position, int id) {
        // Calling getView with no convertView builds a new row view from the adapter's current
        // data, independent of what the ListView has laid out.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    /** The first view of a type in a view tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first: the root is checked before its children, and children are
        // visited in index order. The first match wins, and null comes back only when no view in
        // the tree is of the type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
