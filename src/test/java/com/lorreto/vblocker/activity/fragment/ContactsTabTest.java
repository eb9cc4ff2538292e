/*
 * Robolectric tests for the Contacts tab of Home, a contact's details screen and the favorites
 * screen, run against a fake device that holds three contacts. Each test drives the screens by
 * clicks. It then checks both what they show and what BlockerDao stores, looking entries up
 * through freshly built model objects that carry only a name and a number (the rule, white and
 * favorite helpers). Loading happens in the background, so the tests poll with TestSupport.await
 * instead of asserting at once. Started activities are read back from the Robolectric shadow of
 * the activity that launched them.
 */
package com.lorreto.vblocker.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorreto.vblocker.Device;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.activity.ContactDetailsActivity;
import com.lorreto.vblocker.activity.FavoriteActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.HomeTest;
import com.lorreto.vblocker.activity.JobDoneActivity;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.AccountSettings;
import com.lorreto.vblocker.model.IndexedContact;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the server starts and the device is installed, so every test begins
        // from the same state.
        TestSupport.reset();
        TestSupport.startServer();
        device = Device.install();
        // Bob's number is stored with a space, but the listing below expects 5550202, so the space
        // is gone from the displayed row. The contacts are added out of alphabetical order, so the
        // sorted A/B/C listing is a real check of the sorting.
        device.contact("Bob Brown", "555 0202");
        device.contact("Alice Smith", "5550101");
        device.contact("Carol White", "5550303");
    }

    @Test
    public void theContactsTabListsSearchesAndOpensTheContacts() throws Exception {
        HomeActivity home = HomeTest.startHome();
        // Position 5 of the tab strip is the Contacts page. tab waits until the contact list view
        // exists there.
        tab(home, 5);
        // The list is the first child of the contact_index_listview container, not the container
        // itself.
        ListView first = (ListView) ((ViewGroup) home.findViewById(R.id.contact_index_listview)).getChildAt(0);
        TestSupport.await(() -> first.getAdapter() != null && first.getAdapter().getCount() > 0);
        ListView list = first;
        // Rows come as their texts joined by |, with a single-letter header row before each
        // initial.
        assertEquals(Arrays.asList("A", "Alice Smith|5550101", "B", "Bob Brown|5550202", "C", "Carol White|5550303"), HomeTest.rows(first));
        // Away on the Recent tab the pager drops the Contacts view; back there it loads them again.
        tab(home, 0);
        tab(home, 5);
        ListView again = (ListView) ((ViewGroup) home.findViewById(R.id.contact_index_listview)).getChildAt(0);
        // The reloaded list must be a new view instance holding all six rows (three headers and
        // three contacts), not the one captured before.
        TestSupport.await(() -> again != first && again.getAdapter() != null && HomeTest.rows(again).size() == 6);
        list = again;

        SearchView search = (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.contact_action_search).getActionView();
        // false means the query is only typed, not submitted, yet the next line asserts the
        // filtered rows with no await. The filter therefore applies at once, and the lower-case
        // caro still matches Carol.
        search.setQuery("caro", false);
        assertEquals(Arrays.asList("C", "Carol White|5550303"), HomeTest.rows(list));
        // Row 0 is the C header, so position 1 is Carol's entry.
        HomeTest.tap(list, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), open.getComponent().getClassName());
        IndexedContact carol = (IndexedContact) open.getSerializableExtra("contact_item");
        assertEquals("Carol White", carol.getName());
        // The number travels in the contact's sort key.
        assertEquals("5550303", carol.getSortKey());

        shadowOf(home).clickMenuItem(R.id.contact_menu_add_contact);
        assertEquals(Intent.ACTION_INSERT, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(home).clickMenuItem(R.id.support_app);
        assertEquals(JobDoneActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aContactsDetailsCallTextBlockWhitelistReportAndFavorIt() throws Exception {
        IndexedContact bob = new IndexedContact();
        bob.setName("Bob Brown");
        bob.setSortKey("5550202");
        // The contact is handed over as a Serializable under contact_item, the same key the
        // Contacts tab uses when it opens details.
        Activity details = Robolectric.buildActivity(ContactDetailsActivity.class, new Intent().putExtra("contact_item", bob)).setup().get();
        TextView blockLabel = (TextView) details.findViewById(R.id.add_to_blocklist_textview);
        // The label is set only after the screen has checked the blocklist, so waiting for it
        // means loading has finished.
        TestSupport.await(() -> "Add to blocklist".equals(blockLabel.getText().toString()));
        assertEquals("Bob Brown", ((TextView) details.findViewById(R.id.title)).getText().toString());

        details.findViewById(R.id.call_view).performClick();
        assertEquals("tel:5550202", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.sms_view).performClick();
        assertEquals("smsto:5550202", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.report_spam_view).performClick();
        assertEquals("5550202", ((SpamItem) shadowOf(details).getNextStartedActivity().getSerializableExtra("spam_item")).getSpamNumber());
        details.findViewById(R.id.contact_edit_view).performClick();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(details).getNextStartedActivity().getAction());

        // Blocking flips the label to its remove form, which shows the screen keeps the label in
        // step with the stored rule.
        details.findViewById(R.id.blocklist_view).performClick();
        toast("Added to the blocklist");
        assertEquals("Remove from blocklist", blockLabel.getText().toString());
        assertTrue(BlockerDao.isBlockItemExist(app, rule("Bob Brown", "5550202")));
        details.findViewById(R.id.whitelist_view).performClick();
        toast("Added to the whitelist");
        assertTrue(BlockerDao.isWhitelistExist(app, white("Bob Brown", "5550202")));
        details.findViewById(R.id.add_to_favorite_view).performClick();
        toast("Added to favorites");
        assertTrue(BlockerDao.isFavoriteExist(app, favorite("Bob Brown", "5550202")));
        // After these changes the details screen sets RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void favoritesAreAddedFromTheContactsAndActedOnFromTheirGrid() throws Exception {
        HomeActivity home = HomeTest.startHome();
        // Page 0 of the pager (the Recent tab) carries the add_to_favorite button. Its click
        // listener is attached asynchronously, hence the await before clicking.
        HomeTest.pager(home).setCurrentItem(0);
        TestSupport.await(() -> home.findViewById(R.id.add_to_favorite).hasOnClickListeners());
        home.findViewById(R.id.add_to_favorite).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), intent.getComponent().getClassName());
        Activity favorites = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
        // With no favorites stored yet, the empty-state text is what shows first.
        TestSupport.await(() -> favorites.findViewById(R.id.favorite_post_no_found_textview).isShown());

        TestSupport.await(() -> favorites.findViewById(R.id.add_to_favorite_view).hasOnClickListeners());
        favorites.findViewById(R.id.add_to_favorite_view).performClick();
        Intent pick = shadowOf(favorites).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker result is a phone-data URI ending in row id 2. The grid then holds Alice
        // Smith, so that row resolves to her contact.
        shadowOf(favorites).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath("2").build()));
        GridView grid = (GridView) favorites.findViewById(R.id.grid_view);
        TestSupport.await(() -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("Alice Smith", HomeTest.texts(grid.getAdapter().getView(0, null, grid)));
        assertTrue(BlockerDao.isFavoriteExist(app, favorite("Alice Smith", "5550101")));

        // Action positions in a favorite's grid: 0 blocklist, 1 whitelist, 2 report spam, 3 call,
        // 4 text, 5 insert contact, 6 edit contact, 7 copy the number, 8 remove from favorites.
        assertEquals("Add to blocklist", action(favorites, grid, 0));
        toast("Added to the blocklist");
        assertTrue(BlockerDao.isBlockItemExist(app, rule("Alice Smith", "5550101")));
        assertEquals("Add to whitelist", action(favorites, grid, 1));
        toast("Added to the whitelist");
        action(favorites, grid, 2);
        assertEquals(ReportSpamActivity.class.getName(), shadowOf(favorites).getNextStartedActivity().getComponent().getClassName());
        action(favorites, grid, 3);
        assertEquals("tel:5550101", shadowOf(favorites).getNextStartedActivity().getDataString());
        action(favorites, grid, 4);
        assertEquals("smsto:5550101", shadowOf(favorites).getNextStartedActivity().getDataString());
        action(favorites, grid, 5);
        assertEquals(Intent.ACTION_INSERT, shadowOf(favorites).getNextStartedActivity().getAction());
        action(favorites, grid, 6);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(favorites).getNextStartedActivity().getAction());
        action(favorites, grid, 7);
        // Action 7 puts the bare number on the system clipboard as the first item of the primary
        // clip.
        assertEquals("5550101", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        action(favorites, grid, 8);
        // Removing the only favorite brings back the empty-state text and deletes the stored
        // favorite. Both happen asynchronously, so both are awaited.
        TestSupport.await(() -> favorites.findViewById(R.id.favorite_post_no_found_textview).isShown());
        TestSupport.await(() -> !BlockerDao.isFavoriteExist(app, favorite("Alice Smith", "5550101")));
    }

    /** Taps a tab of Home and lets the pager slide there. */
    private static void tab(HomeActivity home, int position) throws Exception {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(position).performClick();
        // Clicking a tab only starts the pager moving, so HomeTest.slide finishes the slide before
        // the wait.
        HomeTest.slide(HomeTest.pager(home));
        // For the Contacts page (5), arriving there is not enough: the wait also requires the
        // contact list view to exist, because the pager may still be building it.
        TestSupport.await(() -> HomeTest.pager(home).getCurrentItem() == position
                && (position != 5 || home.findViewById(R.id.contact_index_listview) != null));
    }

    /** Opens a favorite's action grid from its grid cell and taps an action; returns its label. */
    private static String action(Activity favorites, GridView grid, int position) throws Exception {
        // Always opens cell 0, the first favorite, so callers choose only which action to tap.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.more_indicator).performClick();
        // The action grid shows up asynchronously after the tap on more_indicator, so the wait
        // comes before it is read.
        TestSupport.await(() -> HomeTest.actionGrid(favorites) != null);
        GridView actions = HomeTest.actionGrid(favorites);
        // The label is read before tapping, because the tap may change or close the grid.
        String label = HomeTest.texts(actions.getAdapter().getView(position, null, actions));
        HomeTest.tapAction(actions, position);
        return label;
    }

    /**
     * Package-private so other tests in this package can import it. It polls until the latest
     * toast has exactly this text, so an earlier toast with other text never satisfies it.
     */
    static void toast(String text) throws Exception {
        TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A lookup key for BlockerDao.isBlockItemExist, with the name as label and the number as
     * pattern.
     */
    private static RuleItem rule(String name, String number) {
        RuleItem rule = new RuleItem();
        rule.setLabel(name);
        rule.setPattern(number);
        return rule;
    }

    /**
     * A lookup key for BlockerDao.isWhitelistExist, with the name as subject and the number as
     * body.
     */
    private static MessageItem white(String name, String number) {
        MessageItem item = new MessageItem();
        item.setSubject(name);
        item.setBody(number);
        return item;
    }

    /**
     * A lookup key for BlockerDao.isFavoriteExist, with the name stored as password and the number
     * as username.
     */
    private static AccountSettings favorite(String name, String number) {
        AccountSettings item = new AccountSettings();
        item.setPassword(name);
        item.setUsername(number);
        return item;
    }
}
