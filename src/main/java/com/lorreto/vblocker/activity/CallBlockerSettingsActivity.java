/*
 * Lets the user view and change call-blocking options: each option is read from PreferenceStore
 * into a boolean field, drawn as a checkbox image, flipped by a tap and written back by
 * saveSettings when the user goes back. Loading waits on a PasswordActivity result when premium
 * package 1 is bought and a settings password is on and set. Taps reach viewClickHandler, which
 * calls toggle methods that flip a field and redraw it through a matching update method. The
 * master switch is stored at once and greys out the option groups; saveSettings ends by reloading
 * CallSmsBlocker.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.lib.ExpandCollapseAnimator;
import com.lorreto.vblocker.lib.Switch;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * Each checkbox image only reflects its boolean field, and saveSettings stores the field, not the
 * image. A change that sets an image without also setting the field would be lost when the screen
 * is left.
 */
public class CallBlockerSettingsActivity extends Activity {

    /**
     * Master switch state; unlike the other options it is written to PreferenceStore the moment it
     * changes, in viewClickHandler.
     */
    private boolean callBlockerEnabled;
    /**
     * Value of callBlockerEnabled as loaded; saveSettings compares against it so the service-on
     * broadcast is sent only when the switch went from off to on during this visit.
     */
    private boolean previousCallBlockerEnabled;
    /**
     * Backed by the BlockPrivateNumberCall preference, while blockListedNumbers is backed by
     * BlockPrivateNumber; loadPreferences and saveSettings must keep these two pairs matched.
     */
    private boolean blockPrivateCalls;
    private boolean blockSeriesCalls;
    private boolean internationCallBlocking;
    private boolean blockUnknownNumbers;
    private boolean blockAllNumbers;
    private boolean blockListedNumbers;
    /**
     * Drives the auto-response checkbox and is loaded with isAutoReplyCallSet and stored with
     * setIsAutoReplyCallSet.
     */
    private boolean batterySmsBlockingFlag;
    private boolean batterySmsBlocking;
    private boolean batteryCallBlocking;
    private boolean voicemailBlocking;
    private boolean callerPopup;
    private boolean popupAllCalls;
    private boolean popupAllUnknown;
    private boolean outgoingCallPopup;
    private ActionBrodcastListener actionReceiver;
    /**
     * Per-group arrow flags; each flips on every header tap and only decides which way the arrow
     * rotates, not whether the group is shown.
     */
    private boolean batteryExpanded;
    private boolean voicemailExpanded;
    private boolean callerExpanded;
    private boolean outgoingCallExpanded;
    private boolean internationCallExpanded;
    /**
     * Zero selects a fixed 300 ms arrow rotation; any other value makes animateSwitcher use
     * expandDurationMs or collapseDurationMs.
     */
    private int animationMode;
    private int collapseDurationMs;
    private int expandDurationMs;
    /**
     * Set in onCreate and cleared in onDestroy; the posted loader and refreshSwitchState test it
     * for null to skip touching views once the activity is torn down.
     */
    private Context context;
    private int selectedBlockMode;
    /**
     * At most one of each dialog is kept; showing a new one dismisses the previous, and onDestroy
     * dismisses both.
     */
    private Dialog translucentDialog;
    private Dialog autoReplyDialog;
    private RelativeLayout rootView;
    private RelativeLayout titleBarView;
    private Switch callBlockerSwitch;
    private ImageView outgoingCallCheckbox;
    private LinearLayout callExpandableLayout;
    private ImageView internationCallLockIcon;
    private ImageView autoResponseCallLockIcon;
    private ImageView blockUnknownCheckbox;
    private ImageView internationCallCheckbox;
    private ImageView blockAllNumbersCheckbox;
    private ImageView blockNumberCheckbox;
    private ImageView autoResponseCallCheckbox;
    private ImageView batterySmsCheckbox;
    private TextView autoResponseCallSubView;
    private ImageView batteryCallCheckbox;
    private ImageView voicemailCheckbox;
    private ImageView callerPopupCheckbox;
    private ImageView popupAllCallsCheckbox;
    private ImageView popupAllUnknownCheckbox;
    private RelativeLayout internationCallHeaderLayout;
    private RelativeLayout batteryHeaderLayout;
    private RelativeLayout voicemailLayout;
    private RelativeLayout ringtoneIssueHeaderLayout;
    private TextView ringtoneIssueHeadingView;
    private ImageView blockPrivateNumberCheckbox;
    private ImageView blockSeriesCallCheckbox;
    private TextView batteryChooseValueView;
    private TextView internationCallValueView;

    /**
     * Views and the receiver are set up in every case, but options are only loaded once the
     * password check passes. Request code 709 ties the PasswordActivity result back to
     * onActivityResult, which loads the settings on RESULT_OK and finishes the activity otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_blocker_settings_layout);
        context = this;
        // Must run before any update or setSettingsEnabled call, since those write to the cached
        // view fields.
        bindViews();
        // Registered before loading so theme and purchase broadcasts are caught even while the
        // password screen is in front.
        registerActionReceiver();
        // Without premium package 1 the password screen is skipped, even if a password is stored.
        if (PreferenceStore.isPremium1Purchased(context)) {
            // Ask for the settings password before showing the screen
            if (PreferenceStore.isSettingsPasswordOn(context) && PreferenceStore.isPasswordSet(context)) {
                Intent intent = new Intent(context, PasswordActivity.class);
                intent.putExtra("type", 4);
                // The extra "type" with value 4 is passed to PasswordActivity as given; 709 is the
                // request code matched in onActivityResult.
                startActivityForResult(intent, 709);
            } else {
                loadSettings();
            }
        } else {
            loadSettings();
        }
    }

    /**
     * Single entry point for filling the screen, used from onCreate and again after a successful
     * password result.
     */
    private void loadSettings() {
        loadSettingsAsync();
    }

