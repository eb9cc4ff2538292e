/*
 * Holds no instance state: every helper is static, and the shared state is the contact name and
 * photo caches, guarded by the class lock, plus one progress dialog, one alert dialog and one
 * sound preview at a time. Screens open through start(), which adds the new-task flag outside
 * activities and turns a missing handler into false, so openPlayStore and shareWithApp can fall
 * back. Stored dates are written with DATE_PATTERN and TIME_PATTERN, and the comparators turn them
 * back into milliseconds to sort. Alarms all target DownloadService actions, and the ad gates
 * combine PreferenceStore purchase and display flags.
 */
package com.lorreto.vblocker.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.DownloadService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.SplashActivity;
import com.lorreto.vblocker.model.AttachmentInfo;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.NameValuePair;
import com.lorreto.vblocker.model.ProfileInfo;
import com.lorreto.vblocker.model.RuleItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the screens, services and DAOs: screens and dialogs, calls, SMS and
 * contacts, the stored date formats, list comparators, the contact caches, alarms, keyboard,
 * device details and the ad gates.
 */
public class VBlockerUtils {

    /** Date part of the stored timestamps, e.g. "5 Mar 2024". */
    private static final String DATE_PATTERN = "d MMM yyyy";
    /** Time part of the stored timestamps, e.g. "14:07:09:123"; kk counts hours 1 to 24. */
    private static final String TIME_PATTERN = "kk:mm:ss:SSS";
    /** Date and time parts joined with one space, as the DAOs and adapters parse them. */
    private static final String DATE_TIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    /** Schedule dates, stored unpadded as day-month-year, e.g. "5-3-2024". */
    private static final String SCHEDULE_DATE_PATTERN = "dd-MM-yyyy";
    /**
     * Followed directly by a package name to form a store page link, used by the browser fallback
     * of openPlayStore and by appendAppSignature.
     */
    private static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Pinned, enabled and disabled under this one id, so adding and removing from API 26 act on
     * the same shortcut.
     */
    private static final String SMS_SHORTCUT_ID = "sms";
    /** The SMS inbox provider (Telephony.Sms.Inbox.CONTENT_URI, which API 19 first names). */
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    /** Contact name by number, filled by CacheStore and by lookups. */
    private static HashMap<String, String> nameCache = new HashMap<String, String>();
    /** Contact photo URI by number; a number without photo maps to Uri "null". */
    private static HashMap<String, Uri> uriCache = new HashMap<String, Uri>();

    /**
     * Only one progress dialog exists at a time: showProgressDialog dismisses the held one before
     * making another, and dismissProgressDialog always clears the reference.
     */
    private static ProgressDialog progressDialog;
    /**
     * Holds only the latest dialog from showAlertDialog; an earlier one still on screen is not
     * tracked by isAlertDialogShowing.
     */
    private static AlertDialog alertDialog;
    /**
     * At most one of mediaPlayer and ringtone plays, since both play methods call stopSounds
     * first.
     */
    private static MediaPlayer mediaPlayer;
    private static Ringtone ringtone;

    // ----------------------------------------------------------------------------- screens

    /**
     * Starts an activity, in a new task when the context is not an activity.
     *
     * @return false when no activity handles the intent
     */
    private static boolean start(Context context, Intent intent) {
        // Starting an activity from a service or the application context needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws; inside an activity the new screen joins
        // its task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Only a missing handler is caught here; a SecurityException passes to the caller, which
        // call() relies on to fall back to the dialer.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the premium screen. */
    public static void openPremium(Context context) {
        start(context, new Intent(context, PremiumActivity.class));
    }

    /** Opens the premium screen scrolled by a flag it reads: "international_scroll" or "schedule_scroll". */
    public static void openPremiumWithFlag(Context context, String flag) {
        Intent intent = new Intent(context, PremiumActivity.class);
        // The flag name itself is the extra key with the value true, so the premium screen tests
        // for the extra by that name.
        intent.putExtra(flag, true);
        start(context, intent);
    }

    /** Opens the premium screen with the purchase code (1 to 5) it starts as "premium_purchase". */
    public static void openPremiumActivity(Context context, int code) {
        Intent intent = new Intent(context, PremiumActivity.class);
        intent.putExtra("premium_purchase", code);
        start(context, intent);
    }

    /** Opens a package's Play Store page, in the browser when there is no store app. */
    public static void openPlayStore(Context context, String packageName) {
        // The market scheme opens the store app; when no app handles it start returns false and
        // the same page opens through PLAY_STORE_URL in a browser.
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openUrl(context, PLAY_STORE_URL + packageName);
        }
    }

