/*
 * Shows an incoming caller's details. It first binds any caller profile and spam reports already
 * cached in the CallSmsBlocker singleton. If neither is cached, it shows the number as unknown
 * and, seven seconds later, runs CallerDetailsTask to look the number up on the server.
 * bindCallerInfo and bindSpamInfo copy the found number and name into the number and callerName
 * fields and set the button bar; the wording they leave in blockText later decides whether the
 * block view reports spam or blocks. Blocking goes through addToBlocklist, which sets the action
 * field read by AddToBlocklistTask; that task saves a RuleItem off the UI thread, broadcasts the
 * update and finishes the screen.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.billing.UserServerSync;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.RoundedImageView;

import java.util.ArrayList;

public class CallerIdActivity extends Activity {

    private Context                     context;
    private FancyButton                  unknownUserButton;
    private LinearLayout                buttonView;
    private FancyButton                  blockButton;
    private FancyButton                  viewButton;
    private RoundedImageView                  profilePicView;
    private ImageView                   blurImageView;
    private ImageView                   halfTransparentView;
    private Button                      cancelButton;
    private TextView                    nameText;
    private TextView                    numberText;
    private TextView                    locationText;
    private LinearLayout                callView;
    private LinearLayout                smsView;
    private LinearLayout                addToContactView;
    private LinearLayout                blockView;
    /**
     * Only one lookup is kept at a time: startDetailsTask cancels this one before replacing it,
     * and onDestroy cancels it too.
     */
    private CallerDetailsTask           detailsTask;
    /**
     * Starts as the intent's caller_id_num extra and is overwritten by bindCallerInfo and
     * bindSpamInfo when they find data. The call, SMS, add-contact and block actions therefore use
     * the last bound number.
     */
    private String                      number;
    /**
     * Display name used as the contact name and as the block-entry label; it stays null when
     * nothing was bound.
     */
    private String                      callerName;
    private UserProfile                 callerInfo;
    private ArrayList<SpamItem>         spamItems;
    private LinearLayout                loadingView;
    private TextView                    reportedText;
    private TextView                    blockText;
    /**
     * Message 1 is posted only from onCreate when nothing is cached, with a 7000 ms delay, so the
     * server lookup starts seven seconds after the screen opens; onDestroy removes it and nulls
     * the handler.
     */
    private Handler handler             = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Dropping any other pending message 1 keeps a second lookup from starting right after
            // this one.
            handler.removeMessages(1);
            // The task receives the application context and uses it for its server calls, not the
            // activity.
            startDetailsTask(BlockerApplication.getAppContext(),number);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_layout);
        context = this;

        TrackerManager.getInstance().trackScreen(context, "Search Tab Menu - All");
        findViews();
        setupAds();
        setClickListeners();
        // With no extras, number stays null and the loading view stays hidden.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            number = extra.getString("caller_id_num");
            loadingView.setVisibility(View.VISIBLE);
        }

        // Cached results are read before any network work. callerInfo is bound before spamItems,
        // so when both exist, the spam item's number, name and Block wording win.
        spamItems = CallSmsBlocker.getInstance().getCachedSpamItems();
        callerInfo = CallSmsBlocker.getInstance().getCachedCallerInfo();

        if (callerInfo != null) {
            loadingView.setVisibility(View.GONE);
            bindCallerInfo(true);
        }

        if (spamItems != null) {
            loadingView.setVisibility(View.GONE);
            bindSpamInfo(true);
        }

        // Only when both caches are empty does the screen fall back to the unknown-caller view and
        // schedule the lookup.
        if (spamItems == null && callerInfo == null) {
            handler.sendEmptyMessageDelayed(1, 7000);
            showUnknownCaller();
        }
    }

    private void setupAds() {

        // Load ads into Banner Ad
        VBlockerUtils.loadBannerAd(this,(RelativeLayout) findViewById(R.id.bottom_ads_view) ,AdsProvider.getBanner1Id(context));
    }

    private void showUnknownCaller() {
        nameText.setText(BlockerApplication.getUnknownString());
        numberText.setText(number);
        viewButton.setVisibility(View.GONE);
        blockButton.setVisibility(View.VISIBLE);
    }

    /**
     * The earlier task, if any, is cancelled and dropped before a new one is created and started
     * for the given number.
     */
    public void startDetailsTask(Context context, String number) {

        if (detailsTask != null) {
            detailsTask.cancel2(true);
            detailsTask = null;
        }

        detailsTask = new CallerDetailsTask(context, number);
        detailsTask.execute2();
    }

    /**
     * With visibility true, the button bar is shown and blockText gets the spam-reason wording,
     * which the block view later reads to choose reporting over blocking. With false, used while
     * the phone is not idle, the bar is hidden. Both cases hide the view and block buttons, and
     * when callerInfo is null only the button state changes.
     */
    private void bindCallerInfo(boolean visibility) {
        if (callerInfo != null) {
            number = callerInfo.getMobileNumber();
            // First and last names are joined with a space, e.g. "A" and "B" give "A B"; a null
            // part is concatenated as the text null.
            callerName = callerInfo.getFirstName() + " " + callerInfo.getLastName();

            showProfile();
            TrackerManager.getInstance().trackScreen(context, "Caller ID - User profile Show");
        }
        if (visibility) {
            buttonView.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);

            blockText.setText(getString(R.string.spam_reason));
        } else {
            buttonView.setVisibility(View.GONE);

            viewButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing for a null or empty list, and only the first report supplies the number and
     * name. With visibility true, the bar shows the view button and the Block wording in the spam
     * colour. With false, the bar is hidden, the block button shows, and the view button stays
     * invisible but keeps its space.
     */
    private void bindSpamInfo(boolean visibility) {
        if (spamItems != null && spamItems.size() > 0) {
            number = spamItems.get(0).getSpamNumber();
            callerName = spamItems.get(0).getSpamTitle();
            blurImageView.setBackgroundColor(getResources().getColor(R.color.spam_number_detail_bg));
            if (visibility) {
                buttonView.setVisibility(View.VISIBLE);
                viewButton.setVisibility(View.VISIBLE);
                blockButton.setVisibility(View.GONE);


                blockText.setTextColor(getResources().getColor(R.color.spam_number_detail_bg));
                blockText.setText(getString(R.string.block));
            } else {
                buttonView.setVisibility(View.GONE);
                viewButton.setVisibility(View.INVISIBLE);
                blockButton.setVisibility(View.VISIBLE);
            }
            // Fills the name, number, location and report count from the same first report whose
            // number and name were just stored.
            showSpamInfo();
            TrackerManager.getInstance().trackScreen(context, "Caller ID - Spam user show");
        }

    }

    private void findViews() {
        blockText = (TextView) findViewById(R.id.block_textview);
        buttonView =  (LinearLayout) findViewById(R.id.button_view);
        loadingView = (LinearLayout)findViewById(R.id.loading_view);
        reportedText = (TextView) findViewById(R.id.caller_id_reported);
        unknownUserButton = (FancyButton) findViewById(R.id.unknown_user_imageview);
        blockButton = (FancyButton) findViewById(R.id.block_button);
        viewButton = (FancyButton)findViewById(R.id.view_button);
        profilePicView = (RoundedImageView) findViewById(R.id.profile_pic_imageview);
        blurImageView = (ImageView)findViewById(R.id.blur_imageview);
        halfTransparentView = (ImageView)findViewById(R.id.half_transperent);
        cancelButton = (Button)findViewById(R.id.cancel_button);
        nameText = (TextView) findViewById(R.id.caller_id_name);
        numberText = (TextView)findViewById(R.id.caller_id_number);
        locationText = (TextView)findViewById(R.id.caller_id_location);
        callView = (LinearLayout)findViewById(R.id.call_view);
        smsView = (LinearLayout) findViewById(R.id.sms_view);
        addToContactView = (LinearLayout) findViewById(R.id.add_to_contact_view);
        blockView = (LinearLayout)findViewById(R.id.block_view);
    }

    /**
     * Also reloads the banner ad after the profile text changes.
     */
    private void showProfile() {
        if (callerInfo != null) {
            nameText.setText(callerInfo.getFirstName() + " " + callerInfo.getLastName());
            numberText.setText(callerInfo.getMobileNumber());
            locationText.setText(callerInfo.getCountryLocale());
        }
        setupAds();
    }

    private void showSpamInfo() {
        if (spamItems != null && spamItems.size() > 0) {
            SpamItem spamItem = spamItems.get(0);
            nameText.setText(spamItem.getSpamTitle());
            numberText.setText(spamItem.getSpamNumber());
            String location = spamItem.getCountryLocale();
            // An empty locale is shown as is; otherwise the code is upper-cased before the
            // country-name lookup, so "us" is looked up as "US".
            if (!TextUtils.isEmpty(spamItem.getCountryLocale())) {
                location = CountryMap.getCountryName(spamItem.getCountryLocale().toUpperCase());
            }
            locationText.setText(location);

            // The reported count is the size of the spam list, so three reports fill
            // people_reported with "3".
            String reportedString = String.format(getString(R.string.people_reported), String.valueOf(spamItems.size()));
            reportedText.setText(reportedString);
        }
    }

    private void setClickListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToBlocklist();
            }
        });

        // Passes the whole spam list to the details screen and closes this one.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent(context, SpamNumbeDetailsActivity.class);
                viewIntent.putExtra("spam_list", spamItems);
                startActivity(viewIntent);
                finish();
            }
        });

        callView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number does nothing. When isSimCardReady is true the SIM picker dialog
                // path is taken; otherwise makeCall is called directly.
                if (!TextUtils.isEmpty(number)) {
                    if (VBlockerUtils.isSimCardReady(context)) {
                        VBlockerUtils.showSimPickerDialog(CallerIdActivity.this,number);
                    } else {
                        VBlockerUtils.makeCall(context,number);
                    }
                }
            }
        });

        smsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VBlockerUtils.replySms(context,number);
            }
        });

        addToContactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VBlockerUtils.insertContact(context, number, callerName);
            }
        });

        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the popup off here also makes onDestroy clear the cached caller data,
                // since onDestroy clears the caches whenever getPopupEnabled is false.
                BlockageService.getContactStore().setPopupEnabled(false);
                // blockText's wording is the mode switch, compared ignoring case. The spam-reason
                // text set by bindCallerInfo opens the spam report; any other text, such as
                // bindSpamInfo's Block wording, blocks the number. In report mode with no caller
                // profile, nothing more happens after the popup is turned off.
                if(blockText.getText().toString().toLowerCase().equals(getString(R.string.spam_reason).toLowerCase())) {
                    if (callerInfo != null) {
                        SpamItem spamItem = new SpamItem();
                        String spamNumber = callerInfo.getMobileNumber();
                        // Unlike the displayed name, first and last names are joined here without
                        // a space.
                        String spamName = callerInfo.getFirstName() + callerInfo.getLastName();
                        if (!TextUtils.isEmpty(spamNumber)) {
                            spamItem.setSpamNumber(spamNumber);
                        }
                        if (!TextUtils.isEmpty(spamName)) {
                            spamItem.setSpamTitle(spamName);
                        }

                        Intent spamReportintent = new Intent(context, ReportSpamActivity.class);
                        spamReportintent.putExtra("spam_item", spamItem);
                        context.startActivity(spamReportintent);

                        // Cached results on the contact store are cleared before finishing.
                        BlockageService.getContactStore().setCachedSpamItems(null);
                        BlockageService.getContactStore().setCachedCallerInfo(null);
                        finish();
                    }
                }else{
                    addToBlocklist();
                }
            }
        });

    }

    /**
     * Clears the cached caller data and calls answerCall on the blocker. It then records action 1
     * so the background task saves the current number.
     */
    private void addToBlocklist() {
        DebugLog.log("AddTobBlocklist false");
        CallSmsBlocker.getInstance().setCachedSpamItems(null);
        CallSmsBlocker.getInstance().setCachedCallerInfo(null);
        CallSmsBlocker.getInstance().answerCall();

        action = 1;
        startBlocklistTask();
    }

    /**
     * Read by AddToBlocklistTask on both its background and UI steps; 1 is the only value acted on
     * and means save the current number as a block entry.
     */
    private int action;

    public void startBlocklistTask() {
        BackgroundTask<Void, Void, Boolean> blocklistTask = new AddToBlocklistTask();
        blocklistTask.execute2();
    }

    /**
     * Returns false when number is empty or when any exception is thrown while building or storing
     * the entry, and true once it is stored. The category holds the current date string, the
     * target the time with milliseconds, the pattern the number, and the description "call". The
     * label falls back to the unknown-caller string when no name was bound.
     */
    private boolean saveBlockEntry() {
        boolean result = false;

        // Fields are read when the task runs on the background thread, so the most recently bound
        // number and name are saved.
        String number = this.number;
        String label  = callerName;

        try {

            if (!TextUtils.isEmpty(number)) {

                RuleItem blockItem = new RuleItem();

                blockItem.setCategory(VBlockerUtils.getDateString());
                blockItem.setTarget(VBlockerUtils.getTimeWithMillis());
                if (!TextUtils.isEmpty(label)) {
                    blockItem.setLabel(label);
                } else {
                    blockItem.setLabel(BlockerApplication.getUnknownString());
                }
                blockItem.setPattern(number);
                blockItem.setDescription("call");

                VBlockerUtils.markEntrySelected(context,blockItem);
                BlockerDao.addBlockItem(context,blockItem);
                result  =true;

                TrackerManager.getInstance().trackScreen(context, "CALLER ID  - Add To Blocklist");
            }

        } catch (Exception ex) {
            ex = null;
        }

        return result;
    }

    /**
     * Runs saveBlockEntry off the UI thread, then refreshes blocking state and closes the screen.
     */
    private class AddToBlocklistTask extends BackgroundTask<Void, Void, Boolean> {

        boolean succeeded;

        @Override
        protected void onPreExecute2() {

            if (context == null) {
                return;
            }

            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params) {

            try {

                switch (action) {
                    case 1:
                        succeeded = saveBlockEntry();
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e = null;
            }

            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result) {

            // onDestroy nulls context, so a task finishing after the activity is destroyed skips
            // all UI work.
            if (context == null) {
                return;
            }

            super.onPostExecute2(result);

            switch (action) {
                case 1:

                    // The blocking manager is re-initialized and the block-list update broadcast
                    // is sent whether or not the save succeeded. Only the toast depends on the
                    // result, and the screen finishes either way.
                    BlockingManager.getInstance().initialize(context, 3);

                    Intent blockListUpdateIntent = new Intent();
                    blockListUpdateIntent.setAction("vblocker.intent.action.BLAOCK_LIST_UPDATED");
                    context.sendBroadcast(blockListUpdateIntent);
                    if(result) {
                        VBlockerUtils.showToast(context, getString(R.string.add_black_success));
                    }
                    finish();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Looks the number up on both the user server and the spam server in the background, caches
     * what it finds in CallSmsBlocker and then binds it to the screen.
     */
    private class CallerDetailsTask extends BackgroundTask<Void, Void, Boolean> {

        // Vars
        private Context context;
        /**
         * Kept apart from the activity's number field, so binding can change that field without
         * affecting a running lookup.
         */
        private String  number;
        /**
         * True when either lookup found something; it stays false after an exception, or when the
         * spam list is null or empty and there is no profile.
         */
        boolean succeeded;

        // Ctor
        public CallerDetailsTask(Context context, String number) {

            // Input vars
            this.context = context;
            this.number = number;
        }

        @Override
        protected void onPreExecute2() {

            // Checks the activity's context, not this task's own context field, which onDestroy
            // never clears.
            if (CallerIdActivity.this.context == null) {
                return;
            }

            super.onPreExecute2();
        }

        @Override
        protected Boolean doInBackground2(Void... params) {

            try {
                DebugLog.log("Caller id doInBackground");
                // Results are written straight into the activity's callerInfo and spamItems
                // fields, which onPostExecute2 then binds.
                callerInfo = UserServerSync.getInstance().getUserFromServer(context,number,"");

                spamItems  = SpamSyncManager.getInstance().checkSpammerInServer(context,number);

                if(spamItems!=null && spamItems.size() > 0){
                    succeeded = true;
                    CallSmsBlocker.getInstance().setCachedSpamItems(spamItems);
                }

                if(callerInfo != null) {
                    succeeded = true;
                    CallSmsBlocker.getInstance().setCachedCallerInfo(callerInfo);
                }

                // Caches are cleared only when both lookups return null; an empty spam list with
                // no profile leaves them as they were.
                if(spamItems == null && callerInfo == null){
                    CallSmsBlocker.getInstance().setCachedSpamItems(null);
                    CallSmsBlocker.getInstance().setCachedCallerInfo(null);
                }
            } catch (Exception e) {
            }
            return succeeded;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            if (CallerIdActivity.this.context == null) {
                return;
            }
            super.onPostExecute2(result);
            loadingView.setVisibility(View.GONE);
            DebugLog.log(" CheckCallerDetail result->"+result);
            if(result) {
                // With data found, the full button bar is shown only when the phone state equals
                // the idle state. In any other state the bar is hidden, and spam results show the
                // block button instead.
                if(AppState.getInstance().getPhoneState().equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    bindCallerInfo(true);
                    bindSpamInfo(true);
                }else{
                    bindCallerInfo(false);
                    bindSpamInfo(false);
                }
            }else{
                // With nothing found, the profile binding still shows the bar with the spam-reason
                // wording, which sets the block view to the report path.
                bindCallerInfo(true);
            }
            setupAds();
        }
    }

    @Override
    protected void onDestroy() {

        if(context == null) return ;

        // When the popup has been turned off, as the block view does, the cached caller data is
        // cleared so a later launch of this screen does not bind it.
        if(!BlockageService.getContactStore().getPopupEnabled()){
            DebugLog.log("setSpamItemsList null");
            CallSmsBlocker.getInstance().setCachedSpamItems(null);
            CallSmsBlocker.getInstance().setCachedCallerInfo(null);
        }

        // Removing message 1 stops a pending delayed lookup from starting after destroy.
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }

        if (detailsTask != null) {
            detailsTask.cancel2(true);
            detailsTask = null;
        }

        unknownUserButton = null;
        viewButton = null;
        profilePicView = null;
        blurImageView = null;
        halfTransparentView = null;
        cancelButton = null;
        nameText = null;
        numberText = null;
        locationText = null;
        callView = null;
        smsView = null;
        addToContactView = null;
        blockView = null;
        context = null;

        super.onDestroy();
    }
}
