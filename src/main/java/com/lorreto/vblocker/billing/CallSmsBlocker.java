/*
 * Decides, for each incoming call or SMS, whether to block it by running the user's rules in a
 * fixed order, then carries out the result: it ends the call through hidden telephony interfaces
 * or aborts the SMS broadcast, mutes and later restores the ringer, notifies, auto-replies and
 * removes the call log entry. loadSettings copies preferences into boolean fields that blockCall,
 * blockSms and the two private-number methods read, so it must run first for current settings to
 * apply. Those entry points store the context, number, ringer mode and receiver in fields. The
 * Handler acts on that shared state later through delayed messages numbered 1 to 5. initTelephony
 * prepares the two reflective telephony handles that answerCall, endCall and EndCallTask fall back
 * between, and the remaining methods show or dismiss overlay popups and run caller-id lookups on a
 * background task.
 */
package com.lorreto.vblocker.billing;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.CallEnder;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.SmsReceiver;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.CallerIdActivity;
import com.lorreto.vblocker.activity.NotifySpamDialogActivity;
import com.lorreto.vblocker.activity.SpamCommunityActivity;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.defaultsms.service.DefaultSmsReceiver;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Instances come only from create(), since the constructor is private. Most fields hold the state
 * of the last handled call or message and are overwritten by the next one, so events that overlap
 * in time share them, including the values read later by delayed handler messages.
 */
public class CallSmsBlocker
{
     
    /* blocker setting */
    private boolean blockAllCalls;
    /**
     * Every rule flag below defaults to false until loadSettings runs.
     */
    private boolean blockAllSms;

    private boolean blockUnknownCalls;
    private boolean blockUnknownSms;

    private boolean batteryCallBlocking;
    private boolean batterySmsBlocking;

    private boolean whitelistEnabled;

    private boolean callerPopupEnabled;
    private boolean spamPopupEnabled;

    private boolean blockSeriesCalls;
    private boolean blockSeriesSms;

    private boolean blockInternationalCalls;
    private boolean blockInternationalSms;

    private boolean blockPrivateCalls;
    private boolean blockPrivateSms;

    private boolean blockBlocklistCalls;
    private boolean blockBlocklistSms;

    private boolean scheduledBlocking;
    private boolean blockSpam;
    private boolean answerCallEnabled;
    /**
     * Starts true; blockCall sets it to false when no rule matches, and nothing in this class sets
     * it back to true except an outside call to setCallBlocked.
     */
    private boolean callBlocked = true;

    /**
     * Only read and written through the accessors below; nothing in this class fills it.
     */
    private UserProfile cachedCallerInfo;
    private ArrayList<SpamItem> cachedSpamItems;
 
    /**
     * Assigned at each blocking entry point and lazily in the popup methods; handler message 5
     * calls into it, so it must be set before that message runs.
     */
    private BlockingManager blockManager;
    /**
     * Ringer mode the caller captured before muting; messages 2 and 4 restore it, so a later event
     * that stores a different value changes what an earlier pending restore writes.
     */
    private int savedRingerMode;
    private EndCallTask endCallTask;

    /**
     * Static, so it is shared by every instance: a new showCallerId cancels a lookup started from
     * any instance.
     */
    private static CallerInfoTask callerIdTask;
    
    /**
     * Read when message 3 runs, not when it is posted, so the call log entry deleted is for
     * whatever number the latest entry point stored.
     */
    private String currentNumber;
    /**
     * Handle from TelephonyManager's hidden getITelephony; null if that reflection failed, in
     * which case the telephonyClass/telephonyObject pair below is used instead.
     */
    private ITelephony telephony;
    private Class<?> telephonyClass;
    private Object telephonyObject;
    private AudioManager audioManager;
    private Context context;
    
    /**
     * Message 1 shows this text as the blocked notification and then clears it to an empty string.
     */
    public String pendingNotificationText;
    private WindowManager popupWindowManager;
    private View pendingView;
    private SmsReceiver smsReceiver;
    /**
     * The caller popup and the outgoing spam popup each keep their own window manager and view, so
     * dismissing one never removes the other.
     */
    private WindowManager callerIdWindowManager;
    private WindowManager spamWindowManager;
    private View callerIdView;
    private View spamView;
    /**
     * Set by each blocking entry point and passed to the incoming and outgoing popup tasks, so the
     * popup methods reuse whatever label the last event left.
     */
    String callerLabel = BlockerApplication.getUnknownString();
     
    
    /**
     * Handles delayed notification, audio reset and call log cleanup.
     */
    public Handler handler = new Handler()
    {
        // Built with the no-argument constructor while this instance is constructed, so messages
        // run on the Looper of the thread that created the instance.
        @Override
        public void handleMessage(Message msg)
        {

            // Message handling touches the context and the fields it reaches, so nothing runs
            // before an entry point has stored a context.
            if (handler == null || context == null)
            {
                return;
            }
            if (msg.what == 1)
            {
                // Each branch drops any other pending message of its own kind, so queued
                // duplicates collapse into one run; for example two calls blocked within two
                // seconds post two message-2s, and the first to run removes the second.
                handler.removeMessages(1);

                if (PreferenceStore.isShowNotification(context))
                {
                    NotificationHelper.showBlockedNotification(context, pendingNotificationText, false);
                }
                // Cleared after use so a later notification does not repeat the old text.
                pendingNotificationText = "";

            }
            else if (msg.what == 2)
            {
                handler.removeMessages(2);
                // Writes the saved ringer mode directly, without the ringer-method preference that
                // resetAudioProfile honours; it needs audioManager already set, which
                // initTelephony or getAudioManager does.
                audioManager.setRingerMode(savedRingerMode);
            }
            else if (msg.what == 3)
            {
                handler.removeMessages(3);
                // Static helper; it removes only the newest log row for the number held in
                // currentNumber at this moment.
                CallSmsBlocker.deleteCallLog(context, currentNumber);
            }
            else if (msg.what == 4)
            {
                handler.removeMessages(4);
                // Full restore that follows the ringer-method preference, unlike message 2.
                resetAudioProfile(context, savedRingerMode);
            }
            else if (msg.what == 5)
            {
                handler.removeMessages(5);
                // Clears the silent-notification flag and then starts the notification count;
                // blockCall and blockSms post this two seconds after a block when notifications
                // are on.
                AppState.getInstance().setSilentNotification(false);
                blockManager.startNotifyCount(context);
            }
        }
    };