    /** Opens this app's Play Store page (rating, updates). */
    public static void openPlayStoreListing(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    /** Opens the developer's page, the same one the about screen links. */
    public static void openDeveloperPage(Context context) {
        openUrl(context, "http://developer.example/");
    }

    public static void openUrl(Context context, String url) {
        // A null or empty url opens nothing instead of sending an empty view intent.
        if (!TextUtils.isEmpty(url)) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /** The message followed by a link to this app's store page. */
    public static String appendAppSignature(Context context, String message) {
        // One space separates the message from the link, e.g. "Try it" becomes "Try it " followed
        // by the store link of this package.
        return message + " " + PLAY_STORE_URL + context.getPackageName();
    }

    private static Intent textIntent(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Every shared text carries the share_subject string as its subject, for targets that show
        // one.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    private static void shareWithChooser(Context context, String text) {
        // createChooser wraps the send intent so the user picks an app each time, with share_title
        // as the prompt.
        start(context, Intent.createChooser(textIntent(context, text), context.getString(R.string.share_title)));
    }

    /** Shares text with one app, or through the chooser when that app is not installed. */
    private static void shareWithApp(Context context, String packageName, String text) {
        Intent intent = textIntent(context, text);
        // setPackage limits the intent to that one app; if it is not installed no activity
        // matches, start returns false and the chooser opens instead.
        intent.setPackage(packageName);
        if (!start(context, intent)) {
            shareWithChooser(context, text);
        }
    }

    public static void shareToFacebook(Context context, String text) {
        // The four share methods differ only in the package handed to shareWithApp, each with the
        // same chooser fallback.
        shareWithApp(context, "com.facebook.katana", text);
    }

    public static void shareToTwitter(Context context, String text) {
        shareWithApp(context, "com.twitter.android", text);
    }

    public static void shareToGooglePlus(Context context, String text) {
        shareWithApp(context, "com.google.android.apps.plus", text);
    }

    public static void shareToWhatsapp(Context context, String text) {
        shareWithApp(context, "com.whatsapp", text);
    }

    /** Shares a contact as its name and number. */
    public static void shareText(Context context, String number, String name) {
        // Without a name only the number is shared; otherwise name and number go on two lines,
        // e.g. "Office\n12345".
        shareWithChooser(context, TextUtils.isEmpty(name) ? number : name + "\n" + number);
    }

    /** Shares a recommendation of the app. */
    public static void showShareDialog(Context context) {
        // The subject string doubles as the body, followed by the store link from
        // appendAppSignature.
        shareWithChooser(context, appendAppSignature(context, context.getString(R.string.share_subject)));
    }

    public static void showToast(Context context, String message) {
        // A null context shows nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Shows the one shared, non-cancelable progress dialog, replacing a previous one. */
    public static void showProgressDialog(Context context, String message) {
        // Dismissing first keeps a single dialog on screen and in the field, so no earlier dialog
        // is left where dismissProgressDialog cannot reach it.
        dismissProgressDialog();
        try {
            // Non-cancelable, so the back key does not close it; every show needs a matching
            // dismissProgressDialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            // the window of a finishing activity refuses the dialog
            progressDialog = null;
        }
    }

    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // its activity is already gone
        }
        // Cleared even when dismissing failed, so the next isShowing check never touches a dialog
        // of a destroyed activity.
        progressDialog = null;
    }

    /** Shows the shared alert dialog with an OK button. */
    public static void showAlertDialog(Context context, String title, String message) {
        // OK with a null listener just closes the dialog; showing it needs a context with a
        // window, such as an activity.
        alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        alertDialog.show();
    }

    public static boolean isAlertDialogShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Lets the user choose the SIM for a call when two or more are active; with one SIM the call
     * goes out directly.
     */
    public static void showSimPickerDialog(final Activity activity, final String number) {
        List<SubscriptionInfo> sims = null;
        try {
            // SubscriptionManager exists from API 22; below that the list stays null and the call
            // is placed directly.
            SubscriptionManager manager = Build.VERSION.SDK_INT < 22 ? null
                    : (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            sims = manager == null ? null : manager.getActiveSubscriptionInfoList();
        } catch (SecurityException e) {
            // no phone state permission: no list
        }
        // A missing list, a missing permission or a single active SIM all call at once without
        // asking.
        if (sims == null || sims.size() < 2) {
            makeCall(activity, number);
            return;
        }
        final int[] slots = new int[sims.size()];
        String[] labels = new String[sims.size()];
        for (int i = 0; i < slots.length; i++) {
            // Slot indexes count from 0, so the labels read "SIM 1" for slot 0 and "SIM 2" for
            // slot 1; slots keeps them by list position so a tapped row maps back to its slot.
            slots[i] = sims.get(i).getSimSlotIndex();
            labels[i] = "SIM " + (slots[i] + 1) + ": " + sims.get(i).getDisplayName();
        }
        new AlertDialog.Builder(activity).setTitle(number).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in labels, the same position as in slots.
                makeCallBySim(activity, number, slots[which]);
            }
        }).show();
    }

    /** Opens the splash with "sms_activity" set, as the SMS shortcut does. */
    private static Intent smsShortcutIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // ShortcutInfo requires its intent to carry an action, so ACTION_MAIN is set for both the
        // pinned and the broadcast shortcut.
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("sms_activity", true);
        return intent;
    }

    /**
     * Adds the launcher shortcut "VBlocker SMS" (from API 26 the launcher asks the user first).
     *
     * @return whether the request was handed to the launcher
     */
    public static boolean addSmsShortcut(Context context) {
        // The label comes from the current resources, so it follows the app language at the moment
        // of the call.
        String name = context.getString(R.string.shortcut_sms_app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // Launchers without pin support get no request, and the method returns false.
            if (manager == null || !manager.isRequestPinShortcutSupported()) {
                return false;
            }
            // a shortcut removed before is disabled and must be enabled to be pinned again
            manager.enableShortcuts(Collections.singletonList(SMS_SHORTCUT_ID));
            // The result only says the launcher took the request; the user can still decline the
            // pin.
            return manager.requestPinShortcut(new ShortcutInfo.Builder(context, SMS_SHORTCUT_ID).setShortLabel(name)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_launcher)).setIntent(smsShortcutIntent(context)).build(), null);
        }
        // Before API 26 the shortcut goes out as a launcher broadcast, which gives no answer, so
        // true is returned whatever the launcher does.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, smsShortcutIntent(context));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        // duplicate false asks the launcher not to add a second icon when one with the same name
        // and intent exists.
        intent.putExtra("duplicate", false);
        context.sendBroadcast(intent);
        return true;
    }

    /** Removes the SMS shortcut under its name in the current language (disables it from API 26). */
    public static void removeSmsShortcut(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null) {
                // An app cannot unpin a shortcut from API 26; disabling greys it out until
                // addSmsShortcut enables it again.
                manager.disableShortcuts(Collections.singletonList(SMS_SHORTCUT_ID));
            }
            return;
        }
        // The uninstall broadcast must carry the same intent and name as the install one, so it
        // has to run while the old language is still active, as setAppLocale does.
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, smsShortcutIntent(context));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_sms_app_name));
        context.sendBroadcast(intent);
    }

    /**
     * Nothing in the app shows a floating window, so there is none to hide; kept for the screens
     * that call it when they open.
     */
    public static void hideFloatingWindow() {
    }

    /** A theme color with rounded corners, the background of the themed dialogs. */
    public static GradientDrawable buildRoundedDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // 4 dp turned into pixels for this screen, e.g. 8 px at density 2.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
        return drawable;
    }

    /** A dialog button background: clear, and the theme drawable while pressed or focused. */
    public static StateListDrawable buildSelectedButtonDrawable(Context context, Drawable selected) {
        StateListDrawable drawable = new StateListDrawable();
        // States are matched in the order added, so pressed and focused must come before the empty
        // state set, which matches everything and serves as the default.
        drawable.addState(new int[] { android.R.attr.state_pressed }, selected);
        drawable.addState(new int[] { android.R.attr.state_focused }, selected);
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    /** A screen button background: the theme drawable, darkened while pressed. */
    public static StateListDrawable buildThemedButtonDrawable(Context context, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed look lays translucent black (alpha 0x33 of 0xFF, about 20%) over the normal
        // drawable, so any theme drawable darkens the same way.
        drawable.addState(new int[] { android.R.attr.state_pressed },
                new LayerDrawable(new Drawable[] { normal, new ColorDrawable(0x33000000) }));
        // Added last for the same reason: the empty state set matches every state.
        drawable.addState(new int[0], normal);
        return drawable;
    }

    /** Shows a view, sliding it in. */
    public static void slideInView(View view) {
        view.setVisibility(View.VISIBLE);
        // Made visible first so the slide-in animation is drawn.
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.slide_in_left));
    }

    /** Hides a view, sliding it out. */
    public static void slideOutView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.slide_out_right));
        view.setVisibility(View.GONE);
    }

    // ----------------------------------------------------------------------------- phone

    public static boolean isSimCardReady(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than SIM_STATE_READY, such as absent or locked, counts as no SIM.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private static Intent phoneIntent(String action, String number) {
        // fromParts encodes the number, so characters such as # reach the dialer intact instead of
        // ending the URI.
        return new Intent(action, Uri.fromParts("tel", number, null));
    }

    /** Places a call, or opens the dialer when calling is not permitted. */
    private static void call(Context context, Intent intent, String number) {
        try {
            // ACTION_CALL needs the CALL_PHONE permission; without it the platform throws
            // SecurityException, caught here to open the dialer with the number filled in.
            start(context, intent);
        } catch (SecurityException e) {
            openDialer(context, number);
        }
    }

    public static void makeCall(Context context, String number) {
        call(context, phoneIntent(Intent.ACTION_CALL, number), number);
    }

    /** Calls from the SIM in slot 0 or 1. */
    public static void makeCallBySim(Context context, String number, int slot) {
        Intent intent = phoneIntent(Intent.ACTION_CALL, number);
        // The slot goes out under two extra names, for dialers that read either; from API 23 the
        // account handle below is added as well.
        intent.putExtra("com.android.phone.extra.slot", slot);
        intent.putExtra("simSlot", slot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                List<PhoneAccountHandle> accounts = telecom.getCallCapablePhoneAccounts();
                // The handle is taken by list position, so a slot beyond the call-capable accounts
                // sends only the slot extras.
                if (accounts != null && slot < accounts.size()) {
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(slot));
                }
            } catch (SecurityException e) {
                // the slot extras alone choose the SIM
            }
        }
        call(context, intent, number);
    }

    public static void openDialer(Context context, String number) {
        start(context, phoneIntent(Intent.ACTION_DIAL, number));
    }

    /** Opens the messaging app on a new message to the number. */
    public static void replySms(Context context, String number) {
        // The smsto URI lets the messaging app fill in the recipient.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    /** Sends a text, in parts when it is long; each part reports to the "SMS_SENT" broadcast. */
    public static void sendSms(Context context, String number, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits long text into parts that each fit one SMS; short text gives a
        // single part.
        ArrayList<String> parts = smsManager.divideMessage(message);
        // One PendingIntent with request code 0 is shared by every part, so "SMS_SENT" arrives
        // once per part, e.g. three times for a three-part text, with nothing to tell the parts
        // apart.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(sentIntent);
        }
        // A null service center uses the default, and the null delivery list asks for no delivery
        // reports.
        smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
    }

    /**
     * Puts a message into the system inbox as unread. The date is a stored "d MMM yyyy" date; a
     * message of today gets the current time.
     */
    public static void insertSmsToInbox(Context context, String address, String body, String date) {
        // A stored date parses to midnight of that day, so a message of today gets the current
        // time instead while a past date keeps midnight; a result of 0 or less also becomes now.
        long when = DateUtil.parseDateMillis(DATE_PATTERN, date);
        if (when <= 0 || DateUtils.isToday(when)) {
            when = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.Inbox.ADDRESS, address);
        values.put(Telephony.Sms.Inbox.BODY, body);
        values.put(Telephony.Sms.Inbox.DATE, when);
        // READ 0 leaves the message unread, so countSmsInbox counts it.
        values.put(Telephony.Sms.Inbox.READ, 0);
        context.getContentResolver().insert(SMS_INBOX_URI, values);
    }

    /** Stores the number of unread inbox messages as the "my inbox" count. */
    public static void countSmsInbox(Context context) {
        int count = 0;
        // Only _ID is requested, since just the row count matters.
        Cursor cursor = context.getContentResolver().query(SMS_INBOX_URI, new String[] { Telephony.Sms.Inbox._ID },
                Telephony.Sms.Inbox.READ + "=?", new String[] { "0" }, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        // Stored as text, e.g. "3".
        PreferenceStore.setMyInboxCount(context, String.valueOf(count));
    }

    /** Shows the count on the launcher icon, for launchers that take the badge broadcast. */
    public static void updateBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent or component there is no class name for the badge, so nothing is
        // sent.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The badge receiver identifies the icon by package and launcher activity class.
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    /** Opens the contacts app on a new contact with the number and name. */
    public static void insertContact(Context context, String number, String name) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        start(context, intent);
    }

    /** Opens the contacts app to add the number to a new or an existing contact. */
    public static void addContact(Context context, String name, String number) {
        // INSERT_OR_EDIT also lets the user pick an existing contact; insertContact always starts
        // a new one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        start(context, intent);
    }

    public static void copyToClipboard(Context context, String number) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The number is both the label and the text of the clip.
        clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
    }

    /** First PhoneLookup row of the number for the given columns, or null; the caller closes it. */
    private static Cursor lookup(Context context, String number, String... columns) {
        // An empty number returns null at once without a query; callers treat null as no match.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The encoded number becomes the last path segment of the filter URI; Uri.encode keeps
        // characters such as # and / from breaking the path.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                columns, null, null, null);
        // A cursor with no rows is closed here, so callers only ever get null or a cursor already
        // on its first row.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /** Deletes the device contacts that have this number and this name. */
    public static void deleteContactByName(Context context, String name, String number) {
        Cursor cursor = lookup(context, number, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME);
        if (cursor == null) {
            return;
        }
        // do-while because lookup already moved to the first row; each row is one contact with
        // this number.
        do {
            // Names must match exactly, case included; a contact with the number under another
            // name is kept.
            if (TextUtils.equals(name, cursor.getString(1))) {
                // The lookup key URI deletes the whole contact, not only this number.
                context.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0)), null, null);
            }
        } while (cursor.moveToNext());
        cursor.close();
        // Both caches drop the number so later calls query again instead of returning the deleted
        // name or photo.
        synchronized (VBlockerUtils.class) {
            nameCache.remove(number);
            uriCache.remove(number);
        }
    }

    /** The contact name of a number (cached), or the unknown string. */
    public static String getContactName(Context context, String number) {
        // The lock covers only map access, not the provider query, so a slow lookup does not block
        // other threads; two threads may then query the same number and both store its name.
        synchronized (VBlockerUtils.class) {
            String name = nameCache.get(number);
            if (name != null) {
                return name;
            }
        }
        String name = null;
        Cursor cursor = lookup(context, number, PhoneLookup.DISPLAY_NAME);
        if (cursor != null) {
            name = cursor.getString(0);
            cursor.close();
        }
        // A missing or empty name returns the unknown string without caching it, so the number is
        // looked up again next time, e.g. after a contact is added.
        if (TextUtils.isEmpty(name)) {
            return BlockerApplication.getUnknownString();
        }
        synchronized (VBlockerUtils.class) {
            nameCache.put(number, name);
        }
        return name;
    }

    /** The contact photo URI of a number (cached); Uri "null" when the number has none. */
    public static Uri getContactUri(Context context, String number) {
        synchronized (VBlockerUtils.class) {
            // containsKey, because misses are cached too: a number without photo is not queried
            // again until the cache is cleared or replaced.
            if (uriCache.containsKey(number)) {
                return uriCache.get(number);
            }
        }
        String photo = null;
        Cursor cursor = lookup(context, number, PhoneLookup.PHOTO_URI);
        if (cursor != null) {
            photo = cursor.getString(0);
            cursor.close();
        }
        // String.valueOf turns a null photo into the text "null", so the value cached and returned
        // is never a null Uri.
        Uri uri = Uri.parse(String.valueOf(photo));
        synchronized (VBlockerUtils.class) {
            uriCache.put(number, uri);
        }
        return uri;
    }

    /** The contact photo of a number, or null. */
    public static Bitmap getContactPhoto(Context context, String number) {
        // Not cached; each call queries the contact and decodes its photo anew.
        Cursor cursor = lookup(context, number, PhoneLookup._ID);
        if (cursor == null) {
            return null;
        }
        // Column 0 is the contact _ID, turned into a Contacts URI to open the photo stream.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(cursor.getLong(0)));
        cursor.close();
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (stream == null) {
            return null;
        }
        try {
            // decodeStream returns null for data it cannot decode, so null also covers an
            // unreadable photo.
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // the photo is already decoded
            }
        }
    }

    // ----------------------------------------------------------------------------- caches

    public static void setNameCache(HashMap<String, String> cache) {
        synchronized (VBlockerUtils.class) {
            // The caller's map itself becomes the cache; no copy is made, so later changes the
            // caller makes to it show here.
            nameCache = cache;
        }
    }

    public static void setUriCache(HashMap<String, Uri> cache) {
        synchronized (VBlockerUtils.class) {
            uriCache = cache;
        }
    }

    public static void clearUriCache() {
        synchronized (VBlockerUtils.class) {
            // A new map instead of clear(), so a map handed in by setUriCache and still held
            // elsewhere is left as it was.
            uriCache = new HashMap<String, Uri>();
        }
    }

    public static void clearAllCaches() {
        synchronized (VBlockerUtils.class) {
            nameCache = new HashMap<String, String>();
            uriCache = new HashMap<String, Uri>();
        }
    }

    /** Saves the photo URI cache for the next start (CacheStore reads it back), then clears it. */
    public static void clearPhotoCache(Context context) {
        synchronized (VBlockerUtils.class) {
            // Saving under the lock keeps lookups from adding to the map while it is written; the
            // empty map then replaces it.
            CacheStore.savePhotoCache(context, uriCache);
            uriCache = new HashMap<String, Uri>();
        }
    }

    /** Saves the name cache for the next start (CacheStore reads it back), then clears it. */
    public static void clearContactCache(Context context) {
        synchronized (VBlockerUtils.class) {
            CacheStore.saveNameCache(context, nameCache);
            // Same order as clearPhotoCache: save under the lock, then start an empty map.
            nameCache = new HashMap<String, String>();
        }
    }

    // ----------------------------------------------------------------------------- dates

    /** Today as stored, e.g. "5 Mar 2024". */
    public static String getDateString() {
        // A new formatter per call, since SimpleDateFormat keeps mutable state and cannot be
        // shared between threads; the month name follows the default locale.
        return new SimpleDateFormat(DATE_PATTERN).format(new Date());
    }

    /** The time as stored beside the date, e.g. "14:07:09:123". */
    public static String getTimeWithMillis() {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date());
    }

    /** Current time for file names, e.g. "20240305_140709". */
    public static String getFileNameTimestamp() {
        // HH runs 0 to 23 and the fields go from year down to second, so the names sort in time
        // order as plain text.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String formatCurrentDate(String pattern) {
        return formatDate(System.currentTimeMillis(), pattern);
    }

    /** Time of day in the device's 12 or 24 hour style. */
    public static String formatTime(Context context, long millis) {
        // getTimeFormat follows the device's 12 or 24 hour setting, unlike the fixed TIME_PATTERN
        // of stored times.
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    /** The time for a message of today, else its short date. */
    public static String formatMessageDate(Context context, long millis) {
        if (DateUtils.isToday(millis)) {
            return formatTime(context, millis);
        }
        // Older messages show only the date with an abbreviated month.
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** Whether two schedule dates ("d-M-yyyy") are the same day. */
    public static boolean isSameDate(String first, String second) {
        long millis = DateUtil.parseDateMillis(SCHEDULE_DATE_PATTERN, first);
        // A first date that parses to 0 never matches, even when the second one also gives 0.
        return millis != 0 && millis == DateUtil.parseDateMillis(SCHEDULE_DATE_PATTERN, second);
    }

    /** Whether the schedule date date is on or after the schedule date reference ("d-M-yyyy"). */
    public static boolean isDateOnOrAfter(String reference, String date) {
        // Both dates parse to midnight, so the same day counts as on or after.
        return DateUtil.parseDateMillis(SCHEDULE_DATE_PATTERN, date) >= DateUtil.parseDateMillis(SCHEDULE_DATE_PATTERN, reference);
    }

    public static long hoursAndMinutesToMillis(int hours, int minutes) {
        // The long literals keep the product in long: 600 hours would be 2,160,000,000 ms, beyond
        // int range. Example: 14 h 7 min gives 50,400,000 + 420,000 = 50,820,000.
        return hours * 3600000L + minutes * 60000L;
    }

    private static long timeOfDayToMillis(String time) {
        // Text before and after the colon, trimmed, e.g. "09 : 30" gives 9 h 30 min; a value
        // without a colon or with non-digits throws.
        String[] parts = time.split(":");
        return hoursAndMinutesToMillis(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    /** Whether now lies in the window from "HH:mm" to "HH:mm" of one day, ends included. */
    public static boolean isTimeInSchedule(String from, String to) {
        Calendar now = Calendar.getInstance();
        // Seconds are dropped, so the whole last minute still counts: from "09:00" to "17:30" is
        // true at 17:30:59, with 63,000,000 ms on both sides.
        long millis = hoursAndMinutesToMillis(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        return millis >= timeOfDayToMillis(from) && millis <= timeOfDayToMillis(to);
    }

    public static long getCurrentTimeMillisLong() {
        return System.currentTimeMillis();
    }

    /** A positive int made from a time, used as a notification id. */
    public static int getTimeKey(long time) {
        // For a non-negative time the remainder lies in 0 to Integer.MAX_VALUE - 1, so the cast
        // never overflows; e.g. 2,147,483,650 gives 3.
        return (int) (time % Integer.MAX_VALUE);
    }

    /** Short weekday name of a stored day, "1" (Sunday) to "7" (Saturday). */
    public static String getLabelByIndex(String day) {
        try {
            // getShortWeekdays puts Sunday at index 1 through Saturday at 7, matching Calendar day
            // numbers; the names follow the default locale.
            return new DateFormatSymbols().getShortWeekdays()[Integer.parseInt(day.trim())];
        } catch (RuntimeException e) {
            return day;
        }
    }

    // ----------------------------------------------------------------------------- comparators

    private static int compareText(String first, String second) {
        // Null counts as empty, so entries without text sort first in ascending order; case is
        // ignored, e.g. "adam" and "Adam" compare equal.
        return (first == null ? "" : first).compareToIgnoreCase(second == null ? "" : second);
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Null and non-numeric text both count as 0.
            return 0;
        }
    }

    /** A stored date and time, joined with a space, in milliseconds. */
    private static long dateTimeMillis(String dateTime) {
        // Expects the output of getDateString and getTimeWithMillis joined by one space.
        return DateUtil.parseDateMillis(DATE_TIME_PATTERN, dateTime);
    }

    /** Call and message logs: newest first (avatar holds the date in milliseconds). */
    public static final Comparator<ProfileInfo> DATE_COMPARATOR = new Comparator<ProfileInfo>() {
        @Override
        public int compare(ProfileInfo first, ProfileInfo second) {
            // Arguments are swapped for newest first; an avatar that is not a number counts as 0
            // and so sorts last. compareTo avoids subtracting two longs, which could overflow.
            return Long.valueOf(toLong(second.getAvatar())).compareTo(toLong(first.getAvatar()));
        }
    };

    /** Logs and contacts by name, A to Z. */
    public static final Comparator<ProfileInfo> NAME_ASC_COMPARATOR = new Comparator<ProfileInfo>() {
        @Override
        public int compare(ProfileInfo first, ProfileInfo second) {
            return compareText(first.getNickname(), second.getNickname());
        }
    };

    /** Logs and contacts by name, Z to A. */
    public static final Comparator<ProfileInfo> NAME_DESC_COMPARATOR = new Comparator<ProfileInfo>() {
        @Override
        public int compare(ProfileInfo first, ProfileInfo second) {
            // Swapped arguments reverse NAME_ASC_COMPARATOR, so entries without a name now come
            // last.
            return compareText(second.getNickname(), first.getNickname());
        }
    };

    /** Entries without a contact name (the unknown string) first. */
    public static final Comparator<ProfileInfo> UNKNOWN_COMPARATOR = new Comparator<ProfileInfo>() {
        @Override
        public int compare(ProfileInfo first, ProfileInfo second) {
            boolean firstKnown = !TextUtils.equals(first.getNickname(), BlockerApplication.getUnknownString());
            boolean secondKnown = !TextUtils.equals(second.getNickname(), BlockerApplication.getUnknownString());
            // Entries that are both known or both unknown compare equal and keep their order under
            // a stable sort; an unknown entry compares as smaller and so goes first.
            return firstKnown == secondKnown ? 0 : (firstKnown ? 1 : -1);
        }
    };

    /** Words (value) A to Z. */
    public static final Comparator<NameValuePair> WORD_ASC_COMPARATOR = new Comparator<NameValuePair>() {
        @Override
        public int compare(NameValuePair first, NameValuePair second) {
            return compareText(first.getValue(), second.getValue());
        }
    };

    /** Words (value) Z to A. */
    public static final Comparator<NameValuePair> WORD_DESC_COMPARATOR = new Comparator<NameValuePair>() {
        @Override
        public int compare(NameValuePair first, NameValuePair second) {
            return compareText(second.getValue(), first.getValue());
        }
    };

    /** Words by unread count (name), highest first. */
    public static final Comparator<NameValuePair> WORD_UNREAD_DESC_COMPARATOR = new Comparator<NameValuePair>() {
        @Override
        public int compare(NameValuePair first, NameValuePair second) {
            // The count is kept as text in name; text that is not a number counts as 0 and sorts
            // last.
            return Long.valueOf(toLong(second.getName())).compareTo(toLong(first.getName()));
        }
    };

    /** Whitelist entries by name (subject), A to Z. */
    public static final Comparator<MessageItem> ascendingComparator = new Comparator<MessageItem>() {
        @Override
        public int compare(MessageItem first, MessageItem second) {
            // Same null and case rules as compareText; descendingComparator below only swaps the
            // arguments.
            return compareText(first.getSubject(), second.getSubject());
        }
    };

    /** Whitelist entries by name (subject), Z to A. */
    public static final Comparator<MessageItem> descendingComparator = new Comparator<MessageItem>() {
        @Override
        public int compare(MessageItem first, MessageItem second) {
            return compareText(second.getSubject(), first.getSubject());
        }
    };

    /** Block list rules by name (label), A to Z. */
    public static final Comparator<RuleItem> RULE_NAME_ASC_COMPARATOR = new Comparator<RuleItem>() {
        @Override
        public int compare(RuleItem first, RuleItem second) {
            return compareText(first.getLabel(), second.getLabel());
        }
    };

    /** Block list rules by name (label), Z to A. */
    public static final Comparator<RuleItem> RULE_NAME_DESC_COMPARATOR = new Comparator<RuleItem>() {
        @Override
        public int compare(RuleItem first, RuleItem second) {
            return compareText(second.getLabel(), first.getLabel());
        }
    };

    /** Block list rules by their latest date and time (url), newest first. */
    public static final Comparator<RuleItem> RULE_DATE_DESC_COMPARATOR = new Comparator<RuleItem>() {
        @Override
        public int compare(RuleItem first, RuleItem second) {
            // Newest first by swapping the arguments, as in DATE_COMPARATOR; url must hold the
            // date and time in DATE_TIME_PATTERN.
            return Long.valueOf(dateTimeMillis(second.getUrl())).compareTo(dateTimeMillis(first.getUrl()));
        }
    };

    /** Blocked calls and messages by date (email) and time (organization), newest first. */
    public static final Comparator<ContactItem> BLOCKED_DATE_DESC_COMPARATOR = new Comparator<ContactItem>() {
        @Override
        public int compare(ContactItem first, ContactItem second) {
            // The date and the time fields are joined with one space to rebuild DATE_TIME_PATTERN
            // before parsing.
            return Long.valueOf(dateTimeMillis(second.getEmail() + " " + second.getOrganization()))
                    .compareTo(dateTimeMillis(first.getEmail() + " " + first.getOrganization()));
        }
    };

    /** Search results by name, A to Z. */
    public static final Comparator<AttachmentInfo> RESULT_COMPARATOR = new Comparator<AttachmentInfo>() {
        @Override
        public int compare(AttachmentInfo first, AttachmentInfo second) {
            return compareText(first.getName(), second.getName());
        }
    };

    // ----------------------------------------------------------------------------- text

    /** A number without spaces, dashes, brackets and dots; a leading "+" stays. */
    public static String cleanPhoneNumber(String number) {
        // Example: "+1 (555) 123-4567" gives "+15551234567"; other signs such as "/" stay.
        return number == null ? null : number.replaceAll("[\\s\\-().]", "");
    }

    /** Digits only, e.g. dial code "+1 684" gives "1684". */
    public static String normalizePhoneNumber(String number) {
        return number == null ? null : number.replaceAll("[^0-9]", "");
    }

    /**
     * The calling code of a number written with "+" or "00" (the longest code of CountryList it
     * starts with), else "".
     */
    public static String getInternationalNumber(Context context, String number) {
        // number must not be null; the "+" or "00" test runs on the trimmed text before any digits
        // are taken.
        String digits = number.trim();
        if (digits.startsWith("+")) {
            digits = normalizePhoneNumber(digits);
        } else if (digits.startsWith("00")) {
            // Digits are taken before the two zeros are dropped, so "00 44 20" gives "004420" and
            // then "4420".
            digits = normalizePhoneNumber(digits).substring(2);
        } else {
            return "";
        }
        String code = "";
        // Some codes are prefixes of others, so the longest match wins: "+358 40" gives "35840",
        // where "358" matches; "+1 684" gives "1684", where only "1" matches, so the result is
        // "1".
        for (String countryCode : CountryList.getCountryCodes()) {
            if (digits.startsWith(countryCode) && countryCode.length() > code.length()) {
                code = countryCode;
            }
        }
        return code;
    }

    /** Digits with an optional leading "+". */
    public static boolean isNumeric(String text) {
        // No spaces or signs other than one leading "+"; at least one digit is needed, so "" and
        // "+" fail.
        return text != null && text.matches("\\+?\\d+");
    }

    /** Stored flags are "true"/"TRUE". */
    public static boolean isTrueString(String value) {
        // Surrounding spaces and any case are allowed, e.g. " True " is true; null is false.
        return value != null && "true".equalsIgnoreCase(value.trim());
    }

    /** A number as the DAOs store and match it: without quotes and spaces. */
    public static String stripQuotesAndSpaces(Context context, String number) {
        // Example: "'555 01'" gives "55501".
        return number == null ? null : number.replaceAll("[\"'\\s]", "");
    }

    /** A name as the DAOs store and match it: without quotes, trimmed. */
    public static String trimQuotes(Context context, String name) {
        return name == null ? null : name.replaceAll("[\"']", "").trim();
    }

    /** Items of a stored comma list, trimmed, empty ones left out; null for an empty list. */
    public static ArrayList<String> splitByComma(String text) {
        // Null or empty text gives null, but text holding only commas and spaces gives an empty
        // list, e.g. " , " returns no items; "a, ,b " gives a and b.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        ArrayList<String> items = new ArrayList<String>();
        for (String item : text.split(",")) {
            if (item.trim().length() > 0) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** Items joined as a stored comma list, e.g. "a,b,c". */
    public static String joinWithComma(ArrayList<String> items) {
        // Null gives "", and a round trip through splitByComma drops spaces and empty items: "a,
        // ,b" comes back as "a,b".
        return items == null ? "" : TextUtils.join(",", items);
    }

    /** A tone name for display, e.g. "soft_bell" gives "SOFT BELL". */
    public static String toUpperWithUnderscoreSpace(Context context, String name) {
        // toUpperCase uses the default locale, so the letters can differ by language, e.g. i in
        // Turkish.
        return name == null ? "" : name.replace('_', ' ').toUpperCase();
    }

    /** The text with every occurrence of part (any case) in red. */
    public static CharSequence highlightSearchMatchRed(String text, String part) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(part)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase();
        String lowerPart = part.toLowerCase();
        // The search resumes after each match, so matches never overlap: "aaa" with "aa" colors
        // only the first two letters.
        for (int index = lowerText.indexOf(lowerPart); index >= 0; index = lowerText.indexOf(lowerPart, index + lowerPart.length())) {
            spannable.setSpan(new ForegroundColorSpan(Color.RED), index, index + lowerPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A phone number of 5 to 15 digits. */
    public static boolean isValidPhoneNumber(String number) {
        // Patterns.PHONE accepts separators and a leading "+", so the digit count decides: "+1
        // (555) 123" has 7 digits and passes, "12 34" has 4 and fails.
        if (TextUtils.isEmpty(number) || !Patterns.PHONE.matcher(number).matches()) {
            return false;
        }
        int digits = normalizePhoneNumber(number).length();
        return digits >= 5 && digits <= 15;
    }

    /** A random four-digit PIN. */
    public static int generateRandomId() {
        // nextInt(9000) gives 0 to 8999, so the result is 1000 to 9999 and always has four digits.
        return 1000 + new Random().nextInt(9000);
    }

    public static int randomOneOrTwo() {
        // nextInt(2) gives 0 or 1, so the result is 1 or 2.
        return 1 + new Random().nextInt(2);
    }

    /** Search rows from the call log are regular rows (type 0); 1 marks an ad slot. */
    public static int getItemType(Context context, String number) {
        return 0;
    }

    /** A new block rule blocks both calls and SMS. */
    public static void markEntrySelected(Context context, RuleItem rule) {
        // Both flags are stored as the text "TRUE", which isTrueString reads back in any case.
        rule.setCallFlag("TRUE");
        rule.setSmsFlag("TRUE");
    }

    // ----------------------------------------------------------------------------- device

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getAndroidVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The first Google account on the device, or "". */
    public static String getDeviceAccountEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Only accounts of type "com.google" are read; with none visible the result is "" rather
        // than null.
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /** Lower-case ISO country of the SIM, else of the network, else of the device locale. */
    public static String getSimCountryIso2(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getSimCountryIso();
        // An empty SIM country, as with no SIM, falls back to the network's country and then to
        // the locale's.
        if (TextUtils.isEmpty(iso) && manager != null) {
            iso = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // The locale's country can itself be "", so the result may be empty but is never null;
        // e.g. "GB" gives "gb".
        return iso.toLowerCase();
    }

    /** Calling code (digits, as CountryList has it) of the SIM country, or "". */
    public static String getCountryCallingCode(Context context) {
        String iso = getSimCountryIso2(context);
        String[] isoCodes = CountryList.getIsoCodes();
        for (int i = 0; i < isoCodes.length; i++) {
            // Case is ignored, so "gb" matches CountryList's "GB" and returns "44"; an unknown or
            // empty ISO gives "".
            if (isoCodes[i].equalsIgnoreCase(iso)) {
                return CountryList.getCountryCodes()[i];
            }
        }
        return "";
    }

    public static boolean isPhoneDevice(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without telephony report PHONE_TYPE_NONE.
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Whether a service of this app with the fully qualified class name runs. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and entries are compared by full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Battery charge in percent; 100 when the system does not report it. */
    public static int getBatteryLevel(Context context) {
        // A null receiver registers nothing and returns the sticky battery intent, or null when
        // there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // level is scaled to percent with integer division, e.g. 45 of 50 gives 90 and 2 of 3
        // gives 66; a scale of 0 or less returns level as is.
        return scale > 0 ? level * 100 / scale : level;
    }

    public static int getScreenWidth(Context context) {
        // Width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Applies the language code to the app's resources and the default locale. */
    public static void updateLocaleConfig(Context context, String language) {
        // An empty code keeps the current language.
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Locale locale = new Locale(language);
        // The default locale also drives SimpleDateFormat, so dates written after this call use
        // month names of the new language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy is changed, not the live configuration the resources return.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Switches the app to the language and restarts it from the splash. The SMS shortcut of pro
     * builds is recreated under its name in the new language.
     */
    public static void setAppLocale(Activity activity, Context context, String language) {
        // Only pro builds have the shortcut, so only they need it renamed.
        boolean shortcut = BlockerApplication.isProEnabled();
        if (shortcut) {
            // Removal runs before the language changes, because the broadcast names the shortcut
            // by its label in the old language.
            removeSmsShortcut(context);
        }
        // Both the application context and this context get the locale, since each holds its own
        // resources.
        updateLocaleConfig(context.getApplicationContext(), language);
        updateLocaleConfig(context, language);
        if (shortcut) {
            // Re-added after the change so the label is read in the new language.
            addSmsShortcut(context);
        }
        Intent intent = new Intent(activity, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK drops every open screen, so all of them are rebuilt from the
        // splash with the new resources.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stores the default tab's name again in the current language, from its stored position, so
     * that it still matches the tab titles after a language change.
     */
    public static void saveSelectedTab(Context context) {
        // Positions map to these titles in order, e.g. a stored position of 2 saves the whitelist
        // tab's title; the array must keep the order the tabs are stored in.
        int[] tabs = { R.string.tab_recent, R.string.tab_blocker, R.string.tab_whitelist, R.string.tab_sms, R.string.tab_spam_search };
        int position = PreferenceStore.getSlidingTabPosVal(context);
        // A position outside 0 to 4 leaves the stored name unchanged.
        if (position >= 0 && position < tabs.length) {
            PreferenceStore.setSlidingTabPos(context, context.getString(tabs[position]));
        }
    }

    // ----------------------------------------------------------------------------- keyboard

    private static InputMethodManager inputMethods(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(Context context, View view) {
        // The view only supplies the window token; a view not attached to a window gives a null
        // token and hides nothing.
        inputMethods(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused the decor view still supplies the window token.
            view = activity.getWindow().getDecorView();
        }
        inputMethods(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        inputMethods(context).showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /** Whether an input field currently takes keyboard input. */
    public static boolean isKeyboardOpen(Context context) {
        return inputMethods(context).isAcceptingText();
    }

    // ----------------------------------------------------------------------------- alarms

    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        // Request code 0 is shared, but the action differs, so each action gets its own
        // PendingIntent, and cancel() rebuilds an equal one to find the alarm; UPDATE_CURRENT
        // keeps one per action.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Repeats a DownloadService action every interval, first after one interval. */
    private static void schedule(Context context, String action, long interval) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device and inexact repeating lets the system batch alarms, so runs
        // may drift; scheduling the same action again replaces the earlier alarm, since the
        // PendingIntent is equal.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, serviceIntent(context, action));
    }

    private static void cancel(Context context, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling an action with no alarm set does nothing.
        manager.cancel(serviceIntent(context, action));
    }

    /** Rebuilds the block list maps every interval. */
    public static void scheduleCreateMap(Context context, long interval) {
        schedule(context, DownloadService.ACTION_CREATE_MAP, interval);
    }

    public static void cancelCreateMap(Context context) {
        cancel(context, DownloadService.ACTION_CREATE_MAP);
    }

    /** Syncs the community spam list every interval. */
    public static void scheduleSpamAutoUpdate(Context context, long interval) {
        schedule(context, DownloadService.ACTION_SPAM_UPDATE, interval);
    }

    public static void stopSpamAutoUpdate(Context context) {
        cancel(context, DownloadService.ACTION_SPAM_UPDATE);
    }

    /** Stops the forced-update countdown. */
    public static void cancelForceUpdate(Context context) {
        // Only cancels; the countdown itself is scheduled outside this class under
        // ACTION_FORCE_UPDATE.
        cancel(context, DownloadService.ACTION_FORCE_UPDATE);
    }

    // ----------------------------------------------------------------------------- files and sounds

    /** Free bytes on external storage. */
    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Blocks times block size, e.g. 1,000 blocks of 4,096 bytes give 4,096,000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * The target of a download in VBlocker/Download on external storage, named fileName or else
     * after the url; null without storage.
     */
    public static File createExportFile(String url, String fileName) {
        // Storage that is not mounted for writing gives null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File folder = new File(Environment.getExternalStorageDirectory() + "/VBlocker/Download");
        // mkdirs also creates the VBlocker folder when it is missing; if the folders cannot be
        // made the result is null.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // Without fileName the last URL segment names the file, e.g. a path ending in
        // "lists/spam.csv" gives "spam.csv"; a URL with no path gives null.
        String name = TextUtils.isEmpty(fileName) ? Uri.parse(url).getLastPathSegment() : fileName;
        // An existing file of that name is not checked, so whether it is overwritten is up to the
        // caller.
        return TextUtils.isEmpty(name) ? null : new File(folder, name);
    }

    /** Saves a picture as PNG in VBlocker/Images on external storage and returns its path, or null. */
    public static String saveBitmapToSdCard(Bitmap bitmap) {
        File folder = new File(Environment.getExternalStorageDirectory() + "/VBlocker/Images");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // A millisecond timestamp keeps names distinct between calls.
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".png");
        try {
            OutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Downloads a picture and saves it like saveBitmapToSdCard; null on failure. */
    public static String downloadImageToSdCard(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Opens a network connection on the calling thread, so this must not run on the main
            // thread.
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Data that is not an image decodes to null and nothing is saved.
            return bitmap == null ? null : saveBitmapToSdCard(bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    /** The file path of a file or media URI, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // File URIs carry the path directly; other URIs are asked for their DATA column, and a
            // URI without rows gives null.
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** Copies a bundled resource into a file of the cache folder. */
    public static File copyRawResourceToFile(Context context, int resourceId, String fileName) throws IOException {
        // The cache folder is private to the app; a file of the same name is overwritten.
        File file = new File(context.getCacheDir(), fileName);
        InputStream in = context.getResources().openRawResource(resourceId);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
        return file;
    }

    /** Names of the bundled tones (res/raw). */
    public static String[] getSoundFileNames(Context context) {
        try {
            // R$raw is the generated class of raw resources, one public field per resource, so
            // every raw file is listed, in the order getFields gives, which Java does not fix.
            Field[] fields = Class.forName(R.class.getName() + "$raw").getFields();
            String[] names = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                names[i] = fields[i].getName();
            }
            return names;
        } catch (ClassNotFoundException e) {
            return new String[0];
        }
    }

    /** Plays the system notification sound as a preview. */
    public static void playNotificationSound(Context context) {
        // Stopping first keeps one preview playing, so repeated taps do not overlap.
        stopSounds();
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** Plays a bundled tone by its res/raw name as a preview. */
    public static void playRawSound(Context context, String name) {
        stopSounds();
        // getIdentifier finds the raw resource by name at run time and gives 0 when there is none,
        // so an unknown name plays nothing.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id != 0) {
            // MediaPlayer.create returns null when the file cannot be played.
            mediaPlayer = MediaPlayer.create(context, id);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    public static void stopSounds() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // release frees the player's native resources; the reference is then dropped so a
            // released player is never reused.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    // ----------------------------------------------------------------------------- ads

    /** Whether any premium pack is owned (packs 1 to 3 or premium pro). */
    public static boolean isPremium(Context context) {
        // Any one owned pack counts; ad removal alone is checked separately in the ad gates.
        return PreferenceStore.isPremium1Purchased(context) || PreferenceStore.isPremium2Purchased(context)
                || PreferenceStore.isPremium3Purchased(context) || PreferenceStore.isPremiumPro(context);
    }

    /**
     * Banner and list ads: only while no pack and no ad removal is owned, and once the exit flow
     * has set "ads needs to show".
     */
    public static boolean shouldShowBannerAd(Context context) {
        return !isPremium(context) && !PreferenceStore.isRemoveAds(context) && PreferenceStore.isAdsNeedsToShow(context);
    }

    /**
     * Fullscreen ads: only while no pack and no ad removal is owned, and once the exit flow has
     * set "interstitial show".
     */
    public static boolean shouldShowFullscreenAd(Context context) {
        return !isPremium(context) && !PreferenceStore.isRemoveAds(context) && PreferenceStore.isInterstialShow(context);
    }

    public static AdRequest buildAdRequest() {
        // A plain request with no extras; banners load through loadBannerAd with it.
        return new AdRequest.Builder().build();
    }

    /** Loads a banner into the container, which stays hidden until an ad has loaded. */
    public static void loadBannerAd(Context context, final RelativeLayout container, String adUnitId) {
        // Hidden first so an earlier banner does not stay visible while the gates fail or a new ad
        // loads.
        container.setVisibility(View.GONE);
        // Without network or ad unit id nothing is requested and the container stays hidden.
        if (!shouldShowBannerAd(context) || !isNetworkConnected(context) || TextUtils.isEmpty(adUnitId)) {
            return;
        }
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shown only once an ad has arrived; a failed load keeps it hidden.
                container.setVisibility(View.VISIBLE);
            }
        });
        // Earlier banners are removed so the container holds only this one.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(buildAdRequest());
    }
}
