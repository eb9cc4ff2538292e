/*
 * Checks the information screens one at a time in Robolectric. Each test builds its activity, taps
 * its controls and reads the intents it starts and the toasts it shows. Content that loads in the
 * background is waited for with TestSupport.await before it is read. The blocked helper inserts
 * the records behind the job-done totals directly through BlockerDao. Expected texts come from the
 * app's own resources, so the checks follow the strings rather than copying them.
 */
package com.lorreto.vblocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The information screens: what's new, about, feedback, web pages, the job-done screen, manage space. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The application is fetched for each test, after the reset.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void whatsNewListsTheReleasesNewestOpenAndOffersAPendingUpdate() throws Exception {
        // The stored value is set before the screen is built, so it is in place when the screen
        // loads its list and update button.
        PreferenceStore.setMandetary(app, 29);
        Activity notes = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) notes.findViewById(R.id.about_list_view);
        // The adapter and the update button both appear after background loading, so the wait
        // needs both.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != null && list.findViewById(R.id.update_button) != null;
            }
        });
        ExpandableListAdapter releases = list.getExpandableListAdapter();
        String[] versions = app.getResources().getStringArray(R.array.version_string);
        // There is one group per entry of version_string, and group 0, the newest release, is
        // expanded from the start.
        assertEquals(versions.length, releases.getGroupCount());
        View newest = releases.getGroupView(0, true, null, list);
        assertEquals("Version 26", ((TextView) newest.findViewById(R.id.header_textview)).getText().toString());
        assertTrue(list.isGroupExpanded(0));
        String[] notes26 = app.getResources().getStringArray(R.array.version26_history);
        assertEquals(notes26.length, releases.getChildrenCount(0));
        // Children are the release's notes numbered from 1, so the first note carries the 1.
        // prefix.
        assertEquals("1. " + notes26[0], releases.getChild(0, 0));

        View update = list.findViewById(R.id.update_button);
        assertEquals(app.getString(R.string.update_available), ((TextView) update).getText().toString());
        update.performClick();
        // The update button opens this package's store page through a market URI.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(notes).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPagesOnlyOnline() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version row joins the label and the version name with a space.
        assertEquals(app.getString(R.string.app_version) + " 3.0.5",
                ((TextView) about.findViewById(R.id.version_edittext)).getText().toString());
        // The three arrays line up by index: each row must start WebViewActivity with the matching
        // address and title.
        int[] rows = {R.id.blog_layout, R.id.terms_of_service_layout, R.id.privacy_policy_layout, R.id.third_party_libraries_layout};
        String[] urls = {"http://app.example/", AppConstants.TERMS_OF_SERVICE_URL, AppConstants.PRIVACY_POLICY_URL,
                AppConstants.THIRD_PARTY_LIBRARIES_URL};
        String[] titles = {app.getString(R.string.app_name), app.getString(R.string.term_of_service),
                app.getString(R.string.privacy_policy), app.getString(R.string.third_party_libraries)};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent page = shadowOf(about).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("webview_url"));
            assertEquals(titles[i], page.getStringExtra("webview_title"));
        }

        // With no active network, the same row starts nothing and a toast reports that there is no
        // internet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        about.findViewById(R.id.terms_of_service_layout).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_internet_error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndMailsAWrittenOne() {
        Activity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        assertEquals("feedback@mail.example", ((TextView) feedback.findViewById(R.id.to_edittext)).getText().toString());
        TextView message = (TextView) feedback.findViewById(R.id.message_edittext);
        // A message of only spaces counts as empty: a toast asks for text and nothing is started.
        message.setText("   ");
        feedback.findViewById(R.id.send_view).performClick();
        assertEquals(app.getString(R.string.compose_email_msg_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        message.setText("Please add a night mode");
        feedback.findViewById(R.id.send_view).performClick();
        // A written message goes out with ACTION_SENDTO to a mailto URI of the shown address. The
        // body ends with the message label and text, the subject carries the version name, and the
        // screen then finishes.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.your_message) + " Please add a night mode"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("3.0.5"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void theHelpPageHasPageNavigationAndWebLinksOpenTheirApps() {
        // The help page is opened as the drawer opens it, with address and title extras.
        Intent help = new Intent(app, WebViewActivity.class).putExtra("webview_url", AppConstants.HOW_TO_USE_URL)
                .putExtra("webview_title", app.getString(R.string.how_to_use));
        Activity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(AppConstants.HOW_TO_USE_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottomLinear_view).getVisibility());
        // Calling the client's shouldOverrideUrlLoading stands for the user following a link: a
        // tel link starts the dialer with the same URI instead of loading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // A PDF link is not loaded directly but through a document viewer page, with the link as
        // its url parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/guide.pdf");
        assertEquals("https://docs.google.com/viewer?url=https://app.example/guide.pdf", shadowOf(web).getLastLoadedUrl());

        Activity popular = Robolectric.buildActivity(PopularAppActivity.class).setup().get();
        web = (WebView) popular.findViewById(R.id.webview);
        assertEquals("http://popular-apps.example/", shadowOf(web).getLastLoadedUrl());
        // On the popular apps page, an sms link becomes an ACTION_SENDTO intent with the same URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:5550100");
        Intent sms = shadowOf(popular).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
    }

    @Test
    public void jobDoneShowsTheBlockedTotalsAndLetsTheUserRateAndShare() throws Exception {
        // Two calls and one message are seeded, so the totals read 2 and 1.
        blocked("5550101", "call");
        blocked("5550102", "call");
        blocked("5550103", "message");
        final Activity done = Robolectric.buildActivity(JobDoneActivity.class,
                new Intent(app, JobDoneActivity.class).putExtra("job_done_type_key", 4)).setup().get();
        // The totals are filled in the background, so the wait ends when the call total is on
        // screen.
        TestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                TextView calls = (TextView) done.findViewById(R.id.report_call_block_textview);
                return calls != null && calls.isShown();
            }
        });
        assertEquals(app.getString(R.string.call_blocked, 2),
                ((TextView) done.findViewById(R.id.report_call_block_textview)).getText().toString());
        assertEquals(app.getString(R.string.sms_blocked, 1),
                ((TextView) done.findViewById(R.id.report_sms_block_textview)).getText().toString());

        // The share button sends ACTION_SEND text aimed at one app package, beginning with the
        // fb_message string.
        done.findViewById(R.id.facebook_view).performClick();
        Intent share = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.fb_message)));
        // A good rating opens the store page. A poor one opens the feedback screen and finishes
        // this one.
        done.findViewById(R.id.rate_good_view).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(done).getNextStartedActivity().getDataString());
        done.findViewById(R.id.rate_not_good_view).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void manageSpaceIsTheSystemsEntryAndClosesAtOnce() {
        // The manifest registers this activity as the application's manage-space entry, and it is
        // already finishing right after setup.
        assertEquals(ManageSpaceActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
        assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).setup().get().isFinishing());
    }

    /** A blocked call or SMS as the blocking engine records it. */
    private void blocked(String number, String kind) {
        // Name and number are the same here, and read state and note are set explicitly rather
        // than left unset.
        ContactItem record = new ContactItem();
        record.setPhone(number);
        record.setName(number);
        record.setAddress(kind);
        record.setType(kind.equals("call") ? "call" : "sms");
        record.setNote("");
        record.setReadState("0");
        // insertMessage reports success as a boolean, and the assertion stops the test at once if
        // the insert fails.
        assertTrue(BlockerDao.insertMessage(app, record));
    }
}
