/*
 * Stores the app's settings and flags as typed key-value entries in one private SharedPreferences
 * file named cmb_pref, with a static getter and setter per key. Every call asks the passed Context
 * for that file again, and Android hands back one cached instance per file name, so all methods
 * share one in-memory map backed by one file. Each setter writes with commit, which updates that
 * map and then blocks until the file is written, so a read made after the setter returns sees the
 * new value. Each getter supplies its own default, and that default is what callers see until the
 * matching setter first runs. A few defaults are built at read time from string resources or
 * helper calls, and hasAnyPremium combines several stored purchase and offer flags into one
 * answer.
 */
package com.lorreto.vblocker.util;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;

/**
 * Has no fields, so every value lives only in the preferences file. Each key is a case-sensitive
 * string literal repeated in its getter and its setter, so editing one side alone splits a setting
 * into two unrelated entries. A key must be read with the same type it was written with, or
 * getBoolean, getInt, getLong or getString throws ClassCastException.
 */
public class PreferenceStore {
    /**
     * Returns false until setAutoSpamUpdate has run, because the key does not exist on a fresh
     * install. Mode 0 is Context.MODE_PRIVATE, so only this app can open the file.
     */
    public static boolean isAutoSpamUpdate(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_auto_spam_update", false);
    }

    /**
     * commit runs on the calling thread and returns only after the write to disk, unlike apply.
     * Its boolean result is not read here, so the caller gets no signal about a failed write.
     */
    public static void setAutoSpamUpdate(Context context, boolean isAutoUpdate) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_auto_spam_update", isAutoUpdate);
        edit.commit();
    }

    /**
     * The SMS schedule flag and the call schedule flag use separate keys, so each can be switched
     * without changing the other.
     */
    public static void setAutoReplySmsSchedule(Context context, boolean isSmsSchedule) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_auto_reply_sms_schedule", isSmsSchedule);
        edit.commit();
    }

    /**
     * Defaults to false. Scheduled SMS auto-reply therefore counts as off until a setter stores
     * true.
     */
    public static boolean isAutoReplySmsSchedule(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_auto_reply_sms_schedule", false);
    }

    public static void setAutoReplyCallSchedule(Context context, boolean isCallSchedule) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_auto_reply_call_schedule", isCallSchedule);
        edit.commit();
    }

    public static boolean isAutoReplyCallSchedule(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_auto_reply_call_schedule", false);
    }

    /**
     * Returns null rather than an empty string when no body has been stored, so callers must check
     * for null before using the result.
     */
    public static String getBody(Context context){
        return context.getSharedPreferences("cmb_pref", 0).getString("body", null);
    }

    /**
     * Editor.putString with null is the same as removing the key, so setBody(null) makes getBody
     * return null again.
     */
    public static void setBody(Context context,String body){
        Editor editor = context.getSharedPreferences("cmb_pref", 0).edit();
        editor.putString("body", body);
        editor.commit();
    }

    /**
     * Body, address and date are three independent keys. Writing one neither clears nor updates
     * the other two, so a caller that treats them as one record has to write all three.
     */
    public static String getAddress(Context context){
        return context.getSharedPreferences("cmb_pref", 0).getString("address", null);
    }

    public static void setAddress(Context context,String address){
        Editor editor = context.getSharedPreferences("cmb_pref", 0).edit();
        editor.putString("address", address);
        editor.commit();
    }

    /**
     * Like the body and the address, a missing date reads as null. The value is an opaque String
     * that is not parsed or checked here.
     */
    public static String getDate(Context context){
        return context.getSharedPreferences("cmb_pref", 0).getString("date", null);
    }

    public static void setDate(Context context,String date){
        Editor editor = context.getSharedPreferences("cmb_pref", 0).edit();
        editor.putString("date", date);
        editor.commit();
    }

    /**
     * The key is spelled cutome_ads_show. Any code that reads or writes this flag directly must
     * use exactly that spelling.
     */
    public static void setCutomeAdsShow(Context context, boolean isCustomeAds) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("cutome_ads_show", isCustomeAds);
        edit.commit();
    }

    /**
     * Defaults to true, so on a fresh install this flag reads as enabled before anything is
     * written.
     */
    public static boolean isCutomeAdsShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("cutome_ads_show", true);
    }

    public static void setAdsFetch(Context context, boolean isAdsFetch) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("ads_fetch", isAdsFetch);
        edit.commit();
    }

    /**
     * Also defaults to true. Like the banner, floating and dialog flags that follow, it starts
     * enabled and only a stored false turns it off.
     */
    public static boolean isAdsFetch(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("ads_fetch", true);
    }

    public static void setSmsmmsBannerShow(Context context, boolean isSmsmmsBannerShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("smsmms_banner_show", isSmsmmsBannerShow);
        edit.commit();
    }

    /**
     * The banner, floating and dialog variants each have their own key. Turning off one leaves the
     * other two at their stored value or at the default true.
     */
    public static boolean isSmsmmsBannerShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("smsmms_banner_show", true);
    }

    public static void setSmsmmsFloatingShow(Context context, boolean isSmsmmsFloatingShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("smsmms_floating_show", isSmsmmsFloatingShow);
        edit.commit();
    }

    public static boolean isSmsmmsFloatingShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("smsmms_floating_show", true);
    }

    public static void setSmsmmsDialogShow(Context context, boolean isSmsmmsDialogShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("smsmms_dialog_show", isSmsmmsDialogShow);
        edit.commit();
    }

    public static boolean isSmsmmsDialogShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("smsmms_dialog_show", true);
    }

    public static void setOutCallWindow(Context context, boolean isOutCallWindow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("out_call_window", isOutCallWindow);
        edit.commit();
    }

    /**
     * Defaults to false, unlike the display flags above it, so the out-call window flag starts
     * off.
     */
    public static boolean isOutCallWindow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("out_call_window", false);
    }

    public static void setRebootDialogShow(Context context, boolean isRebootDialogShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("reboot_dialog_show", isRebootDialogShow);
        edit.commit();
    }

    /**
     * Reads true until false is explicitly stored, so anything gated on this flag starts enabled
     * on a fresh install.
     */
    public static boolean isRebootDialogShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("reboot_dialog_show", true);
    }

    /**
     * The list flag and the home and native ad flags further down all default to false, so each is
     * off until set.
     */
    public static void setListNativeOn(Context context, boolean isListNativeOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("list_native_on", isListNativeOn);
        edit.commit();
    }

    public static boolean isListNativeOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("list_native_on", false);
    }

    /**
     * Stored under is_float_count_show and read back with the same key. It defaults to false.
     */
    public static void setFloatCountShow(Context context, boolean isFloatCountShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_float_count_show", isFloatCountShow);
        edit.commit();
    }

    public static boolean isFloatCountShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_float_count_show", false);
    }

    /**
     * Writing false is the only way to change what isSpamFirstTym reports. Writing true again
     * restores the fresh-install reading.
     */
    public static void setSpamFirstTym(Context context, boolean isSpamFirstTym) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_spam_first_tym", isSpamFirstTym);
        edit.commit();
    }

    /**
     * Defaults to true, so an absent key means the first run has not been recorded yet.
     */
    public static boolean isSpamFirstTym(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_spam_first_tym", true);
    }

    public static void setHomeAds(Context context, boolean isHomeAds) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("home_ads", isHomeAds);
        edit.commit();
    }

    public static boolean isHomeAds(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("home_ads", false);
    }

    public static void setNativeAds(Context context, boolean isNativeAds) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("native_ads", isNativeAds);
        edit.commit();
    }

    public static boolean isNativeAds(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("native_ads", false);
    }

    /**
     * The URI is kept as a raw String. Null means nothing was ever stored, or that null was
     * stored, which removes the key.
     */
    public static String getCustomRingUri(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("custom_ring_uri", null);
    }

    /**
     * The parameter named cause carries the URI text. It is stored as given, with no parsing.
     */
    public static void setCustomRingUri(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("custom_ring_uri", cause);
        edit.commit();
    }

    /**
     * The on/off flag and the URI are separate keys, so the flag can be true while
     * getCustomRingUri returns null. Readers need to check both.
     */
    public static void setCustomRing(Context context, boolean isCustomRing) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("custom_ring", isCustomRing);
        edit.commit();
    }

    public static boolean isCustomRing(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("custom_ring", false);
    }

    /**
     * Defaults to false through isServerListUpdate. The flag is only a stored boolean and triggers
     * nothing here.
     */
    public static void setServerListUpdate(Context context, boolean isServerListUpdate) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_server_list_update", isServerListUpdate);
        edit.commit();
    }

    public static boolean isServerListUpdate(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_server_list_update", false);
    }

    /**
     * Stored with putInt, so it must be read with getInt. getLocalCount returns 0 when unset.
     */
    public static void setLocalCount(Context context, int localCount) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("local_count", localCount);
        edit.commit();
    }

    /**
     * A stored 0 and a missing key both return 0, so the two cases cannot be told apart.
     */
    public static int getLocalCount(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("local_count", 0);
    }

    /**
     * The fallback is the pin_verify_message resource formatted with the app_name resource as its
     * single argument. Java evaluates arguments before the call, so the formatting runs on every
     * call, even when a stored message exists.
     */
    public static String getPinMessage(Context context) {
        // String.format uses the default locale here, and a format argument with no matching
        // specifier is ignored.
        return context.getSharedPreferences("cmb_pref", 0).getString("pin_mesg", String.format(context.getString(R.string.pin_verify_message), new Object[]{context.getString(R.string.app_name)}));
    }

    /**
     * Defaults to false through isVerifiedUser, so no user counts as verified until true is
     * stored.
     */
    public static void setVerifiedUser(Context context, boolean isVerifiedUser) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("verified_user", isVerifiedUser);
        edit.commit();
    }

    public static boolean isVerifiedUser(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("verified_user", false);
    }

    /**
     * The number is stored as an unnormalised String.
     */
    public static void setUserNum(Context context, String userNum) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("user_num", userNum);
        edit.commit();
    }

    /**
     * Unlike getBody, an unset number reads as an empty string instead of null, so a null check
     * alone does not detect that it is missing.
     */
    public static String getUserNum(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("user_num", "");
    }

    /**
     * The pin is stored as plain text in the same file as everything else.
     */
    public static void setVerifyPin(Context context, String verifyPin) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("verify_pin", verifyPin);
        edit.commit();
    }

    /**
     * Returns an empty string when unset, so comparing it with an entered value that is also empty
     * gives a match.
     */
    public static String getVerifyPin(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("verify_pin", "");
    }

    /**
     * The is_update_now flag and the update_now integer are separate keys, so the flag and the
     * code can disagree.
     */
    public static void setUpdateNow(Context context, boolean isUpdate) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_update_now", isUpdate);
        edit.commit();
    }

    public static boolean isUpdateNow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_update_now", false);
    }

    public static void setUpdateNowCode(Context context, int code) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("update_now", code);
        edit.commit();
    }

    /**
     * Returns -1 when nothing is stored. A caller that stores -1 on purpose cannot be told apart
     * from the unset state.
     */
    public static int getUpdateNowCode(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("update_now", -1);
    }

    /**
     * The three sync flags here, spam_sync_needed, user_ser_to_loc_sync_needed and
     * user_sync_needed, are independent and each defaults to false.
     */
    public static void setSpamSyncNeeded(Context context, boolean isSpamSyncNeeded) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("spam_sync_needed", isSpamSyncNeeded);
        edit.commit();
    }

    public static boolean isSpamSyncNeeded(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("spam_sync_needed", false);
    }

    public static void setUserSerToLocSyncNeeded(Context context, boolean isUserServerToLocSyncNeeded) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("user_ser_to_loc_sync_needed", isUserServerToLocSyncNeeded);
        edit.commit();
    }

    public static boolean isUserSerToLocSyncNeeded(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("user_ser_to_loc_sync_needed", false);
    }

    public static void setUserSyncNeeded(Context context, boolean isUserSyncNeeded) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("user_sync_needed", isUserSyncNeeded);
        edit.commit();
    }

    public static boolean isUserSyncNeeded(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("user_sync_needed", false);
    }

    /**
     * Unlike isSpamFirstTym, this first-time flag defaults to false when unset.
     */
    public static void setFirstTimeSync(Context context, boolean isFirstTimeSync) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("first_time_sync", isFirstTimeSync);
        edit.commit();
    }

    public static boolean isFirstTimeSync(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("first_time_sync", false);
    }

    /**
     * Stored with putLong, so reading the key as an int throws ClassCastException.
     */
    public static void setServerSpamCountUpdateTime(Context context, long time) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putLong("server_spam_count_update_time", time);
        edit.commit();
    }

    /**
     * Returns -1 when never set. A caller that subtracts it from the current time in milliseconds
     * gets the current time plus one, which looks like a very long gap.
     */
    public static long getServerSpamCountUpdateTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getLong("server_spam_count_update_time", -1);
    }

    /**
     * Read with getLong and a default of -1, the same sentinel as the spam count update time.
     */
    public static long getLocalServerUpdateTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getLong("local_server_update_time", -1);
    }

    /**
     * The count is kept as text. Callers that need a number must parse it.
     */
    public static void setServerNewSpamCount(Context context, String count) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("server_new_spam_count", count);
        edit.commit();
    }

    /**
     * The default is the text "0". Storing null removes the key, so "0" comes back again.
     */
    public static String getServerNewSpamCount(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("server_new_spam_count", "0");
    }

    /**
     * The lastmod value is opaque text. Both it and the user lastmod value read as an empty string
     * when unset.
     */
    public static void setServerToLocalLastmodTime(Context context, String lastmod) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("servertolocal_lastmod_time", lastmod);
        edit.commit();
    }

    public static String getServerToLocalLastmodTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("servertolocal_lastmod_time", "");
    }

    public static void setUserLastmodTime(Context context, String userLastmodKey) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("user_lastmod_time", userLastmodKey);
        edit.commit();
    }

    public static String getUserLastmodTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("user_lastmod_time", "");
    }

    /**
     * Defaults to false, so the rating prompt counts as not yet asked until true is stored.
     */
    public static boolean isRatingAsked(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("rating_asked", false);
    }

    public static void setRatingAsked(Context context, boolean ratingAsked) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("rating_asked", ratingAsked);
        edit.commit();
    }

    /**
     * Stored as a long. getInstallTime returns 0 when unset.
     */
    public static void setInstallTime(Context context, long installTime) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putLong("install_time", installTime);
        edit.commit();
    }

    /**
     * 0 when never set. Elapsed time measured from it would then run from the epoch rather than
     * from any real install moment.
     */
    public static long getInstallTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getLong("install_time", 0);
    }

    /**
     * The parameter named cause is stored as a long under gana_time.
     */
    public static void setGanaTime(Context context, long cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putLong("gana_time", cause);
        edit.commit();
    }

    /**
     * Falls back to 21600000 when no value is stored, not to 0. A reader therefore gets that fixed
     * value until setGanaTime runs.
     */
    public static long getGanaTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getLong("gana_time", 21600000);
    }

    /**
     * ads_time is stored as a boolean, not a long like the neighbouring time keys, so it must be
     * read with getBoolean.
     */
    public static void setAdsTime(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("ads_time", cause);
        edit.commit();
    }

    public static boolean isAdsTime(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("ads_time", false);
    }

    /**
     * Writes a long under force_time. Reading it back must use getLong, because reading the same
     * key as int or boolean throws ClassCastException.
     */
    public static void setForceTime(Context context, long cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putLong("force_time", cause);
        edit.commit();
    }

    /**
     * Stored as a long. getManLater returns 0 when unset.
     */
    public static void setManLater(Context context, long cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putLong("man_later", cause);
        edit.commit();
    }

    public static long getManLater(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getLong("man_later", 0);
    }

    /**
     * rating_show and rating_asked are separate flags, and both default to false.
     */
    public static boolean isRatingShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("rating_show", false);
    }

    public static void setRatingShow(Context context, boolean ratingShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("rating_show", ratingShow);
        edit.commit();
    }

    /**
     * Returns 0 when no earlier count was stored, so the first reading starts from zero.
     */
    public static int getOldBlockedCount(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("old_blocked_count", 0);
    }

    public static void setOldBlockedCount(Context context, int count) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("old_blocked_count", count);
        edit.commit();
    }

    /**
     * Defaults to true, so an absent key counts as success.
     */
    public static boolean isBlockedJobSuccess(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("blocked_job_success", true);
    }

    public static void setBlockedJobSuccess(Context context, boolean success) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("blocked_job_success", success);
        edit.commit();
    }

    /**
     * Returns the text "45" when unset. Any caller that runs Integer.parseInt on it throws
     * NumberFormatException if a non-numeric string was stored.
     */
    public static String getJobDoneCount(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("job_done_count", "45");
    }

    public static void setJobDoneCount(Context context, String jobDoneCount) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("job_done_count", jobDoneCount);
        edit.commit();
    }

    /**
     * Defaults to false, so the job-done display flag starts off.
     */
    public static boolean isJobDoneIsShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("job_done_is_show", false);
    }

    public static void setJobDoneIsShow(Context context, boolean jobDone) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("job_done_is_show", jobDone);
        edit.commit();
    }

    /**
     * Defaults to true, so this flag starts on.
     */
    public static boolean isSpamCommunityOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("spam_community_on", true);
    }

    public static void setSpamCommunityOn(Context context, boolean isSpamCommunityOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("spam_community_on", isSpamCommunityOn);
        edit.commit();
    }

    /**
     * The fallback comes from VBlockerUtils.getSimCountryIso2. Java evaluates that call on every
     * read, even when a stored value exists.
     */
    public static String getUserCountryLocale(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("user_country_locale", VBlockerUtils.getSimCountryIso2(context));
    }

    /**
     * Lowercases before storing, so whatever case the caller passes, the getter returns one
     * consistent case.
     */
    public static void setUserCountryLocale(Context context, String countryLocale) {
        // TextUtils.isEmpty accepts null, so a null or empty value skips lowercasing and is stored
        // as given.
        if (!TextUtils.isEmpty(countryLocale)) {
            // toLowerCase without a Locale uses the device default locale. For example, "US" is
            // stored as "us".
            countryLocale = countryLocale.toLowerCase();
        }
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        // Storing null removes the key, so getUserCountryLocale falls back to getSimCountryIso2
        // again. An empty string is stored and returned as empty.
        edit.putString("user_country_locale", countryLocale);
        edit.commit();
    }

    /**
     * The default comes from the free string resource, resolved when read, so it follows the
     * current configuration. A stored value keeps whatever text was saved.
     */
    public static String getUserBatch(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("user_batch", context.getString(R.string.free));
    }

    public static void setUserBatch(Context context, String userBatch) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("user_batch", userBatch);
        edit.commit();
    }


    /**
     * Falls back to VBlockerUtils.getCountryCallingCode, which is evaluated on every call. The
     * stored code is kept exactly as passed, with no case change, unlike the country locale.
     */
    public static String getUserCountryCode(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("user_country_code", VBlockerUtils.getCountryCallingCode(context));
    }

    public static void setUserCountryCode(Context context, String userCountryCode) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("user_country_code", userCountryCode);
        edit.commit();
    }

    /**
     * Defaults to true through isGoogleAnalyticOn, so this flag starts on until false is stored.
     */
    public static void setGoogleAnalyticOn(Context context, boolean value) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("google_analytic_on", value);
        edit.commit();
    }

    public static boolean isGoogleAnalyticOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("google_analytic_on", true);
    }

    /**
     * The tab position is stored as text under one key. The integer form set by
     * setSlidingTabPosVal uses another key.
     */
    public static void setSlidingTabPos(Context context, String value) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("sliding_tab_pos", value);
        edit.commit();
    }

    /**
     * The default is the tab_blocker resource, resolved at read time and so translated to the
     * current language. A stored value does not change with the language.
     */
    public static String getSlidingTabPos(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("sliding_tab_pos", context.getResources().getString(R.string.tab_blocker));
    }

    /**
     * The string and int tab positions are separate keys and are not kept in step here. Updating
     * one leaves the other unchanged.
     */
    public static void setSlidingTabPosVal(Context context, int value) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("sliding_tab_pos_val", value);
        edit.commit();
    }

    /**
     * Defaults to 1 when unset, matching getSelectedTab's default but stored under a different
     * key.
     */
    public static int getSlidingTabPosVal(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("sliding_tab_pos_val", 1);
    }

    /**
     * SMS and call blocking have separate keys, and both default to true, so blocking starts on
     * for each.
     */
    public static void setSmsBlockingOn(Context context, boolean isBlockingOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("sms_blocking_on", isBlockingOn);
        edit.commit();
    }

    public static boolean isSmsBlockingOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("sms_blocking_on", true);
    }


    public static void setCallBlockingOn(Context context, boolean isBlockingOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("call_blocking_on", isBlockingOn);
        edit.commit();
    }

    /**
     * Defaults to true. Only storing false switches call blocking off.
     */
    public static boolean isCallBlockingOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("call_blocking_on", true);
    }

    /**
     * Stored as an int. getRingermodePos returns 0 when unset.
     */
    public static void setRingermodePos(Context context, int value) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("ringermode_pos", value);
        edit.commit();
    }

    public static int getRingermodePos(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("ringermode_pos", 0);
    }

    public static void setRingermodeMethod(Context context, String str) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("ringermode_method", str);
        edit.commit();
    }

    /**
     * Stored as text. The default is the string "0", not the int 0 that getRingermodePos returns.
     */
    public static String getRingermodeMethod(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("ringermode_method", "0");
    }

    /**
     * Writes previous_language as text. It is a separate key from the one setLanguage writes.
     */
    public static void setPreviousLanguage(Context context, String language) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("previous_language", language);
        edit.commit();
    }

    public static void setLanguagePos(Context context, int position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("language_pos", position);
        edit.commit();
    }

    /**
     * Defaults to 11 when unset. The index is stored separately from the language string, so the
     * two can drift apart.
     */
    public static int getLanguagePos(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("language_pos", 11);
    }

    public static void setLanguage(Context context, String language) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("language", language);
        edit.commit();
    }

    /**
     * Falls back to BlockerApplication.getLanguage2(), which is evaluated on every call even when
     * a language is stored.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("language", BlockerApplication.getLanguage2());
    }

    public static void setPopularApp(Context context, boolean popularApp) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("popular_app", popularApp);
        edit.commit();
    }

    /**
     * block_private_number_sms is a separate key from block_private_sms, which setBlockPrivateSms
     * writes. This one defaults to false and that one to true, so the two disagree on a fresh
     * install.
     */
    public static void setBlockPrivateNumberSms(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_private_number_sms", cause);
        edit.commit();
    }

    public static boolean isBlockPrivateNumberSms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_private_number_sms", false);
    }

    /**
     * The international SMS flag is separate from internation_blocking. Both default to false.
     */
    public static void setInternationSmsBlocking(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("internation_sms_blocking", cause);
        edit.commit();
    }

    public static boolean isInternationSmsBlocking(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("internation_sms_blocking", false);
    }

    /**
     * Returns an empty string when unset.
     */
    public static String getCountryNameSms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("country_name_sms", "");
    }

    public static void setCountryNameSms(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("country_name_sms", cause);
        edit.commit();
    }

    /**
     * Returns null when unset, while getCountryNameSms returns an empty string, so each needs its
     * own test for absence.
     */
    public static String getCountryCodeSms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("country_code_sms", null);
    }

    public static void setCountryCodeSms(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("country_code_sms", cause);
        edit.commit();
    }

    /**
     * settings_password_on and is_password_enabled are different keys. Setting one does not affect
     * the other.
     */
    public static void setSettingsPasswordOn(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("settings_password_on", cause);
        edit.commit();
    }

    public static boolean isSettingsPasswordOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("settings_password_on", false);
    }

    public static void setBlockSeriesSms(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_series_sms", cause);
        edit.commit();
    }

    /**
     * Defaults to true, so series blocking for SMS starts on, as it does for calls.
     */
    public static boolean isBlockSeriesSms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_series_sms", true);
    }

    public static void setBlockSeriesCall(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_series_call", cause);
        edit.commit();
    }

    /**
     * Separate key from the SMS series flag, and also true by default.
     */
    public static boolean isBlockSeriesCall(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_series_call", true);
    }

    /**
     * The count is stored as text. getMyInboxCount returns "0" when unset.
     */
    public static void setMyInboxCount(Context context, String cause) {
        // Only this method accepts a null Context. It substitutes the application context, which
        // reaches the same named preferences file. Every other method calls the context directly
        // and throws NullPointerException on null.
        if (context == null) {
            context = BlockerApplication.getAppContext();
        }
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("my_inbox_count", cause);
        edit.commit();
    }

    /**
     * Does not have the null-context fallback its setter has, so callers must pass a real Context.
     */
    public static String getMyInboxCount(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("my_inbox_count", "0");
    }


    /**
     * The dialog flag, the message and the premium_pro flag are three separate keys written
     * independently.
     */
    public static void setPremiumProDialog(Context context, boolean isPremiumProDialog) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("premium_pro_dialog", isPremiumProDialog);
        edit.commit();
    }

    public static void setPremiumProMessage(Context context, String premiumProMessage) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("premium_pro_message", premiumProMessage);
        edit.commit();
    }

    public static void setPremiumPro(Context context, boolean isPremiumPro) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("premium_pro", isPremiumPro);
        edit.commit();
    }

    /**
     * Defaults to false, so premium_pro counts as not held until true is stored.
     */
    public static boolean isPremiumPro(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("premium_pro", false);
    }

    public static void setRemoveAdsDialog(Context context, boolean isRemoveAdsDialog) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("remove_ads_dialog", isRemoveAdsDialog);
        edit.commit();
    }

    /**
     * Separate from remove_ads_dialog. This flag defaults to false through isRemoveAds.
     */
    public static void setRemoveAds(Context context, boolean isRemoveAds) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("remove_ads", isRemoveAds);
        edit.commit();
    }

    /**
     * Defaults to false, so ads count as not removed until true is stored.
     */
    public static boolean isRemoveAds(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("remove_ads", false);
    }

    /**
     * The unknown-number popup and the all-call popup flags are independent, and both default to
     * false.
     */
    public static void setPopupAllUnknown(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("popup_all_unknown", cause);
        edit.commit();
    }

    public static boolean isPopupAllUnknown(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("popup_all_unknown", false);
    }

    public static void setPopupAllCall(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("popup_all_call", cause);
        edit.commit();
    }

    public static boolean isPopupAllCall(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("popup_all_call", false);
    }

    public static void setWhitelistEnabled(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("whitelist_enabled", cause);
        edit.commit();
    }

    /**
     * Defaults to true, so the whitelist starts enabled.
     */
    public static boolean isWhitelistEnabled(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("whitelist_enabled", true);
    }

    public static void setBlockPrivateNumberCall(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_private_number_call", cause);
        edit.commit();
    }

    /**
     * Defaults to false, unlike block_private_number, which defaults to true, so the call-specific
     * and general private-number flags disagree when unset.
     */
    public static boolean isBlockPrivateNumberCall(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_private_number_call", false);
    }

    /**
     * The key starts with a capital S. SharedPreferences keys are case-sensitive, so a lowercase
     * spelling would read a different, absent entry and return false.
     */
    public static void setStretegyInterstialShow(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("Stretegy_interstial_show", cause);
        edit.commit();
    }

    public static boolean isStretegyInterstialShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("Stretegy_interstial_show", false);
    }

    /**
     * Writes the is_new_version flag with commit, like every setter here.
     */
    public static void setNewVersion(Context context, boolean isNewVersion) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_new_version", isNewVersion);
        edit.commit();
    }

    public static void setSkinColor(Context context, int color) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("skin_color", color);
        edit.commit();
    }

    /**
     * Returns 0 when unset, and 0 is also a value that can be stored, so unset and a stored zero
     * read the same.
     */
    public static int getSkinColor(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("skin_color", 0);
    }

    public static void setPushProAppUrl(Context context, String url) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("push_pro_app_url", url);
        edit.commit();
    }

    /**
     * The URL and the message are stored as raw text and read as null when unset.
     */
    public static String getPushProAppUrl(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("push_pro_app_url", null);
    }

    public static void setPushProAppMsg(Context context, String mesg) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("push_pro_app_msg", mesg);
        edit.commit();
    }

    public static String getPushProAppMsg(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("push_pro_app_msg", null);
    }

    public static void setPushProApp(Context context, boolean isPushProApp) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("push_pro_app", isPushProApp);
        edit.commit();
    }

    /**
     * Defaults to false, so this flag starts off.
     */
    public static boolean isPushProApp(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("push_pro_app", false);
    }

    public static void setPushIap(Context context, boolean isPushIap) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("push_iap", isPushIap);
        edit.commit();
    }

    /**
     * Defaults to false. It is separate from push_pro_app.
     */
    public static boolean isPushIap(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("push_iap", false);
    }

    public static void setInternationBlocking(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("internation_blocking", cause);
        edit.commit();
    }

    /**
     * General international blocking flag. It is separate from the SMS variant and also defaults
     * to false.
     */
    public static boolean isInternationBlocking(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("internation_blocking", false);
    }

    /**
     * Empty string when unset. It is stored apart from country_name_sms, so call and SMS country
     * settings are independent.
     */
    public static String getCountryName(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("country_name", "");
    }

    public static void setCountryName(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("country_name", cause);
        edit.commit();
    }

    /**
     * Null when unset, the same as the SMS country code.
     */
    public static String getCountryCode(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("country_code", null);
    }

    public static void setCountryCode(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("country_code", cause);
        edit.commit();
    }

    public static void setVoicemail(Context context, boolean isVoicemail) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("voicemail", isVoicemail);
        edit.commit();
    }

    /**
     * Defaults to false, so the voicemail flag starts off.
     */
    public static boolean isVoicemail(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("voicemail", false);
    }


    public static void setWindowPopupEnabled(Context context, boolean isPopup) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("window_popup_enabled", isPopup);
        edit.commit();
    }

    /**
     * Defaults to false, so the window popup starts disabled.
     */
    public static boolean isWindowPopupEnabled(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("window_popup_enabled", false);
    }

    /**
     * Stored as an int index. The percentage text has its own key and is not updated when the
     * index changes.
     */
    public static void setBatteryPercentagePosi(Context context, int position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("battery_percentage_posi", position);
        edit.commit();
    }

    public static int getBatteryPercentagePosi(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("battery_percentage_posi", 0);
    }

    public static void setBatteryPercentage(Context context, String percentage) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("battery_percentage", percentage);
        edit.commit();
    }

    /**
     * The percentage is text, with a default of "10". Callers that need a number must parse it.
     */
    public static String getBatteryPercentage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("battery_percentage", "10");
    }

    public static void setBatteryCall(Context context, boolean call) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("battery_call", call);
        edit.commit();
    }

    /**
     * Battery call and battery SMS flags are independent, and both default to false.
     */
    public static boolean isBatteryCall(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("battery_call", false);
    }

    public static void setBatterySms(Context context, boolean sms) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("battery_sms", sms);
        edit.commit();
    }

    public static boolean isBatterySms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("battery_sms", false);
    }

    public static void setNormalDialogMsg(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("normal_dialog_msg", cause);
        edit.commit();
    }

    /**
     * The message text defaults to null. The normal_dialog flag is a separate boolean that also
     * starts false.
     */
    public static String getNormalDialogMsg(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("normal_dialog_msg", null);
    }

    public static void setNormalDialog(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("normal_dialog", cause);
        edit.commit();
    }

    public static boolean isNormalDialog(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("normal_dialog", false);
    }

    public static void setStrategicDialog(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("strategic_dialog", cause);
        edit.commit();
    }

    /**
     * The strategic dialog flag and the strategic message are separate keys, so the flag can be
     * true while the message is null.
     */
    public static boolean isStrategicDialog(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("strategic_dialog", false);
    }

    public static void setStrategicMessage(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("strategic_message", cause);
        edit.commit();
    }

    public static String getStrategicMessage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("strategic_message", null);
    }

    /**
     * The update message is stored as raw text, and getUpdateMessage returns null until one is
     * stored.
     */
    public static void setUpdateMessage(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("update_message", cause);
        edit.commit();
    }

    public static String getUpdateMessage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("update_message", null);
    }

    /**
     * Writes is_more_upt as a boolean.
     */
    public static void setMoreUpt(Context context, boolean cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_more_upt", cause);
        edit.commit();
    }

    public static void setMandetary(Context context, int cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("is_mandetary", cause);
        edit.commit();
    }

    /**
     * Stored as an int, not a boolean, and 0 when unset.
     */
    public static int getMandetary(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("is_mandetary", 0);
    }

    public static void setVersionCode(Context context, String versionCode) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("version_code", versionCode);
        edit.commit();
    }

    /**
     * Falls back to VBlockerUtils.getAppVersionName(context), which is evaluated on every call.
     * The stored value is a String.
     */
    public static String getVersionCode(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("version_code", VBlockerUtils.getAppVersionName(context));
    }

    /**
     * The key is spelled is_forground_notification_on. Direct readers must match that spelling.
     */
    public static void setForegroundNotificationOn(Context context, boolean isOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_forground_notification_on", isOn);
        edit.commit();
    }

    public static boolean isForegroundNotificationOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_forground_notification_on", false);
    }

    public static void setDisable(Context context, boolean isDisable) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_disable", isDisable);
        edit.commit();
    }

    /**
     * Defaults to false, so the is_disable flag starts off.
     */
    public static boolean isDisable(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_disable", false);
    }

    public static void setScheduleBlockingOn(Context context, boolean isBlockingOn) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_schedule_blocking_on", isBlockingOn);
        edit.commit();
    }

    /**
     * Defaults to false. The SMS and call schedule flags at the top use their own keys.
     */
    public static boolean isScheduleBlockingOn(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_schedule_blocking_on", false);
    }

    public static void setPremium3OfferMessage(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("premium3_offer_message", cause);
        edit.commit();
    }

    /**
     * Each of the three offer messages defaults to null independently.
     */
    public static String getPremium3OfferMessage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("premium3_offer_message", null);
    }

    public static void setPremium2OfferMessage(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("premium2_offer_message", cause);
        edit.commit();
    }

    public static String getPremium2OfferMessage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("premium2_offer_message", null);
    }

    public static void setPremium1OfferMessage(Context context, String cause) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("premium1_offer_message", cause);
        edit.commit();
    }

    public static String getPremium1OfferMessage(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("premium1_offer_message", null);
    }

    /**
     * Writes an int index under file_choose_position.
     */
    public static void setFileChoosePosition(Context context, int position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("file_choose_position", position);
        edit.commit();
    }

    public static void setBackupFile(Context context, String backupFile) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("backup_file", backupFile);
        edit.commit();
    }

    /**
     * The backup file name or path is raw text, and null when unset.
     */
    public static String getBackupFile(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("backup_file", null);
    }

    public static void setAutomaticallyDeleteLog(Context context, boolean isAutoDelete) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("automatically_delete_log", isAutoDelete);
        edit.commit();
    }

    /**
     * Defaults to false, so automatic log deletion starts off.
     */
    public static boolean isAutomaticallyDeleteLog(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("automatically_delete_log", false);
    }

    public static void setSplashScreenShow(Context context, boolean isShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_splash_screen_show", isShow);
        edit.commit();
    }

    /**
     * Defaults to true, so the splash screen flag reads true until false is stored.
     */
    public static boolean isSplashScreenShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_splash_screen_show", true);
    }

    /**
     * The offer1, offer2, offer3 and offer-user flags all default to false and feed hasAnyPremium.
     */
    public static void setOffer1Premium(Context context, boolean isOffer1Premium) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_offer1_premium", isOffer1Premium);
        edit.commit();
    }

    public static boolean isOffer1Premium(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_offer1_premium", false);
    }

    public static void setOffer2Premium(Context context, boolean isOffer2Premium) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_offer2_premium", isOffer2Premium);
        edit.commit();
    }

    public static boolean isOffer2Premium(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_offer2_premium", false);
    }

    public static void setOffer3Premium(Context context, boolean isOffer3Premium) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_offer3_premium", isOffer3Premium);
        edit.commit();
    }

    public static boolean isOffer3Premium(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_offer3_premium", false);
    }

    public static void setOfferUserPremium(Context context, boolean isOfferUserPremium) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_offer_user_premium", isOfferUserPremium);
        edit.commit();
    }

    public static boolean isOfferUserPremium(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_offer_user_premium", false);
    }

    public static void setDefaultSmsAppDialogShow(Context context, boolean isShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_default_sms_app_dialog_show", isShow);
        edit.commit();
    }

    /**
     * Defaults to true, so this dialog flag starts on.
     */
    public static boolean isDefaultSmsAppDialogShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_default_sms_app_dialog_show", true);
    }

    public static void setDefaultApp(Context context, boolean isDefault) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_default_app", isDefault);
        edit.commit();
    }

    /**
     * Defaults to false. It is a separate key from the dialog flag above.
     */
    public static boolean isDefaultApp(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_default_app", false);
    }


    public static void setWordDate(Context context, String date) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("word_date", date);
        edit.commit();
    }

    /**
     * Null when unset. It is stored as text, not parsed.
     */
    public static String getWordDate(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("word_date", null);
    }

    public static void setSeriesDate(Context context, String date) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("series_date", date);
        edit.commit();
    }

    public static String getSeriesDate(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("series_date", null);
    }

    public static void setShowRateMsg(Context context, String msg) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("show_rate_msg", msg);
        edit.commit();
    }

    /**
     * The default is the rate_app_desc resource, resolved at read time.
     */
    public static String getShowRateMsg(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("show_rate_msg", context.getString(R.string.rate_app_desc));
    }

    public static void setShowRateDialog(Context context, boolean isShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("show_rate_dialog", isShow);
        edit.commit();
    }

    /**
     * Defaults to false, like is_ads_needs_to_show below.
     */
    public static boolean isShowRateDialog(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("show_rate_dialog", false);
    }

    public static void setAdsNeedsToShow(Context context, boolean isShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_ads_needs_to_show", isShow);
        edit.commit();
    }

    public static boolean isAdsNeedsToShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_ads_needs_to_show", false);
    }


    /**
     * noti_id is also written by setNotifyId with the same key and type, so either setter
     * overwrites the other's value.
     */
    public static void setNotiId(Context context, int notiId) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("noti_id", notiId);
        edit.commit();
    }

    /**
     * The fallback is recomputed from System.currentTimeMillis through VBlockerUtils.getTimeKey on
     * every call, so until an id is stored, successive calls can return different values.
     */
    public static int getNotiId(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("noti_id", VBlockerUtils.getTimeKey(System.currentTimeMillis()));
    }

    public static void setConfirmDialog(Context context, boolean isConfirmDialog) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("confirm_dialog", isConfirmDialog);
        edit.commit();
    }

    /**
     * Defaults to true, so the confirm dialog starts on.
     */
    public static boolean isConfirmDialog(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("confirm_dialog", true);
    }

    public static void setFirstUser(Context context, boolean isFirstUser) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_first_user", isFirstUser);
        edit.commit();
    }

    /**
     * Defaults to true, so every install reads as a first user until false is stored.
     */
    public static boolean isFirstUser(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_first_user", true);
    }

    public static void setAppUpdate(Context context, boolean isAppUpdate) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_app_update", isAppUpdate);
        edit.commit();
    }

    /**
     * Defaults to false, so no app update is flagged until true is stored.
     */
    public static boolean isAppUpdate(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_app_update", false);
    }

    /**
     * Whatever boolean is passed is stored as the premium1 purchase flag.
     */
    public static void setPremium1Purchased(Context context, boolean isFirstUser) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("premium1_purchased", isFirstUser);
        edit.commit();
    }

    /**
     * Defaults to false. This flag and the premium2 and premium3 purchase flags are read together
     * by hasAnyPremium.
     */
    public static boolean isPremium1Purchased(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("premium1_purchased", false);
    }

    public static void setPremium2Purchased(Context context, boolean isFirstUser) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("premium2_purchased", isFirstUser);
        edit.commit();
    }

    public static boolean isPremium2Purchased(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("premium2_purchased", false);
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean isPremium3Purchased(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("premium3_purchased", false);
    }

    public static void setPremium3Purchased(Context context, boolean isFirstUser) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("premium3_purchased", isFirstUser);
        edit.commit();
    }

    public static void setWordString(Context context, String str) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("word_string", str);
        edit.commit();
    }

    /**
     * Null when unset. The word and series strings are stored as opaque text.
     */
    public static String getWordString(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("word_string", null);
    }

    public static void setSeriesString(Context context, String str) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("series_string", str);
        edit.commit();
    }

    public static String getSeriesString(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("series_string", null);
    }


    /**
     * Stored as an int index, separate from the tone string, and 0 when unset.
     */
    public static void setNotificationTonePosition(Context context, int tone_position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("notification_tone_position", tone_position);
        edit.commit();
    }

    public static int getNotificationTonePosition(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("notification_tone_position", 0);
    }

    public static void setNotificationTone(Context context, String tone) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("notification_tone", tone);
        edit.commit();
    }

    public static String getNotificationTone(Context context) {
        // Returns the literal text "Default" when unset, not a resource, so it is not translated.
        return context.getSharedPreferences("cmb_pref", 0).getString("notification_tone", "Default");
    }

    /**
     * The fallback is the auto_response_call_desc resource, resolved at read time.
     */
    public static String getAutoReplyCall(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("auto_reply_call", context.getString(R.string.auto_response_call_desc));
    }

    public static void setAutoReplyCall(Context context, String replyCall) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("auto_reply_call", replyCall);
        edit.commit();
    }

    /**
     * Falls back to the same auto_response_call_desc resource that getAutoReplyCall uses, so
     * before either text is stored, both return the same text.
     */
    public static String getAutoReplySms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("auto_reply_sms", context.getString(R.string.auto_response_call_desc));
    }

    public static void setAutoReplySms(Context context, String replySms) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("auto_reply_sms", replySms);
        edit.commit();
    }

    /**
     * The is-set flags record separately from the reply text whether a reply was configured, and
     * both default to false.
     */
    public static void setIsAutoReplySmsSet(Context context, boolean isAutoReplySmsSet) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_auto_reply_sms_set", isAutoReplySmsSet);
        edit.commit();
    }

    public static boolean isAutoReplySmsSet(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_auto_reply_sms_set", false);
    }


    public static void setIsAutoReplyCallSet(Context context, boolean isAutoReplyCallSet) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_auto_reply_call_set", isAutoReplyCallSet);
        edit.commit();
    }

    public static boolean isAutoReplyCallSet(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_auto_reply_call_set", false);
    }


    public static void setIsPasswordEnabled(Context context, boolean isPasswordEnabled) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_password_enabled", isPasswordEnabled);
        edit.commit();
    }

    /**
     * Separate from settings_password_on. It defaults to false.
     */
    public static boolean isPasswordEnabled(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_password_enabled", false);
    }


    public static void setIsPasswordSet(Context context, boolean isPasswordSet) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("is_password_set", isPasswordSet);
        edit.commit();
    }

    /**
     * Defaults to false. It is independent of whether a password is enabled, so the two flags can
     * disagree.
     */
    public static boolean isPasswordSet(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("is_password_set", false);
    }


    /**
     * Writes the same noti_id key as setNotiId, and getNotiId reads it back.
     */
    public static void setNotifyId(Context context, int notify_id) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("noti_id", notify_id);
        edit.commit();
    }


    /**
     * Writes the spam_sms_status flag as a boolean.
     */
    public static void setSpamSmsStatus(Context context, boolean status) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("spam_sms_status", status);
        edit.commit();
    }


    public static void setDateFormatPosition(Context context, int format_position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        // The key ends in uppercase POSITION. It must be spelled exactly so here and in the
        // getter.
        edit.putInt("date_format_POSITION", format_position);
        edit.commit();
    }

    public static int getDateFormatPosition(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("date_format_POSITION", 0);
    }

    public static void setDateFormat(Context context, String date_format) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putString("date_format", date_format);
        edit.commit();
    }

    /**
     * The default is a SimpleDateFormat-style pattern: abbreviated month, two-digit day and
     * four-digit year. The index from getDateFormatPosition is kept separately and is not checked
     * against it.
     */
    public static String getDateFormat(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getString("date_format", "MMM dd, yyyy");
    }


    public static void setServiceStatus(Context context, boolean isStatus) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("service_status", isStatus);
        edit.commit();
    }

    /**
     * Defaults to true, so the service status starts on.
     */
    public static boolean isServiceStatus(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("service_status", true);
    }


    public static void setInterstialShow(Context context, boolean isStatus) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("interstial_show", isStatus);
        edit.commit();
    }

    /**
     * Defaults to false, so this flag starts off.
     */
    public static boolean isInterstialShow(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("interstial_show", false);
    }


    public static void setBlockUnknownSms(Context context, boolean isValue) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_unknown_sms", isValue);
        edit.commit();
    }

    /**
     * Defaults to false. Unknown SMS and unknown number blocking have separate keys.
     */
    public static boolean isBlockUnknownSms(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_unknown_sms", false);
    }


    public static void setThemeChange(Context context, int position) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("theme_change", position);
        edit.commit();
    }

    /**
     * Returns 0 when unset, as an int position.
     */
    public static int getThemeChange(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("theme_change", 0);
    }


    public static void setBlockAllNumber(Context context, boolean isBlock) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_all_number", isBlock);
        edit.commit();
    }

    /**
     * Defaults to false, so blocking all numbers starts off.
     */
    public static boolean isBlockAllNumber(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_all_number", false);
    }


    public static void setBlockUnknownNumber(Context context, boolean isBlock) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_unknown_number", isBlock);
        edit.commit();
    }

    public static boolean isBlockUnknownNumber(Context context) {
        // Defaults to false, so unknown numbers are not blocked until true is stored.
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_unknown_number", false);
    }


    public static void setBlockPrivateNumber(Context context, boolean isBlock) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_private_number", isBlock);
        edit.commit();
    }

    /**
     * Defaults to true, unlike the unknown and all-number flags, so private numbers count as
     * blocked on a fresh install.
     */
    public static boolean isBlockPrivateNumber(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_private_number", true);
    }


    public static void setBlockPrivateSms(Context context, boolean isBlock) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_private_sms", isBlock);
        edit.commit();
    }

    public static boolean isBlockPrivateSms(Context context) {
        // Defaults to true. It is separate from block_private_number_sms, which defaults to false.
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_private_sms", true);
    }


    public static void setBlockAllSms(Context context, boolean isBlock) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("block_all_sms", isBlock);
        edit.commit();
    }

    public static boolean isBlockAllSms(Context context) {
        // Defaults to false, so blocking all SMS starts off.
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("block_all_sms", false);
    }


    public static void setShowNotification(Context context, boolean isShow) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("show_notification", isShow);
        edit.commit();
    }

    public static boolean isShowNotification(Context context) {
        // Defaults to true. Sound and vibration below default to false, so notifications start on
        // but silent and still.
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("show_notification", true);
    }


    public static void setSound(Context context, boolean isSound) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("sound", isSound);
        edit.commit();
    }

    public static boolean isSound(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("sound", false);
    }


    public static void setVibration(Context context, boolean isVibration) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putBoolean("vibration", isVibration);
        edit.commit();
    }

    public static boolean isVibration(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("vibration", false);
    }


    public static void setSelectedTab(Context context, int selectedTab) {
        Editor edit = context.getSharedPreferences("cmb_pref", 0).edit();
        edit.putInt("selected_tab", selectedTab);
        edit.commit();
    }

    /**
     * Defaults to 1 when unset, the same default as the sliding tab int.
     */
    public static int getSelectedTab(Context context) {
        return context.getSharedPreferences("cmb_pref", 0).getInt("selected_tab", 1);
    }

    public static boolean isBlockerEditMode(Context context) {
        // Defaults to false, so edit mode starts off.
        return context.getSharedPreferences("cmb_pref", 0).getBoolean("blocker_edit_mode", false);
    }


    // The first offer counts only while not all three premium packs are purchased; the other offers always count.
    public static boolean hasAnyPremium(Context context) {
        // && binds tighter than ||, so this reads (not all three purchased and offer1) or offer2
        // or offer3 or offerUser. For example, premium2 unpurchased with offer1 true gives true.
        // With all three purchased and only offer1 true, the first clause is false and the result
        // is false. With no offer flag true, the result is false whatever the purchase flags hold.
        if ((!isPremium1Purchased(context) || !isPremium2Purchased(context) || !isPremium3Purchased(context)) && isOffer1Premium(context)
                || isOffer2Premium(context) || isOffer3Premium(context) || isOfferUserPremium(context)) {
            return true;
        } else {
            return false;
        }
    }

}
