/*
 * Drives the blocked-history screen through its calls tab and its SMS tab and checks the tab
 * badges, the list rows, the database and the intents that each row button starts. Each test seeds
 * history rows with the shared blocked helper, opens the screen on one tab and then works the
 * rows: reading, calling back, answering, pull-to-refresh, single delete and clear-all. Every
 * action is followed by idling the main looper or by settle, so that posted and background work
 * lands before the assertions. The static helpers badges, row, numbers, next and pull read or
 * drive the screen the way a user would.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.BlockListTest.blocked;
import static com.lorreto.vblocker.activity.BlockListTest.open;
import static com.lorreto.vblocker.activity.BlockListTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDao;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The very tall screen lets the ListView lay out a child view for every row, so the helpers can
 * reach any row through getChildAt.
 */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class BlockedCallsAndSmsTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void blockedCallsAreListedReadCalledBackAndDeleted() throws Exception {
        // The calls tab shows only the two call rows, newest first, which is why 5550002 comes
        // before 5550001; the SMS row counts only toward the second badge.
        blocked(app, "call", "5550001", " ");
        blocked(app, "call", "5550002", " ");
        blocked(app, "message", "5550009", "Hi");
        BlacklistActivity screen = open(2);
        ListView list = (ListView) screen.findViewById(R.id.call_list_view);
        assertEquals("[5550002, 5550001]", numbers(list).toString());
        // "2|1" means two unread calls and one unread SMS, with both badges visible.
        assertEquals("2|1", badges(screen));

        // Child 1 is the first data row below the refresh header; the one-second idle lets delayed
        // work posted by the click run, after which one call is still unread.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(1, BlockerDao.countUnreadByType(app, "call"));
        assertEquals("1|1", badges(screen));

        // Row 0 is now 5550002; its call and SMS buttons start ACTION_CALL and ACTION_SENDTO with
        // tel: and smsto: data for that number.
        row(list, 0).findViewById(R.id.call_item_call_view).performClick();
        assertEquals("tel:5550002", next(screen, Intent.ACTION_CALL));
        row(list, 0).findViewById(R.id.call_item_sms_view).performClick();
        assertEquals("smsto:5550002", next(screen, Intent.ACTION_SENDTO));

        // The refresh leaves no unread calls, so the calls badge is hidden and badges gives
        // nothing before the bar.
        pull(list);
        settle();
        assertEquals(0, BlockerDao.countUnreadByType(app, "call"));
        assertEquals("|1", badges(screen));

        // A cancelled clear leaves the next single delete a single delete.
        screen.findViewById(R.id.call_clear_history_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // Removing row 0 and confirming deletes only 5550002, so 5550001 remains both in the
        // database and in the list.
        row(list, 0).findViewById(R.id.call_item_remove_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals("5550001", BlockerDao.getMessagesByType(app, "call").get(0).getPhone());
        assertEquals("[5550001]", numbers(list).toString());

        screen.findViewById(R.id.call_clear_history_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        // With no call rows left the lookup returns null, while the SMS row survives the calls
        // tab's clear.
        assertNull(BlockerDao.getMessagesByType(app, "call"));
        assertEquals(1, BlockerDao.getMessagesByType(app, "message").size());
        assertTrue(screen.findViewById(R.id.call_fragment_no_contents_textview).isShown());
    }

    @Test
    public void blockedSmsAreReadAnsweredMovedToTheInboxAndDeleted() throws Exception {
        // The device is installed before any SMS is moved, so device.inbox() can report what the
        // move to the inbox wrote.
        Device device = Device.install();
        blocked(app, "message", "5550001", "Win a prize");
        blocked(app, "message", "5550002", "Hello");
        BlacklistActivity screen = open(3);
        ListView list = (ListView) screen.findViewById(R.id.msg_list_view);
        assertEquals("[5550002, 5550001]", numbers(list).toString());
        assertEquals("|2", badges(screen));

        // Row 1 is the older 5550001; showing its body and idling one second leaves one unread
        // SMS.
        View row = row(list, 1);
        row.findViewById(R.id.sms_item_show_hide_view).performClick();
        assertEquals("Win a prize", ((TextView) row.findViewById(R.id.message_textview)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("|1", badges(screen));

        row(list, 1).findViewById(R.id.sms_item_sms_view).performClick();
        assertEquals("smsto:5550001", next(screen, Intent.ACTION_SENDTO));
        row(list, 1).findViewById(R.id.sms_item_call_view).performClick();
        assertEquals("tel:5550001", next(screen, Intent.ACTION_CALL));
        // Moving a row to the inbox adds a "number: body" entry there and shows the sms_move_inbox
        // toast.
        row(list, 1).findViewById(R.id.sms_item_move_inbox_view).performClick();
        assertEquals("[5550001: Win a prize]", device.inbox());
        assertEquals(screen.getString(R.string.sms_move_inbox), ShadowToast.getTextOfLatestToast());

        pull(list);
        settle();
        // After the refresh both badges are hidden, which badges reports as "|" alone.
        assertEquals("|", badges(screen));

        // The single delete removes the newest row, 5550002, and then clear-all empties the SMS
        // history.
        row(list, 0).findViewById(R.id.sms_item_remove_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals("[5550001]", numbers(list).toString());
        screen.findViewById(R.id.message_clear_history_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        assertNull(BlockerDao.getMessagesByType(app, "message"));
        assertTrue(screen.findViewById(R.id.message_fragment_no_contents_textview).isShown());
    }

    /** The unread counts on the calls and SMS tabs, "" while hidden. */
    static String badges(Activity screen) {
        String badges = "";
        for (int id : new int[] {R.id.call_count_notifications, R.id.message_count_notifications}) {
            TextView badge = (TextView) screen.findViewById(id);
            // The bar goes before every badge except the calls badge, so a visible calls badge of
            // 1 and a hidden SMS badge give "1|", and two hidden badges give "|".
            badges += (badges.isEmpty() && id == R.id.call_count_notifications ? "" : "|") + (badge.isShown() ? badge.getText() : "");
        }
        return badges;
    }

    /** A row of a pull-to-refresh list (the refresh header is child 0). */
    static View row(ListView list, int position) {
        // Idling first lets pending list updates be laid out; the +1 skips the refresh header at
        // child 0.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position + 1);
    }

    static List<String> numbers(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> numbers = new ArrayList<String>();
        // Children without a number view, such as the refresh header, are skipped, so only data
        // rows are listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View number = list.getChildAt(i).findViewById(R.id.number_textview);
            if (number != null) {
                numbers.add(((TextView) number).getText().toString());
            }
        }
        return numbers;
    }

    /** The data of the next screen started, which must be of the action. */
    static String next(Activity screen, String action) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started screens in order.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getDataString();
    }

    /** Pulls the list down from its top and lets go, as the user refreshes it. */
    static void pull(ListView list) {
        // The gesture touches down at y=10, moves to y=600 100 ms later and lifts 200 ms after the
        // start, all at x=100, which drags 590 px down from the top; the idle then runs the
        // refresh.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 600, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
