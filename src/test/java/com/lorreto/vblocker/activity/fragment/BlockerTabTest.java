/*
 * Tests the blocker tab on Home: the call, SMS and spam switches, the buttons that open the report
 * and list screens, the statistics screen, and the options menu. setUp resets state, starts the
 * server, sets the default-SMS-app dialog preference off, makes another package the default SMS
 * app, opens Home, and waits until the call switch has a listener. Most checks click a view or
 * menu item, then use next() to run queued main-thread work and take the activity Home started.
 * Screens that matter are built from that intent to check their content.
 */
package com.lorreto.vblocker.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.TextView;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.BlockListTest;
import com.lorreto.vblocker.activity.CallBlockerSettingsActivity;
import com.lorreto.vblocker.activity.ChooseLanguageActivity;
import com.lorreto.vblocker.activity.FeedBackActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.HomeTest;
import com.lorreto.vblocker.activity.JobDoneActivity;
import com.lorreto.vblocker.activity.MoreOptionActivity;
import com.lorreto.vblocker.activity.NotificationSettingsActivity;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.activity.SMSBlockerSettingsActivity;
import com.lorreto.vblocker.activity.SearchActivity;
import com.lorreto.vblocker.activity.SpamCommunityActivity;
import com.lorreto.vblocker.activity.WebViewActivity;
import com.lorreto.vblocker.activity.WhatsNewActivity;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class BlockerTabTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
        PreferenceStore.setDefaultSmsAppDialogShow(app, false);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        home = HomeTest.startHome();
        // Clicks before the switches have listeners would do nothing, so setUp waits for the call
        // switch's listener.
        TestSupport.await(() -> home.findViewById(R.id.call_blocker_switchview).hasOnClickListeners());
    }

    @Test
    public void theCallAndSmsSwitchesTurnBlockingOffAndOn() throws Exception {
        Switch calls = (Switch) home.findViewById(R.id.call_blocker_switchview);
        Switch sms = (Switch) home.findViewById(R.id.sms_blocker_switchview);
        assertTrue(calls.isChecked());
        calls.performClick();
        assertFalse(calls.isChecked());
        assertFalse(PreferenceStore.isCallBlockingOn(app));
        // With the service status false, switching call blocking back on starts BlockageService,
        // as checked two lines below.
        PreferenceStore.setServiceStatus(app, false);
        // Clicking the parent layout toggles the call switch just as the switch itself does.
        home.findViewById(R.id.call_blocker_parent_layout).performClick();
        assertTrue(calls.isChecked());
        assertTrue(PreferenceStore.isCallBlockingOn(app));
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // SMS blocking needs the app to be the default SMS app: it asks first.
        assertFalse(sms.isChecked());
        sms.performClick();
        // While another package is the default SMS app, the click leaves the switch off and shows
        // the dialog instead.
        assertFalse(sms.isChecked());
        assertEquals("Not the default SMS app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Once the app's own package is the default SMS app, the same click turns SMS blocking on.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        sms.performClick();
        assertTrue(sms.isChecked());
        assertTrue(PreferenceStore.isSmsBlockingOn(app));
    }

    @Test
    public void theSpamSwitchTurnsOffAndIsTurnedOnInTheSpamCommunity() throws Exception {
        Switch spam = (Switch) home.findViewById(R.id.spam_blocker_switchview);
        assertTrue(spam.isChecked());
        spam.performClick();
        assertFalse(spam.isChecked());
        assertFalse(PreferenceStore.isSpamCommunityOn(app));

        // Turning spam blocking on does not flip the switch. It opens SpamCommunityActivity, and
        // the switch stays off until the enable button there is pressed.
        spam.performClick();
        Intent intent = next();
        assertEquals(SpamCommunityActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(spam.isChecked());
        Robolectric.buildActivity(SpamCommunityActivity.class, intent).setup().get().findViewById(R.id.spam_enable_button).performClick();
        // The switch turns on after the enable button, so the test waits for it.
        TestSupport.await(() -> spam.isChecked());
    }

    @Test
    public void reportSpamAndTheBlockListAndBlockedCallsAndSmsOpen() {
        home.findViewById(R.id.report_spam_ripple).performClick();
        assertEquals(ReportSpamActivity.class.getName(), next().getComponent().getClassName());
        int[] buttons = {R.id.button_layer1, R.id.button_layer2, R.id.button_layer3};
        Class<?>[] shown = {BlackListFragment.class, CallFragment.class, MessageFragment.class};
        // Each of the three buttons opens BlacklistActivity, which shows the matching fragment in
        // content_frame.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = next();
            assertEquals(BlacklistActivity.class.getName(), intent.getComponent().getClassName());
            FragmentActivity list = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
            assertEquals(shown[i], list.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void theStatisticsShowTheBlockedTotals() throws Exception {
        // Two blocked calls and one blocked message are recorded. The shared number 5550199 is
        // counted once per kind, so the totals are 2 calls and 1 message.
        BlockListTest.blocked(app, "call", "5550199", null);
        BlockListTest.blocked(app, "call", "5550198", null);
        BlockListTest.blocked(app, "message", "5550199", null);
        home.findViewById(R.id.button_layer4).performClick();
        Intent intent = next();
        assertEquals(JobDoneActivity.class.getName(), intent.getComponent().getClassName());
        // The statistics button sends job_done_type_key 3.
        assertEquals(3, intent.getIntExtra("job_done_type_key", 0));

        Activity stats = Robolectric.buildActivity(JobDoneActivity.class, intent).setup().get();
        // The totals view appears after the screen loads, so the test waits until it is shown.
        TestSupport.await(() -> stats.findViewById(R.id.report_call_block_textview) != null
                && stats.findViewById(R.id.report_call_block_textview).isShown());
        assertEquals("2 calls blocked", ((TextView) stats.findViewById(R.id.report_call_block_textview)).getText().toString());
        assertEquals("1 messages blocked", ((TextView) stats.findViewById(R.id.report_sms_block_textview)).getText().toString());
    }

    @Test
    public void theMenuOpensItsScreens() {
        Menu menu = shadowOf(home).getOptionsMenu();
        // Items and screens are paired by index. Each item must be present and visible, and must
        // start the screen at the same position.
        int[] items = {R.id.action_search, R.id.call_blocking, R.id.sms_blocking, R.id.other_blocking, R.id.notification,
                R.id.feedback, R.id.whats_new, R.id.menu_check_pro};
        Class<?>[] screens = {SearchActivity.class, CallBlockerSettingsActivity.class, SMSBlockerSettingsActivity.class,
                MoreOptionActivity.class, NotificationSettingsActivity.class, FeedBackActivity.class, WhatsNewActivity.class,
                PremiumActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(home.getResources().getResourceEntryName(items[i]), menu.findItem(items[i]) != null && menu.findItem(items[i]).isVisible());
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }

        shadowOf(home).clickMenuItem(R.id.how_to_use);
        Intent help = next();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // How-to-use opens a WebViewActivity on AppConstants.SUPPORT_URL.
        assertEquals(AppConstants.SUPPORT_URL, help.getStringExtra("webview_url"));
        shadowOf(home).clickMenuItem(R.id.rate_app);
        // Rate-app opens the market URI built from the package name.
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
        assertNotNull(menu.findItem(R.id.like_app));
        shadowOf(home).clickMenuItem(R.id.like_app);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());

        // A language chosen there restarts Home.
        shadowOf(home).clickMenuItem(R.id.choose_launguage);
        Intent language = shadowOf(home).getNextStartedActivity();
        assertEquals(ChooseLanguageActivity.class.getName(), language.getComponent().getClassName());
        // RESULT_OK from the language screen makes Home finish.
        shadowOf(home).receiveResult(language, Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
    }

    /**
     * Runs queued main-thread work first so any start posted by a click is recorded. Returns null
     * when nothing was started.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }
}
