/*
 * Checks that saved call-blocker settings and the values picked in chooser screens change what the
 * blocking engine decides for a ringing call. decide asks the engine to block a number, and
 * loggedReason polls the history table for the reason it wrote, then empties the table so that
 * each decision is read alone. next, choose and finished drive a chooser screen and hand its
 * result back to the settings screen, and other tests reuse them, as they do listNumber. The
 * international test first sees the setting locked behind the premium store, then marks the pack
 * owned so the country chooser opens.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.BlockerDatabase;
import com.lorreto.vblocker.model.NamedEntry;
import com.lorreto.vblocker.model.RuleItem;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CallBlockingSettingsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The international pack's SKU, as BillingManager hands it to the inventory. */
    static final String PACK3 = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaUcd+xpVYZQA==";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }


    /** Opens the screen that the hub (or a screen) started last and waits for its content. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // The started intent must name the expected class before the screen is built from it, so a
        // wrong navigation fails here rather than later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        final T screen = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return screen;
    }

    /** Picks a row of a chooser's list and presses Done; hands the result back to the caller. */
    static void choose(Activity caller, Activity chooser, final int row) throws Exception {
        final ListView list = (ListView) chooser.findViewById(R.id.list_view);
        // The chooser fills its list after setup, so clicking is held back until the adapter
        // exists.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        shadowOf(list).performItemClick(row);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object adapter = list.getAdapter();
                // The getters are tried in turn and the first one present decides;
                // NoSuchMethodException moves on to the other name, and if neither exists the wait
                // returns false and keeps polling.
                for (String getter : new String[]{"getSelectedPosition", "getSelectedIndex"}) {
                    try {
                        return ((Integer) adapter.getClass().getMethod(getter).invoke(adapter)) == row;
                    } catch (NoSuchMethodException e) {
                        // the chooser's adapter names it the other way
                    }
                }
                return false;
            }
        });
        // Done is pressed only after the adapter reports the chosen row, so the result carries
        // that row.
        chooser.findViewById(R.id.done_imageview).performClick();
        finished(caller, chooser);
    }

    /** Waits for the screen to finish and gives its result to the screen that started it. */
    static void finished(Activity caller, final Activity screen) throws Exception {
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // receiveResult delivers the chooser's result code and intent to the caller's
        // onActivityResult, the way the framework would on return.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Lets the engine decide on a ringing call; the reason it logged in the history, or null. */
    private String decide(String number) throws Exception {
        // The ringer mode passed is normal; the reason comes from the history row the engine
        // writes.
        BlockageService.getContactStore().blockCall(app, number, AudioManager.RINGER_MODE_NORMAL);
        return loggedReason(app, number);
    }

    /** The reason of the history row the engine writes for a number, or null; then clears the history. */
    static String loggedReason(final Application app, final String number) throws Exception {
        final String[] reason = new String[1];
        // A four-second deadline ends the polling when the engine lets the call through and writes
        // no row, and null is then returned.
        final long until = System.currentTimeMillis() + 4000;
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = BlockerDatabase.getInstance(app).getDatabase().rawQuery(
                        "select block_reason from call_message_table where number=?", new String[]{number});
                // Only the last row the query returns is read, and the cursor is closed on every
                // poll.
                if (c.moveToLast()) {
                    reason[0] = c.getString(0);
                }
                c.close();
                return reason[0] != null || System.currentTimeMillis() > until;
            }
        });
        // Background work is drained before the table is emptied, so a late write cannot leak into
        // the next decide call.
        TestSupport.awaitBackgroundWork();
        BlockerDatabase.getInstance(app).getDatabase().delete("call_message_table", null, null);
        return reason[0];
    }

    /** Puts a number on the block list (calls and SMS) and has the engine load it. */
    static void listNumber(final Application app, final String number) throws Exception {
        // The rule blocks both calls and SMS for the exact number; the description "call" is what
        // the first test later expects back as the logged reason.
        RuleItem listed = new RuleItem();
        listed.setLabel("Pest");
        listed.setPattern(number);
        listed.setDescription("call");
        listed.setBlockCalls(true);
        listed.setBlockSms(true);
        BlockerDao.addBlockItem(app, listed);
        // Both stores are reloaded after the insert, and the wait holds until the settings store
        // finds the number, so the engine knows the rule before any call is decided.
        BlockageService.getSettingsStore().initialize(app);
        BlockageService.getContactStore().loadSettings(app);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return BlockageService.getSettingsStore().getBlockItem(app, number) != null;
            }
        });
    }

    private ActivityController<CallBlockerSettingsActivity> openCallSettings(Activity hub) throws Exception {
        hub.findViewById(R.id.call_header_layout).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        ActivityController<CallBlockerSettingsActivity> controller =
                Robolectric.buildActivity(CallBlockerSettingsActivity.class, intent).setup();
        // The ringtone heading is filled once the screen has loaded its settings, so waiting on it
        // keeps clicks from racing the load.
        final TextView heading = (TextView) controller.get().findViewById(R.id.ringtone_issue_heading_textview);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return heading.getText().length() > 0;
            }
        });
        return controller;
    }

    @Test
    public void savedCallSettingsAndChoosersChangeWhatTheEngineBlocks() throws Exception {
        listNumber(app, "5550101");
        // The listed number is logged as blocked with reason "call", and an unlisted number gets
        // no row, so the result is null.
        assertEquals("call", decide("5550101"));
        assertNull(decide("5550199"));

        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        CallBlockerSettingsActivity settings = openCallSettings(hub).get();
        // These two taps turn number blocking off and blocking of all numbers on low battery on,
        // as the decisions after the back press show.
        settings.findViewById(R.id.block_number_layout).performClick();
        settings.findViewById(R.id.battery_block_allnumber_layout).performClick();

        settings.findViewById(R.id.battery_choose_layout).performClick();
        ChooseBatteryPercentageActivity battery = next(settings, ChooseBatteryPercentageActivity.class);
        // Row 3 of the battery chooser is the 20% threshold, which the settings screen then shows.
        choose(settings, battery, 3);
        assertTrue(((TextView) settings.findViewById(R.id.battery_choose_value_textview)).getText().toString().endsWith("20%"));

        settings.findViewById(R.id.ringtone_issue_header_layout).performClick();
        ChooseRingermodeActivity ringer = next(settings, ChooseRingermodeActivity.class);
        choose(settings, ringer, 4);

        // Back saves the settings and finishes the screen, so the engine sees them at the next
        // decision.
        settings.findViewById(R.id.back_view).performClick();
        assertTrue(settings.isFinishing());

        // The listed number is let through now, but a battery below 20% blocks every call
        assertNull(decide("5550101"));
        // A level of 18 on a scale of 100 is 18%, below the chosen 20%, so the same number is now
        // blocked with reason "battery".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 18).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals("battery", decide("5550101"));

        AudioManager audio = (AudioManager) app.getSystemService(AUDIO);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // With ringer row 4 chosen, muting the profile switches the ringer from normal to silent.
        BlockageService.getContactStore().muteAudioProfile(app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    private static final String AUDIO = android.content.Context.AUDIO_SERVICE;

    @Test
    public void internationalCountriesStayLockedUntilThePackIsBoughtThenBlockTheirCalls() throws Exception {
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        CallBlockerSettingsActivity settings = openCallSettings(hub).get();
        // Without the pack the international row opens the premium store, with
        // international_scroll set so the store scrolls to that pack.
        settings.findViewById(R.id.internation_call_layout).performClick();
        Intent premium = shadowOf(settings).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("international_scroll", false));

        // Marking the SKU owned and re-running init unlocks the row, so the same click now opens
        // the country chooser.
        Inventory.markOwnedForTest(PACK3);
        BillingManager.getInstance().init(app);
        settings.findViewById(R.id.internation_call_layout).performClick();
        ChooseCountryCodeActivity countries = next(settings, ChooseCountryCodeActivity.class);
        final ListView list = (ListView) countries.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The loop keeps the last row whose name matches and leaves uk at -1 when none matches.
        int uk = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NamedEntry) list.getAdapter().getItem(i)).getName().contains("Britain (UK)")) {
                uk = i;
            }
        }
        shadowOf(list).performItemClick(uk);
        countries.findViewById(R.id.done_imageview).performClick();
        finished(settings, countries);
        assertTrue(((TextView) settings.findViewById(R.id.internation_call_value_textview)).getText().toString().contains("Britain (UK)"));
        // Leaving the screen saves the chosen country before the engine is asked.
        settings.onBackPressed();

        // A +44 number is blocked with reason "international", while a +1 number is not blocked
        // and gets no history row.
        assertEquals("international", decide("+447700900123"));
        assertNull(decide("+15550100123"));
    }
}
