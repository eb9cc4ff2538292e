/*
 * Opens the premium store through the settings screens, presses every buy button and checks that
 * no purchase flag is set and the banner ad still shows. It then marks the remove-ads SKU as owned
 * in the test inventory and re-runs BillingManager.init, after which a newly built screen has no
 * banner. openPremium walks the navigation path, and adsShown counts the banner views on a screen
 * that has finished loading.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BuyPremiumTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The remove-ads SKU, as BillingManager hands it to the inventory. */
    private static final String REMOVE_ADS = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhZGeG2vI0B3tA==";
    /**
     * The five buy buttons in one array, so the same loop checks every label and clicks every
     * button.
     */
    private static final int[] BUY = {R.id.premium_package1_buy_button, R.id.premium_package2_buy_button,
            R.id.premium_package3_buy_button, R.id.premium_user_buy_button, R.id.removeads_buy_button};

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Banner ads start once the first exit from Home has turned them on
        PreferenceStore.setAdsNeedsToShow(RuntimeEnvironment.getApplication(), true);
    }


    private Activity openPremium() throws Exception {
        // The hub's premium header starts the options screen, and its cart view starts
        // PremiumActivity, which the shared next helper builds and checks by class.
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.premium_option_header_layout).performClick();
        Activity options = Robolectric.buildActivity(PremiumOptionsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.cart_view).performClick();
        Activity premium = CallBlockingSettingsTest.next(options, PremiumActivity.class);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return premium;
    }

    private static int adsShown() throws Exception {
        // Any fully set-up screen serves for counting ads; the wait ends once the date format
        // value is filled in, which marks the screen's content as loaded.
        Activity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        final TextView date = (TextView) screen.findViewById(R.id.date_format_value_textview);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return date.getText().length() > 0;
            }
        });
        // One child in bottom_ads_view means a banner is shown and zero means none.
        return ((ViewGroup) screen.findViewById(R.id.bottom_ads_view)).getChildCount();
    }

    @Test
    public void everyPackIsOfferedAndAPurchaseEndsUnpaidWithTheAdsStillOn() throws Exception {
        Activity premium = openPremium();
        String upgrade = premium.getString(R.string.upgrade);
        for (int button : BUY) {
            assertEquals(upgrade, ((TextView) premium.findViewById(button)).getText().toString());
        }
        // Every button is clicked before the wait, so all the purchase flows have run before the
        // flags and labels are checked.
        for (int button : BUY) {
            premium.findViewById(button).performClick();
        }
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        assertFalse(PreferenceStore.isPremium1Purchased(premium) || PreferenceStore.isPremium2Purchased(premium)
                || PreferenceStore.isPremium3Purchased(premium) || PreferenceStore.isPremiumPro(premium)
                || PreferenceStore.isRemoveAds(premium));
        assertEquals(upgrade, ((TextView) premium.findViewById(R.id.removeads_buy_button)).getText().toString());
        assertEquals(1, adsShown());

        // init has to run after the SKU is marked owned so that BillingManager reads the new
        // inventory; the fresh screen built by adsShown then shows no banner.
        Inventory.markOwnedForTest(REMOVE_ADS);
        BillingManager.getInstance().init(RuntimeEnvironment.getApplication());
        assertEquals(0, adsShown());
    }
}