    /**
     * The thread only posts the work back to the UI thread, because every step touches views. The
     * net effect is that filling the screen runs after the current UI message, such as onCreate,
     * has returned.
     */
    private void loadSettingsAsync() {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The activity may be destroyed before the posted work runs; onDestroy
                        // clears context, so this check keeps the steps from touching released
                        // views.
                        if (context != null) {
                            loadBottomAds();
                            applyTheme();
                            // Listeners for the switch and the group headers are attached only at
                            // this point, after any password check has passed.
                            bindSwitchClickListener();
                            loadPreferences();
                            bindExpandableHeaders();
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * Looks up and caches every view that the update and enable methods change; the view ids come
     * from call_blocker_settings_layout.
     */
    private void bindViews() {
        autoResponseCallSubView = (TextView) findViewById(R.id.auto_response_call_sub_textview);
        batteryChooseValueView = (TextView) findViewById(R.id.battery_choose_value_textview);
        internationCallValueView = (TextView) findViewById(R.id.internation_call_value_textview);
        ringtoneIssueHeadingView = (TextView) findViewById(R.id.ringtone_issue_heading_textview);
        blockPrivateNumberCheckbox = (ImageView) findViewById(R.id.block_private_number_cb_imageview);
        blockSeriesCallCheckbox = (ImageView) findViewById(R.id.block_series_call_cb_imageview);
        popupAllUnknownCheckbox = (ImageView) findViewById(R.id.window_popup_all_unknown_enabled_cb_imageview);
        popupAllCallsCheckbox = (ImageView) findViewById(R.id.window_popup_all_call_enabled_cb_imageview);
        callerPopupCheckbox = (ImageView) findViewById(R.id.window_popup_enabled_cb_imageview);
        voicemailCheckbox = (ImageView) findViewById(R.id.voicemail_cb_imageview);
        batteryCallCheckbox = (ImageView) findViewById(R.id.battery_block_allnumber_cb_imageview);
        batterySmsCheckbox = (ImageView) findViewById(R.id.battery_block_allsms_cb_imageview);
        autoResponseCallCheckbox = (ImageView) findViewById(R.id.auto_response_call_cb_imageview);
        blockNumberCheckbox = (ImageView) findViewById(R.id.block_number_cb_imageview);
        blockAllNumbersCheckbox = (ImageView) findViewById(R.id.block_allnumber_cb_imageview);
        internationCallCheckbox = (ImageView) findViewById(R.id.internation_call_cb_imageview);
        blockUnknownCheckbox = (ImageView) findViewById(R.id.block_unknown_cb_imageview);
        callBlockerSwitch = (Switch) findViewById(R.id.call_blocker_switchview);
        callExpandableLayout = (LinearLayout) findViewById(R.id.call_expandable_layout);
        internationCallHeaderLayout = (RelativeLayout) findViewById(R.id.internation_call_header_layout);
        batteryHeaderLayout = (RelativeLayout) findViewById(R.id.battery_header_layout);
        voicemailLayout = (RelativeLayout) findViewById(R.id.voicemail_layout);
        ringtoneIssueHeaderLayout = (RelativeLayout) findViewById(R.id.ringtone_issue_header_layout);
        internationCallLockIcon = (ImageView) findViewById(R.id.internation_call_lock_icon_imageview);
        autoResponseCallLockIcon = (ImageView) findViewById(R.id.auto_response_call_lock_imageview);
        outgoingCallCheckbox = (ImageView) findViewById(R.id.outgoing_call_enabled_cb_imageview);
    }

    /**
     * Forwards switch taps to viewClickHandler, where the switch id shares a branch with its
     * parent row.
     */
    private void bindSwitchClickListener() {
        callBlockerSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewClickHandler(v);
            }
        });

    }

    /**
     * Copies each stored option into its field, records the master switch's starting value, and
     * redraws every checkbox from the fields. Each update call also logs a tracker event, so
     * opening the screen reports the current state of every option.
     */
    private void loadPreferences() {
        callBlockerEnabled = PreferenceStore.isCallBlockingOn(context);
        previousCallBlockerEnabled = callBlockerEnabled;
        blockPrivateCalls = PreferenceStore.isBlockPrivateNumberCall(context);
        blockSeriesCalls = PreferenceStore.isBlockSeriesCall(context);
        internationCallBlocking = PreferenceStore.isInternationBlocking(context);
        blockUnknownNumbers = PreferenceStore.isBlockUnknownNumber(context);
        blockAllNumbers = PreferenceStore.isBlockAllNumber(context);
        // The listed-number option reads the BlockPrivateNumber preference; the private-call
        // option above reads BlockPrivateNumberCall.
        blockListedNumbers = PreferenceStore.isBlockPrivateNumber(context);
        batterySmsBlockingFlag = PreferenceStore.isAutoReplyCallSet(context);
        batterySmsBlocking = PreferenceStore.isBatterySms(context);
        batteryCallBlocking = PreferenceStore.isBatteryCall(context);
        voicemailBlocking = PreferenceStore.isVoicemail(context);
        callerPopup = PreferenceStore.isWindowPopupEnabled(context);
        outgoingCallPopup = PreferenceStore.isOutCallWindow(context);
        popupAllCalls = PreferenceStore.isPopupAllCall(context);
        popupAllUnknown = PreferenceStore.isPopupAllUnknown(context);
        // The app name fills the placeholder in the ringtone hint string.
        String ringtoneIssueText = String.format(getString(R.string.ringtone_issue_msg),
                getString(R.string.app_name));
        ringtoneIssueHeadingView.setText(ringtoneIssueText);
        // Applies the master switch value to the switch view and enables or greys out the option
        // groups to match.
        refreshSwitchState();

        updateAutoResponseText();
        updateBlockAllNumbersCheckbox();
        updateBlockListedNumbersCheckbox();
        updateBlockUnknownNumbersCheckbox();
        updateSubtitles();
        updateAutoResponseCheckbox();
        updateBatteryCallCheckbox();
        updateBatterySmsCheckbox();
        updateCallerPopupCheckbox();
        updateVoicemailCheckbox();
        updateInternationalBlockingCheckbox();
        updateBlockPrivateNumbersCheckbox();
        // The popup-all updates call syncCallerPopup, so if both popup modes load as off, the
        // caller popup is forced off and saved here even though updateCallerPopupCheckbox drew it
        // a moment earlier.
        updatePopupAllCallsCheckbox();
        updatePopupAllUnknownCheckbox();
        updateBlockSeriesCallsCheckbox();
        updateOutgoingCallPopupCheckbox();
    }

    /**
     * The receiver is tied to this activity and released in onDestroy through
     * unregisterActionReceiver; ActionBrodcastListener decides what each action does.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
        filter.addAction("vblocker.intent.action.SCHEDULE_ENABLED");
        filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
        filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
        filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
        filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
        registerReceiver(actionReceiver, filter);
    }

    private void unregisterActionReceiver() {
        // Nulling the field after unregistering keeps a second call from unregistering the same
        // receiver again, which Android rejects with an exception.
        if (actionReceiver != null) {
            context.unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    /**
     * Places a banner ad in the bottom view through VBlockerUtils; it also runs when an ad-removal
     * or premium 1 purchase is broadcast, leaving whether an ad appears to VBlockerUtils.
     */
    private void loadBottomAds() {
        RelativeLayout mBottomLinearLayout = (RelativeLayout) findViewById(R.id.bottom_ads_view);
        VBlockerUtils.loadBannerAd(context, mBottomLinearLayout, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Refreshes the lock icons on every resume, so returning from a purchase screen shows the
     * unlocked state without reloading the settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLockIcons();
    }

    /**
     * Fills the battery threshold and country subtitles. A stored battery value of 20 is formatted
     * into the below_battery string and then a "%" sign is appended.
     */
    private void updateSubtitles() {
        batteryChooseValueView.setText(String.format(getString(R.string.below_battery),
                PreferenceStore.getBatteryPercentage(context)) + "%");
        // An empty name or the literal text "null" shows nothing. Stored names are joined with '#'
        // and shown with commas, so "A#B" becomes "A,B".
        if (!TextUtils.isEmpty(PreferenceStore.getCountryName(context))
                && !PreferenceStore.getCountryName(context).equalsIgnoreCase("null")) {
            internationCallValueView.setText(PreferenceStore.getCountryName(context).replace("#", ","));
        } else {
            internationCallValueView.setText("");
        }
    }

    /**
     * Only switches icons to the unlocked image; nothing here sets them back to locked.
     */
    private void updateLockIcons() {
        if (PreferenceStore.isPremium1Purchased(context)) {
            autoResponseCallLockIcon.setBackgroundResource(R.drawable.ic_lock_open);
        }
        if (PreferenceStore.isPremium3Purchased(context)) {
            internationCallLockIcon.setBackgroundResource(R.drawable.ic_lock_open);
        }
    }

    /**
     * Enables or greys out the option groups to follow the master switch. Only the direct children
     * of callExpandableLayout are toggled, since View.setEnabled does not pass down to deeper
     * descendants. When off, the groups get the half-transparent background; when on, the headers
     * get the subheader colour and the group list a transparent one.
     */
    private void setSettingsEnabled(boolean enabled) {
        if (enabled) {
            for (int i = 0; i < callExpandableLayout.getChildCount(); i++) {
                callExpandableLayout.getChildAt(i).setEnabled(true);
            }
            callExpandableLayout.setEnabled(enabled);
            callExpandableLayout.setBackgroundResource(R.color.transparent);
            internationCallHeaderLayout.setEnabled(enabled);
            internationCallCheckbox.setEnabled(enabled);
            internationCallHeaderLayout.setBackgroundResource(R.color.settings_subheader_text_color);
            batteryHeaderLayout.setEnabled(enabled);
            batteryHeaderLayout.setBackgroundResource(R.color.settings_subheader_text_color);
            voicemailLayout.setEnabled(enabled);
            voicemailLayout.setBackgroundResource(R.color.settings_subheader_text_color);
            ringtoneIssueHeaderLayout.setEnabled(enabled);
            ringtoneIssueHeaderLayout.setBackgroundResource(R.color.settings_subheader_text_color);
            autoResponseCallCheckbox.setEnabled(enabled);
        } else {
            callExpandableLayout.setEnabled(enabled);
            for (int i = 0; i < callExpandableLayout.getChildCount(); i++) {
                callExpandableLayout.getChildAt(i).setEnabled(false);
            }
            autoResponseCallCheckbox.setEnabled(enabled);
            callExpandableLayout.setBackgroundResource(R.color.half_transperent);
            internationCallHeaderLayout.setEnabled(enabled);
            internationCallHeaderLayout.setBackgroundResource(R.color.half_transperent);
            internationCallCheckbox.setEnabled(enabled);
            batteryHeaderLayout.setEnabled(enabled);
            batteryHeaderLayout.setBackgroundResource(R.color.half_transperent);
            voicemailLayout.setEnabled(enabled);
            voicemailLayout.setBackgroundResource(R.color.half_transperent);
            ringtoneIssueHeaderLayout.setEnabled(enabled);
            ringtoneIssueHeaderLayout.setBackgroundResource(R.color.half_transperent);
        }
    }

    /**
     * Click dispatcher for the rows and checkboxes, keyed on view id. Most branches flip a field
     * through a toggle method and bounce the checkbox; premium-only options open the purchase
     * screen when not bought, and rows that need a value open a chooser whose result returns
     * through onActivityResult.
     */
    public void viewClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                // Settings are saved before finishing, as in onBackPressed, because toggles only
                // change fields until then.
                saveSettings();
                finish();
                break;

            case R.id.call_blocker_parent_layout:
            case R.id.call_blocker_switchview:
                // The switch is flipped by hand, read back into the field and stored straight
                // away, so the master switch survives even if the screen is left without
                // saveSettings.
                if (callBlockerSwitch.isChecked()) {
                    callBlockerSwitch.setChecked(false);
                } else {
                    callBlockerSwitch.setChecked(true);
                }
                callBlockerEnabled = callBlockerSwitch.isChecked();
                PreferenceStore.setCallBlockingOn(context, callBlockerSwitch.isChecked());
                // Greys out or re-enables the groups at once to match the new switch value.
                refreshSwitchState();
                break;

            case R.id.block_number_layout:
                toggleBlockListedNumbers();
                playHighlightAnimation(R.id.block_number_cb_imageview);
                selectedBlockMode = 1;
                break;

            case R.id.block_unknown_layout:
                toggleBlockUnknownNumbers();
                playHighlightAnimation(R.id.block_unknown_cb_imageview);
                selectedBlockMode = 2;
                break;

            case R.id.block_allnumber_layout:
                toggleBlockAllNumbers();
                playHighlightAnimation(R.id.block_allnumber_cb_imageview);
                selectedBlockMode = 3;
                break;

            case R.id.block_private_number_layout:
                toggleBlockPrivateNumbers();
                playHighlightAnimation(R.id.block_private_number_cb_imageview);
                break;

            case R.id.block_series_call_layout:
                toggleBlockSeriesCalls();
                playHighlightAnimation(R.id.block_series_call_cb_imageview);
                break;

            // All three views open the auto-reply text dialog in call mode; the checkbox beside
            // them is handled by its own case below.
            case R.id.auto_response_call_layout:
            case R.id.auto_response_call_textview:
            case R.id.auto_response_call_sub_textview:
                showAutoReplyDialog(getString(R.string.auto_response_call),
                        getString(R.string.auto_response_call_desc),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        false, true);
                break;

            case R.id.auto_response_call_cb_imageview:
                // Toggling auto response needs premium package 1; otherwise the premium screen
                // opens instead of changing anything.
                if (PreferenceStore.isPremium1Purchased(context)) {
                    toggleAutoResponse();
                    playHighlightAnimation(R.id.auto_response_call_cb_imageview);
                } else {
                    VBlockerUtils.openPremium(context);
                }
                break;

            case R.id.internation_call_cb_imageview:
                if (PreferenceStore.isPremium3Purchased(context)) {
                    // With no saved country code, the tap first opens the country chooser under
                    // request 706; its result turns blocking on or off, so no toggle happens here.
                    if (TextUtils.isEmpty(PreferenceStore
                            .getCountryCode(context))) {
                        Intent intent = new Intent(context, ChooseCountryCodeActivity.class);
                        intent.putExtra("international_call", true);
                        startActivityForResult(intent, 706);
                    } else {
                        toggleInternationalBlocking();
                        playHighlightAnimation(R.id.internation_call_cb_imageview);
                    }
                } else {
                    // The flag passed with the premium screen is handed over as given; the
                    // checkbox stays unchanged.
                    VBlockerUtils.openPremiumWithFlag(context, "international_scroll");
                }
                break;

            // For premium 3 users the row always opens the chooser, even when a country is already
            // set, so the list can be changed.
            case R.id.internation_call_layout:
                if (PreferenceStore.isPremium3Purchased(context)) {
                    Intent intent = new Intent(context,
                            ChooseCountryCodeActivity.class);
                    intent.putExtra("international_call", true);
                    startActivityForResult(intent, 706);
                } else {
                    VBlockerUtils.openPremiumWithFlag(context, "international_scroll");
                }
                break;

            case R.id.battery_choose_layout:
                // The battery threshold is picked in another activity and read back from
                // PreferenceStore when request 705 returns.
                Intent intent = new Intent(context, ChooseBatteryPercentageActivity.class);
                startActivityForResult(intent, 705);
                break;

            case R.id.battery_block_allsms_layout:
                toggleBatterySmsBlocking();
                playHighlightAnimation(R.id.battery_block_allsms_cb_imageview);
                break;

            case R.id.battery_block_allnumber_layout:
                toggleBatteryCallBlocking();
                playHighlightAnimation(R.id.battery_block_allnumber_cb_imageview);
                break;

            case R.id.window_popup_enabled_layout:
                toggleCallerPopup();
                playHighlightAnimation(R.id.window_popup_enabled_cb_imageview);
                break;

            case R.id.window_popup_all_call_enabled_layout:
                togglePopupAllCalls();
                playHighlightAnimation(R.id.window_popup_all_call_enabled_cb_imageview);
                break;

            case R.id.window_popup_all_unknown_enabled_layout:
                togglePopupAllUnknown();
                playHighlightAnimation(R.id.window_popup_all_unknown_enabled_cb_imageview);
                break;

            case R.id.outgoing_call_enabled_layout:
                toggleOutgoingCallPopup();
                playHighlightAnimation(R.id.outgoing_call_enabled_cb_imageview);
                break;

            case R.id.voicemail_view:
            case R.id.voicemail_cb_imageview:
                // Turning voicemail blocking off is immediate, but turning it on goes through a
                // confirmation dialog whose OK button does the toggle.
                if (voicemailBlocking) {
                    toggleVoicemailBlocking();
                    playHighlightAnimation(R.id.voicemail_cb_imageview);
                } else {
                    showConfirmDialog(getString(R.string.confirmation),
                            getString(R.string.voicemail_msg),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            false);
                }
                break;

            case R.id.ringtone_issue_header_layout:
                // Opens the ringer mode chooser without waiting for a result.
                startActivity(new Intent(context,
                        ChooseRingermodeActivity.class));
                break;
        }
    }

    /**
     * An empty stored reply falls back to the default description text.
     */
    private void updateAutoResponseText() {
        String autoResponseText = PreferenceStore.getAutoReplyCall(context);
        if (!TextUtils.isEmpty(autoResponseText)) {
            autoResponseCallSubView.setText(autoResponseText);
        } else {
            autoResponseCallSubView.setText(context.getString(R.string.auto_response_call_desc));
        }
    }

    /**
     * Every toggle and update pair has this shape: flip the field, then set the matching checkbox
     * image and log a TRUE or FALSE tracker event. The field, not the image, is what saveSettings
     * stores.
     */
    private void toggleBlockPrivateNumbers() {
        blockPrivateCalls = !blockPrivateCalls;
        updateBlockPrivateNumbersCheckbox();
    }

    private void updateBlockPrivateNumbersCheckbox() {
        if (blockPrivateCalls) {
            blockPrivateNumberCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Private Number Call Blocking TRUE");
        } else {
            blockPrivateNumberCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Private Number Call Blocking FALSE");
        }
    }

    private void toggleBlockSeriesCalls() {
        blockSeriesCalls = !blockSeriesCalls;
        updateBlockSeriesCallsCheckbox();
    }

    private void updateBlockSeriesCallsCheckbox() {
        if (blockSeriesCalls) {
            blockSeriesCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Block series call TRUE");
        } else {
            blockSeriesCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Block series call FALSE");
        }
    }

    private void togglePopupAllUnknown() {
        popupAllUnknown = !popupAllUnknown;
        updatePopupAllUnknownCheckbox();
    }

    /**
     * Besides redrawing, it runs syncCallerPopup, so clearing the last popup mode also clears the
     * caller popup.
     */
    private void updatePopupAllUnknownCheckbox() {
        if (popupAllUnknown) {
            popupAllUnknownCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Popup - All unknown TRUE");
        } else {
            popupAllUnknownCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Popup - All unknown FALSE");
        }
        syncCallerPopup();
    }

    // The caller popup is turned off when neither popup mode is selected
    private void syncCallerPopup() {
        // With popupAllCalls already off, unchecking popupAllUnknown makes both false, so
        // callerPopup becomes false and is saved at once, outside saveSettings. Nothing here turns
        // the caller popup back on.
        if (!popupAllCalls && !popupAllUnknown) {
            callerPopup = false;
            PreferenceStore.setWindowPopupEnabled(context, callerPopup);
            updateCallerPopupCheckbox();
        }
    }

    private void togglePopupAllCalls() {
        popupAllCalls = !popupAllCalls;
        updatePopupAllCallsCheckbox();
    }

    /**
     * Shares the syncCallerPopup step with the unknown-caller popup, so either mode can trigger
     * it.
     */
    private void updatePopupAllCallsCheckbox() {
        if (popupAllCalls) {
            popupAllCallsCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Popup - All call TRUE");
        } else {
            popupAllCallsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Popup - All call FALSE");
        }
        syncCallerPopup();
    }

    /**
     * Outgoing-call popup is independent of the two incoming popup modes and is not touched by
     * syncCallerPopup.
     */
    private void toggleOutgoingCallPopup() {
        outgoingCallPopup = !outgoingCallPopup;
        updateOutgoingCallPopupCheckbox();
    }

    private void updateOutgoingCallPopupCheckbox() {
        if (outgoingCallPopup) {
            outgoingCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Outgoing Call Popup - All call TRUE");
        } else {
            outgoingCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Outgoing Call Popup - All call FALSE");
        }
    }

    /**
     * Only syncCallerPopup forces this off, and only when both popup modes are off after one of
     * them is redrawn.
     */
    private void toggleCallerPopup() {
        callerPopup = !callerPopup;
        updateCallerPopupCheckbox();
    }

    private void updateCallerPopupCheckbox() {
        if (callerPopup) {
            callerPopupCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Caller Pop Up TRUE");
        } else {
            callerPopupCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Caller Pop Up FALSE");
        }
    }

    /**
     * Called directly only when turning voicemail blocking off; turning it on runs through the OK
     * handler in showConfirmDialog.
     */
    private void toggleVoicemailBlocking() {
        voicemailBlocking = !voicemailBlocking;
        updateVoicemailCheckbox();
    }

    private void updateVoicemailCheckbox() {
        if (voicemailBlocking) {
            voicemailCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "VoiceMail Blocking TRUE");
        } else {
            voicemailCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "VoiceMail Blocking FALSE");
        }
    }

    /**
     * Battery call and SMS blocking use the threshold chosen under request 705; this screen only
     * stores the on or off flags.
     */
    private void toggleBatteryCallBlocking() {
        batteryCallBlocking = !batteryCallBlocking;
        updateBatteryCallCheckbox();
    }

    private void updateBatteryCallCheckbox() {
        if (batteryCallBlocking) {
            batteryCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Battery Call Blocking TRUE");
        } else {
            batteryCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Battery Call Blocking FALSE");
        }
    }

    private void toggleBatterySmsBlocking() {
        batterySmsBlocking = !batterySmsBlocking;
        updateBatterySmsCheckbox();
    }

    private void updateBatterySmsCheckbox() {
        if (batterySmsBlocking) {
            batterySmsCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Battery SMS Blocking TRUE");
        } else {
            batterySmsCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Battery SMS Blocking FALSE");
        }
    }

    /**
     * Flips the field stored as the auto-reply-call flag; unlike the other update methods, its
     * redraw logs no tracker event.
     */
    private void toggleAutoResponse() {
        batterySmsBlockingFlag = !batterySmsBlockingFlag;
        updateAutoResponseCheckbox();
    }

    private void updateAutoResponseCheckbox() {
        if (batterySmsBlockingFlag) {
            autoResponseCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
        } else {
            autoResponseCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
        }
    }

    /**
     * Listed-number blocking; the field is saved through setBlockPrivateNumber.
     */
    private void toggleBlockListedNumbers() {
        blockListedNumbers = !blockListedNumbers;
        updateBlockListedNumbersCheckbox();
    }

    private void updateBlockListedNumbersCheckbox() {
        if (blockListedNumbers) {
            blockNumberCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block Listed Number TRUE");
        } else {
            blockNumberCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block Listed Number FALSE");
        }
    }

    private void toggleBlockAllNumbers() {
        blockAllNumbers = !blockAllNumbers;
        updateBlockAllNumbersCheckbox();
    }

    private void updateBlockAllNumbersCheckbox() {
        if (blockAllNumbers) {
            blockAllNumbersCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block All Number TRUE");
        } else {
            blockAllNumbersCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block All Number FALSE");
        }
    }

    private void toggleBlockUnknownNumbers() {
        blockUnknownNumbers = !blockUnknownNumbers;
        updateBlockUnknownNumbersCheckbox();
    }

    private void updateBlockUnknownNumbersCheckbox() {
        if (blockUnknownNumbers) {
            blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block Unknown Number TRUE");
        } else {
            blockUnknownCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "Call Settings - Block Unknown Number FALSE");
        }
    }

    private void toggleInternationalBlocking() {
        internationCallBlocking = !internationCallBlocking;
        updateInternationalBlockingCheckbox();
    }

    /**
     * Besides redrawing, every call reinitialises BlockingManager with the argument 5, including
     * the calls made while loading and after the country chooser returns.
     */
    private void updateInternationalBlockingCheckbox() {
        if (internationCallBlocking) {
            internationCallCheckbox.setBackgroundResource(R.drawable.cb_checked);
            TrackerManager.getInstance().trackScreen(context, "International Blocking TRUE");
        } else {
            internationCallCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
            TrackerManager.getInstance().trackScreen(context, "International Blocking FALSE");
        }
        BlockingManager.getInstance().initialize(context, 5);
    }

    /**
     * The context check keeps this from touching views after onDestroy has cleared them.
     */
    private void refreshSwitchState() {
        if (context != null) {
            callBlockerSwitch.setChecked(callBlockerEnabled);
            setSettingsEnabled(callBlockerEnabled);
        }
    }

    /**
     * Looks up the root and title views on first use only, then recolours the title bar,
     * background and master switch from ThemeManager. It runs at load and on each theme-change
     * broadcast; invalidate makes the switch redraw with its new colour.
     */
    private void applyTheme() {
        if (rootView == null) {
            rootView = (RelativeLayout) findViewById(R.id.rootview);
        }
        if (titleBarView == null) {
            titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
        }
        titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
        rootView.setBackgroundColor(ThemeManager.getInstance().getScreenBackgroundColor(context, Color.WHITE));
        callBlockerSwitch.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
        callBlockerSwitch.invalidate();
    }

    /**
     * Wires the five collapsible groups. Each header tap reads the group's visibility to choose
     * collapse or expand, flips that group's flag and rotates its arrow by the flag. On collapse
     * the layout animation starts before the arrow; on expand the arrow turns first.
     */
    private void bindExpandableHeaders() {
        final LinearLayout outgoingExpandableLayout = (LinearLayout)
                findViewById(R.id.outgoing_call_expandable_layout);
        final ImageView outgoingSwitcher = (ImageView) findViewById(R.id.outgoing_call_switcher);
        findViewById(R.id.outgoing_call_header_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On a first tap with the group visible, the flag goes from false to true,
                        // the layout collapses and the arrow turns from 0 to -180 degrees; a later
                        // tap with the group hidden flips the flag back, turns the arrow back to 0
                        // and expands the layout.
                        if (outgoingExpandableLayout.getVisibility() == View.VISIBLE) {
                            outgoingCallExpanded = !outgoingCallExpanded;
                            ExpandCollapseAnimator.collapse(outgoingExpandableLayout);
                            animateSwitcher(outgoingSwitcher, outgoingCallExpanded);
                        } else {
                            outgoingCallExpanded = !outgoingCallExpanded;
                            animateSwitcher(outgoingSwitcher, outgoingCallExpanded);
                            ExpandCollapseAnimator.expand(outgoingExpandableLayout);
                        }
                    }
                });

        final LinearLayout batteryExpandableLayout = (LinearLayout)
                findViewById(R.id.battery_expandable_layout);
        final ImageView batterySwitcher = (ImageView) findViewById(R.id.battery_switcher);
        findViewById(R.id.battery_header_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (batteryExpandableLayout.getVisibility() == View.VISIBLE) {
                            batteryExpanded = !batteryExpanded;
                            ExpandCollapseAnimator.collapse(batteryExpandableLayout);
                            animateSwitcher(batterySwitcher, batteryExpanded);
                        } else {
                            batteryExpanded = !batteryExpanded;
                            animateSwitcher(batterySwitcher, batteryExpanded);
                            ExpandCollapseAnimator.expand(batteryExpandableLayout);
                        }
                    }
                });

        final LinearLayout callerExpandableLayout = (LinearLayout)
                findViewById(R.id.caller_expandable_layout);
        final ImageView callerSwitcher = (ImageView) findViewById(R.id.caller_switcher);
        findViewById(R.id.window_popup_header_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callerExpandableLayout.getVisibility() == View.VISIBLE) {
                            callerExpanded = !callerExpanded;
                            ExpandCollapseAnimator.collapse(callerExpandableLayout);
                            animateSwitcher(callerSwitcher, callerExpanded);
                        } else {
                            callerExpanded = !callerExpanded;
                            animateSwitcher(callerSwitcher, callerExpanded);
                            ExpandCollapseAnimator.expand(callerExpandableLayout);
                        }
                    }
                });
        final LinearLayout voicemailExpandableLayout = (LinearLayout)
                findViewById(R.id.voicemail_expandable_layout);
        final ImageView voicemailSwitcher = (ImageView) findViewById(R.id.voicemail_switcher);
        findViewById(R.id.voicemail_layout)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (voicemailExpandableLayout.getVisibility() == View.VISIBLE) {
                            voicemailExpanded = !voicemailExpanded;
                            ExpandCollapseAnimator.collapse(voicemailExpandableLayout);
                            animateSwitcher(voicemailSwitcher, voicemailExpanded);
                        } else {
                            voicemailExpanded = !voicemailExpanded;
                            animateSwitcher(voicemailSwitcher, voicemailExpanded);
                            ExpandCollapseAnimator.expand(voicemailExpandableLayout);
                        }
                    }
                });

        final LinearLayout internationExpandableLayout = (LinearLayout)
                findViewById(R.id.internation_call_expandable_layout);
        final ImageView internationSwitcher = (ImageView) findViewById(R.id.international_call_switcher);
        findViewById(R.id.internation_call_header_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (internationExpandableLayout.getVisibility() == View.VISIBLE) {
                    internationCallExpanded = !internationCallExpanded;
                    ExpandCollapseAnimator.collapse(internationExpandableLayout);
                    animateSwitcher(internationSwitcher, internationCallExpanded);
                } else {
                    internationCallExpanded = !internationCallExpanded;
                    animateSwitcher(internationSwitcher, internationCallExpanded);
                    ExpandCollapseAnimator.expand(internationExpandableLayout);
                }
            }
        });
    }

    /**
     * Picks the rotation duration; with a non-zero mode, expanding uses expandDurationMs and
     * collapsing uses collapseDurationMs.
     */
    private void animateSwitcher(View switcher, boolean expanded) {
        // A mode of 0 uses the fixed 300 ms rotation
        RotateAnimation anim = createRotateAnimation(switcher,
                animationMode == 0 ? 300 : (expanded) ? expandDurationMs : collapseDurationMs,
                expanded);
        switcher.startAnimation(anim);
    }

    /**
     * Rotates around the view's centre, found by halving width and height with a shift, so a
     * 48-pixel wide arrow pivots at x 24; before layout both are 0 and the pivot is the top-left
     * corner. Expanding turns from 0 to -180 degrees, collapsing from -180 back to 0, and
     * fill-after keeps the final angle once the animation ends.
     */
    private RotateAnimation createRotateAnimation(View switcher, int duration, boolean expand) {
        int middleX = switcher.getWidth() >> 1;
        int middleY = switcher.getHeight() >> 1;
        RotateAnimation animation = new RotateAnimation(expand ? 0 : -180, !expand ? 0 : -180,
                middleX,
                middleY);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Bounces the given view with the YoYo Landing effect for 700 ms after a 100 ms delay; the id
     * must exist in this activity's layout.
     */
    private void playHighlightAnimation(int id) {
        YoYo.with(Techniques.Landing).duration(700L).delay(100L).playOn(findViewById(id));
    }

    /**
     * Writes every option field back to PreferenceStore, then tells CallSmsBlocker to reload so
     * the new values take effect. The master switch itself is not written here, since
     * viewClickHandler already stored it.
     */
    private void saveSettings() {
        PreferenceStore.setBlockUnknownNumber(context, blockUnknownNumbers);
        PreferenceStore.setBlockAllNumber(context, blockAllNumbers);
        PreferenceStore.setBlockPrivateNumber(context, blockListedNumbers);
        PreferenceStore.setIsAutoReplyCallSet(context, batterySmsBlockingFlag);
        PreferenceStore.setBatterySms(context, batterySmsBlocking);
        PreferenceStore.setBatteryCall(context, batteryCallBlocking);
        PreferenceStore.setVoicemail(context, voicemailBlocking);
        PreferenceStore.setInternationBlocking(context, internationCallBlocking);
        PreferenceStore.setWindowPopupEnabled(context, callerPopup);
        PreferenceStore.setOutCallWindow(context, outgoingCallPopup);
        PreferenceStore.setPopupAllCall(context, popupAllCalls);
        PreferenceStore.setPopupAllUnknown(context, popupAllUnknown);
        PreferenceStore.setBlockSeriesCall(context, blockSeriesCalls);
        PreferenceStore.setBlockPrivateNumberCall(context, blockPrivateCalls);
        // If the switch loaded off and the user turned it on, previous is false and current true,
        // so the broadcast is sent; loaded on and left on, or turned off, sends nothing.
        if (callBlockerEnabled) {
            if (previousCallBlockerEnabled != callBlockerEnabled) {
                sendBroadcast(new Intent("vblocker.intent.action.service.on"));
            }
        }
        TrackerManager.getInstance().trackScreen(context, "Call Blocker Settings updated");
        // The reload runs last so it sees every value written above.
        CallSmsBlocker.getInstance().loadSettings(context);
    }

    /**
     * Builds the themed confirmation dialog from the shared layout with its number row hidden. Its
     * OK button always toggles voicemail blocking and bounces that checkbox, so the title and
     * message are the only parts the caller chooses.
     */
    private void showConfirmDialog(final String title, final String msg,
            final String okString, final String cancelString, final boolean isLoading) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.delete_custom_dialog_view,
                null);
        RelativeLayout actionBar = (RelativeLayout) mView
                .findViewById(R.id.title_bar_view);
        mView.findViewById(R.id.contents_view)
                .setBackgroundDrawable(
                        ThemeManager.getInstance().getActionBarDrawable(context, Color.WHITE));
        Button okButton = (Button) mView.findViewById(R.id.ok_button);
        Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
        okButton.setBackgroundDrawable(
                ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
        okButton.setTextAppearance(context,
                ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
        cancelButton.setBackgroundDrawable(
                ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
        cancelButton.setTextAppearance(context,
                ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));

        TextView titleView = (TextView) mView.findViewById(R.id.title_textview);
        TextView messageView = (TextView) mView.findViewById(R.id.message_textview);
        RelativeLayout numberLayout = (RelativeLayout) mView.findViewById(R.id.number_layout);
        View divider = mView.findViewById(R.id.divider);
        numberLayout.setVisibility(View.GONE);
        // Any earlier dialog is dismissed first, so the field never loses track of a dialog that
        // is still showing.
        if (translucentDialog != null) {
            translucentDialog.dismiss();
            translucentDialog = null;
        }
        translucentDialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar);
        translucentDialog.setContentView(mView);
        // Touches outside the dialog do not cancel it; the user must pick a button.
        translucentDialog.setCanceledOnTouchOutside(false);

        titleView.setText(title);
        messageView.setText(msg);
        // With isLoading true only OK is shown and the divider between the buttons is hidden; the
        // one caller passes false.
        if (isLoading) {
            okButton.setText(okString);
            cancelButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            okButton.setText(okString);
            cancelButton.setText(cancelString);
            divider.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed before toggling so the bounce animation plays on the visible screen.
                translucentDialog.dismiss();
                toggleVoicemailBlocking();
                playHighlightAnimation(R.id.voicemail_cb_imageview);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                translucentDialog.dismiss();
            }
        });
        translucentDialog.show();
    }

    /**
     * Handles three request codes: 705 refreshes the battery subtitle, 706 derives international
     * blocking from whether a country name was saved, and 709 loads the screen after the password
     * check. Non-OK results are ignored except for 709, where the activity closes so the settings
     * stay hidden.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (705 == requestCode) {
                batteryChooseValueView.setText(String.format(getString(R.string.below_battery),
                        PreferenceStore.getBatteryPercentage(context)) + "%");
            } else if (706 == requestCode) {
                // No country saved turns blocking off and stores that at once; a saved country
                // turns it on in the field only, to be stored later by saveSettings.
                if (TextUtils.isEmpty(PreferenceStore.getCountryName(context))) {
                    internationCallBlocking = false;
                    PreferenceStore.setInternationBlocking(context, internationCallBlocking);
                } else {
                    internationCallBlocking = true;
                }
                if (!TextUtils.isEmpty(PreferenceStore.getCountryName(context))
                        && !PreferenceStore.getCountryName(context).equalsIgnoreCase("null")) {
                    internationCallValueView.setText(PreferenceStore.getCountryName(context).replace(
                            "#", ","));
                } else {
                    internationCallValueView.setText("");
                }
                // Redraws the checkbox, which also reinitialises BlockingManager.
                updateInternationalBlockingCheckbox();
            } else if (709 == requestCode) {
                loadSettings();
            }
        } else if (709 == requestCode) {
            // A cancelled or failed password check closes the screen without loading or saving
            // anything.
            finish();
        }
    }

    /**
     * Builds the themed auto-reply dialog with an edit field prefilled from the call or SMS reply
     * text. In call mode OK saves the trimmed text, or the default description when it is empty,
     * and refreshes the subtitle; in SMS mode OK only closes the dialog.
     */
    private void showAutoReplyDialog(final String title, String msg, final String okString,
            final String cancelString, final boolean isLoading, final boolean callReply) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.autoreply_dialog_view, null);
        RelativeLayout actionBar = (RelativeLayout) mView
                .findViewById(R.id.title_bar_view);
        mView.findViewById(R.id.contents_view)
                .setBackgroundDrawable(
                        ThemeManager.getInstance().getActionBarDrawable(context, Color.WHITE));
        Button okButton = (Button) mView.findViewById(R.id.ok_button);
        Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
        okButton.setBackgroundDrawable(
                ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
        okButton.setTextAppearance(context,
                ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
        cancelButton.setBackgroundDrawable(
                ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
        cancelButton.setTextAppearance(context,
                ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));

        TextView titleView = (TextView) mView.findViewById(R.id.title_textview);
        TextView messageView = (TextView) mView.findViewById(R.id.message_textview);
        final EditText numberEditText = (EditText) mView.findViewById(R.id.number_edittext);
        // Replaces any earlier auto-reply dialog, so only one is kept in the field.
        if (autoReplyDialog != null) {
            autoReplyDialog.dismiss();
            autoReplyDialog = null;
        }
        autoReplyDialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar);
        autoReplyDialog.setContentView(mView);
        autoReplyDialog.setCanceledOnTouchOutside(false);

        titleView.setText(title);
        if (callReply) {
            numberEditText.setText(PreferenceStore.getAutoReplyCall(context));
        } else {
            numberEditText.setText(PreferenceStore.getAutoReplySms(context));
        }
        if (isLoading) {
            okButton.setText(okString);
            cancelButton.setVisibility(View.GONE);
        } else {
            okButton.setText(okString);
            cancelButton.setText(cancelString);
        }

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String number = numberEditText.getText().toString().trim();
                if (callReply) {
                    // Text made only of spaces trims to empty, so the default description string
                    // is stored instead of a blank reply.
                    if (!TextUtils.isEmpty(number)) {
                        PreferenceStore.setAutoReplyCall(context, number);
                    } else {
                        PreferenceStore.setAutoReplyCall(context,
                                context.getString(R.string.auto_response_call_desc));
                    }
                    updateAutoResponseText();
                }

                // The reply text is stored directly in PreferenceStore, not through a field, so it
                // is kept even if the screen is left without saveSettings.
                autoReplyDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoReplyDialog.dismiss();
            }
        });
        autoReplyDialog.show();
    }

    /**
     * Saves before the default back handling finishes the activity, so the toggles made on this
     * screen are kept.
     */
    @Override
    public void onBackPressed() {
        saveSettings();
        super.onBackPressed();
    }

    /**
     * Releases the receiver and both dialogs and drops the view references. Clearing context last
     * marks the activity as destroyed for the checks in the posted loader and refreshSwitchState.
     */
    @Override
    protected void onDestroy() {
        if (context != null) {
            unregisterActionReceiver();
            if (translucentDialog != null) {
                translucentDialog.dismiss();
                translucentDialog = null;
            }
            if (autoReplyDialog != null) {
                autoReplyDialog.dismiss();
                autoReplyDialog = null;
            }
            rootView = null;
            titleBarView = null;
            callBlockerSwitch = null;
            callExpandableLayout = null;
            internationCallHeaderLayout = null;
            batteryHeaderLayout = null;
            voicemailLayout = null;
            ringtoneIssueHeaderLayout = null;
            internationCallLockIcon = null;
            autoResponseCallLockIcon = null;
            blockUnknownCheckbox = null;
            internationCallCheckbox = null;
            blockAllNumbersCheckbox = null;
            blockNumberCheckbox = null;
            autoResponseCallCheckbox = null;
            batterySmsCheckbox = null;
            batteryCallCheckbox = null;
            voicemailCheckbox = null;
            callerPopupCheckbox = null;
            popupAllCallsCheckbox = null;
            popupAllUnknownCheckbox = null;
            blockSeriesCallCheckbox = null;
            blockPrivateNumberCheckbox = null;
            context = null;
            super.onDestroy();
        }
    }

    /**
     * Reacts to the broadcasts set up in registerActionReceiver: a theme change reapplies colours,
     * and an ad-removal or premium 1 purchase reloads the bottom ad. Premium 2 and 3 purchases are
     * matched but change nothing here.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
                // Receivers registered without a handler are called on the main thread, so
                // applyTheme can touch views directly.
                applyTheme();
            } else if (action.equals("vblocker.intent.action.settings.update")) {
                bindViews();
            } else if (action
                    .equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
                loadBottomAds();
            } else if (action
                    .equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")) {
                loadBottomAds();
            } else if (action
                    .equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")) {
            } else if (action
                    .equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED")) {
            }
        }
    }
}
