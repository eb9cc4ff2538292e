/*
 * Exercises the Whitelist tab of HomeActivity: its enable switch, adding numbers by hand and from
 * the call log, sorting, searching, the per-row call, SMS and remove options, the history screen,
 * and removing everything. Rows are compared through BlockListTest.rows as name|number text, with
 * a third field when a number has history records. Numbers are placed on the whitelist through
 * BlockerDao in the same shape the add-by-hand dialog uses, and Home is opened directly on the
 * tab. Menu picks and row options go through small helpers that run queued main-thread work
 * afterwards.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.AddNumbersTest.finish;
import static com.lorreto.vblocker.activity.AddNumbersTest.tap;
import static com.lorreto.vblocker.activity.BlockListTest.rows;
import static com.lorreto.vblocker.activity.BlockListTest.settle;
import static com.lorreto.vblocker.activity.BlockedCallsAndSmsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class WhitelistTabTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.startServer();
    }

    @Test
    public void theWhitelistIsSwitchedOnAndFilledByHandAndFromTheCallLog() throws Exception {
        Device device = Device.install();
        device.contact("Bob", "5550001");
        // Bob is both a contact and an incoming call in the log, which gives the call-log picker
        // one row to add.
        device.call("5550001", "Bob", CallLog.Calls.INCOMING_TYPE, 0, System.currentTimeMillis());
        HomeActivity home = whitelistTab();
        Switch enabled = (Switch) home.findViewById(R.id.whitelist_enable_cb_imageview);
        assertTrue(enabled.isChecked());
        // Clicking the surrounding layout toggles the preference and the switch together. Clicking
        // the switch itself then turns both back on.
        home.findViewById(R.id.whitelist_enable_layout).performClick();
        assertFalse(PreferenceStore.isWhitelistEnabled(app) || enabled.isChecked());
        enabled.performClick();
        assertTrue(PreferenceStore.isWhitelistEnabled(app) && enabled.isChecked());

        home.findViewById(R.id.add_button_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.manually_layout).performClick();
        Dialog manual = ShadowDialog.getLatestDialog();
        manual.findViewById(R.id.ok_button).performClick();
        // OK with an empty number keeps the dialog open.
        assertTrue(manual.isShowing());
        ((TextView) manual.findViewById(R.id.number_edittext)).setText("555 0100");
        manual.findViewById(R.id.ok_button).performClick();
        settle();
        ListView list = (ListView) home.findViewById(R.id.blacklist_view);
        // The typed 555 0100 is stored without the space, and with no contact its name is Unknown.
        assertEquals("[Unknown|5550100]", rows(list).toString());

        menu(home, R.id.add);
        ShadowDialog.getLatestDialog().findViewById(R.id.call_logs_layout).performClick();
        Intent open = shadowOf(home).peekNextStartedActivityForResult().intent;
        WordSeriesActivity add = Robolectric.buildActivity(WordSeriesActivity.class, open).setup().get();
        settle();
        // The picker opened from the call-log option has four pages.
        assertEquals(4, ((ViewPager) add.findViewById(R.id.viewpager)).getAdapter().getCount());
        tap((ListView) add.findViewById(R.id.call_log_list_view), 0);
        add.findViewById(R.id.call_log_add_button).performClick();
        finish(home, add);
        // Rows are in name order, so Bob comes before Unknown.
        assertEquals("[Bob|5550001, Unknown|5550100]", rows(list).toString());
        // Adding from the call log puts nothing on the block list; getBlockItems returns null when
        // there are no items.
        assertNull(BlockerDao.getBlockItems(app));
    }

    @Test
    public void whitelistedNumbersAreSortedSearchedCalledTextedRemovedAndShowTheirHistory() throws Exception {
        whitelist("Bob", "5550001");
        whitelist("Ann", "5550002");
        whitelist("Cid", "5550003");
        MessageItem passed = new MessageItem();
        passed.setSubject("5550002");
        passed.setBody("5550002");
        passed.setDate(VBlockerUtils.getDateString());
        passed.setThreadId(VBlockerUtils.getTimeWithMillis());
        passed.setAddress("call");
        passed.setEnabled("false");
        // This record has enabled false and the flag true, so it is not a row of its own. Instead
        // it gives Ann's row the third field 1.
        BlockerDao.addWhiteNumber(app, passed, true);
        HomeActivity home = whitelistTab();
        ListView list = (ListView) home.findViewById(R.id.blacklist_view);
        assertEquals("[Ann|5550002|1, Bob|5550001, Cid|5550003]", rows(list).toString());
        menu(home, R.id.sort);
        menu(home, R.id.sort);
        // After the sort item is picked twice, the list is in descending name order.
        assertEquals("[Cid|5550003, Bob|5550001, Ann|5550002|1]", rows(list).toString());

        MenuBuilder menu = new MenuBuilder(home);
        // The panel menu is built by hand so the search item's SearchView can be reached.
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.whitelist_action_search));
        search.setQuery("an", false);
        // The query an matches only Ann, so the match ignores case: Ann contains An, while Bob and
        // Cid contain neither.
        assertEquals("[Ann|5550002|1]", rows(list).toString());
        // Clearing the query restores all three rows for the steps that follow.
        search.setQuery("", false);

        option(list, "Bob", 0);
        assertEquals("tel:5550001", next(home, Intent.ACTION_CALL));
        option(list, "Bob", 1);
        assertEquals("smsto:5550001", next(home, Intent.ACTION_SENDTO));

        // After the reverse sort, Ann is third, so the click uses position 2.
        list.performItemClick(BlockListTest.row(list, "Ann"), 2, 2);
        HistoryDetailActivity history = Robolectric.buildActivity(HistoryDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Ann|5550002", ((TextView) history.findViewById(R.id.name_textview)).getText() + "|"
                + ((TextView) history.findViewById(R.id.number_textview)).getText());
        assertEquals(1, ((ListView) history.findViewById(R.id.list_view)).getAdapter().getCount());
        // Opening the history marks Ann's one record as read. The unread count drops to 0, and her
        // row below loses its third field.
        assertEquals(0, BlockerDao.countUnreadNonWhitelist(app));

        option(list, "Bob", 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        // Bob's row goes only after the confirmation dialog's OK.
        assertEquals("[Ann|5550002, Cid|5550003]", rows(list).toString());

        menu(home, R.id.remove_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        settle();
        // After removing everything, no enabled whitelist entries remain and the empty-list text
        // is shown.
        assertNull(BlockerDao.getWhitelistByType(app, "true"));
        assertTrue(home.findViewById(R.id.no_contents_textview).isShown());
    }

    /** Opens Home on its Whitelist tab. */
    private static HomeActivity whitelistTab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        // The pager's adapter is set later than setup, so the test waits for it before switching
        // to page 2, the Whitelist tab.
        TestSupport.await(() -> ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter() != null);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        return home;
    }

    /** Picks an item of the action bar's menu. */
    private static void menu(HomeActivity home, int item) throws Exception {
        // A RoboMenuItem carries only the item id, which is enough for Home to pick the action.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(item));
        settle();
    }

    /** Picks call (0), SMS (1) or remove (2) in the options of a row. */
    private static void option(ListView list, String row, int which) {
        // The row's swipe indicator opens the options dialog whose items are clicked here.
        BlockListTest.row(list, row).findViewById(R.id.swipe_indicator).performClick();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A number on the whitelist, as the add-by-hand dialog stores it. */
    private void whitelist(String name, String number) {
        // These fields match the add-by-hand dialog: name as subject, number as body, call as
        // address, enabled true and flag false.
        MessageItem item = new MessageItem();
        item.setDate(VBlockerUtils.getDateString());
        item.setThreadId(VBlockerUtils.getTimeWithMillis());
        item.setSubject(name);
        item.setBody(number);
        item.setAddress("call");
        item.setEnabled("true");
        BlockerDao.addWhiteNumber(app, item, false);
    }
}
