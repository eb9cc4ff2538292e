/*
 * Tests the way into the app, each screen built from the intent the one before it started. The
 * splash helper builds SplashActivity and runs three seconds of main-looper time so that its
 * delayed decision fires, and next pops the class name of the activity started next. Each test
 * first sets PreferenceStore flags or billing state, then checks which screen the splash or gate
 * opens and which flags it clears. Steps inside a test depend on each other, since one start
 * leaves the flags the next one reads.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.util.ClickableLinkSpan;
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
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** The way into the app: welcome screen, splash with its first-run setup, update gates and PIN, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The product id of premium pack 1, as BillingManager asks the inventory for it (opaque). */
    private static final String PACK1 = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ==";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theWelcomeScreenLinksOpenTheTermsAndThePrivacyPolicy() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, launch).setup().get();
        TextView links = (TextView) welcome.findViewById(R.id.privacy_textview);
        Spanned text = (Spanned) links.getText();
        // The privacy text holds exactly two clickable spans. Each span's covered text must match
        // both the page title it opens and the title the web view shows.
        ClickableLinkSpan[] spans = text.getSpans(0, text.length(), ClickableLinkSpan.class);
        assertEquals(2, spans.length);
        for (ClickableLinkSpan span : spans) {
            String title = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            span.onClick(links);
            Intent page = shadowOf(welcome).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(title, page.getStringExtra("webview_title"));
            // The URL is picked by the span's text: the terms-of-service string leads to the terms
            // URL, and anything else to the privacy-policy URL.
            assertEquals(title.equals(app.getString(R.string.term_of_service)) ? AppConstants.TERMS_OF_SERVICE_URL
                    : AppConstants.PRIVACY_POLICY_URL, page.getStringExtra("webview_url"));

            Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(title, ((TextView) web.findViewById(R.id.title)).getText().toString());
            ShadowWebView shown = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview));
            assertEquals(page.getStringExtra("webview_url"), shown.getLastLoadedUrl());
        }
    }

    @Test
    public void theFirstStartIsSetUpAndTheNextStartGoesFromTheLauncherThroughTheSplash() {
        // A first start through the splash goes home, clears both first-run flags, records a
        // positive install time and pins the SMS shortcut.
        Activity splash = splash(new Intent(app, SplashActivity.class));

        assertEquals(HomeActivity.class.getName(), next(splash));
        assertFalse(PreferenceStore.isFirstUser(app));
        assertFalse(PreferenceStore.isSpamFirstTym(app));
        assertTrue(PreferenceStore.getInstallTime(app) > 0);
        assertEquals(app.getString(R.string.shortcut_sms_app_name),
                app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel().toString());

        // Later launches go from the welcome screen straight to the splash, and the welcome screen
        // finishes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aMandatoryUpdateHoldsTheStartUntilLaterOrUpdateNow() {
        // 28 stands for the installed version. With a mandatory version one above it and
        // update-now set with code 3, the splash shows a dialog whose message carries the 3 and
        // starts nothing.
        int installed = 28;
        PreferenceStore.setMandetary(app, installed + 1);
        PreferenceStore.setUpdateNow(app, true);
        PreferenceStore.setUpdateNowCode(app, 3);
        Activity splash = splash(new Intent(app, SplashActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.force_updates_msg, 3), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The positive button lets the start go on: three seconds later home opens and update-now
        // is cleared.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), next(splash));
        assertFalse(PreferenceStore.isUpdateNow(app));

        // no days left: only "update now", which opens the store and closes the app
        PreferenceStore.setUpdateNow(app, true);
        // With code 0 the positive button is hidden. The negative button opens the app's store
        // page, finishes the splash and keeps update-now set, so the next start asks again.
        PreferenceStore.setUpdateNowCode(app, 0);
        splash = splash(new Intent(app, SplashActivity.class));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.force_updates_msg_now), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
        assertTrue(PreferenceStore.isUpdateNow(app));

        // once the installed version is the mandatory one, the request is dropped
        PreferenceStore.setMandetary(app, installed);
        splash = splash(new Intent(app, SplashActivity.class));
        assertEquals(HomeActivity.class.getName(), next(splash));
        assertFalse(PreferenceStore.isUpdateNow(app));
    }

    @Test
    public void thePinIsAskedAtTheStartOnlyOncePackOneIsBought() {
        PreferenceStore.setIsPasswordEnabled(app, true);
        PreferenceStore.setIsPasswordSet(app, true);
        // A PIN that is set and enabled is not asked for while pack 1 is unowned.
        assertEquals(HomeActivity.class.getName(), next(splash(new Intent(app, SplashActivity.class))));

        Inventory.markOwnedForTest(PACK1);
        BillingManager.getInstance().init(app);

        // Owned, the splash starts PasswordActivity with type 4. The same start is read from the
        // for-result queue, which gives its request code 502.
        Activity splash = splash(new Intent(app, SplashActivity.class).putExtra("sms_activity", true));
        Intent asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(4, asked.getIntExtra("type", -1));
        assertEquals(502, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        // RESULT_OK leads on to home and carries the sms_activity extra across.
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("sms_activity", false));

        splash = splash(new Intent(app, SplashActivity.class));
        asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), asked.getComponent().getClassName());
        // A cancelled PIN starts nothing and finishes the splash.
        shadowOf(splash).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aFlaggedAppUpdateIsOfferedWithUpdateOrLater() {
        PreferenceStore.setAppUpdate(app, true);
        PreferenceStore.setUpdateMessage(app, "Version 29 blocks faster");
        // A flagged update with a message sends the splash to UpdatesActivity, which shows that
        // message.
        Intent next = shadowOf(splash(new Intent(app, SplashActivity.class))).getNextStartedActivity();
        assertEquals(UpdatesActivity.class.getName(), next.getComponent().getClassName());

        Activity updates = Robolectric.buildActivity(UpdatesActivity.class, next).setup().get();
        assertEquals("Version 29 blocks faster", ((TextView) updates.findViewById(R.id.message_textview)).getText().toString());
        // "Later" goes home and clears the flag.
        updates.findViewById(R.id.later_button).performClick();
        assertEquals(HomeActivity.class.getName(), next(updates));
        assertFalse(PreferenceStore.isAppUpdate(app));

        PreferenceStore.setAppUpdate(app, true);
        // The flag is set again and the same intent is reused. "Update" opens the store page,
        // finishes the screen and also clears the flag.
        updates = Robolectric.buildActivity(UpdatesActivity.class, next).setup().get();
        updates.findViewById(R.id.update_button).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(updates).getNextStartedActivity().getDataString());
        assertTrue(updates.isFinishing());
        assertFalse(PreferenceStore.isAppUpdate(app));
    }

    @Test
    public void theTutorialShowsItsFivePagesAndEndsAtTheSplash() {
        HowToUseActivity tutorial = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        String[] headings = {"Block calls and SMS", "Add numbers to your blocklist", "Keep a whitelist",
                "Report and block spam", "Back up your settings"};
        for (int i = 0; i < headings.length; i++) {
            // Page changes are posted to the main looper, so it is idled before each check.
            // instantiateItem returns the fragment for page i, whose heading is checked. Next is
            // tapped on every page except the last.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(headings[i], ((TextView) page.getView().findViewById(R.id.screen_heading)).getText().toString());
            if (i < headings.length - 1) {
                tutorial.findViewById(R.id.btn_next).performClick();
            }
        }
        // On the last page Done shows and Skip hides. "Watch video" opens the tutorial video, and
        // Done goes to the splash.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.done).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.btn_skip).getVisibility());
        tutorial.findViewById(R.id.btn_watch_video).performClick();
        assertEquals("https://youtu.be/u9Jgwo6WSak", shadowOf(tutorial).getNextStartedActivity().getDataString());
        tutorial.findViewById(R.id.done).performClick();
        assertEquals(SplashActivity.class.getName(), next(tutorial));

        // skipping from the first page, or swiping past the last one, also ends at the splash
        tutorial = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        tutorial.findViewById(R.id.btn_skip).performClick();
        assertEquals(SplashActivity.class.getName(), next(tutorial));
        tutorial = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(5);
        assertEquals(SplashActivity.class.getName(), next(tutorial));
    }

    @Test
    public void theWelcomePageGreetsAndGoesHome() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.welcome_message, app.getString(R.string.app_name)),
                ((TextView) welcome.findViewById(R.id.message_textview)).getText().toString());
        welcome.findViewById(R.id.watch_button).performClick();
        assertEquals("https://youtu.be/u9Jgwo6WSak", shadowOf(welcome).getNextStartedActivity().getDataString());
        welcome.findViewById(R.id.im_done).performClick();
        assertEquals(HomeActivity.class.getName(), next(welcome));
        assertTrue(welcome.isFinishing());
    }

    /** Starts the splash and lets its two seconds pass. */
    private Activity splash(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Three seconds are run rather than two, which leaves a margin over the splash's own
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
