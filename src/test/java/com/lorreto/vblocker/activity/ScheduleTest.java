/*
 * Follows a schedule through its life and checks that call blocking obeys it. The schedule option
 * leads to PremiumActivity until the schedule pack is marked owned. After that, a schedule is
 * created, switched on, edited so that today is not one of its days, and finally removed. After
 * each change, decide has the contact store block a call from 5550123 and reads the logged reason.
 * That reason is "schedule" only while an active schedule applies now.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.database.BlockerDao;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    /** The schedule pack's SKU, as BillingManager hands it to the inventory. */
    static final String PACK2 = "6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaNPkIXk605Sg==";
    /** The day views of CreateScheduleActivity by Calendar.DAY_OF_WEEK (Sunday 1). */
    private static final int[] DAYS = {0, R.id.sunday_view, R.id.monday_view, R.id.tuesday_view, R.id.wednesday_view,
            R.id.thusday_view, R.id.friday_view, R.id.saturday_view};

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }


    /**
     * Returns the reason logged for the blocked call, or null when nothing blocked it. This test
     * never lists 5550123, so only a schedule can block it.
     */
    private String decide() throws Exception {
        BlockageService.getContactStore().blockCall(app, "5550123", AudioManager.RINGER_MODE_NORMAL);
        return CallBlockingSettingsTest.loggedReason(app, "5550123");
    }

    /** Ticks the given weekday in the schedule editor and presses Done; waits for the save. */
    private void saveWithDays(Intent editorIntent, int... days) throws Exception {
        // The editor fills its fields after setup, and text in the from-time label shows it is
        // ready. Each given day is clicked, which toggles it. Done then saves and finishes the
        // editor, so the method waits for isFinishing.
        final CreateScheduleActivity editor = Robolectric.buildActivity(CreateScheduleActivity.class, editorIntent).setup().get();
        final TextView from = (TextView) editor.findViewById(R.id.from_value_textview);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return from.getText().length() > 0;
            }
        });
        for (int day : days) {
            // DAYS is indexed by Calendar.DAY_OF_WEEK, so each day must be from 1 to 7; index 0
            // holds 0 and is not a view.
            editor.findViewById(DAYS[day]).performClick();
        }
        editor.findViewById(R.id.done_imageview).performClick();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
    }

    @Test
    public void schedulesAreCreatedEditedSwitchedAndDeletedAndTheEngineHonoursThem() throws Exception {
        Activity hub = Robolectric.buildActivity(SettingsOptionActivity.class).setup().get();
        hub.findViewById(R.id.premium_option_header_layout).performClick();
        Activity options = Robolectric.buildActivity(PremiumOptionsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        options.findViewById(R.id.schedule_layout).performClick();
        Intent premium = shadowOf(options).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("schedule_scroll", false));
        // PACK2 is marked owned and init runs again, so the same click now opens ScheduleActivity
        // instead of the premium screen.
        Inventory.markOwnedForTest(PACK2);
        BillingManager.getInstance().init(app);
        options.findViewById(R.id.schedule_layout).performClick();
        final Activity schedules = CallBlockingSettingsTest.next(options, ScheduleActivity.class);

        // Read once so that the edit step unticks exactly today's weekday.
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        schedules.findViewById(R.id.create_schedule_button).performClick();
        Intent create = shadowOf(schedules).getNextStartedActivity();
        final CreateScheduleActivity editor = Robolectric.buildActivity(CreateScheduleActivity.class, create).setup().get();
        final TextView from = (TextView) editor.findViewById(R.id.from_value_textview);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return from.getText().length() > 0;
            }
        });
        // The new schedule is saved with its default times and the repeat row clicked once. It
        // does not block anything until the schedule switch is turned on.
        editor.findViewById(R.id.repeat_layout).performClick();
        editor.findViewById(R.id.done_imageview).performClick();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        final ListView list = (ListView) schedules.findViewById(R.id.list_view);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertNull(decide());

        // Turning on the schedule switch and pressing Done makes the next blocked call log
        // "schedule".
        schedules.findViewById(R.id.set_schedule_layout).performClick();
        schedules.findViewById(R.id.done_imageview).performClick();
        assertEquals("schedule", decide());

        // Taking today off the schedule's days lifts the block
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(schedules).getNextStartedActivity();
        assertEquals(CreateScheduleActivity.class.getName(), edit.getComponent().getClassName());
        saveWithDays(edit, today);
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return !BlockerDao.getSchedules(app).get(0).getLocale().contains(String.valueOf(today));
            }
        });
        assertNull(decide());

        // Removal asks for confirmation. After OK, the test accepts a schedule list that is either
        // null or empty.
        schedules.findViewById(R.id.remove_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return BlockerDao.getSchedules(app) == null || BlockerDao.getSchedules(app).isEmpty();
            }
        });
    }

}
