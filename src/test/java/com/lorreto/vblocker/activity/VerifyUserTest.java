/*
 * Drives phone-number verification from start to finish under Robolectric. Each test enters a
 * number or opens the verify screen directly, catches the PIN text the app sends through the
 * shadow SmsManager, and feeds it back as an incoming SMS_DELIVER broadcast. It then checks what
 * landed in user_table, in PreferenceStore and on the test server. Screens are chained by hand:
 * the intent one activity started is read from its shadow and used to build the next, and results
 * travel back through receiveResult. Every test starts from TestSupport.reset, a started server
 * and a fixed ANDROID_ID, so the device id and server ids the assertions expect are predictable.
 */
package com.lorreto.vblocker.activity;

import static com.lorreto.vblocker.activity.ReportSpamTest.clickItem;
import static com.lorreto.vblocker.activity.ReportSpamTest.post;
import static com.lorreto.vblocker.activity.ReportSpamTest.settle;
import static com.lorreto.vblocker.activity.ReportSpamTest.tap;
import static com.lorreto.vblocker.activity.ReportSpamTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TestSupport;
import com.lorreto.vblocker.database.BlockerDatabase;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.PreferenceStore;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VerifyUserTest {

    @Rule
    public final TestRule backgroundWork = TestSupport.finishBackgroundWork();

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        // Fixing ANDROID_ID to device-1 is what makes the server record's deviceid and the device
        // id in newUser agree with the assertions.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * A new user: the number is entered, the PIN that the app texts to it arrives, the user is
     * registered on the server and enters the profile, which reaches the server too.
     */
    @Test
    public void aNewUserVerifiesTheNumberAndEntersTheProfile() throws Exception {
        EnterNumberActivity enter = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        settle();
        VerifyUserActivity verify = enterNumber(enter, "5550100");

        // The app prefixes country code 1 to the entered 5550100, so the PIN text must go to
        // 15550100. It is then delivered back from +15550100, the same number in international
        // form.
        String pin = receivePin("15550100", "+15550100");
        // The PIN view showing the same digits proves the screen read the incoming SMS, not just
        // the stored PIN.
        assertEquals(pin, text(verify, R.id.sms_pin_textview));
        // Tapping before the next button has a click listener would do nothing, so the test waits
        // until one is set.
        TestSupport.await(() -> shadowOf(verify.findViewById(R.id.next_button)).getOnClickListener() != null);
        ((EditText) verify.findViewById(R.id.txt_pin_entry)).setText(pin);
        tap(verify.findViewById(R.id.next_button));
        assertEquals("Number verified", ShadowToast.getTextOfLatestToast());
        settle();
        Intent signUpIntent = shadowOf(verify).getNextStartedActivity();
        assertEquals(UserSignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        assertTrue(PreferenceStore.isVerifiedUser(app));
        assertEquals("15550100", PreferenceStore.getUserNum(app));
        // The server knows the user under the full number with country code. As the first user
        // after setup it has id 1, and user_table's server_id must mirror that.
        String registered = post("api-v1.php", "mobno=15550100");
        assertTrue(registered, registered.contains("\"id\":\"1\"") && registered.contains("\"deviceid\":\"device-1\""));
        assertEquals("1", user("server_id"));

        UserSignUpActivity signUp = Robolectric.buildActivity(UserSignUpActivity.class, signUpIntent).setup().get();
        settle();
        ((EditText) signUp.findViewById(R.id.user_first_name_edittext)).setText("Ann");
        ((EditText) signUp.findViewById(R.id.user_last_name_edittext)).setText("Lee");
        ((EditText) signUp.findViewById(R.id.user_email_edittext)).setText("ann@example.com");
        SpamCommunityTest.nextSecond();
        tap(signUp.findViewById(R.id.next_button));
        settle();
        // After sign-up, the next screen must be HowToUseActivity.
        assertEquals(HowToUseActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", user("firstname"));
        String synced = post("api-v1.php", "mobno=15550100");
        // The synced record must carry the entered names and email, the number with country code,
        // and a photo path under the server id 1.
        assertTrue(synced, synced.contains("\"firstname\":\"Ann\"") && synced.contains("\"email\":\"ann@example.com\"")
                && synced.contains("\"mobno\":\"15550100\"") && synced.contains("/photos/1"));
    }

    /** A user the server knows gets the profile back from it and goes on to the app. */
    @Test
    public void aKnownUserIsFetchedFromTheServer() throws Exception {
        // The server already holds this user, with the number and country code sent separately, so
        // verification finds an existing record instead of registering a new one.
        post("add-user-v1.php", "mobno=5550100&countrycode=1&firstname=Bo&lastname=Ray&email=bo%40example.com&usertype=Standard");
        // The profile has no server id, like one fresh from number entry, so the id must come from
        // the server match.
        VerifyUserActivity verify = verifyScreen(1, newUser(null));
        String pin = receivePin("15550100", "+15550100");
        TestSupport.await(() -> shadowOf(verify.findViewById(R.id.next_button)).getOnClickListener() != null);
        ((EditText) verify.findViewById(R.id.txt_pin_entry)).setText(pin);
        tap(verify.findViewById(R.id.next_button));
        settle();

        assertEquals("Welcome back! Your profile was restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bo", user("firstname"));
        assertEquals("bo@example.com", user("email"));
        assertEquals("1", user("server_id"));
        // The server record's usertype Standard ends up as the user batch, not the Free type set
        // in newUser.
        assertEquals("Standard", PreferenceStore.getUserBatch(app));
    }

    /**
     * A wrong PIN is refused; a text that is not the app's PIN message shows no PIN, with SMS
     * blocking off or on.
     */
    @Test
    public void aWrongPinIsRefused() throws Exception {
        VerifyUserActivity verify = verifyScreen(1, newUser(null));
        // The PIN is read from preferences because in this test no text from the verified number
        // ever carries it.
        String pin = PreferenceStore.getVerifyPin(app);
        PreferenceStore.setSmsBlockingOn(app, false);
        // This text holds the right PIN but comes from +15550199, not the number being verified,
        // so the PIN view stays empty.
        app.sendOrderedBroadcast(TestSupport.smsIntent("android.provider.Telephony.SMS_DELIVER", "+15550199", "Your code is " + pin), null);
        settle();
        assertEquals("", text(verify, R.id.sms_pin_textview));
        PreferenceStore.setSmsBlockingOn(app, true);
        // With SMS blocking on, an unrelated text from the same sender also leaves the PIN view
        // empty.
        app.sendOrderedBroadcast(TestSupport.smsIntent("android.provider.Telephony.SMS_DELIVER", "+15550199", "See you at noon"), null);
        settle();
        assertEquals("", text(verify, R.id.sms_pin_textview));

        // The wrong PIN always differs from the stored one: if the stored PIN happens to be 1234,
        // 4321 is used instead.
        String wrong = pin.equals("1234") ? "4321" : "1234";
        TestSupport.await(() -> shadowOf(verify.findViewById(R.id.next_button)).getOnClickListener() != null);
        ((EditText) verify.findViewById(R.id.txt_pin_entry)).setText(wrong);
        tap(verify.findViewById(R.id.next_button));
        settle();
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        // A refused PIN changes no state: the user stays unverified, the screen stays open and
        // nothing new is started.
        assertFalse(PreferenceStore.isVerifiedUser(app));
        assertFalse(verify.isFinishing());
        assertEquals(null, shadowOf(verify).getNextStartedActivity());
    }

    /**
     * The profile is edited later: names and email on the sign-up screen, a photo from the
     * gallery, a new number verified by PIN; saving sends it all to the server.
     */
    @Test
    public void theProfileIsEditedAndSyncedToTheServer() throws Exception {
        // The server holds this user as its first, id 1, so the local profile is stored with
        // server id 1 to match it.
        post("add-user-v1.php", "mobno=5550100&countrycode=1&firstname=Bo&lastname=Ray");
        UserProfile stored = newUser("1");
        stored.setFirstName("Bo");
        stored.setLastName("Ray");
        UserStore.insertUser(app, stored);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent().putExtra("user_item", UserStore.loadUser(app))).setup().get();
        settle();

        tap(edit.findViewById(R.id.edit_view));
        // Edit opens sign-up for a result, and that result is handed back by hand further down.
        Intent signUpIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        UserSignUpActivity signUp = Robolectric.buildActivity(UserSignUpActivity.class, signUpIntent).setup().get();
        settle();
        assertEquals("Bo", text(signUp, R.id.user_first_name_edittext));
        tap(signUp.findViewById(R.id.profile_pic_imageview));
        // Item 1 of the picture dialog starts a chooser for a result, which is answered with a
        // file below.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        Intent chooser = shadowOf(signUp).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(photo);
        // The photo is only a few bytes starting with the PNG signature byte. These exact bytes
        // must later come back from the server.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        out.close();
        shadowOf(signUp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) signUp.findViewById(R.id.user_first_name_edittext)).setText("Bob");
        ((EditText) signUp.findViewById(R.id.user_email_edittext)).setText("bob@example.com");
        tap(signUp.findViewById(R.id.next_button));
        assertTrue(signUp.isFinishing());
        // Each screen here is built on its own, so sign-up's result code and intent are forwarded
        // to the edit screen explicitly.
        shadowOf(edit).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        assertEquals("Bob", text(edit, R.id.first_name));

        tap(edit.findViewById(R.id.mobile_number));
        Intent enterIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        EnterNumberActivity enter = Robolectric.buildActivity(EnterNumberActivity.class, enterIntent).setup().get();
        settle();
        VerifyUserActivity verify = enterNumber(enter, "5550177");
        TestSupport.await(() -> shadowOf(verify.findViewById(R.id.next_button)).getOnClickListener() != null);
        ((EditText) verify.findViewById(R.id.txt_pin_entry)).setText(receivePin("15550177", "+15550177"));
        tap(verify.findViewById(R.id.next_button));
        assertTrue(verify.isFinishing());
        // The result travels back in two hops, verify to enter and then enter to edit. Each hop
        // uses the intent that started the child screen.
        shadowOf(enter).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertTrue(enter.isFinishing());
        shadowOf(edit).receiveResult(enterIntent, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
        // The edit screen shows the new number without its country code.
        assertEquals("5550177", text(edit, R.id.mobile_number));

        tap(edit.findViewById(R.id.save_view));
        settle();
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // user_table keeps the number without the country code, while the server is queried with
        // 15550177.
        assertEquals("5550177", user("mobno"));
        String synced = post("api-v1.php", "mobno=15550177");
        assertTrue(synced, synced.contains("\"firstname\":\"Bob\"") && synced.contains("\"email\":\"bob@example.com\""));
        // The server base URL comes from the cmb_pref preferences under server_base_url. The
        // uploaded photo is served at photos/1, the user's server id.
        InputStream served = new URL(app.getSharedPreferences("cmb_pref", 0).getString("server_base_url", "") + "photos/1").openStream();
        byte[] bytes = new byte[16];
        // A single read into a 16-byte buffer takes the whole 7-byte file, and only the bytes read
        // are compared.
        int length = served.read(bytes);
        assertEquals(Arrays.toString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}), Arrays.toString(Arrays.copyOf(bytes, length)));
    }

    /** The profile that EnterNumberActivity builds for +1 5550100. */
    private UserProfile newUser(String serverId) {
        // Only the server id varies between callers: null for a user not yet matched, or 1 for the
        // user the server already holds as its first.
        UserProfile user = new UserProfile();
        user.setUserType("Free");
        user.setDeviceId("device-1");
        user.setCountryCode("1");
        user.setCountryName("United States");
        user.setMobileNumber("5550100");
        user.setSmsNumber("15550100");
        user.setServerId(serverId);
        return user;
    }

    /** Enters the number, picks the country and confirms: the verify screen it starts. */
    private VerifyUserActivity enterNumber(EnterNumberActivity enter, String number) throws Exception {
        ((EditText) enter.findViewById(R.id.user_number_edittext)).setText(number);
        tap(enter.findViewById(R.id.next_button));
        // Item 1 of the country list is the one these tests rely on for code 1, as the 15550100
        // destination in receivePin confirms.
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Queued main-thread work is run so the activity start that follows the confirmation is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent verifyIntent = shadowOf(enter).getNextStartedActivityForResult().intent;
        VerifyUserActivity verify = Robolectric.buildActivity(VerifyUserActivity.class, verifyIntent).setup().get();
        settle();
        return verify;
    }

    /**
     * Opens the verify screen straight from extras, skipping number entry. The flow value and
     * profile go in as screen_flow and user_item.
     */
    private VerifyUserActivity verifyScreen(int flow, UserProfile user) throws Exception {
        VerifyUserActivity verify = Robolectric.buildActivity(VerifyUserActivity.class,
                new Intent().putExtra("user_item", user).putExtra("screen_flow", flow)).setup().get();
        settle();
        return verify;
    }

    /** The PIN text the app sent to the number arrives from it; returns the PIN. */
    private String receivePin(String to, String from) throws Exception {
        // The shadow SmsManager records outgoing texts, so the PIN message can be read without a
        // real network.
        ShadowSmsManager sms = (ShadowSmsManager) Shadow.extract(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(to, sent.getDestinationAddress());
        // The message was sent as multipart, so its parts are joined before checking the prefix.
        String text = String.join("", sent.getParts());
        assertTrue(text, text.startsWith("Your VBlocker verification code is "));
        app.sendOrderedBroadcast(TestSupport.smsIntent("android.provider.Telephony.SMS_DELIVER", from, text), null);
        settle();
        // The PIN is taken as the last four characters of the message. For example, a text ending
        // in 4821 yields 4821.
        return text.substring(text.length() - 4);
    }

    /** A column of the stored profile. */
    private String user(String column) {
        // Only the first row is read; the result is null when user_table is empty.
        Cursor cursor = BlockerDatabase.getInstance(app).getDatabase().rawQuery("SELECT " + column + " FROM user_table", null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