    /**
     * Takes a snapshot of the preferences into fields; the blocking methods read only the fields,
     * so a preference change takes effect only after this runs again.
     */
    public void loadSettings(Context context){

        blockAllCalls = PreferenceStore.isBlockAllNumber(context);
        blockUnknownCalls = PreferenceStore.isBlockUnknownNumber(context);
        // The blocklist flags are read from isBlockPrivateNumber/isBlockPrivateSms, while the
        // private-number flags come from the ...NumberCall/...NumberSms preferences.
        blockBlocklistCalls = PreferenceStore.isBlockPrivateNumber(context);
        blockAllSms = PreferenceStore.isBlockAllSms(context);
        blockBlocklistSms = PreferenceStore.isBlockPrivateSms(context);
        blockUnknownSms = PreferenceStore.isBlockUnknownSms(context);
        batteryCallBlocking = PreferenceStore.isBatteryCall(context);
        batterySmsBlocking = PreferenceStore.isBatterySms(context);
        blockInternationalCalls = PreferenceStore.isInternationBlocking(context);
        scheduledBlocking = PreferenceStore.isScheduleBlockingOn(context);
        blockPrivateCalls = PreferenceStore.isBlockPrivateNumberCall(context);
        whitelistEnabled = PreferenceStore.isWhitelistEnabled(context);
        // callerPopupEnabled and spamPopupEnabled are passed to startIncomingTask; blockSpam
        // follows the spam community switch and answerCallEnabled follows isVoicemail, which gates
        // the answer step in answerCall.
        callerPopupEnabled = PreferenceStore.isPopupAllCall(context);
        spamPopupEnabled = PreferenceStore.isPopupAllUnknown(context);
        blockSeriesCalls = PreferenceStore.isBlockSeriesCall(context);
        blockSeriesSms = PreferenceStore.isBlockSeriesSms(context);
        blockInternationalSms = PreferenceStore.isInternationSmsBlocking(context);
        blockPrivateSms = PreferenceStore.isBlockPrivateNumberSms(context);
        blockSpam = PreferenceStore.isSpamCommunityOn(context);
        answerCallEnabled = PreferenceStore.isVoicemail(context);

    }

    
    /**
     * Delegates to BlockageService's accessor instead of keeping a static instance here, so
     * whatever that service holds is the shared blocker.
     */
    public static CallSmsBlocker getInstance()
    {
        return BlockageService.getContactStore();
    }
    
    
    /**
     * Builds a fresh, unconfigured instance; loadSettings and initTelephony still need to run on
     * it.
     */
    public static CallSmsBlocker create()
    {
        return new CallSmsBlocker();
    }
    
    private CallSmsBlocker()
    {
    }

