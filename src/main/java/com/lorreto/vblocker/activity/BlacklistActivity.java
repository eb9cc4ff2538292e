package com.lorreto.vblocker.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import android.animation.Animator;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.CustomHeaderTextview;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.activity.fragment.BlackListFragment;
import com.lorreto.vblocker.activity.fragment.CallFragment;
import com.lorreto.vblocker.activity.fragment.MessageFragment;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.defaultsms.activity.ConversationListActivity;
import com.lorreto.vblocker.lib.CustomDrawerLayout;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class BlacklistActivity extends ActionBarActivity {
    private CharSequence title;
    
    private ImageView blankView;
    
    private ImageView defaultSmsCheckbox;
    
    private ImageView serviceCheckbox;
    
    private boolean isServiceEnabled;
    
    private boolean isDefaultSmsApp;
    
    private TextView smsCountView;
    
    private CustomDrawerLayout drawerLayout;
    
    private FragmentManager fragmentManager;
    
    private BlacklistActivity.BadgeCountTask countTask;
    
    private RelativeLayout serviceView;
    
    private View inboxView;
    
    private ActionBrodcastListener actionReceiver;
    
    private TextView messageCountView;
    
    private TextView callCountView;
    
    private RelativeLayout[] tabLayouts;
    
    private CustomHeaderTextview[] tabTitles;
    
    private ImageView[] tabIcons;
    
    private int[] normalIcons;
    
    private int[] hoverIcons;
    
    private View listTabView;
    
    private View callTabView;
    
    private View messageTabView;
    
    private View slidingTabs;
    
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the three tabs falls back to tab 1.
            int tabType = 1;
            if (v.getId() == R.id.list_tab_view) {
                tabType = 1;
            } else if (v.getId() == R.id.call_tab_view) {
                tabType = 2;
            } else if (v.getId() == R.id.message_tab_view) {
                tabType = 3;
            }
            int selectedTab = PreferenceStore.getSelectedTab(context);
            // Clicking the tab already stored as selected does nothing, so the fragment is not
            // rebuilt.
            if (selectedTab != tabType) {
                // The tab must be stored first, because showSavedFragment reads it back from
                // preferences.
                saveTab(tabType);
                showSavedFragment();
            }
        }
    };
    
    private Fragment currentFragment;
    
    private Fragment callFragment;
    
    private Fragment messageFragment;
    
    private Fragment blacklistFragment;
    
    private ImageView cartImage;
    
    private Handler badgeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Delayed messages can arrive after onDestroy has cleared context.
            if (context == null) {
                return;
            }
            if (msg.what == 1) {
                // onCreateOptionsMenu posts a delayed message 1 on every menu rebuild, and every
                // tab change rebuilds the menu. The first message to fire clears the rest, so the
                // cart animation starts once.
                badgeHandler.removeMessages(1);
                setCartAnimating(true);
            }
        }
    };
    
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                supportInvalidateOptionsMenu();
                // Keeps at most one pending tick. Once message 1 arrives, supportInvalidateOptionsMenu() then repeats every
                // 1000 ms until onDestroy removes the message.
                refreshHandler.removeMessages(1);
                refreshHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };
    
    private int adRetryCount;
    
    private Context context;
    
    private AlertDialog dialog;
    
    private InterstitialAd fallbackAd;
    
    private InterstitialAd interstitialAd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        context = this;
        TrackerManager.getInstance().trackScreen(context, "Home screen launched");
        initViews();
        Bundle bundle = getIntent().getExtras();
        int selectedTab = PreferenceStore.getSelectedTab(context);
        // Writes back the stored tab unchanged.
        saveTab(selectedTab);
        // Code 1 loads both the message and the call badge.
        loadBadgeCounts(1);
        // A notification launch opens the call or message tab directly. The stored tab is set to
        // match, but callFragment and messageFragment are not set on this path.
        if (bundle != null) {
            if (bundle.containsKey("notification_for_call")) {
                boolean isForCall = bundle.getBoolean("notification_for_call");
                if (isForCall) {
                    saveTab(2);
                    selectCallTab();
                    showFragment(new CallFragment());
                } else {
                    saveTab(3);
                    selectMessageTab();
                    showFragment(new MessageFragment());
                }
            } else {
                showSavedFragment();
            }
        } else {
            showSavedFragment();
        }
        // The thread only posts back to the UI thread, so the title, banner and floating-window
        // work run after onCreate has returned.
        scheduleDeferredSetup();
    }
    
    private void scheduleDeferredSetup() {
        new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may already be destroyed when the posted runnable runs.
                        if (context != null) {
                            updateActionBarTitle();
                            loadBottomAds();
                            VBlockerUtils.hideFloatingWindow();
                        }
                    }
                });
            }
        }.start();
    }
    
    private void loadBadgeCounts(final int tabType) {
        new BadgeCountTask(tabType).execute2();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadBottomAds();
    }
    
    public void showResetDialog(final Context context, String message) {
        dialog = null;
        // Any failure while building or showing the dialog is swallowed. Theme choice depends on
        // the API level.
        try {
            Context context1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                context1 = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            } else {
                context1 = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context1);
            builder.setMessage(message).setTitle(context.getResources().getString(R.string.confirmation));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    // On OK, BlockingManager is initialised with the activity context before the
                    // dialog is dismissed.
                    BlockingManager.getInstance().initialize(BlacklistActivity.this.context);
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
        }
    }
    
    public void refreshMessageCount() {
        loadBadgeCounts(4);
    }
    
    public void refreshCallCount() {
        loadBadgeCounts(3);
    }
    
    private void updateActionBarTitle() {
        if (slidingTabs == null){
            slidingTabs = findViewById(R.id.sliding_tabs);
        }
        try {
                // Failures while styling the action bar are ignored, so the screen still opens.
                // The app name is shown in white via an HTML font tag.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE)));
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + " </font>"));
                } else {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE)));
                    getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + " </font>"));
                }
        } catch (Exception ex) {
        }
    }

    private void openSettings(){
  	startActivity(new Intent(context, SettingsOptionActivity.class));
  }

    private void requestFallbackAd() {
        // Runs on every tab selection. Nothing is loaded unless a secondary ad is allowed, the
        // network is up and an ad unit id is configured. fallbackAd must already be created by
        // initViews.
        if (VBlockerUtils.shouldShowFullscreenAd(context) && VBlockerUtils.isNetworkConnected(context) && !TextUtils.isEmpty(AdsProvider.getInterstitial1Id(context))) {
            AdRequest adRequest = new AdRequest.Builder().build();
            fallbackAd.loadAd(adRequest);
        }
    }
    
    private void initInterstitialAd() {
    	if(context != null){
    		interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(AdsProvider.getInterstitial1Id(context));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.log("onAdFailedToLoad");
                    // Gives one retry. adRetryCount starts at 0, so the first failure rebuilds and
                    // reloads the ad and raises the count to 1, and a second failure stops there.
                    // A successful load also sets it to 1, so later failures are not retried.
                    if (1 != adRetryCount) {
                        initInterstitialAd();
                        adRetryCount++;
                    }
                }
                
                @Override
                public void onAdOpened() {
                    DebugLog.log("onAdOpened");
                    super.onAdOpened();
                }
                
                @Override
                public void onAdLoaded() {
                    DebugLog.log("onAdLoaded");
                    super.onAdLoaded();
                    // Once any interstitial has loaded, a later load failure no longer triggers a
                    // retry.
                    adRetryCount = 1;
                }
                
				@Override
                public void onAdClosed() {
                    DebugLog.log("onAdClosed");
                    if (context != null) {
                    	// Closing the interstitial opens the settings screen and immediately
                    	// prepares a fresh interstitial for the next time.
                    	openSettings();
                        initInterstitialAd();
                    }
                }
            });
    	}

    }
    
    private void initFallbackAd() {
    	
    	if(context != null){
    		// The fallback uses the same ad unit id as the main interstitial. Its listener calls
    		// interstitialAd.isLoaded(), so initInterstitialAd must run before this.
    		fallbackAd = new InterstitialAd(context);
            fallbackAd.setAdUnitId(AdsProvider.getInterstitial1Id(context));
            fallbackAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Show the fallback ad only while the main interstitial is not loaded
                    if((context != null) && !interstitialAd.isLoaded() && fallbackAd.isLoaded()) {
                   
                        fallbackAd.show();
                    }
                }
            });
   	
        }
   }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        fragmentManager = getSupportFragmentManager();
        actionReceiver = new ActionBrodcastListener();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
        actionFilter.addAction("vblocker.intent.action.settings.update");
        actionFilter.addAction("vblocker.intent.action.MESSAGE_LIST_UPDATED");
        actionFilter.addAction("vblocker.intent.action.BLAOCK_LIST_UPDATED");
        actionFilter.addAction("vblocker.intent.action.CALL_LIST_UPDATED");
        actionFilter.addAction("vblocker.intent.action.MESSAGE_DB_UPDATED");
        actionFilter.addAction("vblocker.intent.action.ACTION_INTENT_STATUS_DB_UPDATED");
        actionFilter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
        actionFilter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
        actionFilter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
        actionFilter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
        // Unregistered in onDestroy. Every action added above must also be handled in
        // ActionBrodcastListener to have any effect.
        registerReceiver(actionReceiver, actionFilter);
        smsCountView = (TextView) findViewById(R.id.sms_count_textview);
        defaultSmsCheckbox = (ImageView) findViewById(R.id.default_sms_app_cb_imageview);
        messageCountView = (TextView) findViewById(R.id.message_count_notifications);
        callCountView = (TextView) findViewById(R.id.call_count_notifications);
        // All five tab arrays share one index order: 0 blacklist, 1 calls, 2 messages. This index
        // is the stored tab number minus one.
        normalIcons = new int[] { R.drawable.blacklist_normal, R.drawable.calls_normal, R.drawable.messages_normal };
        hoverIcons = new int[] { R.drawable.blacklist_hover, R.drawable.calls_hover, R.drawable.messages_hover };
        tabLayouts = new RelativeLayout[3];
        listTabView = findViewById(R.id.list_tab_view);
        callTabView = findViewById(R.id.call_tab_view);
        messageTabView = findViewById(R.id.message_tab_view);
        tabTitles = new CustomHeaderTextview[3];
        tabTitles[0] = (CustomHeaderTextview) findViewById(R.id.list_tab_view_title);
        tabTitles[1] = (CustomHeaderTextview) findViewById(R.id.call_tab_view_title);
        tabTitles[2] = (CustomHeaderTextview) findViewById(R.id.message_tab_view_title);
        tabIcons = new ImageView[3];
        tabIcons[0] = (ImageView) findViewById(R.id.blacklist_tab_view_icon);
        tabIcons[1] = (ImageView) findViewById(R.id.call_tab_view_icon);
        tabIcons[2] = (ImageView) findViewById(R.id.message_tab_view_icon);
        listTabView.setOnClickListener(tabClickListener);
        callTabView.setOnClickListener(tabClickListener);
        messageTabView.setOnClickListener(tabClickListener);
        tabLayouts[0] = (RelativeLayout) listTabView;
        tabLayouts[1] = (RelativeLayout) callTabView;
        tabLayouts[2] = (RelativeLayout) messageTabView;
        serviceView = (RelativeLayout) findViewById(R.id.service_view);
        inboxView = findViewById(R.id.myinbox_view);
        blankView = (ImageView) findViewById(R.id.blank_root);
        serviceCheckbox = (ImageView) findViewById(R.id.service_cb_imageview);
        updateServiceCheckbox();
        updateDefaultSmsCheckbox();
        View resetAppView = findViewById(R.id.reset_app_textview);
        resetAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog(context, getString(R.string.reset_app_msg));
            }
        });
        defaultSmsCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // Telephony.Sms.getDefaultSmsPackage needs API 19 or later. If this app is not the
                // default, the user is asked to make it the default. Otherwise system settings
                // open under request 601.
                if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                    checkDefaultSmsApp();
                } else {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 601);
                }
            }
        });
        serviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBlockingService();
            }
        });
        inboxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, ConversationListActivity.class));
            }
        });
        // No-op listener on the blank overlay
        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Order matters: the fallback listener reads interstitialAd, and both must exist before
        // any tab is selected, because tab selection calls requestFallbackAd.
        initInterstitialAd();
        initFallbackAd();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Request 601 re-checks the default SMS state, and
        // request 2000 closes this screen.
        boolean flag = resultCode == RESULT_OK;
        if (flag) {
            switch (requestCode) {
            case 601:
                checkDefaultSmsApp();
                break;
            case 2000:
                finish();
                break;
            }
        }
    }
    
    private void checkDefaultSmsApp() {
        try {
            if (context != null) {
                // With no default SMS app at all, nothing changes.
                if (Telephony.Sms.getDefaultSmsPackage(context) != null) {
                    if (!Telephony.Sms.getDefaultSmsPackage(context).equals(getPackageName())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.not_default_app);
                        builder.setMessage(R.string.not_default_app_message);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns through onActivityResult with request 601, which
                                // re-checks the default SMS state.
                                Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                                startActivityForResult(i, 601);
                            }
                        });
                        builder.show();
                        // The preference is set to false at once, before the user answers the
                        // dialog.
                        isDefaultSmsApp = false;
                        refreshDefaultSmsState();
                        inboxView.setVisibility(View.GONE);
                    } else {
                        isDefaultSmsApp = true;
                        refreshDefaultSmsState();
                        inboxView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (SecurityException sEx) {
            sEx.printStackTrace();
            DebugLog.log("SMS ERRO-->" + sEx.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.log("SMS ERRO-->" + ex.getMessage());
        }
        
    }
    
    private void refreshDefaultSmsState() {
        // The checkbox is redrawn from the stored value, so the field and the preference stay in
        // step.
        PreferenceStore.setDefaultApp(context, isDefaultSmsApp);
        updateDefaultSmsCheckbox();
        flashView(R.id.default_sms_app_cb_imageview);
    }
    
    private void updateDefaultSmsCheckbox() {
        isDefaultSmsApp = PreferenceStore.isDefaultApp(context);
        if (isDefaultSmsApp) {
            defaultSmsCheckbox.setBackgroundResource(R.drawable.ic_check_box_white);
        } else {
            defaultSmsCheckbox.setBackgroundResource(R.drawable.ic_check_box_outline_blank_white);
        }
    }
    
    private void toggleBlockingService() {
        // The in-memory flag is flipped and then stored. updateServiceCheckbox reads it back from
        // preferences below.
        isServiceEnabled = !isServiceEnabled;
        PreferenceStore.setServiceStatus(context, isServiceEnabled);
        if (isServiceEnabled) {
            context.startService(new Intent(context, BlockageService.class));
            VBlockerUtils.showToast(context, getString(R.string.blocking_enabled));
            TrackerManager.getInstance().trackScreen(context, "Blocker Service enabled");
        } else {
            try {
                Class<?> intentService = Class.forName(BlockageService.class.getName());
                Intent intent = new Intent(context, intentService);
                // stopService matches the service by component. The action string goes only into
                // the stop intent.
                intent.setAction("action.stop");
                context.stopService(intent);
                VBlockerUtils.showToast(context, getString(R.string.blocking_disable));
                TrackerManager.getInstance().trackScreen(context, "Blocker Service disabled");
            } catch (ClassNotFoundException cNFE) {
                cNFE.printStackTrace();
                DebugLog.logWithTag("TEST", "switchServiceCheckbox ERR->" + cNFE.getMessage());
            }
        }
        updateServiceCheckbox();
        flashView(R.id.service_cb_imageview);
    }
    
    private void flashView(int viewId) {
        YoYo.with(Techniques.Flash).duration(700).delay(100).playOn(findViewById(viewId));
    }
    
    private void updateServiceCheckbox() {
        isServiceEnabled = PreferenceStore.isServiceStatus(context);
        if (isServiceEnabled) {
            serviceCheckbox.setBackgroundResource(R.drawable.ic_check_box_white);
        } else {
            serviceCheckbox.setBackgroundResource(R.drawable.ic_check_box_outline_blank_white);
        }
    }
    
    public void showFragment(Fragment target) {
        // currentFragment is updated even if the transaction below throws. Exceptions from the
        // transaction are swallowed.
        currentFragment = target;
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, target);
            transaction.commit();
        } catch (Exception ex) {
        }
    }
    
    // Instance state is not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    
    public void showSavedFragment() {
        Fragment target = null;
        // Each call creates a new fragment for the stored tab and keeps it in that tab's field.
        // Fields for the other tabs keep their older instances. Any stored value other than 1, 2
        // or 3 leaves target null and highlights no tab.
        int tabType = PreferenceStore.getSelectedTab(context);
        if (1 == tabType) {
            blacklistFragment = new BlackListFragment();
            target = blacklistFragment;
            selectBlacklistTab();
        } else if (2 == tabType) {
            callFragment = new CallFragment();
            target = callFragment;
            selectCallTab();
        } else if (3 == tabType) {
            messageFragment = new MessageFragment();
            target = messageFragment;
            selectMessageTab();
        }
        showFragment(target);
    }
    
    private void saveTab(final int tabType) {
        PreferenceStore.setSelectedTab(context, tabType);
    }
    
    /**
     * tabIndex is 0-based. The selected tab gets the themed action bar colour and the hover icon,
     * and the others get the normal colours and icons.
     */
    private void highlightTab(final int tabIndex) {
        int tabsLength = tabLayouts.length;
        for (int i = 0; i < tabsLength; i++) {
            if (i == tabIndex) {
                tabLayouts[i].setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
                tabTitles[i].setTextColor(getResources().getColor(R.color.white));
                tabIcons[i].setBackgroundResource(hoverIcons[i]);
            } else {
                tabLayouts[i].setBackgroundColor(ThemeManager.getInstance().getTabNormalColor(context));
                tabTitles[i].setTextColor(getResources().getColor(R.color.tabs_text_normal_color));
                tabIcons[i].setBackgroundResource(normalIcons[i]);
            }
        }
    }
    
    private void selectBlacklistTab() {
        highlightTab(0);
        animateTabIcon(R.id.blacklist_tab_view_icon);
        requestFallbackAd();
        // Rebuilds the options menu, so the remove_all item follows currentFragment.
        invalidateOptionsMenu();
    }
    
    private void selectCallTab() {
        highlightTab(1);
        animateTabIcon(R.id.call_tab_view_icon);
        requestFallbackAd();
        invalidateOptionsMenu();
    }
    
    private void selectMessageTab() {
        highlightTab(2);
        animateTabIcon(R.id.message_tab_view_icon);
        requestFallbackAd();
        invalidateOptionsMenu();
    }
    
    public void refreshBlacklistFragment() {
        if (context != null) {
            if (blacklistFragment != null) {
                ((BlackListFragment) blacklistFragment).refreshAdapter();
            }
        }
    }
    
    private void animateTabIcon(final int tabIconId) {
        YoYo.with(Techniques.DropOut).duration(700).delay(100).playOn(findViewById(tabIconId));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.remove_all) {
            // Remove-all acts only while the blacklist fragment is showing.
            if (currentFragment != null && currentFragment instanceof BlackListFragment) {
                ((BlackListFragment) currentFragment).removeAllNumbers();
            }
        } else if (itemId == R.id.menu_check_pro) {
            Intent premiumIntent = new Intent(context, PremiumActivity.class);
            startActivity(premiumIntent);
        } else if (itemId == R.id.report_spam) {
            // Needs the blacklist tab to have been shown at least once. isLoaded decides which
            // report screen opens.
            if (blacklistFragment != null) {
                TrackerManager.getInstance().trackScreen(context, "Blocklist spam menu clicked");
                if (((BlackListFragment) blacklistFragment).isLoaded()) {
                    Intent i;
                    i = new Intent(context, ReportSpamFromBlocklistActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(context, ReportSpamActivity.class);
                    startActivity(i);
                }
            }
        } else if (itemId == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem menuDeleteAll = menu.findItem(R.id.remove_all);
        // remove_all is visible only while the blacklist fragment is current.
        if (currentFragment != null) {
            if (currentFragment instanceof BlackListFragment) {
                menuDeleteAll.setVisible(true);
            } else {
                menuDeleteAll.setVisible(false);
            }
        } else {
            menuDeleteAll.setVisible(false);
        }
        
        try {
            MenuItem menuCheckPro = menu.findItem(R.id.menu_check_pro);
            MenuItemCompat.setActionView(menuCheckPro, R.layout.menu_cart_update);
            View view = MenuItemCompat.getActionView(menuCheckPro);
            cartImage = (ImageView) view.findViewById(R.id.shoppingCartImage);
            cartImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent premiumIntent = new Intent(context, PremiumActivity.class);
                    startActivity(premiumIntent);
                }
            });
            // Premium users get the cart flash, started 2 seconds after the menu is built.
            if (context != null) {
                if (PreferenceStore.hasAnyPremium(context)) {
                    if (badgeHandler != null) {
                        badgeHandler.sendEmptyMessageDelayed(1, 2000);
                    }
                }
            }
        } catch (Exception ex) {
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    public void setCartAnimating(boolean isAnimating) {
        // The cart animates only for premium users and only once the menu has created cartImage.
        if ((cartImage != null) && PreferenceStore.hasAnyPremium(context)) {
            if (isAnimating) {
                animateView(cartImage);
            } else {
                cartImage.clearAnimation();
            }
        }
    }
    
    private void animateView(final View pViewToAnimate) {
        try {
            pViewToAnimate.clearAnimation();
            final Techniques technique = Techniques.Flash;
            // onAnimationEnd restarts the flash with this same listener, so the flashing repeats
            // for as long as the view is the current cart image.
            YoYo.with(technique).delay(100).duration(2000).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (pViewToAnimate != cartImage) {
                        return;
                    }
                    pViewToAnimate.clearAnimation();
                    final Techniques technique = Techniques.Flash;
                    YoYo.with(technique).delay(100).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).withListener(this).playOn(pViewToAnimate);
                }
                
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).playOn(pViewToAnimate);
        } catch (Exception ex) {
        }
    }
    
    @Override
    public void setTitle(CharSequence title1) {
        title = title1;
        getSupportActionBar().setTitle(title);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateActionBarTitle();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void loadBottomAds() {
        VBlockerUtils.loadBannerAd(this, (RelativeLayout) findViewById(R.id.bottom_ads_view), AdsProvider.getBanner1Id(context));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with BlockerApplication.resume() in onPause, onStop and onDestroy.
        BlockerApplication.pause();
        if (context != null) {
            if (BlockerApplication.isProEnabled()) {
                // The default SMS state is synced only when pro is enabled. If there is no default
                // SMS package, the state is left as it was. Both branches hide the inbox entry.
                if (Telephony.Sms.getDefaultSmsPackage(context) != null) {
                    if (Telephony.Sms.getDefaultSmsPackage(context).equals(getPackageName())) {
                        isDefaultSmsApp = true;
                        refreshDefaultSmsState();
                        inboxView.setVisibility(View.GONE);
                    } else {
                        isDefaultSmsApp = false;
                        refreshDefaultSmsState();
                        inboxView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        BlockerApplication.resume();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        BlockerApplication.resume();
    }
    
    @Override
    protected void onDestroy() {
        // Teardown runs only while context is set. Handlers and pending messages are dropped so
        // that delayed work cannot reach released views.
        if (context != null) {
            if (countTask != null) {
                countTask.cancel2(true);
                countTask = null;
            }
            BlockerApplication.resume();
            if (actionReceiver != null) {
                context.unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }
            if (refreshHandler != null) {
                refreshHandler.removeMessages(1);
                refreshHandler = null;
            }
            if (badgeHandler != null) {
                badgeHandler.removeMessages(1);
                badgeHandler = null;
            }
            if (cartImage != null) {
                cartImage.clearAnimation();
                cartImage = null;
            }
            fallbackAd = null;
            interstitialAd = null;
            dialog = null;
            listTabView = null;
            callTabView = null;
            messageTabView = null;
            tabClickListener = null;
            tabLayouts = null;
            slidingTabs = null;
            drawerLayout = null;
            fragmentManager = null;
            // Cleared last. Handlers, the badge task and deferred runnables check context for null
            // to detect that the activity is gone.
            context = null;
            super.onDestroy();
        }
    }
    
    /**
     * Refreshes the screen in response to app broadcasts. Reloads are gated on the type of
     * currentFragment, so only the fragment on screen reloads.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A theme change re-runs the selection of the stored tab to repaint the tab colours,
            // then reloads the fragment on screen.
            String action = intent.getAction();
            if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
                updateActionBarTitle();
                // The receiver's context parameter shadows the activity field, so the field is
                // named explicitly.
                int tabType = PreferenceStore.getSelectedTab(BlacklistActivity.this.context);
                if (1 == tabType) {
                    selectBlacklistTab();
                } else if (2 == tabType) {
                    selectCallTab();
                } else if (3 == tabType) {
                    selectMessageTab();
                }
                if (currentFragment instanceof BlackListFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((BlackListFragment) currentFragment).reloadBlockList();
                }
                if (currentFragment instanceof MessageFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((MessageFragment) currentFragment).reload();
                }
                // Reloads through the callFragment field, which may hold a different instance than
                // currentFragment.
                if (callFragment != null) {
                    if (currentFragment instanceof CallFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((CallFragment) callFragment).refreshCalls();
                    }
                }
            } else if (action.equals("vblocker.intent.action.settings.update")) {
                if (currentFragment instanceof BlackListFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((BlackListFragment) currentFragment).reloadBlockList();
                }
                if (currentFragment instanceof MessageFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((MessageFragment) currentFragment).reload();
                }
                if (callFragment != null) {
                    if (currentFragment instanceof CallFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((CallFragment) callFragment).refreshCalls();
                    }
                }
            } else if (action.equals("vblocker.intent.action.CALL_LIST_UPDATED")) {
                refreshCallCount();
                if (blacklistFragment != null) {
                    if (currentFragment instanceof BlackListFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((BlackListFragment) blacklistFragment).reloadBlockList();
                    }
                }
                if (currentFragment instanceof CallFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((CallFragment) currentFragment).refreshCalls();
                }
            } else if (action.equals("vblocker.intent.action.MESSAGE_LIST_UPDATED")) {
                refreshMessageCount();
                if (blacklistFragment != null) {
                    if (currentFragment instanceof BlackListFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((BlackListFragment) blacklistFragment).reloadBlockList();
                    }
                }
                if (currentFragment instanceof MessageFragment) {
                    AppState.getInstance().setQuietReload(true);
                    ((MessageFragment) currentFragment).reload();
                }
            } else if (action.equals("vblocker.intent.action.BLAOCK_LIST_UPDATED")) {
                AppState.getInstance().setQuietReload(true);
                if (blacklistFragment != null) {
                    if (currentFragment instanceof BlackListFragment) {
                        ((BlackListFragment) blacklistFragment).reloadBlockList();
                    }
                }
            } else if (action.equals("vblocker.intent.action.MESSAGE_DB_UPDATED")) {
                // Code 2 reloads both the message and the call badge.
                loadBadgeCounts(2);
                if (callFragment != null) {
                    if (currentFragment instanceof CallFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((CallFragment) callFragment).refreshCalls();
                    }
                }
                if (messageFragment != null) {
                    if (currentFragment instanceof MessageFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((MessageFragment) messageFragment).reload();
                    }
                }
                if (blacklistFragment != null) {
                    if (currentFragment instanceof BlackListFragment) {
                        AppState.getInstance().setQuietReload(true);
                        ((BlackListFragment) blacklistFragment).reloadBlockList();
                    }
                }
            } else if (action.equals("vblocker.intent.action.ACTION_INTENT_STATUS_DB_UPDATED")) {
                loadBadgeCounts(1);
            } else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED") || action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
                // Any purchase reloads the bottom banner so that it reflects the new purchase
                // state.
                loadBottomAds();
            }
        }
    }
    
    /**
     * Badge counter that runs off the UI thread. Its tabType is a request code, not a tab number:
     * 1 and 2 load both counts, 3 loads calls only, 4 loads messages only, and 5 loads messages
     * and then starts the notification count. So refreshCallCount passes 3 even though the call
     * tab is tab 2.
     */
    public class BadgeCountTask extends BackgroundTask<Void, Void, Boolean> {
        boolean succeeded = true;
        
        int tabType;
        
        int messageCount;// Unread count
        
        int callCount;// Unread count
        
        public BadgeCountTask(int tabType) {
            super();
            this.tabType = tabType;
        }
        
        @Override
        protected Boolean doInBackground2(Void... voids) {
            try {
                // Counts start at 0. A code that loads only one count leaves the other at 0, but
                // onPostExecute2 only touches the badge that matches the code, so the other badge
                // keeps its old value.
                switch (tabType) {
                case 1:// For all
                case 2:// For all
                    messageCount = BlockerDao.countUnreadByType(context, "message");
                    callCount = BlockerDao.countUnreadByType(context, "call");
                    break;
                case 3:// Call count only
                    callCount = BlockerDao.countUnreadByType(context, "call");
                    break;
                case 4:// Message count only
                    messageCount = BlockerDao.countUnreadByType(context, "message");
                    break;
                case 5:// For Badger on notification bar
                    messageCount = BlockerDao.countUnreadByType(context, "message");
                    break;
                }
            } catch (Exception ex) {
                // A query failure keeps any count loaded before the exception. The rest stay 0,
                // and a count of 0 hides its badge.
                succeeded = false;
            }
            return succeeded;
        }
        
        @Override
        protected void onPostExecute2(Boolean succeeded) {
            // The task can finish after onDestroy has cleared context. This check keeps it from
            // touching views or the database after teardown.
            if (context != null) {
                super.onPostExecute2(succeeded);
                switch (tabType) {
                case 1:// For all
                case 2:// For all
                    // A badge is shown only for a positive count, so 0 hides it rather than
                    // showing "0".
                    if (messageCount > 0) {
                        messageCountView.setVisibility(View.VISIBLE);
                        messageCountView.setText(String.valueOf(messageCount));
                    } else {
                        messageCountView.setVisibility(View.GONE);
                    }
                    if (callCount > 0) {
                        callCountView.setVisibility(View.VISIBLE);
                        callCountView.setText(String.valueOf(callCount));
                    } else {
                        callCountView.setVisibility(View.GONE);
                    }
                    break;
                case 3:// Call count only
                    if (callCount > 0) {
                        callCountView.setVisibility(View.VISIBLE);
                        callCountView.setText(String.valueOf(callCount));
                    } else {
                        callCountView.setVisibility(View.GONE);
                    }
                    break;
                case 4:// Message count only
                    if (messageCount > 0) {
                        messageCountView.setVisibility(View.VISIBLE);
                        messageCountView.setText(String.valueOf(messageCount));
                    } else {
                        messageCountView.setVisibility(View.GONE);
                    }
                    break;
                case 5:// For Badger on notification bar
                    DebugLog.log("BLACK TASK_BADGER_ICON_UPDATE NOTI->");
                    BlockingManager.getInstance().startNotifyCount(context);
                    break;
                }
                
            }
        }
    }
}
