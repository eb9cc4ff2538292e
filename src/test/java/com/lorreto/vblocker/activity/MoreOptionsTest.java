/*
 * Drives the more-options screen of the settings hub through Robolectric and checks that each
 * choice takes effect elsewhere in the app: the default tab on the home pager, the country code,
 * the auto-delete and status-icon toggles, analytics, the language, and the skin or picked colour
 * on open screens. setUp resets shared test state, builds the hub and sets country code "44".
 * openMoreOptions then clicks the hub through to MoreOptionActivity. Each test works on that
 * screen, then reopens it or other screens to see that the choices persisted. The default locale
 * is saved when the test object is built and restored in tearDown, so a locale changed by the
 * language choice does not carry into later tests.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MoreOptionsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;
    private Activity hub;
    /**
     * Captured when the test object is created, before setUp runs, so tearDown can put back the
     * locale the JVM had before the test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The hub is kept in a field because the skin test checks that its title bar is recoloured
        // too, not only the screen where the skin was chosen.
        hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        // Every test starts from country code "44", so the later move to France shows as a real
        // change.
        PreferenceStore.setUserCountryCode(app, "44");
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
    }

    /**
     * Reaches MoreOptionActivity as a user would, by clicking the hub's header, and checks the hub
     * started that activity for a result. The captured intent is used to build the screen. The
     * method then waits until both the default tab and country code labels have text, because the
     * screen fills them after setup and reading them at once could give empty strings.
     */
    private Activity openMoreOptions() throws Exception {
        hub.findViewById(R.id.other_option_header_layout).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(MoreOptionActivity.class.getName(), intent.getComponent().getClassName());
        Activity more = Robolectric.buildActivity(MoreOptionActivity.class, intent).setup().get();
        final TextView tab = (TextView) more.findViewById(R.id.default_tab_value_textview);
        final TextView country = (TextView) more.findViewById(R.id.country_code_value);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return tab.getText().length() > 0 && country.getText().length() > 0;
            }
        });
        return more;
    }

    /**
     * Reads the title bar colour, assuming its background is a ColorDrawable; any other drawable
     * type would fail the cast.
     */
    private static int titleColor(Activity screen) {
        return ((ColorDrawable) screen.findViewById(R.id.title_bar_view).getBackground()).getColor();
    }

    @Test
    public void moreOptionsSetTheTabCountryAutoDeleteStatusIconAnalyticsAndLanguage() throws Exception {
        TestSupport.startServer();
        // Lists 5550101 so that a blocked call from it would normally leave a log entry, which the
        // auto-delete setting later suppresses.
        CallBlockingSettingsTest.listNumber(app, "5550101");
        Activity more = openMoreOptions();

        more.findViewById(R.id.default_tab_layout).performClick();
        // Item 3 of the tab dialog is SMS; a HomeActivity built afterwards opens its pager on page
        // 3, which shows the choice is stored and read at start-up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("SMS", ((TextView) more.findViewById(R.id.default_tab_value_textview)).getText().toString());
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        more.findViewById(R.id.choose_country_code_layout).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = countries.getListView();
        // Found by label rather than a fixed index, so the order of the country list doesn't
        // matter; it stays -1 if no entry starts with "France ".
        int france = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().startsWith("France ")) {
                france = i;
            }
        }
        shadowOf(countries).clickOnItem(france);
        assertEquals("France 33", ((TextView) more.findViewById(R.id.country_code_value)).getText().toString());

        // Turning on auto-delete goes through a confirm dialog. After OK, a blocked call from the
        // listed number leaves no logged reason, and that is how the test sees the setting
        // working.
        more.findViewById(R.id.delete_log_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_button).performClick();
        BlockageService.getContactStore().blockCall(app, "5550101", AudioManager.RINGER_MODE_NORMAL);
        assertNull(CallBlockingSettingsTest.loggedReason(app, "5550101"));

        // The status-icon toggle must start BlockageService. Analytics is clicked once here, and
        // its box is expected to be unchecked when the screen is reopened.
        more.findViewById(R.id.show_hide_notification_layout).performClick();
        assertEquals(BlockageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        more.findViewById(R.id.google_analytic_layout).performClick();

        // The language list is filled after the screen starts, so the test waits for its adapter
        // before clicking item 3. Done and then OK must switch the configuration to "fr" and
        // restart the app at SplashActivity.
        more.findViewById(R.id.choose_launguage_layout).performClick();
        ChooseLanguageActivity language = CallBlockingSettingsTest.next(more, ChooseLanguageActivity.class);
        final ListView languages = (ListView) language.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return languages.getAdapter() != null;
            }
        });
        shadowOf(languages).performItemClick(3);
        language.findViewById(R.id.done_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(SplashActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
        CallBlockingSettingsTest.finished(more, language);
        assertTrue(more.isFinishing());

        // Reopening from the hub rereads the stored settings: country stays "France 33", the
        // auto-delete and status-icon boxes are checked, and analytics is unchecked.
        Activity again = openMoreOptions();
        assertEquals("France 33", ((TextView) again.findViewById(R.id.country_code_value)).getText().toString());
        for (int box : new int[]{R.id.delete_log_cb_imageview, R.id.show_hide_notification_cb_imageview}) {
            // getCreatedFromResId gives the drawable resource the box background was built from,
            // so the check state is read from the image that is shown.
            assertEquals(R.drawable.cb_checked, shadowOf(again.findViewById(box).getBackground()).getCreatedFromResId());
        }
        assertEquals(R.drawable.cb_unchecked, shadowOf(again.findViewById(R.id.google_analytic_cb_imageview).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aSkinOrPickedColourRecoloursTheOpenScreensAndTheLaterSkinsNeedThePack() throws Exception {
        // The theme list must hold 11 skins before any click. Skin 6 without the pack sends Apply
        // to PremiumActivity. Skin 2 applies at once and finishes the theme screen.
        Activity more = openMoreOptions();
        more.findViewById(R.id.skin_layout).performClick();
        ThemeActivity theme = CallBlockingSettingsTest.next(more, ThemeActivity.class);
        final ListView skins = (ListView) theme.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return skins.getAdapter() != null && skins.getAdapter().getCount() == 11;
            }
        });
        shadowOf(skins).performItemClick(6);
        theme.findViewById(R.id.set_background_button).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(theme).getNextStartedActivity().getComponent().getClassName());
        shadowOf(skins).performItemClick(2);
        theme.findViewById(R.id.set_background_button).performClick();
        assertTrue(theme.isFinishing());
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        // Skin 2 uses the theme3 action-bar colour. Both the more-options screen and the hub
        // behind it must show that colour, so the change reaches screens that are already running.
        int green = app.getResources().getColor(R.color.theme3_actionbar_color);
        assertEquals(green, titleColor(more));
        assertEquals(green, titleColor(hub));

        // PACK1 is marked owned, and then init runs again so BillingManager sees the pack; the
        // custom-colour option is used only after this.
        Inventory.markOwnedForTest(SmsBlockingSettingsTest.PACK1);
        BillingManager.getInstance().init(app);
        more.findViewById(R.id.skin_layout).performClick();
        theme = CallBlockingSettingsTest.next(more, ThemeActivity.class);
        final ListView skins2 = (ListView) theme.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return skins2.getAdapter() != null;
            }
        });
        // The custom-skin button opens a colour dialog. Its pick button is pressed without moving
        // the picker, giving opaque red 0xFFFF0000. That colour must also appear on a
        // NotificationSettingsActivity built afterwards.
        theme.findViewById(R.id.custome_skin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.color_picked_button).performClick();
        theme.findViewById(R.id.set_background_button).performClick();
        assertTrue(theme.isFinishing());
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        assertEquals(0xFFFF0000, titleColor(more));
        assertEquals(0xFFFF0000, titleColor(Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get()));
    }
}
