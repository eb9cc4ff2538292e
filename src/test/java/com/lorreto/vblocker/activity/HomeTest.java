/*
 * Robolectric tests that drive HomeActivity through its tab titles and badge counts, drawer
 * navigation, blocking-service switch, default-SMS prompt and house-ad banner autoplay. JUnit runs
 * setUp before each test, so the TestSupport state is reset and its server started before any
 * screen is built. The public static helpers (startHome, texts, rows, actionGrid, tap, tapAction,
 * slide, pager) let other screen tests start Home and read or tap its views. The private helpers
 * badge and fromDrawer serve only the tests here.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.bannerads.CustomImageBanner;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /**
     * Robolectric's application object, shared by the tests for broadcasts, preferences and the
     * lists of started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset comes before startServer, so the server starts on the cleared state.
        TestSupport.reset();
        TestSupport.startServer();
    }

    @Test
    public void theTabsShowTheirCountsAndFollowTheUpdates() throws Exception {
        // Two messages from different senders and one blocked call are set up before Home starts,
        // so the first badges can be checked against them.
        Device device = Device.install();
        device.sms("5550101", 1, "Hello");
        device.sms("5550102", 1, "Are you there?");
        BlockListTest.blocked(app, "call", "5550199", null);
        HomeActivity home = startHome();

        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        String[] tabs = {"Recent", "Blocker", "Whitelist", "SMS", "Spam search", "Contacts"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], pager.getAdapter().getPageTitle(i).toString());
        }
        // Badge indexes follow the tabs array: tab 1 is "Blocker" and should show the one blocked
        // call, tab 3 is "SMS" and should show the two messages. The counts appear after startup,
        // so the test waits for them.
        TestSupport.await(() -> "1".equals(badge(home, 1)) && "2".equals(badge(home, 3)));

        // A blocked message for the same number plus the update broadcast should raise the Blocker
        // badge from 1 to 2 and show 1 in the blocked-SMS counter.
        BlockListTest.blocked(app, "message", "5550199", null);
        app.sendBroadcast(new Intent("vblocker.intent.action.MESSAGE_LIST_UPDATED"));
        TestSupport.await(() -> "2".equals(badge(home, 1)));
        TextView smsCount = (TextView) home.findViewById(R.id.block_sms_count_textview);
        TestSupport.await(() -> smsCount.isShown() && "1".equals(smsCount.getText().toString()));
    }

    @Test
    public void theDrawerOpensProfileSettingsFeedbackHelpAndPremium() throws Exception {
        HomeActivity home = startHome();
        // Each fromDrawer call opens the drawer, taps, lets it close and takes the next started
        // activity, so the five checks do not see each other's intents.
        assertEquals(EditProfileActivity.class.getName(), fromDrawer(home, R.id.edit_profile).getComponent().getClassName());
        assertEquals(SettingsOptionActivity.class.getName(), fromDrawer(home, R.id.settings_imageview).getComponent().getClassName());
        assertEquals(FeedBackActivity.class.getName(), fromDrawer(home, R.id.feedback_imageview).getComponent().getClassName());
        Intent help = fromDrawer(home, R.id.how_to_use_imageview);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(AppConstants.HOW_TO_USE_URL, help.getStringExtra("webview_url"));
        assertEquals(PremiumActivity.class.getName(), fromDrawer(home, R.id.premium_imageview).getComponent().getClassName());
    }

    @Test
    public void theServiceSwitchStopsAndStartsTheBlocker() throws Exception {
        HomeActivity home = startHome();
        // Clearing the services started during startup makes getNextStartedService below return
        // the one started by the second click.
        shadowOf(app).clearStartedServices();

        // The first click turns blocking off, which stops BlockageService and clears the stored
        // status; the second click turns it back on.
        home.findViewById(R.id.service_view).performClick();
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Blocking disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isServiceStatus(app));

        home.findViewById(R.id.service_view).performClick();
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Blocking enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAsksToBecomeTheDefaultSmsAppAndSmsBlockingFollows() throws Exception {
        // With another package as default SMS app, Home should leave SMS blocking off and ask to
        // become the default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        HomeActivity home = startHome();
        Switch smsSwitch = (Switch) home.findViewById(R.id.sms_blocker_switchview);
        // The wait ends only once a click listener is attached and the switch is still unchecked.
        TestSupport.await(() -> smsSwitch.hasOnClickListeners() && !smsSwitch.isChecked());
        assertFalse(PreferenceStore.isSmsBlockingOn(app));

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not the default SMS app", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the change-default request is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Another app was kept: Home asks again; then this app is picked.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A RESULT_OK while another app is still default brings up a new dialog rather than the
        // same one.
        assertNotSame(ask, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default package is switched before the second result is delivered, so Home finds
        // itself default and shows no further dialog, as the next assertion checks.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        // Once Home is default, a click on the switch turns SMS blocking on and stores it.
        smsSwitch.performClick();
        assertTrue(smsSwitch.isChecked());
        assertTrue(PreferenceStore.isSmsBlockingOn(app));
    }

    @Test
    public void theHouseAdBannerMovesOnlyWhileItPlays() throws Exception {
        // The banner is placed on a plain activity and given three empty items.
        CustomImageBanner banner = new CustomImageBanner(Robolectric.buildActivity(Activity.class).setup().get());
        List<BannerItem> ads = new ArrayList<BannerItem>();
        for (int i = 0; i < 3; i++) {
            ads.add(new BannerItem());
        }
        banner.setImages(ads);
        ViewPager pager = (ViewPager) banner.findViewById(R.id.banner_pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Without autoplay, thirty idle seconds leave the pager on item 1.
        assertEquals(1, pager.getCurrentItem());

        banner.startAutoPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The page reached under autoplay is kept, so the check after stopAutoPlay can show that
        // sixty more seconds do not move it.
        int shown = pager.getCurrentItem();
        assertTrue(shown > 1);
        banner.stopAutoPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(shown, pager.getCurrentItem());
    }

    /**
     * Starts Home as Splash does and waits for its tabs. The hidden update notice blinks
     * endlessly, which Robolectric would animate frame by frame for ever: it is stopped.
     */
    public static HomeActivity startHome() throws Exception {
        // setup() takes the activity through create, start and resume with an empty Intent.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.update_blink_textview).clearAnimation();
        // The pager's adapter is set after startup, so the helper waits for it before returning.
        TestSupport.await(() -> ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null);
        return home;
    }

    /** The texts of a view and its children, joined by "|". */
    public static String texts(View view) {
        // A TextView, and any subclass of it, yields its own text and its children are not
        // searched.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<String>();
        // The loop runs only for a ViewGroup, so any other view gives "". A child is kept only if
        // its text is non-empty and it is VISIBLE: children "A", "" and a GONE "B" give "A".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty() && ((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.add(text);
            }
        }
        return TextUtils.join("|", texts);
    }

    /** The rows a list shows, each as its texts. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        // getView is called with a null convertView, so each row is built fresh, and rows with no
        // text are left out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = ((Adapter) list.getAdapter()).getView(i, null, list);
            if (row != null && !texts(row).isEmpty()) {
                rows.add(texts(row));
            }
        }
        return rows;
    }

    /** The grid of actions that a DialogPlus shows over the screen. */
    public static GridView actionGrid(Activity screen) {
        // A breadth-first walk from the decor view: children are appended while the list is
        // iterated, and the first shown view with the DialogPlus list id is returned, otherwise
        // null.
        List<View> views = new ArrayList<View>();
        views.add(screen.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getId() == com.orhanobut.dialogplus.R.id.dialogplus_list && view.isShown()) {
                return (GridView) view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }

    /** Taps a cell of a grid or a row of a list, as the user does. */
    public static void tap(AdapterView<?> list, int position) {
        // The freshly built cell is passed as the clicked view, with the position also used as the
        // id; the idle then runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps an action of a DialogPlus grid and lets the dialog close. The app's dismiss listener
     * dismisses once more, which on a device animates views no longer shown, so that nothing
     * follows; Robolectric runs that animation all the same, and would go round for ever: it is
     * stopped once the dialog is gone.
     */
    public static void tapAction(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Tasks run one at a time until the grid leaves its window, with 1000 as the upper bound
        // so the loop always ends.
        for (int i = 0; i < 1000 && grid.isAttachedToWindow(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The grid stays linked to its parents after detaching, so the walk climbs to the topmost
        // View and clears animations from there before the final idle.
        View top = grid;
        while (top.getParent() instanceof View) {
            top = (View) top.getParent();
        }
        stopAnimations(top);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears the animation of the view and, by recursion, of every descendant.
     */
    private static void stopAnimations(View view) {
        view.clearAnimation();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            stopAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    public static ViewPager pager(Activity home) {
        return (ViewPager) home.findViewById(R.id.viewpager);
    }

    /** The count shown on a tab, "" while hidden. */
    private static String badge(Activity home, int tab) {
        // The first child of sliding_tabs is the strip that holds one view per tab, indexed in
        // page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        TextView count = (TextView) strip.getChildAt(tab).findViewById(R.id.home_tab_count_notifications);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Opens the drawer from the action bar, taps an item and returns the screen it starts. */
    private static Intent fromDrawer(HomeActivity home, int item) {
        View drawer = home.findViewById(R.id.drawer_layout);
        // The home menu item opens the drawer; each slide lets the drawer's open or close scroll
        // finish before the next step.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        slide(drawer);
        home.findViewById(item).performClick();
        slide(drawer);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Robolectric draws no frames: runs the slide of a drawer or pager as a second of frames would. */
    public static void slide(View drawer) {
        // Sixty 16 ms steps add up to 960 ms, and computeScroll moves the drawer or pager's scroll
        // forward after each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }
}
