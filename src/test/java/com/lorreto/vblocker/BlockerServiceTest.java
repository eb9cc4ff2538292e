/*
 * Drives the blocker service, the boot broadcast, the alarm-started download service and the push
 * receiver through Robolectric, then checks the notifications, registered receivers, alarms and
 * preferences they leave behind. Set-up reuses CallBlockingTest.prepare and its static app, and
 * starts the TestSupport server that spam reports are posted to. Alarms are found by the action of
 * their saved pending intent, and a fired alarm is replayed by building DownloadService with that
 * same intent, as the system would.
 */
package com.lorreto.vblocker;

import static com.lorreto.vblocker.CallBlockingTest.app;
import static com.lorreto.vblocker.CallBlockingTest.later;
import static com.lorreto.vblocker.activity.ReportSpamTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.SpamCommunityActivity;
import com.lorreto.vblocker.activity.WelcomeScreenActivity;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.SpamReporter;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;


/** The blocker service, the system's boot and alarm broadcasts, the download service and pushes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallBlockingTest.Telecom.class})
public class BlockerServiceTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The premium pro SKU, as BillingManager hands it to the inventory. */
    private static final String PRO = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhagjynMsAvbeA==";

    @Before
    public void setUp() throws Exception {
        // prepare fills CallBlockingTest's static app and device, which this class reads through
        // static imports, so it must run before anything touches app.
        CallBlockingTest.prepare();
        TestSupport.startServer();
    }

    @Test
    public void theSwitchesStartAndStopTheServiceWithItsRunningNotification() throws Exception {
        // The foreground-notification preference is set before the service starts, so the service
        // posts its running notification under id 10000.
        PreferenceStore.setForegroundNotificationOn(app, true);
        CallBlockingTest.blacklist("5550100");
        ServiceController<BlockageService> service = CallBlockingTest.startService();
        // A second start command with start id 2 repeats the start; the count below shows it still
        // leaves exactly one CallActionsReceiver registered.
        service.startCommand(0, 2);

        Notification running = notifications().getNotification(10000);
        assertEquals("Blocking is on", running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, registered(CallActionsReceiver.class));
        assertTrue(alarm(DownloadService.ACTION_CREATE_MAP) != null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        // The clicks below wait until the home screen's pager has its adapter.
        TestSupport.await(() -> pager.getAdapter() != null);
        home.findViewById(R.id.service_view).performClick();
        // Robolectric only records the stop request, so destroy() is called by hand to run the
        // service's teardown.
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // After teardown the running notification, the receiver and the map alarm are gone, and a
        // blacklisted number rings through (call returns null).
        assertNull(notifications().getNotification(10000));
        assertEquals(0, registered(CallActionsReceiver.class));
        assertNull(alarm(DownloadService.ACTION_CREATE_MAP));
        assertNull(CallBlockingTest.call("5550100"));

        // Recorded starts are cleared so getNextStartedService below can only return a start made
        // by the switch.
        shadowOf(app).clearStartedServices();
        pager.setCurrentItem(1);
        // Idling runs the page change posted by setCurrentItem, so the second page's switch can be
        // found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.call_blocker_switchview).performClick();
        // After the two clicks the net result, asserted below, is a started service and the status
        // preference set to true.
        home.findViewById(R.id.call_blocker_switchview).performClick();
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceStore.isServiceStatus(app));
    }

    @Test
    public void afterBootTheServiceRestartsWhereItWasOnAndTheDailySpamUpdateRunsAgain() throws Exception {
        SpamCommunityActivity community = Robolectric.buildActivity(SpamCommunityActivity.class).setup().get();
        community.findViewById(R.id.auto_spam_update_view).performClick();
        // Without premium the click leads to PremiumActivity and schedules no daily update.
        assertEquals(PremiumActivity.class.getName(), shadowOf(community).getNextStartedActivity().getComponent().getClassName());
        assertNull(alarm(DownloadService.ACTION_SPAM_UPDATE));
        Inventory.markOwnedForTest(PRO);
        BillingManager.getInstance().init(app);
        // Marking the SKU owned and re-initialising billing leads BillingManager to store premium
        // pro; the wait covers its asynchronous result.
        TestSupport.await(() -> PreferenceStore.isPremiumPro(app));
        community.findViewById(R.id.auto_spam_update_view).performClick();
        assertTrue(alarm(DownloadService.ACTION_SPAM_UPDATE) != null);
        // All alarms are cleared, so any spam-update alarm found after the boot below was set by
        // the boot itself.
        ShadowAlarmManager.reset();

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The network is removed while the spam is marked, so markSpam has no active network; the
        // record is awaited in the local spam database before going back online.
        shadowOf(network).setActiveNetworkInfo(null);
        SpamItem spam = new SpamItem();
        spam.setSpamNumber("5550177");
        spam.setSpamTitle("Robocall");
        SpamReporter.getInstance().markSpam(app, spam);
        later(() -> SpamDatabase.isSpamNumber(app, "5550177"));
        shadowOf(network).setActiveNetworkInfo(online);

        PreferenceStore.setServiceStatus(app, false);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the status preference off, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceStore.setServiceStatus(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Because the alarms were reset earlier, this daily alarm (interval INTERVAL_DAY) was
        // scheduled by the boot handling.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(DownloadService.ACTION_SPAM_UPDATE);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Starting the service with the alarm's saved intent stands for the alarm firing.
        Robolectric.buildService(DownloadService.class, shadowOf(daily.operation).getSavedIntent()).create().startCommand(0, 1);
        // The daily run sends the marked spam to the server: the test waits for a request to
        // api-v1.php whose spamnumber post contains the title.
        later(() -> post("api-v1.php", "spamnumber=5550177").contains("Robocall"));
    }

    @Test
    public void theDownloadServiceRebuildsTheListsAndCountsDownTheForcedUpdate() throws Exception {
        CallBlockingTest.blacklist("5550100");
        CallBlockingTest.startService();
        int[] rounds = {0};
        // later idles 500 ms per round and the condition first holds on the fifth round (5 > 4),
        // so about 2.5 s of scheduler time passes, letting the service's delayed start-up steps
        // finish.
        later(() -> ++rounds[0] > 4);
        RuleItem restored = new RuleItem();
        restored.setLabel("Restored");
        restored.setPattern("5550200");
        VBlockerUtils.markEntrySelected(app, restored);
        // The rule goes straight into the database after start-up, so the engine's in-memory lists
        // do not hold it yet and the call below passes.
        BlockerDao.addBlockItem(app, restored);
        assertNull(CallBlockingTest.call("5550200"));

        // Running the create-map alarm's intent rebuilds the lists, after which the restored
        // number is found and blocked.
        run(shadowOf(alarm(DownloadService.ACTION_CREATE_MAP).operation).getSavedIntent());
        later(() -> BlockingManager.getInstance().getBlockItem(app, "5550200") != null);
        assertEquals("call", CallBlockingTest.call("5550200"));

        // Each forced update lowers the code by one: 4→3 posts nothing, 3→2 "within 2 days", 2→1
        // "within 1 days", 1→0 "update now"; titles[3 - day] maps day 3 to null and day 2 to the
        // first title.
        PreferenceStore.setUpdateNowCode(app, 4);
        String[] titles = {null, "VBlocker: update within 2 days", "VBlocker: update within 1 days", "VBlocker: update now"};
        for (int day = 3; day >= 0; day--) {
            final int left = day;
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10005);
            run(new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_FORCE_UPDATE));
            // Waits until the code has dropped to this round's value and a notification is present
            // in every round except the first.
            later(() -> PreferenceStore.getUpdateNowCode(app) == left && (left == 3) == (notifications().getNotification(10005) == null));
            Notification update = notifications().getNotification(10005);
            assertEquals(titles[3 - day], update == null ? null : update.extras.getString(Notification.EXTRA_TITLE));
            // isUpdateNow is false only in the first round, while the code is 3.
            assertEquals(day < 3, PreferenceStore.isUpdateNow(app));
        }
    }

    @Test
    public void aPushShowsItsNotification() throws Exception {
        // The push arrives as an ordered broadcast with the c2dm receive action aimed straight at
        // FirebaseDataReceiver; its "t" extra becomes the notification text.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "Spam list updated")
                .setClass(app, FirebaseDataReceiver.class), null);
        shadowOf(Looper.getMainLooper()).idle();

        Notification push = CallBlockingTest.shown("Spam list updated");
        assertEquals("VBlocker", push.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens WelcomeScreenActivity.
        assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The system runs the download service with an intent. */
    private static void run(Intent intent) {
        // Each run builds a fresh service instance, creates it and delivers one start command with
        // start id 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        // Shadow of the app's notification manager, used to look notifications up by id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** How often a receiver of the type is registered. */
    private static int registered(Class<?> type) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // isInstance also counts receivers of subclasses of the type.
            count += type.isInstance(wrapper.broadcastReceiver) ? 1 : 0;
        }
        return count;
    }

    /** The alarm that starts the download service with the action, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm whose action matches wins; calling equals on the wanted action means
            // an intent with no action is simply skipped.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