    /**
     * Lazily fetches and caches the AudioManager; later calls ignore the context argument once the
     * field is set.
     */
    public AudioManager getAudioManager(Context context)
    {
        if (audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    
    /**
     * Prepares both call-control routes; the blocking methods call this when audioManager is null,
     * which they treat as not yet initialised.
     */
    public void initTelephony(Context context)
    {
        if (audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            // First route: the hidden getITelephony method on the concrete TelephonyManager class,
            // opened with setAccessible so the private method can be invoked.
            Method m1 = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("getITelephony");
            m1.setAccessible(true);
            telephony = (ITelephony) m1.invoke(telephonyService);

        } catch (Exception e)
        {
            // Failure leaves telephony null and falls through to the second route rather than
            // aborting.
            e.printStackTrace();
        }

        try
        {
            // Second route: telephonyClass is assigned first, so it can be non-null even if a
            // later step here throws and telephonyObject stays null.
            telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
            final Class<?> telephonyStubClass = Class.forName("android.os.ServiceManagerNative");
            final Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            final Method getService = serviceManagerClass.getMethod("getService", String.class);
            final Method tempInterfaceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            final Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "busy");
            final Object serviceManagerNative = tempInterfaceMethod.invoke(null, tmpBinder);
            // Takes the first public nested class of ITelephony as the stub whose asInterface
            // turns the raw phone-service binder into a callable object.
            final Class<?> stubClass = telephonyClass.getClasses()[0];
            final Method serviceMethodAsInterface = stubClass.getMethod("asInterface", IBinder.class);
            // Looks up the binder registered under the telephony service name through the hidden
            // ServiceManager.getService.
            final IBinder retbinder = (IBinder) getService.invoke(serviceManagerNative, Context.TELEPHONY_SERVICE);
            telephonyObject = serviceMethodAsInterface.invoke(null, retbinder);
        } catch (Exception e2)
        {

            // Errors are only printed; callers find out through null handles, and answerCall
            // catches the resulting exceptions.
            e2.printStackTrace();
        }
    }

    /**
     * Checks to see if this is a private or unknown number.
     *
     * @param number the number to validate
     * @return whether this is a private number
     */
    public boolean isPrivateNumber(String number)
    {
        // Null or empty input is treated as not private.
        if (TextUtils.isEmpty(number))
        {
            return false;
        } else
        {
            // Lower-cases the text, then matches on substrings: "Private Number" becomes "private
            // number" and returns true, and so does "Unknown number" through either "unknown" or
            // "number", while "+15550100" contains none of the words and returns false.
            number = number.toLowerCase();
            return number.contains("private") || number.contains("restricted") || number.contains("unknown") || number.contains("withheld") || number.contains( "unavailable") || number.contains( "number") || number.contains("anonymous");
        }
    }

    /**
     * Blocks a call from a private number.
     */
    public void blockPrivateCall(Context context, String number, int savedRingerMode)
    {
        try
        {
            // The placeholder "Empty-number" also becomes currentNumber, so the delayed message 3
            // deletes the newest call log row whose number equals that text.
            this.context = context;
            blockManager = BlockingManager.getInstance();
            callerLabel = "Empty-number";
            currentNumber = "Empty-number";
            this.savedRingerMode = savedRingerMode;
             
            if (audioManager == null)
            {
                initTelephony(context);
            }

            // A scheduled-block hit only resets the ringer and posts the restore; this branch does
            // not call answerCall, notify or delete the log itself.
            if (scheduledBlocking && blockManager.processScheduledBlock(context, callerLabel, "Empty-number", "call", " ",true) ) //get scheduled time zone settings
            {
                DebugLog.log("It's Blocked- Its Scheduled Time");
                resetAudioProfile(this.context, savedRingerMode);
                handler.sendEmptyMessageDelayed(2, 2000);
            }
            else if (blockPrivateCalls)
            {
                // answerCall ends the call after an optional answer attempt, so this is where the
                // private call is actually dropped.
                answerCall();
                handler.sendEmptyMessageDelayed(2, 2000);
                // Unlike blockCall, the notification count starts here at once instead of through
                // delayed message 5.
                blockManager.startBlockNotify(context, " ", "call", null, "Empty-number", "Empty-number", "is null", "is null", false, false, false, false, true, false);
                if (PreferenceStore.isShowNotification(context))
                {
                    DebugLog.log("It's Notification Time :)");
                    blockManager.startNotifyCount(context);
                }
                // Posted one second after the ringer restore, so log cleanup is the last delayed
                // step.
                handler.sendEmptyMessageDelayed(3, 3000);
            } else
            {
                resetAudioProfile(this.context, savedRingerMode);
                DebugLog.log("No  BlockPrivateNumberCall false");
            }
            
        } catch (Exception e)
        {
            // Any exception still restores the ringer, so a failed block never leaves the phone
            // muted.
            e.printStackTrace();
            DebugLog.log("blockPrivateCall err->" + e.getMessage());
            resetAudioProfile(this.context, savedRingerMode);
        }
    }

    /**
     * Blocks an SMS from a private number.
     */
    public void blockPrivateSms(Context context, String sender, String body, int savedRingerMode, SmsReceiver smsReceiver, Intent intent)
    {
        try
        {
            this.context = context;
            blockManager = BlockingManager.getInstance();
            callerLabel = "Empty-number";
            currentNumber = "Empty-number";
            this.savedRingerMode = savedRingerMode;
            // Kept so abortSms can later abort the same ordered broadcast.
            this.smsReceiver = smsReceiver;
            
            if (audioManager == null)
            {
                initTelephony(context);
            }
             
            if (scheduledBlocking && blockManager.processScheduledBlock(context, callerLabel, "Empty-number", "message", body,false))
            {
                DebugLog.log("It's SMS Blocked- Its Scheduled Time");
                resetAudioProfile(this.context, savedRingerMode);
                handler.sendEmptyMessageDelayed(2, 2000);
            }
            else if (blockPrivateSms)
            {
                DebugLog.log("It's Blocked private sms :)");
                // Aborting the ordered SMS broadcast stops it reaching lower-priority receivers,
                // which is how the message is blocked.
                smsReceiver.abortBroadcast();
                handler.sendEmptyMessageDelayed(2, 2000);
                blockManager.startBlockNotify(context, body, "message", null, "Empty-number", "Empty-number", "is null", "is null", false, false, false, false, true, false);
                if (PreferenceStore.isShowNotification(context))
                {
                    DebugLog.log("It's Notification Time :)");
                    blockManager.startNotifyCount(context);
                }
                handler.sendEmptyMessageDelayed(3, 3000);
            } else
            {
                resetAudioProfile(this.context, savedRingerMode);
                DebugLog.log("No  blockPrivateSMS false");

                // When not blocked and this app is the default SMS app on KitKat or later, the
                // message is passed to DefaultSmsReceiver so it is still stored and shown.
                if (VBlockerUtils.isKitKatOrHigher() && context != null)
                {
                    try
                    {
                        if (Telephony.Sms.getDefaultSmsPackage(context) != null && Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName()))
                        {
                            DefaultSmsReceiver.handleIncomingSms(smsReceiver, context, intent);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                 
            }
            
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.log("blockPrivateSMS err->" + e.getMessage());
            // Failure restores the ringer but does not pass the message on.
            resetAudioProfile(this.context, savedRingerMode);
        }
    }

     
    /**
     * @return the popupEnabled
     */
    public boolean getPopupEnabled()
    {
        return popupEnabled;
    }
    
    /**
     * @param popupEnabled the popupEnabled to set
     */
    public void setPopupEnabled(boolean popupEnabled)
    {
        this.popupEnabled = popupEnabled;
    }
    
    /**
     * @return the callBlocked
     */
    public boolean getCallBlocked()
    {
        return callBlocked;
    }
    
    /**
     * @param callBlocked the callBlocked to set
     */
    public void setCallBlocked(boolean callBlocked)
    {
        this.callBlocked = callBlocked;
    }

    /**
     * @return the cachedCallerInfo
     */
    public UserProfile getCachedCallerInfo()
    {
        return cachedCallerInfo;
    }
    
    /**
     * @param cachedCallerInfo the cachedCallerInfo to set
     */
    public void setCachedCallerInfo(UserProfile cachedCallerInfo)
    {
        this.cachedCallerInfo = cachedCallerInfo;
    }
    
    /**
     * @return the cachedSpamItems
     */
    public ArrayList<SpamItem> getCachedSpamItems()
    {
        return cachedSpamItems;
    }
    
    /**
     * @param cachedSpamItems the cachedSpamItems to set
     */
    public void setCachedSpamItems(ArrayList<SpamItem> cachedSpamItems)
    {
        this.cachedSpamItems = cachedSpamItems;
    }
    
    /**
     * Defaults to true and is only read and written through the two accessors above.
     */
    private boolean popupEnabled = true;

    /**
     * block incoming calls
     */
    public void blockCall(Context context, String number, int savedRingerMode)
    {
        // currentNumber keeps the number before spaces are stripped, so the delayed call log
        // lookup uses the raw form.
        this.context = context;
        blockManager = BlockingManager.getInstance();
        callerLabel = BlockerApplication.getUnknownString();
        currentNumber = number;
        if (audioManager == null)
        {
            // Null audioManager means initTelephony has not run; answerCall depends on the handles
            // it sets.
            initTelephony(context);
        }

        this.savedRingerMode = savedRingerMode;
        try
        {
            // Strips surrounding and inner spaces, for example " +1 555 0100 " becomes
            // "+15550100"; a null number throws here and is handled by the catch below.
            number = number.trim().replaceAll(" ", "");

            boolean isBlocked = false;
            boolean isSpam = false;
            boolean batteryBlocking = false;
            boolean isInternationBlocking = false;
            boolean isSeries = false;
            String matchedSeries = "";
            RuleItem ruleItem = null;

            // The whitelist runs first and wins over every other rule: a true result restores the
            // ringer and returns without ending the call.
            if (whitelistEnabled) {
                isBlocked = blockManager.processWhiteList(context, number,  " ", number, "call");
                 if (isBlocked)
                {
                    DebugLog.log("Not Blocking - Its Whitelist Number");
                    resetAudioProfile(this.context, savedRingerMode);
                    handler.sendEmptyMessageDelayed(2, 2000);
                    return;
                }
            }

            //for spam numbers, set all to true from here
            if (blockSpam)
            {
                // Spam and battery checks run without a !isBlocked guard; the later rules each run
                // only while nothing has matched yet.
                isSpam = blockManager.processSpammerBlocking(this.context, number, number);
                if (isSpam)
                {
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Its Spam Number");
                }
            }

            // A scheduled-block hit returns early: it restores the ringer and sends the scheduled
            // auto-reply if configured, but skips the notification, log deletion and final reset
            // below.
            if (scheduledBlocking && blockManager.processScheduledBlock(context, number, number, "call", " ", false)) {
                isBlocked = true;
                DebugLog.log("It's Blocked- Its Scheduled Time");
                resetAudioProfile(this.context, savedRingerMode);
                handler.sendEmptyMessageDelayed(2, 2000);

                if (PreferenceStore.isAutoReplyCallSchedule(context)) {
                    blockManager.startAutoReplyTask(context, number, PreferenceStore.getAutoReplyCall(context));
                }
                return;
            }

            //for battery levels
            if (batteryCallBlocking)
            {
                // Battery blocking uses only the battery level, not the number.
                batteryBlocking = blockManager.isBatteryLevelBlocked(context);
                if (batteryBlocking)
                {
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Its Battery Level");
                }
            }

            if (!isBlocked && blockInternationalCalls) {

                isInternationBlocking = blockManager.isInternationalCallBlocked(context, number);
                if (isInternationBlocking) {
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Its International Call");
                }
            }

            //block all calls rule
            if (!isBlocked && blockAllCalls)
            {
                DebugLog.logWithTag("TEST", "Block all calls");
                // Block-all blocks unless the number has a rule whose call flag is off: no rule,
                // or a rule with isBlockCalls true, both block.
                ruleItem = blockManager.getBlockItem(context, number);
                if (ruleItem == null || ruleItem.isBlockCalls())
                {
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Block All Calls except call status TRUE");
                }
            }

            //block blocklist calls
            if (!isBlocked && blockBlocklistCalls)
            {
                // Blocklist mode is the reverse of block-all: it needs an existing rule with the
                // call flag on.
                ruleItem = blockManager.getBlockItem(context, number);
                if (ruleItem != null && ruleItem.isBlockCalls())
                {
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Block blocklist except call status FALSE");
                }
            }

            //block unknown numbers
            if (!isBlocked && blockUnknownCalls && blockManager.getContactItem(context, number) == null)
            {
                isBlocked = true;
                answerCall();
                DebugLog.log("It's Blocked- Block Unknown Numbers");
            }

            //block series numbers
            if (!isBlocked && blockSeriesCalls)
            {
                // A non-empty result names the series pattern that matched and is passed on to the
                // notification.
                matchedSeries = blockManager.matchWildcardPattern(context, number);
                if (!TextUtils.isEmpty(matchedSeries))
                {
                    isSeries = true;
                    isBlocked = true;
                    answerCall();
                    DebugLog.log("It's Blocked- Blocked by series: " + matchedSeries);
                }
            }

            if (isBlocked)
            {
                // After a block: ringer restore at 2 s, optional notification count at 2 s, log
                // deletion at 3 s, then an auto-reply if one is set for calls.
                handler.sendEmptyMessageDelayed(2, 2000);
                // ruleItem may be the rule from the block-all or blocklist lookup, or null when
                // another rule blocked.
                blockManager.startBlockNotify(context, " ", "call", ruleItem, number,  number, matchedSeries, "", isSeries, false, batteryBlocking, isInternationBlocking, false, isSpam);
                if (PreferenceStore.isShowNotification(context))
                {
                    DebugLog.log("It's Notification Time :)");
                    handler.sendEmptyMessageDelayed(5, 2000);
                }
                handler.sendEmptyMessageDelayed(3, 3000);
                if (PreferenceStore.isAutoReplyCallSet(context)) {
                    blockManager.startAutoReplyTask(context, number, PreferenceStore.getAutoReplyCall(context));
                }
            }
            else
            {
                // No rule matched, so the call rings through: the ringer is restored and the call
                // is marked as not blocked.
                resetAudioProfile(this.context, savedRingerMode);
                handler.sendEmptyMessageDelayed(2, 2000);
                DebugLog.log("No blocking - Not match");
                setCallBlocked(false);

                 // The caller popup runs when the window popup is on or when the spam community is
                 // off; the same condition guards showCallerPopup.
                 if (PreferenceStore.isWindowPopupEnabled(context) || !PreferenceStore.isSpamCommunityOn(context) )
                 {
                     blockManager.startIncomingTask(context, number, callerLabel, callerPopupEnabled, spamPopupEnabled);
                 }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions restore the ringer so a failing lookup does not leave the phone muted.
            resetAudioProfile(this.context, savedRingerMode);
            DebugLog.logWithTag("TEST", "error:" + e.getMessage());

        }

        // Runs after every path that does not return early, so a blocked or unblocked call can
        // reset the audio twice.
        resetAudioProfile(this.context, savedRingerMode);
        DebugLog.logWithTag("TEST", "##################################################");

    }
    

    /**
     * Shows the caller pop up for an ongoing call.
     */
    public void showCallerPopup(Context context, String number)
    {
        // Reuses callerLabel from the last blocking event instead of computing a label for this
        // number.
        this.context = context;
        if (PreferenceStore.isWindowPopupEnabled(context) || !PreferenceStore.isSpamCommunityOn(context) )
        {
            DebugLog.log("Show Caller Pop Up ");
            if (blockManager == null)
            {
                blockManager = BlockingManager.getInstance();
            }
            blockManager.startIncomingTask(context, number, callerLabel, callerPopupEnabled, spamPopupEnabled);
        }
    }

    public void showOutgoingCallerPopup(Context context, String number)
    {
        this.context = context;
        // Outgoing popups have their own switch, separate from the incoming window popup
        // preference.
        if (PreferenceStore.isOutCallWindow(this.context))
        {
            DebugLog.log("showOutgoing Caller Popup  ");
            if (blockManager == null)
            {
                blockManager = BlockingManager.getInstance();
            }
            blockManager.startOutgoingTask(context, number, callerLabel);
        }
    }
    
         
    /**
     * Shows the caller id screen for a number that is neither blocked, spam nor a contact.
     */
    public void showCallerId(Context context, String number)
    {
        // Starts a background lookup and, only when the number is in neither the blocklist nor the
        // spam database, opens the caller-id screen.
        DebugLog.log("showCallerId");
        this.context = context;
        if (blockManager == null)
        {
            blockManager = BlockingManager.getInstance();
        }

        // Cancels any earlier lookup so at most one result from this field reaches the screen.
        if (callerIdTask != null)
        {
            callerIdTask.cancel(true);
            callerIdTask = null;
        }
        callerIdTask = (CallerInfoTask) new CallerInfoTask(new CallerInfoTask.CallerInfoCallback()
            {
                @Override
                public void onResult(boolean[] result)
                {
                    // Checks the outer instance's context because the result arrives later, on the
                    // main thread.
                    if (CallSmsBlocker.this.context != null)
                    {
                        // result[0] is the blocklist check and result[1] the spam database check,
                        // both from CallerInfoTask.
                        if (!(result[0]) && !(result[1]))
                        { 
                            if (PreferenceStore.isWindowPopupEnabled(context))
                            {
                                // Contacts are skipped too, so the screen appears only for numbers
                                // that are unknown on every count.
                                if (BlockingManager.getInstance().getContactItem(context, number) == null )
                                {
                                    Intent callerIdIntent = new Intent(context, CallerIdActivity.class);
                                    callerIdIntent.putExtra("caller_id_num", number);
                                    // NEW_TASK is required to start an activity from a
                                    // non-activity context; CLEAR_TASK and NO_HISTORY keep the
                                    // caller-id screen out of the back stack.
                                    callerIdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    context.startActivity(callerIdIntent);
                                }
                            }
                        }
                    }
                }

            }, context, number).execute();
        
    
        
    }
    
     
    
    /**
     * Method blocks incoming sms
     */
    public void blockSms(Context context, SmsReceiver smsReceiver, String rawAddress, String messageBody, Intent intent, int savedRingerMode)
    {
        DebugLog.log("onSmsReceived incomingNumberCaps-->" + rawAddress);

        // Stores the same shared state as blockCall; currentNumber holds the address before spaces
        // are stripped.
        this.savedRingerMode = savedRingerMode;
        this.context = context;
        blockManager = BlockingManager.getInstance();
        callerLabel = BlockerApplication.getUnknownString();
        this.smsReceiver = smsReceiver;
        currentNumber = rawAddress;

        try
        {
            // An empty address skips every rule, so the message is neither aborted nor handed on
            // here.
            if (!TextUtils.isEmpty(rawAddress))
            {
                rawAddress = rawAddress.trim().replaceAll(" ","");

                // The upper-cased address is used for most lookups, while rawAddress goes to spam
                // checks, auto-replies and the notification.
                String address = rawAddress.toUpperCase();
                boolean isBlocked = false;

                boolean isSpam = false;
                boolean batteryBlocking = false;
                boolean isInternationBlocking = false;
                boolean isSeries = false;
                boolean isContain = false;
                String matchedSeries = "";
                String messageWord = "";
                RuleItem ruleItem = null;

                    // Whitelisted messages are handed to DefaultSmsReceiver on KitKat or later,
                    // without the default-app check that blockPrivateSms makes.
                    if (whitelistEnabled) {
                    isBlocked = blockManager.processWhiteList(context, rawAddress, messageBody, address, "message");
                        if (isBlocked)
                        {
                            DebugLog.log("SMS Not Blocking - Its Whitelist Number");
                            resetAudioProfile(this.context, savedRingerMode);
                            handler.sendEmptyMessageDelayed(2, 2000);

                            if (VBlockerUtils.isKitKatOrHigher())
                            {
                                DefaultSmsReceiver.handleIncomingSms(smsReceiver, context, intent);
                            }
                             
                            return;
                        }
                    }

                    //block scheduled numbers is on
                if (scheduledBlocking && blockManager.processScheduledBlock(context, rawAddress, address, "message", messageBody, false)) {
                            isBlocked = true;
                    DebugLog.log("It's SMS Blocked- Its Scheduled Time");
                            resetAudioProfile(this.context, savedRingerMode);
                            handler.sendEmptyMessageDelayed(2, 2000);

                            if (PreferenceStore.isAutoReplySmsSchedule(context)) {
                                blockManager.startAutoReplyTask(context, rawAddress, PreferenceStore.getAutoReplySms(context));
                            }
                    return;
                }
               

                //for spam numbers, set all to true from here
                if (blockSpam)
                {
                    isSpam = blockManager.processSpammerBlocking(this.context, rawAddress, address);
                    if (isSpam)
                    {
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's Blocked- Its Spam Number");
                    }
                }

                if (batterySmsBlocking)
                {
                    batteryBlocking = blockManager.isBatteryLevelBlocked(context);
                    if (batteryBlocking)
                    {
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Its Battery Level");
                    }
                }

                if (!isBlocked && blockInternationalSms)
                {
                    // International SMS is checked on the upper-cased address.
                    isInternationBlocking = blockManager.isInternationalSmsBlocked(context, address);
                    if (isInternationBlocking)
                    {
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's Blocked- Its International SMS");
                    }

                }

                //block all sms  rule start
                if (!isBlocked && blockAllSms)
                {
                    ruleItem = blockManager.getBlockItem(context, address);
                    // As for calls, block-all spares only numbers whose rule has the SMS flag off.
                    if (ruleItem == null || ruleItem.isBlockSms())
                    {
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Block All SMS except sms status FALSE");
                    }

                }

                //block blocklist SMS
                if (!isBlocked && blockBlocklistSms)
                {
                    ruleItem = blockManager.getBlockItem(context, address);
                    if (ruleItem != null && ruleItem.isBlockSms())
                    {
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Block blocklist except sms status FALSE");
                    }

                }

                // block unknown sms start
                if (!isBlocked && blockUnknownSms && blockManager.getContactItem(context, address) == null)
                {
                    isBlocked = true;
                    smsReceiver.abortBroadcast();
                    DebugLog.log("It's SMS Blocked- Block Unknown Numbers");
                }

                //block series sms start
                if (!isBlocked && blockSeriesSms)
                {
                    matchedSeries = blockManager.matchWildcardPattern(context, address);
                    if (!TextUtils.isEmpty(matchedSeries))
                    {
                        isSeries = true;
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Blocked by series: " + matchedSeries);
                    }
                }

                // block message containing words, tied to the series setting
                if (!isBlocked && !TextUtils.isEmpty(messageBody) && blockSeriesSms)
                {
                    messageWord = blockManager.findContainedPattern(context, address, messageBody);
                    if (!TextUtils.isEmpty(messageWord))
                    {
                        isContain = true;
                        isBlocked = true;
                        smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Blocked by word: " + messageWord);
                    }
                }

                //block automatic
                boolean automatic = false;
                // set when the spam dialog is shown instead of the block notification
                boolean spamDialogShown = false;

                // Automatic blocking applies only to unknown numbers that isDashedNumber accepts,
                // and it needs no setting of its own.
                if (!isBlocked && blockManager.getContactItem(context, address) == null && blockManager.isDashedNumber(this.context, address)) {
                        isBlocked = true;
                        automatic = true;
                    smsReceiver.abortBroadcast();
                        DebugLog.log("It's SMS Blocked- Blocked by automatic algorithm: ");


                        // When the sender is not already a known spammer, the spam dialog is
                        // offered and the usual notification is skipped; the flag is set even if
                        // saveSpamInfo returns early on an empty body.
                        if (!blockManager.processSpammerBlocking(this.context, rawAddress, address)) {
                            saveSpamInfo(this.context, messageBody, address);
                            spamDialogShown = true;
                    }
                }


                //block sms if it's blocked
                if (isBlocked && !spamDialogShown)
                {
                    handler.sendEmptyMessageDelayed(2, 2000);
                    // Spam-rule and automatic blocks are both reported to the notification as
                    // spam.
                    boolean isAutoSpam = ( isSpam || automatic) ;

                    blockManager.startBlockNotify(context, messageBody, "message", ruleItem, rawAddress, address, matchedSeries, messageWord, isSeries, isContain, batteryBlocking, isInternationBlocking, false, isAutoSpam);
                    if (PreferenceStore.isShowNotification(context))
                    {
                        DebugLog.log("It's Notification Time :)");
                        handler.sendEmptyMessageDelayed(5, 2000);
                    }
                    handler.sendEmptyMessageDelayed(3, 3000);
                    if (PreferenceStore.isAutoReplySmsSet(context)) {
                        blockManager.startAutoReplyTask(context, rawAddress, PreferenceStore.getAutoReplySms(context));
                    }

                } else  {
                    // Only unblocked messages are handed on; a message that triggered the spam
                    // dialog is blocked but not handed on.
                    if ( VBlockerUtils.isKitKatOrHigher() && isBlocked == false )   // pass the unblocked message on
                    {
                        DefaultSmsReceiver.handleIncomingSms(smsReceiver, context, intent) ;
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.log("onSmsReceived ERR->" + e.getMessage());
            // On any exception the intent is still handed to DefaultSmsReceiver on KitKat or
            // later, even if a rule had already aborted the broadcast.
            if (VBlockerUtils.isKitKatOrHigher())
            {
                DefaultSmsReceiver.handleIncomingSms(smsReceiver, context, intent);
            }
        }
        DebugLog.logWithTag("TEST","*******************************************************");

    }
    
     
    
    /**
     * call abort broadcast
     */
    public void abortSms()
    {
        // Works on the receiver stored by the last SMS entry point, so it needs one of those to
        // have run.
        if (smsReceiver != null)
        {
            smsReceiver.abortBroadcast();
        }
        
    }
    
    /**
     * Saves automatic spam info and show spam dialog
     */
    private void saveSpamInfo(Context context, String messageBody, String address)
    {
        // Nothing is stored or shown when the context, body or address is missing.
        if (context == null || TextUtils.isEmpty(messageBody) || TextUtils.isEmpty(address))
        {
            return;
        }
        // The body, address and date are written before the dialog activity is started.
        PreferenceStore.setBody(context, messageBody);
        PreferenceStore.setAddress(context, address);
        PreferenceStore.setDate(context, VBlockerUtils.getDateString());
        
        Intent startIntent = new Intent(context, NotifySpamDialogActivity.class);
        // NEW_TASK is needed because this is started from a non-activity context.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
        
    }
    
    /**
     * mute audio profile
     * 
     * @param context
     */
    public void muteAudioProfile(Context context)
    {
        // Keeps an existing context and only fills it when none is stored.
        if (this.context == null)
        {
            this.context = context;
        }
        // Does nothing when the ringer is already silent; isRingerNormal also treats vibrate as
        // normal.
        if (isRingerNormal())
        {
            if (audioManager == null)
            {
                audioManager = getAudioManager(this.context);
            }
            
            // The preference value picks the muting technique; any value other than "0" to "4"
            // leaves the audio untouched.
            String ringermodemethod = PreferenceStore.getRingermodeMethod(this.context);
            
            if ("1".equals(ringermodemethod))
            {
                DebugLog.log("muteAudioProfile setRingerMode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }
            else if ("2".equals(ringermodemethod))
            {
                DebugLog.log("muteAudioProfile setStreamMute");
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
            }
            else if ("3".equals(ringermodemethod))
            {
                DebugLog.log("muteAudioProfile setVibrateSetting");
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
            }
            else if ("0".equals(ringermodemethod))
            {
                // "0" applies every technique of "1" to "3" together.
                DebugLog.log("muteAudioProfile Default");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
            }
            else if ("4".equals(ringermodemethod))
            {
                DebugLog.log("muteAudioProfile RINGER_MODE_SILENT_SETTING");
                // "4" sets silent mode, after which isRingerNormal returns false, which is why
                // resetAudioProfile also accepts "4".
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            
        }
    }
    
    /**
     * Mirrors muteAudioProfile for the same preference value; lastRegerMode is the mode saved
     * before muting.
     */
    public void resetAudioProfile(Context context, int lastRegerMode)
    {
        DebugLog.log("resetAudioProfile");
        if (this.context == null)
        {
            this.context = context;
        }
        
        // Reads the preference through the argument context, while the AudioManager comes from the
        // stored context.
        String ringermodemethod = PreferenceStore.getRingermodeMethod(context);
        // With method "4" the ringer is silent after muting, so isRingerNormal alone would never
        // let the reset run.
        if (isRingerNormal()  || "4".equals(ringermodemethod))
        {
            if (audioManager == null)
            {
                audioManager = getAudioManager(this.context);
            }
            if ("1".equals(ringermodemethod))
            {
                DebugLog.log("resetAudioProfile setRingerMode");
                audioManager.setRingerMode(lastRegerMode);
            }
            else if ("2".equals(ringermodemethod))
            {
                DebugLog.log("resetAudioProfile setStreamMute");
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            }
            else if ("3".equals(ringermodemethod))
            {
                DebugLog.log("resetAudioProfile setVibrateSetting");
                // Method "3" sets the same vibrate settings on reset as on mute, so it changes
                // nothing back.
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
            }
            else if ("0".equals(ringermodemethod))
            {
                DebugLog.log("resetAudioProfile Default");
                audioManager.setRingerMode(lastRegerMode);
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
            }
            else if ("4".equals(ringermodemethod))
            {
                DebugLog.log("resetAudioProfile RINGER_MODE_SILENT_SETTING");
                audioManager.setRingerMode(lastRegerMode);
            }
            
        }
        else
        {
            DebugLog.log("isNeedToSetProfil false");
        }
    }
    
    /**
     * is ringer mode normal or vibrate
     * 
     * @return
     */
    private boolean isRingerNormal()
    {
        boolean isRingerNormal = false;
        // Uses the stored context, so an entry point must have set it before this runs.
        switch (getAudioManager(context).getRingerMode())
        {
            case AudioManager.RINGER_MODE_NORMAL:
                // Normal and vibrate both count as audible; silent or any other mode returns
                // false.
                isRingerNormal = true;
            break;
            case AudioManager.RINGER_MODE_SILENT:
                isRingerNormal = false;
            break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isRingerNormal = true;
            break;
        }
        return isRingerNormal;
    }
    
     
    /**
     * Despite its name, this always ends the call through endCall; the answer attempt before it
     * runs only when answerCallEnabled is set.
     */
    public void answerCall()
    {
        try
        {
            if (answerCallEnabled == true) {

                try
                {
                    if (telephony != null){
                        DebugLog.log("telephonyService.answerRingingCall() -- ");
                        // After answering through ITelephony the thread sleeps for two seconds
                        // before the call is ended, blocking whatever thread called this.
                        telephony.answerRingingCall();
                        Thread.sleep(2000);
                    }else{
                        DebugLog.log("telephonyClass.getMethod answerRingingCall -- ");
                        // Reflective fallback when ITelephony is null; if telephonyClass is also
                        // null the exception sends control to the headset-hook path.
                        Method answerRingingCall = telephonyClass.getMethod("answerRingingCall");
                        answerRingingCall.invoke(telephonyObject);
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        DebugLog.log("catch answerPhoneHeadsethook -- ");
                        // Last resort for answering: simulates pressing a wired headset button.
                        pressHeadsetHook();
                        Thread.sleep(2000);
                    } catch (Exception Ine)
                    {
                        Ine.printStackTrace();
                    }

                }
            }
        } catch (Exception Ine)
        {
            Ine.printStackTrace();
        }

        // Runs whether or not answering worked or was attempted.
        endCall();
    }


    /**
     * End call
     */
    private void endCall()
    {

        // Tries ITelephony.endCall first; a false result or a RemoteException falls through to the
        // background route.
        boolean endCall = false;
        if (telephony != null)
        {
            try
            {
                 DebugLog.log("START Call  by method: telephonyService.endCall()");
                endCall = telephony.endCall();
                 DebugLog.log("Call ended by method: telephonyService.endCall()" );
            } catch (RemoteException e)
            {
            }
        }
        
        if (!endCall)
        {
            endCallAsync();
        }
    }

    // ends the call on a background task
    private void endCallAsync()
    {
        
        // Any earlier end-call task is cancelled and replaced, so only the latest one is held.
        if (endCallTask != null)
        {
            endCallTask.cancel2(true);
            endCallTask = null;
        }
        
        endCallTask = new EndCallTask();
        // cancel2 and execute2 are the BackgroundTask counterparts of AsyncTask's cancel and
        // execute.
        endCallTask.execute2();
    }
    
    /**
     * EndCall Task
     */
    public class EndCallTask extends BackgroundTask<Void, Void, Boolean>
    {
        
        boolean callEnded = false;
        
        @Override
        protected Boolean doInBackground2(Void... params)
        {
            
            try
            {
                // CallEnder gets the first attempt; its result decides whether the reflection
                // fallback runs.
                callEnded = CallEnder.getInstance(context).endCall();
                DebugLog.log("Call ended by method: EndCallExt.endCall() -- "+ callEnded);
                // The reflective endCall is tried only when ITelephony is null, since a non-null
                // handle already failed its own endCall in endCall().
                if (telephony == null && !callEnded)
                {
                    try
                    {
                        Method m = telephonyClass.getMethod("endCall");
                        m.invoke(telephonyObject);
                        callEnded = true;
                        DebugLog.log("Call ended by method: telephonyClass.getMethod('endCall').invoke(telephonyObject) -- ");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure reports false; nothing in this class reads the result beyond passing
                // it to the base class.
                callEnded = false;
            }
            
            return callEnded;
        }
        
        @Override
        protected void onPostExecute2(Boolean result)
        {
            // The base post-execute step is skipped once the stored context is gone.
            if (context != null)
            {
                super.onPostExecute2(result);
            }
        }
        
    }
    
   
    /**
     * Sends a press and a release of the headset hook key as ordered media-button broadcasts that
     * only receivers holding CALL_PRIVILEGED get.
     */
    private void pressHeadsetHook() {
      // press button
      Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
      buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
              new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
      context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

      // release button
      Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
      buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
              new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
      context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
    }
    

    /**
     * notify call list updated
     * 
     * @param context
     */
    public void notifyCallListUpdated(Context context)
    {
        // Both list refreshes also broadcast MESSAGE_DB_UPDATED, so listeners of the shared
        // database action update after either one.
        Intent intent = new Intent("vblocker.intent.action.CALL_LIST_UPDATED");
        context.sendBroadcast(intent);
        
        Intent msgIntent = new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED");
        context.sendBroadcast(msgIntent);
          
    }
    
    
    /**
     * cancel notification
     * 
     * @param context
     */
    public void cancelNotification(Context context)
    {
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification whose id is stored in preferences.
        notiManager.cancel(PreferenceStore.getNotiId(context));
    }
    
    /**
     * notify message list updated
     * 
     * @param context
     */
    public void notifyMessageListUpdated(Context context)
    {
        Intent intent = new Intent("vblocker.intent.action.MESSAGE_LIST_UPDATED");
        context.sendBroadcast(intent);
         
        Intent msgIntent = new Intent("vblocker.intent.action.MESSAGE_DB_UPDATED");
        context.sendBroadcast(msgIntent);

    }
    
    /**
     * delete the latest call log entry of the number
     */
    public static void deleteCallLog(Context context, String number)
    {
        // Without a context nothing is deleted.
        if (context != null)
        {
            try
            {
                // Newest-first order makes the first row the latest call; for example three
                // entries for "+15550100" leave the two older ones in place.
                String sort = "date DESC";
                String[] args = {number};
                // filter by number so that later calls of other numbers are not deleted
                Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number" + " = ? ", args, sort);
                // The selection is an exact string match, so "5550100" does not match an entry
                // stored as "+15550100".
                if (c.moveToFirst())
                {
                    int id = c.getInt(c.getColumnIndex( CallLog.Calls._ID));
                    // Deletes by row id so only that single entry is removed.
                    context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id" + " = ? ", new String[] {String.valueOf(id) });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows a full-screen overlay for a spam caller; without overlay permission it returns
     * silently.
     */
    public void showSpamCallPopup(Context context, String number, String name, String address, int blockedCount, int reportCount)
    {
        if (!canDrawOverlays(context)) { return; }

        if (callerIdWindowManager == null)
        {
            callerIdWindowManager = (WindowManager) context.getSystemService("window");
        }
         
        // TYPE_PRIORITY_PHONE puts the popup above the call screen, and NOT_FOCUSABLE with
        // NOT_TOUCH_MODAL lets touches outside it reach the windows below.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_BLUR_BEHIND, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.0F;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        layoutParams.gravity = Gravity.CENTER;
 
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view reference is replaced each time, so dismissCallerIdPopup removes only the
        // latest popup.
        callerIdView = mInflater.inflate(R.layout.spam_caller_popup_layout, null);
        callerIdView.setBackgroundResource(R.color.transparent);

        TextView mCallerName = (TextView) callerIdView.findViewById(R.id.spam_caller_id_name);
        TextView mCallerNumber = (TextView) callerIdView.findViewById(R.id.spam_caller_number);
        TextView mLocation = (TextView) callerIdView.findViewById(R.id.spam_caller_id_location);
        TextView mBadgeCount = (TextView) callerIdView.findViewById(R.id.spam_caller_id_count);
        TextView mBadgeText = (TextView) callerIdView.findViewById(R.id.report_spam);
        Button mCancel = (Button) callerIdView.findViewById(R.id.cancel_button);
        FancyButton mLearnMore = (FancyButton) callerIdView.findViewById(R.id.view_button);

        mCallerName.setText(name);
        mCallerNumber.setText(number);
 
        if (!TextUtils.isEmpty(address)){
            mLocation.setText(address);
        }else{
            // INVISIBLE keeps the location's space in the layout, while the report badge below
            // uses GONE and collapses.
            mLocation.setVisibility(View.INVISIBLE);
        }

        if (blockedCount > 0) {
            // For example, a blockedCount of 3 fills the total_blocked_count string with "3".
            String formatString = String.format(context.getString(R.string.total_blocked_count), String.valueOf(blockedCount));

            mBadgeCount.setText(formatString);
            mBadgeCount.setVisibility(View.VISIBLE);
        } else {
            mBadgeCount.setVisibility(View.INVISIBLE);
        }

        if (reportCount > 0) {
             String string = String.format(context.getString(R.string.people_reported), String.valueOf(reportCount));

            mBadgeText.setVisibility(View.VISIBLE);
            mBadgeText.setText(string);
        } else {
            mBadgeText.setVisibility(View.GONE);
        }
 
        mLearnMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissCallerIdPopup();
                // The learn-more button drops the call through answerCall, which ends it, before
                // opening the spam community screen.
                answerCall();

                Intent aboutIntent = new Intent(CallSmsBlocker.this.context, SpamCommunityActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(aboutIntent);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissCallerIdPopup();
            }
        });
        // Adds the view to the window; it stays until a dismiss call removes it.
        callerIdWindowManager.addView(callerIdView, layoutParams);


    }

    @SuppressLint("NewApi")
    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays() may be missing; AppOps is checked instead.
        if (Build.VERSION.SDK_INT < 21) {
            // Before API 21 the permission is taken as granted.
            return true;
        } else {
            try {
                // Settings.canDrawOverlays exists from API 23; on older devices the
                // NoSuchMethodError leads to the AppOps check.
                return Settings.canDrawOverlays(context);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysAppOps(context);
            }
        }
    }

    public static boolean canDrawOverlaysAppOps(Context context) {
        try {
            final AppOpsManager appops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final Class<?>[] types = new Class[] { int.class, int.class, String.class };
            // checkOp is looked up by reflection with an (int, int, String) signature and called
            // with the fixed op code 24, the calling uid and this package name.
            final Method checkOp = AppOpsManager.class.getMethod("checkOp", types);
            final Object[] values = new Object[] {
                    24,
                    Binder.getCallingUid(),
                    context.getApplicationContext().getPackageName()
            };
            // Any reflection or invocation failure counts as not allowed.
            return (int) checkOp.invoke(appops, values) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same layout and permission rule as showSpamCallPopup, but kept in separate fields and
     * changed by source.
     */
    public void showSpamOutgoingPopup(Context context, String number, String name, String address, int blockedCount, int reportCount, final String source)
    {
        if(!canDrawOverlays(context)){ return; }
        DebugLog.log("showSpamOutGoingWindowPopup");

        if (spamWindowManager == null)
        {
              spamWindowManager = (WindowManager) context.getSystemService("window");
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_BLUR_BEHIND, PixelFormat.TRANSLUCENT);
        layoutParams.dimAmount = 0.0F;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        layoutParams.gravity = Gravity.CENTER;

        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spamView = mInflater.inflate(R.layout.spam_caller_popup_layout, null);
        spamView.setBackgroundResource(R.color.transparent);

        TextView mCallerName = (TextView) spamView.findViewById(R.id.spam_caller_id_name);
        TextView mCallerNumber = (TextView) spamView.findViewById(R.id.spam_caller_number);
        TextView mLocation = (TextView) spamView.findViewById(R.id.spam_caller_id_location);
        TextView mBadgeCount = (TextView) spamView.findViewById(R.id.spam_caller_id_count);
        TextView mBadgeText = (TextView) spamView.findViewById(R.id.report_spam);
        Button mCancel = (Button) spamView.findViewById(R.id.cancel_button);
        FancyButton mLearnMore = (FancyButton) spamView.findViewById(R.id.view_button);

        mCallerName.setText(name);
        mCallerNumber.setText(number);

        if (!TextUtils.isEmpty(address)){
            mLocation.setText(address);
        }else{
            mLocation.setVisibility(View.INVISIBLE);
        }

        if (blockedCount > 0) {
            String formatString = String.format(context.getString(R.string.total_blocked_count), String.valueOf(blockedCount));

            mBadgeCount.setText(formatString);
            mBadgeCount.setVisibility(View.VISIBLE);
        } else {
            mBadgeCount.setVisibility(View.INVISIBLE);
        }

        if (reportCount > 0) {
            String string = String.format(context.getString(R.string.people_reported), String.valueOf(reportCount));

            mBadgeText.setVisibility(View.VISIBLE);
            mBadgeText.setText(string);
        } else {
            mBadgeText.setVisibility(View.GONE);
        }

        // For the "Outgoing blacklist" source, location and count are hidden and the badge shows
        // the blacklist text instead of a report count.
        if (!TextUtils.isEmpty(source) && source.equalsIgnoreCase("Outgoing blacklist"))
        {
            mLocation.setVisibility(View.INVISIBLE);
            mBadgeCount.setVisibility(View.INVISIBLE);
            String string = context.getString(R.string.people_reported_blacklist);
            mBadgeText.setVisibility(View.VISIBLE);
            mBadgeText.setText(string);
        }

        mLearnMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissSpamOutgoingPopup();
                // Ends the call directly, without the answer attempt in answerCall.
                endCall();

                // The screen opened depends on source: BlacklistActivity for "Outgoing blacklist",
                // SpamCommunityActivity otherwise, and none when source is empty.
                if (!TextUtils.isEmpty(source))
                {
                    if (source.equalsIgnoreCase("Outgoing blacklist"))
                    {
                        Intent aboutIntent = new Intent(CallSmsBlocker.this.context, BlacklistActivity.class);
                        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(aboutIntent);
                    }
                    else
                    {
                        Intent aboutIntent = new Intent(CallSmsBlocker.this.context, SpamCommunityActivity.class);
                        aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(aboutIntent);
                    }
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissSpamOutgoingPopup();
            }
        });

        spamWindowManager.addView(spamView, layoutParams);
    }


    /**
     * dismiss popup
     */
    public void dismissPopup(boolean destroy)
    {
        try
        {
            // Fetches the window manager on demand from the stored context.
            if (popupWindowManager == null)
            {
                popupWindowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
            }
            
            if (pendingView != null)
            {
                // Any exception is swallowed, for example removeView on a view that is no longer
                // attached.
                popupWindowManager.removeView(pendingView);
            }
            
        } catch (Exception e)
        {
        }
        
    }

    /**
     * dismiss caller id popup
     */
    public void dismissCallerIdPopup()
    {
        try
        {
            if (callerIdWindowManager == null)
            {
                callerIdWindowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
            }

            // The field is not cleared after removal, so a second dismiss tries again and its
            // exception is swallowed.
            if (callerIdView != null)
            {
                callerIdWindowManager.removeView(callerIdView);
            }

        } catch (Exception e)
        {
        }

    }

    public void dismissSpamOutgoingPopup()
    {
        try
        {
            if (spamWindowManager == null)
            {
                spamWindowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
            }

            // As with the caller popup, the view stays referenced after removal and a repeat call
            // fails quietly.
            if (spamView != null)
            {
                spamWindowManager.removeView(spamView);
            }

        } catch (Exception e)
        {
        }

    }

    /**
     * Static nested class, so it holds no reference to the blocker; the context and number are
     * passed in.
     */
    public static class CallerInfoTask extends AsyncTask
    {

        Context context;
        String number;
        public CallerInfoCallback callback = null;

      @Override
      protected Object doInBackground( Object[] params)
      {
          // Returns two flags: whether the blocklist contains the number and whether the spam
          // database does.
          return new boolean[]{ BlockerDao.isBlockContactExistFromNumber(this.context, this.number), SpamDatabase.isSpamNumber(context, number)};

      }

      public CallerInfoTask(CallerInfoCallback callback,Context ctx, String number)
      {
          this.callback = callback;
          this.context = ctx;
          this.number = number;
      }

      @Override
      protected void onPostExecute( Object result)
      {
          super.onPostExecute(result);
          // Runs on the main thread and delivers the result only when a callback is set and the
          // background step produced a value.
          if ((callback != null) && (result != null))
          this.callback.onResult((boolean[]) result);
      }

      public abstract interface CallerInfoCallback
      {
          public abstract void onResult( boolean[] paramArrayOfBoolean);
      }
    }
}
