/*
 * Runs the main screen of a call and SMS blocker: a six-tab ViewPager with badge counts, a
 * navigation drawer, one-time startup and exit prompts, and banner and interstitial ads. onCreate
 * wires the views, registers a broadcast receiver and starts an SMS-inbox count task whose
 * completion builds the pager; after that, broadcasts trigger badge recounts, fragment refreshes
 * and ad layout. Background work runs in BackgroundTask or AsyncTask subclasses whose results
 * return on the UI thread. The context field doubles as a liveness flag: onDestroy sets it to
 * null, and every handler and task callback returns early when it is null. Most prompts are driven
 * by one-shot PreferenceStore flags that are cleared as soon as a prompt is queued, so each
 * appears once.
 */
package com.lorreto.vblocker.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;
import android.animation.Animator;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.BooleanEventHub;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TextEventHub;
import com.lorreto.vblocker.adapter.MainPagerAdapter2;
import com.lorreto.vblocker.activity.fragment.BlockerFragment;
import com.lorreto.vblocker.activity.fragment.ContactsFragment;
import com.lorreto.vblocker.activity.fragment.RecentFragment;
import com.lorreto.vblocker.activity.fragment.SMSFragment;
import com.lorreto.vblocker.activity.fragment.SMSFragmentBeforeKitkat;
import com.lorreto.vblocker.activity.fragment.SpamSearchFragment;
import com.lorreto.vblocker.activity.fragment.WhiteListFragment;
import com.lorreto.vblocker.bannerads.CustomImageBanner;
import com.lorreto.vblocker.billing.AdViewHelper;
import com.lorreto.vblocker.billing.AppState;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.SponsorAdManager;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.billing.UserServerSync;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.tasks.FilterTaskQueue;
import com.lorreto.vblocker.tasks.HomeDataLoader;
import com.lorreto.vblocker.tasks.HomeLoader;
import com.lorreto.vblocker.tasks.SmsTaskQueue;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.Constants;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.FontLoader;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.BlinkTextView;
import com.lorreto.vblocker.lib.CustomDrawerLayout;
import com.lorreto.vblocker.lib.DrawerSwipeLock;
import com.lorreto.vblocker.lib.DrawerToggleListener;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.HomeSlidingTabLayout;
import com.lorreto.vblocker.lib.RoundedImageView;
import com.lorreto.vblocker.lib.TapPrompt;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends ActionBarActivity {

	/**
	 * Filled by ProfileLoadTask on a background thread, so it is null until that task finishes;
	 * BadgeCountTask type 5 and drawer action 6 read it.
	 */
	private UserProfile userProfile;
	/**
	 * Holds at most one confirm dialog: showConfirmDialog dismisses any previous one before
	 * replacing it, and onDestroy dismisses whatever is left.
	 */
	private Dialog customDialog;
	/**
	 * Holds at most one rating dialog, replaced the same way as customDialog and dismissed in
	 * onDestroy.
	 */
	private Dialog rateDialog;
	private View slidingTabsView;
	private RelativeLayout listRootView;
	/**
	 * Assigned only by the tab colorizer, so it holds the last position the tab strip asked an
	 * indicator color for. onBackPressed and onDrawerOpened compare it with 0, the Recent tab.
	 */
	private int selectedTab;
	private TapPrompt tapPrompt;
	/**
	 * True from showTapPrompt until the prompt hides, so the back key dismisses the prompt instead
	 * of leaving the screen.
	 */
	private boolean tapPromptShown;
	private RelativeLayout upgradeParentView;
	private TextView dayRemainingView;
	private PlusOneButton plusOneButton;
	private BadgeCountTask badgeTask;

	private ImageView headerView;
	private RelativeLayout serviceView;

	/**
	 * In-memory copy of the stored default-SMS-app flag. promptDefaultSms and onResume set it from
	 * the system's default SMS package, then syncDefaultSmsState writes it back and reloads it.
	 */
	private boolean defaultSmsApp;

	RelativeLayout bottomAdsView;
	RelativeLayout parentBottomAdsView;

	private ViewPager viewPager;
	private HomeSlidingTabLayout slidingTabs;
	/**
	 * Total of stored messages plus calls, computed by BadgeCountTask type 4 and read by
	 * shouldShowAd to decide on the job-done screen.
	 */
	private int notificationCount;

	/**
	 * Same object as this while the activity lives; onDestroy sets it to null last, and handlers,
	 * receivers and task callbacks test it first so late callbacks do nothing.
	 */
	private Context context;
	/**
	 * Mirrors the stored service status; toggleService flips it and updateServiceCheckbox reloads
	 * it and redraws the checkbox.
	 */
	private boolean serviceEnabled;

	private CustomDrawerLayout drawerLayout;
	private DrawerToggleListener drawerToggle;
	private CharSequence title;
	private ImageView serviceCheckBox;
	private RoundedImageView profileImage;
	private TextView userNameView;
	private TextView editProfileView;
	private TextView batchView;

	private LinearLayout settingsLayout;
	private LinearLayout premiumLayout;
	private LinearLayout updateLayout;
	private LinearLayout feedbackLayout;
	private LinearLayout awardLayout;
	private LinearLayout howToUseLayout;

	private FancyButton feedbackButton;
	private FancyButton settingsButton;
	private FancyButton premiumButton;
	private FancyButton updateButton;
	private FancyButton awardButton;
	private FancyButton howToUseButton;
	private BlinkTextView updateBlinkText;
	private TextView sliderUpdateText;
	private ActionBrodcastListener actionReceiver;
	/**
	 * Content for the next DialogPlus popup, set together with headerLayoutRes by showSmsPrompt or
	 * showRebootPrompt and read when mainHandler handles message 2; a later prompt overwrites one
	 * still waiting.
	 */
	private ViewHolder smsMessageHolder;
	private int headerLayoutRes;
	/**
	 * Drawer choice 1 to 7 that waits until the drawer finishes closing, then runs in
	 * onDrawerClosed and is reset to -1. Its initial value 0 reaches the default branch of
	 * onDrawerItemSelected and does nothing.
	 */
	private int pendingDrawerAction;
	private DrawerSwipeLock drawerSwipeLock;
	private InterstitialAd interstitialAd;
	/**
	 * Counts interstitial load retries. It starts at 0, and onAdLoaded sets it to 1, which stops
	 * any later retry.
	 */
	private int adRetryCount;

	/**
	 * Running total from addPendingCount; a spam sync starts when it equals
	 * Constants.SPAM_SYNC_TRIGGER_COUNT.
	 */
	private int pendingCount;
	private SpamSyncTask spamSyncTask;
	private ArrayList<BannerItem> bannerItems;
	private CustomImageBanner bannerView;
	private HomeActivity.BannerLoadTask bannerTask;

	// 1: hide the keyboard, 2: show the queued info dialog, 3: show the tap prompt on the FAB
	private Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages can still be delivered after onDestroy has nulled context, so they are
			// dropped then.
			if (context == null)
				return;

			if (msg.what == 1) {
				// Removing the other queued copies of the same message means a burst of posts,
				// such as repeated drawer openings, is handled once.
				mainHandler.removeMessages(1);
				refreshReminders();

			} else if (msg.what == 2) {
				mainHandler.removeMessages(2);
				// Shows the popup whose holder and header were stored five seconds earlier by
				// showSmsPrompt or showRebootPrompt.
				showActionDialog(smsMessageHolder, headerLayoutRes);

			} else if (msg.what == 3) {
				mainHandler.removeMessages(3);
				showTapPrompt();
			}
		}
	};

	/**
	 * Message 1 re-runs refreshAds; like mainHandler it ignores messages after the activity is
	 * destroyed.
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (context == null)
				return;

			if (msg.what == 1) {
				refreshHandler.removeMessages(1);
				refreshAds();
			}
		}
	};
	private FloatingActionButton fab;
	private boolean openedFromSms;
	private AlertDialog alertDialog;

	/**
	 * Once a message 1 arrives it rebuilds the options menu and posts itself again after 1000 ms,
	 * a loop that ends only when onDestroy removes the message and nulls the handler.
	 */
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				HomeActivity.this.supportInvalidateOptionsMenu();
				timerHandler.removeMessages(1);
				timerHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}

	};

	/**
	 * Order matters: setupViews finds the views that applyTheme and setupDrawer use; the drawer
	 * must exist before the posted startup checks bind drawer clicks; badge task 3 counts the SMS
	 * inbox and then builds the pager in its onPostExecute, so the tabs appear only after that
	 * count; the profile load and launch-intent handling run independently.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_content_layout);
		context = this;
		TrackerManager.getInstance().trackScreen(context, "Home screen launched");
		setupViews();
		applyTheme();
		setupDrawer();
		startStartupChecks();
		startBadgeTask(3);
		startProfileLoad();
		handleLaunchIntent(getIntent());
		showStartupPrompts();
		runEmptyUiTask();
		refreshAds();

	}

	/**
	 * Registers the receiver, caches the drawer and header views, then chooses the update label
	 * and the service checkbox state before any click listener can fire.
	 */
	private void setupViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		actionReceiver = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		filter.addAction("vblocker.intent.action.settings.update");
		filter.addAction("vblocker.intent.action.service.on");
		filter.addAction("vblocker.intent.action.MESSAGE_LIST_UPDATED");
		filter.addAction("vblocker.intent.action.BLAOCK_LIST_UPDATED");
		filter.addAction("vblocker.intent.action.CALL_LIST_UPDATED");
		filter.addAction("vblocker.intent.action.MESSAGE_DB_UPDATED");
		filter.addAction("vblocker.intent.action.ACTION_INTENT_STATUS_DB_UPDATED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PRO_PURCHASED");
		filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		filter.addAction("vblocker.intent.action.MYINBOX_COUNT_UPDATE");
		filter.addAction("vblocker.intent.action.WHITELIST_COUNT_UPDATE");
		filter.addAction("vblocker.intent.action.WHITELIST_UPDATED");
		filter.addAction("vblocker.intent.action.USER_PROFILE_UPDATED");
		filter.addAction("vblocker.intent.action.SPAM_COUNT_UPDATED");
		filter.addAction("vblocker.intent.action.SPAM_SYNC_COMPLETED");
		// Registered here and unregistered only in onDestroy, so broadcasts reach this screen
		// while it is paused or stopped too.
		registerReceiver(actionReceiver, filter);

		dayRemainingView = (TextView) findViewById(R.id.day_remaining);
		upgradeParentView = (RelativeLayout) findViewById(R.id.upgrade_parent_view);
		bannerView = (CustomImageBanner) findViewById(R.id.custom_image_banner);
		sliderUpdateText = (TextView) findViewById(R.id.slider_update_textview);
		updateBlinkText = (BlinkTextView) findViewById(R.id.update_blink_textview);
		profileImage = (RoundedImageView) findViewById(R.id.profile_pic_imageview);
		userNameView = (TextView) findViewById(R.id.user_name);
		editProfileView = (TextView) findViewById(R.id.edit_profile);
		feedbackButton = (FancyButton) findViewById(R.id.feedback_imageview);
		settingsButton = (FancyButton) findViewById(R.id.settings_imageview);
		premiumButton = (FancyButton) findViewById(R.id.premium_imageview);
		updateButton = (FancyButton) findViewById(R.id.update_imageview);
		awardButton = (FancyButton) findViewById(R.id.award_imageview);
		settingsLayout = (LinearLayout) findViewById(R.id.settings_view);
		premiumLayout = (LinearLayout) findViewById(R.id.premium_view);
		updateLayout = (LinearLayout) findViewById(R.id.update_view);
		feedbackLayout = (LinearLayout) findViewById(R.id.feedback_view);
		awardLayout = (LinearLayout) findViewById(R.id.award_view);
		howToUseLayout = (LinearLayout) findViewById(R.id.how_to_use_view);
		howToUseButton = (FancyButton) findViewById(R.id.how_to_use_imageview);
		plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
		headerView = (ImageView) findViewById(R.id.header_view);
		serviceView = (RelativeLayout) findViewById(R.id.service_view);
		serviceCheckBox = (ImageView) findViewById(R.id.service_cb_imageview);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		updateServiceCheckbox();
		loadDefaultSmsFlag();
		// A stored value of 0 means no required update. Otherwise it is compared with the
		// installed version code: for example, stored 42 against installed 40 shows the update-now
		// label, starts the repeating tada animation on the drawer's update row and shows the
		// blinking message with the stored version code.
		if (PreferenceStore.getMandetary(context) == 0) {
			sliderUpdateText.setText(getString(R.string.slider_updates));
			updateBlinkText.setVisibility(View.GONE);
		} else {
			try {
				int currentVersion = VBlockerUtils.getAppVersionCode(context);
				if (PreferenceStore.getMandetary(context) > currentVersion) {
					sliderUpdateText.setText(getString(R.string.update_now));
					startTadaAnimation(updateLayout);
					String msg = String.format(getString(R.string.update_blink_msg), PreferenceStore.getVersionCode(context));
					updateBlinkText.setText(msg);
					updateBlinkText.setVisibility(View.VISIBLE);
				} else {
					sliderUpdateText.setText(getString(R.string.slider_updates));
					updateBlinkText.setVisibility(View.GONE);
				}
			} catch (NumberFormatException e) {
				updateBlinkText.setVisibility(View.GONE);
				sliderUpdateText.setText(getString(R.string.slider_updates));
			}
		}
		// The flag is cleared before prompting, so the default-SMS prompt appears once per
		// install, and only on API 19 and later, where a default SMS app exists.
		if (BlockerApplication.isProEnabled() && PreferenceStore.isDefaultSmsAppDialogShow(context)) {
			PreferenceStore.setDefaultSmsAppDialogShow(context, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				promptDefaultSms();
			}
		}

		headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		serviceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleService();
			}
		});

		updateBlinkText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openMarketPage();

			}
		});

		// Opening the store also hides the button and clears its flag, so showServicePrompt does
		// not show it again.
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VBlockerUtils.openPlayStore(context, "com.lorreto.vblocker.smsblocker");
				fab.setVisibility(View.GONE);
				PreferenceStore.setSmsmmsFloatingShow(context, false);
			}
		});

	}

	/**
	 * Only RESULT_OK results act. Request 601 comes from the change-default-SMS request and
	 * re-runs promptDefaultSms to read the system setting again; request 709 comes from
	 * openSettings and closes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// called from promptDefaultSms
		if (resultCode == RESULT_OK) {
			if (requestCode == 601) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					promptDefaultSms();
				}
			} else if (709 == requestCode) {
				finish();
			}
		}
	}

	/**
	 * Entry point of a chain of one-time prompts: SMS popup, then reboot popup, then the floating
	 * button with its tap prompt. Each step falls through to the next when its flag is already
	 * cleared, so a later launch shows the next prompt.
	 */
	private void checkSmsBlocker() {
		if (context != null && BlockerApplication.isProEnabled() && !VBlockerUtils.isPackageInstalled(context, "com.lorreto.vblocker.smsblocker")) {
			showSmsPrompt();
		} else {
			showRebootPrompt();
		}
	}

	/**
	 * When the SMS popup flag is still set, it stores the popup content, clears the flag so it
	 * shows once, and asks mainHandler to show it after 5 seconds; otherwise it moves on to the
	 * reboot prompt.
	 */
	private void showSmsPrompt() {
		if (context != null && BlockerApplication.isProEnabled() && !VBlockerUtils.isPackageInstalled(context, "com.lorreto.vblocker.smsblocker")) {
			if (PreferenceStore.isSmsmmsDialogShow(context)) {
				smsMessageHolder = new ViewHolder(R.layout.smsmms_msg_layout);
				headerLayoutRes = R.layout.smsmms_header;
				PreferenceStore.setSmsmmsDialogShow(context, false);
				mainHandler.sendEmptyMessageDelayed(2, 5 * 1000);
			} else {
				showRebootPrompt();
			}
		}
	}

	/**
	 * Same pattern as showSmsPrompt for the reboot popup; once that flag is gone it falls through
	 * to showServicePrompt.
	 */
	private void showRebootPrompt() {
		if (context != null) {
			if (PreferenceStore.isRebootDialogShow(context)) {
				smsMessageHolder = new ViewHolder(R.layout.reboot_msg_layout);
				headerLayoutRes = R.layout.reboot_header;
				PreferenceStore.setRebootDialogShow(context, false);
				mainHandler.sendEmptyMessageDelayed(2, 5 * 1000);
			} else {
				showServicePrompt();
			}
		}
	}

	/**
	 * Shows the floating button that opens the store page of the companion package; the flag is
	 * cleared at once, and the tap prompt pointing at the button follows 5 seconds later through
	 * mainHandler message 3.
	 */
	private void showServicePrompt() {
		if (context != null && BlockerApplication.isProEnabled() && !VBlockerUtils.isPackageInstalled(context, "com.lorreto.vblocker.smsblocker") && PreferenceStore.isSmsmmsFloatingShow(context)) {
			fab.setVisibility(View.VISIBLE);
			PreferenceStore.setSmsmmsFloatingShow(context, false);
			mainHandler.sendEmptyMessageDelayed(3, 5 * 1000);
		}
	}

	/**
	 * Reuses an existing prompt if one is built. The hide listener nulls tapPrompt and clears
	 * tapPromptShown, so the next call builds a fresh prompt and onBackPressed stops treating it
	 * as open.
	 */
	public void showTapPrompt() {
		if (tapPrompt == null) {
			tapPrompt = new TapPrompt.Builder(this).setTarget(findViewById(R.id.fab)).setPrimaryText(getString(R.string.tap_prompt_primary_text)).setAutoDismiss(true).setSecondaryText(getString(R.string.tap_prompt_secondary_text)).setAnimationInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator()).setOnHidePromptListener(new TapPrompt.OnHidePromptListener() {

				@Override
				public void onHidePromptComplete() {
				}

				@Override
				public void onHidePrompt(MotionEvent event, boolean tapTarget) {
					tapPrompt = null;
					tapPromptShown = false;
				}
			}).create();
		}
		tapPromptShown = true;
		tapPrompt.show();
	}

	/**
	 * The thread only posts a runnable back to the UI thread, so the body runs on the main thread
	 * after the current message finishes, that is after onCreate returns; bindDrawerClicks relies
	 * on drawerLayout, which setupDrawer created earlier in onCreate.
	 */
	private void startStartupChecks() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (context != null) {
							bindDrawerClicks();
							loadInterstitialAd();
							VBlockerUtils.hideFloatingWindow();
							checkSmsBlocker();
						}
					}
				});

			}
		}.start();
	}

	private void runEmptyUiTask() {
		new Thread() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (context != null) {
						}
					}
				});

			}
		}.start();
	}

	/**
	 * Called from outside this class. This method and the sibling refresh methods do nothing
	 * before badge task 3 has built the pager or after onDestroy, and they skip any fragment the
	 * adapter has not created yet.
	 */
	public void refreshWhiteList() {
		if (context == null || pagerAdapter == null) {
			return;
		}
		WhiteListFragment whitelistFragment = pagerAdapter.getWhiteListFragment();
		if (whitelistFragment != null) {
			whitelistFragment.refreshList();
		}
	}

	public void refreshRecent() {
		if (context == null || pagerAdapter == null) {
			return;
		}
		RecentFragment recentFragment = pagerAdapter.getRecentFragment();
		if (recentFragment != null) {
			recentFragment.refresh();
		}
	}

	public void refreshContacts() {
		if (context == null || pagerAdapter == null) {
			return;
		}
		ContactsFragment contactFragment = pagerAdapter.getContactsFragment();
		if (contactFragment != null) {
			contactFragment.refresh();
		}
	}

	/**
	 * Which SMS fragment exists depends on the API level, so the same check picks the one to
	 * refresh; any exception from the refresh is swallowed.
	 */
	public void refreshSms() {
		if (context == null || pagerAdapter == null) {
			return;
		}

		try {
			if (VBlockerUtils.isKitKatOrHigher()) {
				SMSFragment smsFragment = pagerAdapter.getSmsFragment();
				if (smsFragment != null) {
					smsFragment.refresh();
				}
			} else {
				SMSFragmentBeforeKitkat smsFragment = pagerAdapter.getSmsFragmentBeforeKitkat();
				if (smsFragment != null) {
					smsFragment.refresh();
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The spam search tab only has its adapter notified, not a reload.
	 */
	public void refreshSpamSearch() {
		if (context == null || pagerAdapter == null) {
			return;
		}
		SpamSearchFragment fragment = pagerAdapter.getSpamSearchFragment();
		if (fragment != null) {
			fragment.notifyAdapterChanged();
		}
	}

	/**
	 * Binds the edit-profile link and shows the name, photo and user-type badge for the given
	 * profile; a null profile only rebinds the link.
	 */
	private void setUserInfo(UserProfile userItemForm) {
		editProfileView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action is deferred until the drawer reports it is closed; see the drawer
				// listener in setupDrawer.
				pendingDrawerAction = 6;
				drawerLayout.closeDrawers();

			}
		});

		if (userItemForm != null) {
			// Name and photo are shown only when both first name and email are non-empty;
			// otherwise the default name appears and the current photo is left unchanged.
			if (!TextUtils.isEmpty(userItemForm.getFirstName()) && !TextUtils.isEmpty(userItemForm.getEmail())) {
				userNameView.setText(userItemForm.getFirstName());
				// photoBlob holds a path or location string: an existing local file is loaded
				// directly, anything else is passed to Picasso as a location to fetch.
				if (!TextUtils.isEmpty(userItemForm.getPhotoBlob())) {
					File file = new File(userItemForm.getPhotoBlob());
					int height = (int) getResources().getDimension(R.dimen.home_profile_rounded_radius_height);
					if (profileImage != null) {
						profileImage.destroyDrawingCache();
					}
					try {
						if (file.exists()) {
							// Skipping the memory cache makes an edited photo saved at the same
							// path show up; the image is cropped to a square whose side is the
							// profile dimension.
							com.squareup.picasso.Picasso.with(context).load(file).error(R.drawable.ic_default_avtar).skipMemoryCache().resize(height, height).centerCrop().into(profileImage);
						} else {
							loadProfilePhoto(userItemForm.getPhotoBlob());
						}
					} catch (Exception e) {
						DebugLog.log("setUserInfo Photo ERR-->" + e.getMessage());
						profileImage.setImageResource(R.drawable.ic_default_avtar);
					}
				} else {
					profileImage.setImageResource(R.drawable.ic_default_avtar);
				}
			} else {
				userNameView.setText(getString(R.string.default_user_name));
			}
			// Runs whether or not the name was present, so the badge always follows userType.
			setBatchBadge(userItemForm);
		}
	}

	private void loadProfilePhoto(String profilePhoto) {
		if (!TextUtils.isEmpty(profilePhoto)) {
			com.squareup.picasso.Picasso.with(this).load(profilePhoto).placeholder(R.drawable.ic_default_avtar).error(R.drawable.ic_default_avtar).into(profileImage);
		} else {
			profileImage.setImageResource(R.drawable.ic_default_avtar);
		}
	}

	/**
	 * Matches the user type case-insensitively against the localized free, standard and premium
	 * strings; anything else, including null, shows the free badge.
	 */
	private void setBatchBadge(UserProfile userItemForm) {
		if (userItemForm != null) {
			batchView = (TextView) findViewById(R.id.batch_profile);
			if (getString(R.string.free).equalsIgnoreCase(userItemForm.getUserType())) {
				batchView.setText(getString(R.string.free));
				batchView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.batch_free_user, 0, 0);
			} else if (getString(R.string.user_type_standard).equalsIgnoreCase(userItemForm.getUserType())) {
				batchView.setText(getString(R.string.user_type_standard));
				batchView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.batch_standard_user, 0, 0);
			} else if (getString(R.string.premium).equalsIgnoreCase(userItemForm.getUserType())) {
				batchView.setText(getString(R.string.premium));
				batchView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.batch_premium_user, 0, 0);
			} else {
				batchView.setText(getString(R.string.free));
				batchView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.batch_free_user, 0, 0);
			}
		}
	}

	/**
	 * Picks the starting tab from the launch intent or the last saved tab, then saves the choice.
	 */
	private void restoreSelectedTab() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			openedFromSms = extras.getBoolean("sms_activity", false);
		}

		// The SMS tab, index 3, wins whenever the launch intent carries sms_activity set to true.
		if (openedFromSms) {
			viewPager.setCurrentItem(3);
		} else {
			// The saved tab is stored as its localized title. Titles map to Recent 0, Blocker 1,
			// White list 2, SMS 3, Spam search 4 and Contacts 5, the same order as the Titles
			// array in setupViewPager; an unknown title leaves the pager on its first page.
			String tabPos = PreferenceStore.getSlidingTabPos(context);
			if (getResources().getString(R.string.tab_recent).equals(tabPos)) {
				viewPager.setCurrentItem(0);

			} else if (getResources().getString(R.string.tab_contacts).equals(tabPos)) {
				viewPager.setCurrentItem(5);

			} else if (getResources().getString(R.string.tab_blocker).equals(tabPos)) {
				viewPager.setCurrentItem(1);

			} else if (getResources().getString(R.string.tab_whitelist).equals(tabPos)) {
				viewPager.setCurrentItem(2);

			} else if (getResources().getString(R.string.tab_sms).equals(tabPos)) {
				viewPager.setCurrentItem(3);

			} else if (getResources().getString(R.string.tab_spam_search).equals(tabPos)) {
				viewPager.setCurrentItem(4);

			}
		}

		VBlockerUtils.saveSelectedTab(this);

	}

	private MainPagerAdapter2 pagerAdapter;

	/**
	 * Runs from BadgeCountTask type 3 once the SMS inbox count is done, and builds the tab strip,
	 * the adapter and the page listener before restoring the last tab.
	 */
	private void setupViewPager() {
		slidingTabs = (HomeSlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabs.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		String title0 = getString(R.string.tab_recent);
		String title1 = getString(R.string.tab_blocker);
		String title2 = getString(R.string.tab_whitelist);
		String title3 = getString(R.string.tab_sms);
		String title4 = getString(R.string.tab_spam_search);
		String title5 = getString(R.string.tab_contacts);
		String[] Titles = { title0, title1, title2, title3, title4, title5 };
		// All six badges start at zero until refreshBadges computes real counts.
		String[] badgeCounts = { "0", "0", "0", "0", "0", "0" };
		slidingTabs.setBadgeCount(badgeCounts);

		pagerAdapter = new MainPagerAdapter2(getSupportFragmentManager(), Titles, badgeCounts);
		pagerAdapter.setCurrentPosition(6);
		// Keeps four pages on each side of the current one attached, so with six tabs at most the
		// far end page can be released.
		viewPager.setOffscreenPageLimit(4);
		slidingTabs.setCustomTabView(R.layout.home_tab_text_layout, R.id.tab_view_title, R.id.home_tab_count_notifications);
		slidingTabs.setDistributeEvenly(true);
		viewPager.setAdapter(pagerAdapter);
		slidingTabs.setViewPager(viewPager);
		slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Loaders belonging to other tabs are stopped before the tab-leave logic runs.
				refreshTabData(position);
				onTabSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Besides returning the indicator color, the colorizer records the position as
		// selectedTab; nothing else assigns that field.
		slidingTabs.setCustomTabColorizer(new HomeSlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				selectedTab = position;

				return Color.YELLOW;
			}
		});
		// The saved tab is restored first, then badge counting starts, which needs slidingTabs to
		// exist.
		restoreSelectedTab();
		refreshBadges();

	}

	/**
	 * Leaving the Blocker tab, position 1, while edit mode is stored as on turns its animation
	 * off.
	 */
	private void onTabSelected(int position) {
		if (context == null) {
			return;
		}

		if (PreferenceStore.isBlockerEditMode(context)) {
			if (position != 1) {
				setBlockerEditMode(false);
			}
		}
	}

	private void setBlockerEditMode(boolean editMode) {
		if (context == null || pagerAdapter == null) {
			return;
		}
		BlockerFragment fragment = pagerAdapter.getBlockerFragment();
		if (fragment != null) {
			fragment.setCartAnimating(editMode);
		}
	}

	/**
	 * Each branch stops the background queues the newly selected tab does not use. Recent leaves
	 * HomeDataLoader running, Contacts leaves HomeLoader, White list leaves FilterTaskQueue, SMS
	 * leaves SmsTaskQueue, and Blocker and Spam search stop all four.
	 */
	private void refreshTabData(int position) {
		if (context == null) {
			return;
		}

		if (position == 0) {
			// recent selected,so stop others

			FilterTaskQueue.getInstance().stop(context);
			HomeLoader.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);

		} else if (position == 5) {
			// contacts selected,so stop others

			HomeDataLoader.getInstance().stop(context);
			FilterTaskQueue.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);

		} else if (position == 1) {
			// blocker selected,so stop others

			HomeLoader.getInstance().stop(context);
			HomeDataLoader.getInstance().stop(context);
			FilterTaskQueue.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);

		} else if (position == 2) {
			// white list selected,so stop others

			HomeLoader.getInstance().stop(context);
			HomeDataLoader.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);

		} else if (position == 4) {
			// spam search selected,so stop others

			HomeLoader.getInstance().stop(context);
			HomeDataLoader.getInstance().stop(context);
			FilterTaskQueue.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);

		} else if (position == 3) {
			// sms selected,so stop others

			HomeLoader.getInstance().stop(context);
			HomeDataLoader.getInstance().stop(context);
			FilterTaskQueue.getInstance().stop(context);
		}
	}

	/**
	 * Badge type 1 chains into type 4: after the tab badges are set, its onPostExecute starts the
	 * job-done check.
	 */
	public void refreshBadges() {
		if (slidingTabs != null) {
			startBadgeTask(1);
		}
	}

	/**
	 * Sums unread stored messages and calls, plus any excess of the server's new-spam count over
	 * the local count. Example: 3 unread messages, 2 unread calls, server "10" and local 7 give 5
	 * + 3 = 8; a server count of 0 adds nothing.
	 */
	private int countUnread() {
		int count = 0;
		try {
			// message list
			count = BlockerDao.countUnreadByType(context, "message");

			// call list
			count += BlockerDao.countUnreadByType(context, "call");

			// If the server count is not a number, the exception is caught and the sum of messages
			// and calls gathered so far is returned.
			int serverCount = Integer.parseInt(PreferenceStore.getServerNewSpamCount(context));
			if (serverCount > 0) {
				int diff = serverCount - PreferenceStore.getLocalCount(context);
				if (diff > 0) {
					count += diff;
				}
			}

			return count;
		} catch (NumberFormatException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	private int getNotificationCount() {
		return notificationCount;
	}

	/**
	 * Feeds badge slot 2 in BadgeCountTask.
	 */
	private int getSpamCount() {
		return BlockerDao.countUnreadNonWhitelist(context);
	}

	/**
	 * Marks the next notification as silent, restarts notification counting, then recounts the tab
	 * badges with type 2, which, unlike type 1, does not chain the job-done check.
	 */
	private void refreshCounts() {
		AppState.getInstance().setSilentNotification(true);
		BlockingManager.getInstance().startNotifyCount(context);

		if (slidingTabs != null) {
			startBadgeTask(2);
		}

	}

	/**
	 * Type 4 is the job-done variant used after counting and on back; the drawer uses type 1 and
	 * the exit path type 2.
	 */
	private void openJobDone() {
		Intent intent = new Intent(context, JobDoneActivity.class);
		intent.putExtra("job_done_type_key", 4);
		startActivity(intent);
	}

	/**
	 * A pending info message blocks the other two prompts; otherwise the premium offer takes
	 * priority over the new-app notice.
	 */
	private void showStartupPrompts() {
		showMessagePrompt();
		if (!PreferenceStore.isNormalDialog(context)) {
			if (PreferenceStore.isPushIap(context)) {
				showPremiumPrompt();
			} else if (!PreferenceStore.isPushIap(context)) {
				if (PreferenceStore.isPushProApp(context)) {
					showNewAppPrompt();
				}
			}
		}
	}

	private void showMessagePrompt() {
		if (PreferenceStore.isNormalDialog(context)) {
			if (!PreferenceStore.isFirstUser(context)) {
				String message = PreferenceStore.getNormalDialogMsg(context);
				showInfoDialog(context, message);
			}
		}
	}

	/**
	 * The flag is cleared before the purchase check, so the offer is considered once even when the
	 * purchase condition fails. With only package 1 bought it shows; with all three bought, or
	 * none, it does not.
	 */
	private void showPremiumPrompt() {
		if (PreferenceStore.isPushIap(context)) {
			if (!PreferenceStore.isFirstUser(context)) {
				PreferenceStore.setPushIap(context, false);
				// only for users who bought some, but not all, premium packages
				if ((!PreferenceStore.isPremium3Purchased(context) || !PreferenceStore.isPremium1Purchased(context) || !PreferenceStore.isPremium2Purchased(context))
						&& (PreferenceStore.isPremium1Purchased(context) || PreferenceStore.isPremium2Purchased(context) || PreferenceStore.isPremium3Purchased(context))) {
					String good_rating_msg = String.format(getString(R.string.iap_premium_user), getString(R.string.app_name));
					String title = getString(R.string.msg_for_you);
					showConfirmDialog(title, good_rating_msg, getString(R.string.ok), getString(R.string.cancel), false, true);
				}
			}
		}
	}

	/**
	 * The pushed message is formatted into the notice text, and with openPremiumPage false the OK
	 * button opens the pushed URL instead of the premium screen.
	 */
	private void showNewAppPrompt() {
		if (PreferenceStore.isPushProApp(context)) {
			if (!PreferenceStore.isFirstUser(context)) {
				PreferenceStore.setPushProApp(context, false);
				String good_rating_msg = String.format(getString(R.string.new_app_msg), PreferenceStore.getPushProAppMsg(context));
				String title = getString(R.string.msg_for_you);
				showConfirmDialog(title, good_rating_msg, getString(R.string.ok), getString(R.string.cancel), false, false);
			}
		}
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in restoreSelectedTab, see the new
	 * extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		refreshAds();
		handleLaunchIntent(intent);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Reads the "url" and "type" extras. Type "2" treats url as a local file path and opens it
	 * with the APK package MIME type; any other type, or none, opens url with ACTION_VIEW. Any
	 * failure, such as no matching activity or a non-String extra, is swallowed.
	 */
	private void handleLaunchIntent(Intent intent) {

		try {
			if (intent != null) {
				String url = (String) intent.getSerializableExtra("url");
				String template = (String) intent.getSerializableExtra("type");
				if (!TextUtils.isEmpty(template)) {
					if (template.equals("2")) {
						if (!TextUtils.isEmpty(url)) {
							Intent apkIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(url)), "application/vnd.android.package-archive");
							startActivity(apkIntent);
						}
					} else {
						if (!TextUtils.isEmpty(url)) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
					}
				} else {
					if (!TextUtils.isEmpty(url)) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Back hides the dialpad when on Recent, dismisses an open tap prompt, and otherwise goes to
	 * handleExitFlow, finishing only when that method does not take over.
	 */
	@Override
	public void onBackPressed() {
		boolean defaultHandler;

		if (pagerAdapter != null) {
			defaultHandler = true;
			RecentFragment recentFragment = pagerAdapter.getRecentFragment();
			if (recentFragment != null) {
				if (selectedTab == 0) {
					// On the Recent tab, the result of hideDialpad decides whether back continues
					// to the exit flow.
					defaultHandler = recentFragment.hideDialpad();
				}
			}
		} else {
			defaultHandler = false;
		}

		// An open tap prompt consumes the back press whatever the tab.
		if (tapPromptShown && tapPrompt != null) {
			tapPromptShown = false;
			tapPrompt.dismiss();
			defaultHandler = false;
		}

		if (defaultHandler) {
			if (!handleExitFlow()) {
				finish();
			}
		}
	}

	/**
	 * True only when the job-success flag is set and the stored interval divides
	 * notificationCount. Example: interval "10", count 20 and last shown 10 give true and store
	 * 20; a second call with 20 gives false. A non-numeric or zero interval throws, is caught and
	 * gives false.
	 */
	private boolean shouldShowAd() {
		boolean showAd = false;
		if (PreferenceStore.isBlockedJobSuccess(context)) {
			if (!TextUtils.isEmpty(PreferenceStore.getJobDoneCount(context))) {
				try {
					int count = getNotificationCount();
					if (count != 0 && (count % Integer.parseInt(PreferenceStore.getJobDoneCount(context)) == 0)) {
						if (PreferenceStore.getOldBlockedCount(context) != count) {
							PreferenceStore.setOldBlockedCount(context, count);
							showAd = true;
						}
					}
				} catch (Exception e) {
				}

			}
		}
		return showAd;
	}

	/**
	 * Returns true when it has taken over the exit by opening a screen or dialog, so onBackPressed
	 * must not call finish. The rating branch clears the rate flags, sets the ad flags the first
	 * time, and shows the rating dialog, whose buttons all finish the activity.
	 */
	private boolean handleExitFlow() {
		boolean exitApp = false;
		if (!PreferenceStore.isRatingShow(context) && !PreferenceStore.isShowRateDialog(context)) {
			if (PreferenceStore.isJobDoneIsShow(context)) {
				// The job-done flag is cleared first so this screen is shown only on one exit.
				PreferenceStore.setJobDoneIsShow(context, false);
				Intent intent = new Intent(context, JobDoneActivity.class);
				intent.putExtra("job_done_type_key", 2);
				startActivity(intent);
				finish();
				exitApp = true;
			} else {
				if (PreferenceStore.isStrategicDialog(context)) {
					if (!TextUtils.isEmpty(PreferenceStore.getStrategicMessage(context))) {
						showUpdateDialog(context, PreferenceStore.getStrategicMessage(context));
						exitApp = true;
					} else {
						exitApp = shouldShowAd();
						if (exitApp) {
							openJobDone();
							finish();
						}
					}
				} else {
					exitApp = shouldShowAd();
					if (exitApp) {
						openJobDone();
						finish();
					}
				}
			}
		} else {
			PreferenceStore.setRatingShow(context, false);
			PreferenceStore.setRatingAsked(context, true);
			PreferenceStore.setShowRateDialog(context, false);

			// Ad flags are set only the first time the rating dialog appears; later passes leave
			// them alone.
			if (!PreferenceStore.isAdsTime(context)) {
				PreferenceStore.setAdsTime(context, true);
				PreferenceStore.setAdsNeedsToShow(context, true);
				PreferenceStore.setInterstialShow(context, true);
			}

			String message = PreferenceStore.getShowRateMsg(context);
			if (TextUtils.isEmpty(message)) {
				message = String.format(getString(R.string.rate_dialog_message), getString(R.string.app_name));
			}
			showRateDialog(String.format(getString(R.string.rate_app_title), getString(R.string.app_name)), message, getString(R.string.rate_now), getString(R.string.later), false);
			exitApp = true;
		}

		return exitApp;

	}

	/**
	 * The context parameter shadows the field, so the tracker calls name
	 * HomeActivity.this.context. Every button clears the strategic flag, so the dialog is not
	 * shown on the next exit. The neutral, positive and negative buttons carry the no, later and
	 * yes labels.
	 */
	public void showUpdateDialog(final Context context, String message) {
		alertDialog = null;
		try {
			ContextThemeWrapper themeWrapper;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
			builder.setMessage(message).setTitle(context.getResources().getString(R.string.update_available));

			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PreferenceStore.setStrategicDialog(context, false);
					dialog.dismiss();
				}
			});

			builder.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PreferenceStore.setStrategicDialog(context, false);
					// Later also stores the current time through setManLater.
					PreferenceStore.setManLater(context, System.currentTimeMillis());
					TrackerManager.getInstance().trackScreen(HomeActivity.this.context, "Notification - Later button clicked");
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PreferenceStore.setStrategicDialog(context, false);
					openMarketPage();
					TrackerManager.getInstance().trackScreen(HomeActivity.this.context, "Notification - Update Now button clicked");
					dialog.dismiss();

				}
			});

			alertDialog = builder.create();
			alertDialog.show();

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Only the OK button clears the stored flag, so closing the dialog any other way shows the
	 * message again on the next launch.
	 */
	public void showInfoDialog(final Context context, String message) {
		alertDialog = null;
		try {
			ContextThemeWrapper themeWrapper;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
			builder.setMessage(message).setTitle(context.getResources().getString(R.string.msg_for_you));

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PreferenceStore.setNormalDialog(context, false);
					dialog.dismiss();

				}
			});

			alertDialog = builder.create();
			alertDialog.show();

		} catch (Exception e2) {
		}
	}

	/**
	 * Can run several times, from onCreate, onPostCreate and the theme broadcast; the two views
	 * are looked up once and cached.
	 */
	private void applyTheme() {
		if (slidingTabsView == null) {
			slidingTabsView = findViewById(R.id.sliding_tabs);
		}
		if (listRootView == null) {
			listRootView = (RelativeLayout) findViewById(R.id.list_main_root);
		}
		listRootView.setOnClickListener(null);
		slidingTabsView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		try {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().getActionBarColor(context, -1)));
			// The HTML font tag forces a white title over the themed bar color.
			getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + " </font>"));
		} catch (Exception e) {
		}
	}

	// shows the interstitial every few openings of the settings screen, otherwise opens settings directly
	private void showSettingsWithAd() {
		if (context != null && VBlockerUtils.shouldShowFullscreenAd(context)) {
			if (VBlockerUtils.isNetworkConnected(context) && !TextUtils.isEmpty(AdsProvider.getInterstitial1Id(context))) {
				// Example with an interval of 3 and the counter at 1: settings opens directly and
				// the counter becomes 2, then 3; on the next opening they match, so a loaded ad
				// shows and the counter resets to 1, with settings opened from onAdClosed. If no
				// ad is ready the counter stays equal, so the next opening tries again.
				if (AdsProvider.getInterstitial1Count(context) == AdsProvider.getInterstitial1AppCounter(context)) {
					if (interstitialAd != null && interstitialAd.isLoaded()) {
						AdsProvider.setInterstitial1AppCounter(context, 1);
						interstitialAd.show();
					} else {
						loadInterstitialAd();
						openSettings();
					}
				} else {
					AdsProvider.setInterstitial1AppCounter(context, AdsProvider.getInterstitial1AppCounter(context) + 1);
					openSettings();
				}
			} else {
				openSettings();
			}
		} else {
			openSettings();
		}
	}

	/**
	 * Replaces interstitialAd on each call. A request is sent only when fullscreen ads are allowed
	 * and the device is online; otherwise the new object never loads, and showSettingsWithAd opens
	 * settings directly.
	 */
	private void loadInterstitialAd() {
		if (context != null) {
			try {
				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId(AdsProvider.getInterstitial1Id(context));
				if (VBlockerUtils.shouldShowFullscreenAd(context) && VBlockerUtils.isNetworkConnected(context)) {
					AdRequest adRequest = VBlockerUtils.buildAdRequest();
					interstitialAd.loadAd(adRequest);
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							DebugLog.log("onAdFailedToLoad");
							// retry a single time
							if (1 != adRetryCount) {
								loadInterstitialAd();
								adRetryCount = adRetryCount + 1;
								DebugLog.log("onAdFailedToLoad try->" + adRetryCount);
							}
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							adRetryCount = 1;
							DebugLog.log("onAdLoaded ->");
						}

						// Settings opens after the ad is closed, and a new ad is loaded for the
						// next turn.
						@Override
						public void onAdClosed() {
							if (context != null) {
								openSettings();
								loadInterstitialAd();
							}
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}

	private void openSettings() {
		// Request code 709 makes a RESULT_OK from settings close this screen in onActivityResult.
		startActivityForResult(new Intent(context, SettingsOptionActivity.class), 709);
	}

	/**
	 * SMS blocking stays on only if it was on and this app is the default SMS app; the result is
	 * posted to BooleanEventHub and defaultSmsApp is then reloaded from the stored value.
	 */
	private void syncDefaultSmsState() {
		PreferenceStore.setDefaultApp(context, defaultSmsApp);
		if (PreferenceStore.isSmsBlockingOn(context)) {
			PreferenceStore.setSmsBlockingOn(context, defaultSmsApp);
			BooleanEventHub.getInstance().postFlag(defaultSmsApp);
		} else {
			PreferenceStore.setSmsBlockingOn(context, false);
			BooleanEventHub.getInstance().postFlag(false);
		}
		loadDefaultSmsFlag();
		animateCheckBox(R.id.default_sms_app_cb_imageview);
	}

	private void loadDefaultSmsFlag() {
		defaultSmsApp = PreferenceStore.isDefaultApp(context);
	}

	/**
	 * Compares the system default SMS package with this package. When they differ it asks the user
	 * and stores defaultSmsApp as false at once; when they match it stores true. A null default
	 * package leaves everything unchanged.
	 */
	private void promptDefaultSms() {
		try {
			if (context != null && Telephony.Sms.getDefaultSmsPackage(context) != null) {
				if (!Telephony.Sms.getDefaultSmsPackage(context).equals(getPackageName())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.not_default_app);
					builder.setMessage(R.string.not_default_app_message);
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						@TargetApi(19)
						public void onClick(DialogInterface dialog, int which) {
							// The extra named "package" names this app as the requested default;
							// the result returns to onActivityResult with code 601, which checks
							// again.
							Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
							intent.putExtra("package", getPackageName());
							startActivityForResult(intent, 601);
						}
					});
					builder.show();
					defaultSmsApp = false;
					syncDefaultSmsState();
				} else {
					defaultSmsApp = true;
					syncDefaultSmsState();
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips and stores the status, then starts or stops BlockageService; the stop intent carries
	 * the "action.stop" action. The checkbox is redrawn from the stored value afterwards.
	 */
	private void toggleService() {
		serviceEnabled = !serviceEnabled;
		PreferenceStore.setServiceStatus(context, serviceEnabled);
		if (serviceEnabled) {
			context.startService(new Intent(context, BlockageService.class));
			VBlockerUtils.showToast(context, getString(R.string.blocking_enabled));
			TrackerManager.getInstance().trackScreen(context, "Blocker Service enabled");
		} else {
			try {
				Intent intent = new Intent(context, Class.forName(BlockageService.class.getName()));
				intent.setAction("action.stop");
				context.stopService(intent);
				VBlockerUtils.showToast(context, getString(R.string.blocking_disable));
				TrackerManager.getInstance().trackScreen(context, "Blocker Service disabled");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		updateServiceCheckbox();
		animateCheckBox(R.id.service_cb_imageview);
	}

	private void animateCheckBox(int viewId) {
	}

	/**
	 * The first tada runs for 2 seconds; the end listener then replays it for 1.5 seconds with
	 * itself as listener, so the animation loops on the view.
	 */
	private void startTadaAnimation(final View view) {
		try {
			view.clearAnimation();
			YoYo.with(Techniques.Tada).duration(2000L).interpolate(new AccelerateDecelerateInterpolator()).withListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// replay the animation endlessly
					view.clearAnimation();
					YoYo.with(Techniques.Tada).duration(1500L).interpolate(new AccelerateDecelerateInterpolator()).withListener(this).playOn(view);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			}).playOn(view);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the stored status rather than the field, so the checkbox also resyncs serviceEnabled.
	 */
	public void updateServiceCheckbox() {
		serviceEnabled = PreferenceStore.isServiceStatus(context);
		if (serviceEnabled) {
			serviceCheckBox.setBackgroundResource(R.drawable.ic_check_box_white);
		} else {
			serviceCheckBox.setBackgroundResource(R.drawable.ic_check_box_outline_blank_white);
		}
	}

	/**
	 * Builds a themed two-button dialog that cannot be closed by touching outside it. OK opens the
	 * premium screen when openPremiumPage is true and the pushed URL otherwise; cancel only
	 * dismisses.
	 */
	private void showConfirmDialog(String title, String message, String oktext, String noText, boolean singleButton, final boolean openPremiumPage) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = vi.inflate(R.layout.dialog_custome_layout, null);
		RelativeLayout titleBarView = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		View contentsView = dialogView.findViewById(R.id.contents_view);
		contentsView.setBackgroundDrawable(ThemeManager.getInstance().getActionBarDrawable(context, Color.WHITE));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
		okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
		TextView titleTxtView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView replyMessageTxtView = (TextView) dialogView.findViewById(R.id.message_textview);
		RelativeLayout msgLayout = (RelativeLayout) dialogView.findViewById(R.id.number_layout);
		msgLayout.setVisibility(View.GONE);
		// Only one confirm dialog is kept; an earlier one is dismissed before replacement.
		if (customDialog != null) {
			customDialog.dismiss();
			customDialog = null;
		}
		customDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		customDialog.setContentView(dialogView);
		customDialog.setCanceledOnTouchOutside(false);
		titleTxtView.setText(title);
		replyMessageTxtView.setText(message);
		if (singleButton) {
			okButton.setText(oktext);
			cancelButton.setVisibility(View.GONE);

		} else {
			okButton.setText(oktext);
			cancelButton.setText(noText);
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				if (openPremiumPage) {
					startActivity(new Intent(context, PremiumActivity.class));
				} else {
					VBlockerUtils.openUrl(context, PreferenceStore.getPushProAppUrl(context));
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});

		customDialog.show();

	}

	/**
	 * Every choice in the rating dialog ends by finishing the activity, which is why
	 * handleExitFlow returns true after showing it.
	 */
	private void showRateDialog(String title, String message, String oktext, String noText, boolean singleButton) {

		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = vi.inflate(R.layout.rate_dialog_view, null);
		RelativeLayout titleBarView = (RelativeLayout) dialogView.findViewById(R.id.title_bar_view);
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, Color.WHITE));
		Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
		okButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
		okButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
		cancelButton.setBackgroundDrawable(ThemeManager.getInstance().getSelectedButtonDrawable(context, Color.WHITE));
		cancelButton.setTextAppearance(context, ThemeManager.getInstance().getButtonTextStyle(context, Color.WHITE));
		TextView titleTxtView = (TextView) dialogView.findViewById(R.id.title_textview);
		TextView replyMessageTxtView = (TextView) dialogView.findViewById(R.id.message_textview);
		TextView feedbackTextView = (TextView) dialogView.findViewById(R.id.feedback_textview);
		TextView rateNowTextView = (TextView) dialogView.findViewById(R.id.rate_now_textview);
		TextView remindLaterTextView = (TextView) dialogView.findViewById(R.id.remind_me_later_textview);
		TextView closeTextView = (TextView) dialogView.findViewById(R.id.close_textview);
		if (rateDialog != null) {
			rateDialog.dismiss();
			rateDialog = null;
		}

		rateDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		rateDialog.setContentView(dialogView);
		// The back key is swallowed, so the dialog closes only through one of its buttons.
		rateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}
				return false;
			}
		});

		rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

		rateDialog.setCanceledOnTouchOutside(false);
		if (!TextUtils.isEmpty(message)) {
			replyMessageTxtView.setText(message);
		}
		if (!TextUtils.isEmpty(title)) {
			titleTxtView.setText(title);
		}

		if (singleButton) {
			okButton.setText(oktext);
			cancelButton.setVisibility(View.GONE);

		} else {
			okButton.setText(oktext);
			cancelButton.setText(noText);
		}

		closeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
				finish();
			}
		});

		feedbackTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
				startActivity(new Intent(context, FeedBackActivity.class));
				finish();
			}
		});

		remindLaterTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
				// Remind-later stores the current time as the install time and clears the asked
				// flag before finishing.
				PreferenceStore.setInstallTime(context, System.currentTimeMillis());
				PreferenceStore.setRatingAsked(context, false);
				finish();

			}
		});

		rateNowTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
				openMarketPage();
				TrackerManager.getInstance().trackScreen(context, "Notification - Rate button clicked");
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
				finish();
			}
		});

		rateDialog.show();

	}

	/**
	 * On Pro, the default SMS package is re-read on every resume, because the user can change it
	 * in system settings while this screen is in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshReminders();

		if (plusOneButton != null) {
			plusOneButton.initialize(BlockerApplication.getPlayStoreUrl(), 0);
		}

		if (context != null && BlockerApplication.isProEnabled()) {

			if (Telephony.Sms.getDefaultSmsPackage(context) != null) {
				if (Telephony.Sms.getDefaultSmsPackage(context).equals(getPackageName())) {
					defaultSmsApp = true;
					syncDefaultSmsState();
				} else {
					defaultSmsApp = false;
					syncDefaultSmsState();
				}
			}
		}
	}

	/**
	 * Returns early after destruction; otherwise it hides the soft keyboard, and mainHandler
	 * message 1 runs it one second after the drawer opens.
	 */
	private void refreshReminders() {
		if (context == null) {
			return;
		}

		VBlockerUtils.hideKeyboardFromActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private ProfileLoadTask profileTask;

	/**
	 * Any running profile load is cancelled first, so only the newest result reaches setUserInfo.
	 */
	private void startProfileLoad() {
		if (profileTask != null) {
			profileTask.cancel2(true);
			profileTask = null;
		}
		profileTask = new ProfileLoadTask();
		profileTask.execute2();
	}

	/**
	 * Loads the stored profile into the userProfile field on a background thread and shows it once
	 * back on the UI thread; a load failure leaves the field as it was and still calls
	 * setUserInfo.
	 */
	public class ProfileLoadTask extends BackgroundTask<Void, Void, Boolean> {
		boolean status = true;

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				/*let's load profile*/
				userProfile = UserStore.loadUser(context);
			} catch (Exception e) {
				status = false;
			}

			return status;

		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context == null) {
				return;
			}
			super.onPostExecute2(result);
			setUserInfo(userProfile);
		}
	}

	/**
	 * Triggers only when the running total equals the constant exactly; totals above it do not
	 * trigger.
	 */
	private void checkPendingBadge() {
		if (pendingCount == Constants.SPAM_SYNC_TRIGGER_COUNT) {
			startSpamSync();
		}
	}

	public void addPendingCount(int count) {
		pendingCount = pendingCount + count;
		checkPendingBadge();
	}

	/**
	 * Each step runs only when its stored flag asks for it, except the new-spam-count request,
	 * which always runs. Badge type 5 pulls the user's profile from the server, and the
	 * server-to-local spam update is skipped while the first-time-sync flag is set.
	 */
	private void syncSpamAndDb() {

		if (PreferenceStore.isUserSerToLocSyncNeeded(context)) {
			startBadgeTask(5);
		}

		if (PreferenceStore.isUserSyncNeeded(context)) {
			UserServerSync.getInstance().updateIfConnected(BlockerApplication.getAppContext(), true);
		}

		if (PreferenceStore.isSpamSyncNeeded(context)) {
			SpamSyncManager.getInstance().reportSpamToCommunity(BlockerApplication.getAppContext(), true);
		}

		SpamSyncManager.getInstance().requestNewSpamCount(BlockerApplication.getAppContext(), PreferenceStore.getUserCountryLocale(context), PreferenceStore.getServerToLocalLastmodTime(BlockerApplication.getAppContext()), false);

		if (!PreferenceStore.isFirstTimeSync(context)) {
			SpamSyncManager.getInstance().updateServerToLocal(BlockerApplication.getAppContext(), true);
		}

		if (PreferenceStore.isServerListUpdate(context)) {
			SpamSyncManager.getInstance().pushUpdateForceServerToLocal(BlockerApplication.getAppContext(), true);
		}

	}

	/**
	 * A running sync task is cancelled before a new one starts.
	 */
	private void startSpamSync() {
		if (spamSyncTask != null) {
			spamSyncTask.cancel2(true);
			spamSyncTask = null;
		}
		spamSyncTask = new SpamSyncTask();
		spamSyncTask.execute2();
	}

	/**
	 * The background step only checks connectivity; the sync calls themselves start from the UI
	 * thread in onPostExecute2 when online.
	 */
	public class SpamSyncTask extends BackgroundTask<Void, Void, Boolean> {
		boolean status = true;

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				status = VBlockerUtils.isNetworkConnected(BlockerApplication.getAppContext());
			} catch (Exception e) {
				status = false;
			}

			return status;

		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context == null) {
				return;
			}
			super.onPostExecute2(result);

			if (result) {
				syncSpamAndDb();
			}
			DebugLog.log("processSpamSync-->" + result);
		}
	}

	/**
	 * Shows a top-anchored DialogPlus popup with the given content and header. The install button
	 * dismisses it and opens the store page of the companion package; got_it also clears the
	 * reboot flag.
	 */
	private void showActionDialog(com.orhanobut.dialogplus.Holder holder, int headerLayout) {
		if (context != null) {
			com.orhanobut.dialogplus.DialogPlus.newDialog(context).setContentHolder(holder).setHeader(headerLayout).setCancelable(true).setGravity(Gravity.TOP).setExpanded(false).setOverlayBackgroundResource(R.color.dialogplus_black_overlay).setContentBackgroundResource(R.drawable.dialer_popup_background).setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialog) {
					dialog.dismiss();
				}
			}).setOnClickListener(new com.orhanobut.dialogplus.OnClickListener() {
				@Override
				public void onClick(com.orhanobut.dialogplus.DialogPlus dialog, View view) {
					switch (view.getId()) {
					case R.id.cancel_button:
						if (dialog != null) {
							dialog.dismiss();
						}
						break;
					case R.id.install_button:
						if (dialog != null) {
							dialog.dismiss();
						}
						VBlockerUtils.openPlayStore(context, "com.lorreto.vblocker.smsblocker");
						break;
					case R.id.got_it_button:
						PreferenceStore.setRebootDialogShow(context, false);
						if (dialog != null) {
							dialog.dismiss();
						}
						break;
					default:
						break;
					}
				}
			}).create().show();
		}
	}

	/**
	 * Cancels any banner load still running so only the newest list reaches onBannersLoaded.
	 */
	private void loadBannerItems() {
		if (bannerTask != null) {
			/*cancelled last time task*/
			bannerTask.cancel(true);
			bannerTask = null;
		}
		bannerTask = new BannerLoadTask();
		bannerTask.execute();
	}

	/**
	 * Each call starts a new independent task and keeps no reference to it, so tasks can overlap
	 * and the last onPostExecute to run sets the badges.
	 */
	private void startBadgeTask(int badgeType) {
		HomeActivity.BadgeCountTask badgeTaskNew = new HomeActivity.BadgeCountTask(badgeType);
		badgeTaskNew.execute2();
	}

	/**
	 * One task class covers five jobs chosen by badgeType: 1 and 2 count tab badges, 3 counts the
	 * SMS inbox and builds the pager, 4 decides on the job-done screen, and 5 refreshes the
	 * profile from the server. Counting runs in the background, and view updates run in
	 * onPostExecute2.
	 */
	public class BadgeCountTask extends BackgroundTask<Void, Void, Boolean> {
		int badgeType;
		String[] counts;
		int totCounts;
		boolean status = true;

		public BadgeCountTask(int badgeType) {
			this.badgeType = badgeType;
			// Five slots: Recent, then the blocked count, the unread non-whitelisted count, the
			// inbox count, and a trailing zero.
			counts = new String[5];
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				switch (badgeType) {
				case 1:
					counts[0] = "0";
					counts[1] = String.valueOf(countUnread());
					counts[2] = String.valueOf(getSpamCount());
					counts[3] = PreferenceStore.getMyInboxCount(context);
					counts[4] = "0";
					break;

				case 2:
					int blocked = 0;
					int whiteList = 0;
					int inbox = 0;
					counts[0] = "0";
					blocked = countUnread();
					whiteList = getSpamCount();
					// The stored inbox count must be numeric; otherwise the exception sets status
					// to false, and onPostExecute2 still pushes the partly filled array to the
					// tabs.
					inbox = Integer.parseInt(PreferenceStore.getMyInboxCount(context));
					counts[1] = String.valueOf(blocked);
					counts[2] = String.valueOf(whiteList);
					counts[3] = String.valueOf(inbox);
					counts[4] = "0";
					totCounts = (blocked + whiteList + inbox);
					break;

				case 3:
					/****** code for count new sms messages *****/
					VBlockerUtils.countSmsInbox(context);
					break;

				case 4:
					notificationCount = BlockerDao.countMessagesByType(context, "message");
					notificationCount = notificationCount + BlockerDao.countMessagesByType(context, "call");
					status = shouldShowAd();
					break;

				case 5:
					// If userProfile is still null the exception is caught and status becomes
					// false; setUserInfo(null) then only rebinds the edit link.
					UserProfile userProfileServer = UserServerSync.getInstance().getUserFromServer(BlockerApplication.getAppContext(), userProfile.getMobileNumber(), userProfile.getCountryCode());
					if (userProfileServer != null) {
						userProfile.setFirstName(userProfileServer.getFirstName());
						userProfile.setMobileNumber(userProfileServer.getMobileNumber());
						userProfile.setEmail(userProfileServer.getEmail());
						userProfile.setCountryLocale(userProfileServer.getCountryLocale());
						userProfile.setUserType(userProfileServer.getUserType());
						userProfile.setGender(userProfileServer.getGender());
						userProfile.setBirthDate(userProfileServer.getBirthDate());
						userProfile.setStatus(userProfileServer.getStatus());
						PreferenceStore.setUserBatch(BlockerApplication.getAppContext(), userProfile.getUserType());
						userProfile.setLastModified(DateUtil.getCurrentTimestamp());
						// A downloaded local copy of the photo is preferred; if the download gives
						// nothing, the server's photo string is stored instead.
						String image = VBlockerUtils.downloadImageToSdCard(userProfileServer.getPhotoBlob());
						if (!TextUtils.isEmpty(image)) {
							userProfile.setPhotoBlob(image);
						} else {
							userProfile.setPhotoBlob(userProfileServer.getPhotoBlob());
						}
						UserStore.updateUser(BlockerApplication.getAppContext(), userProfile);
					}

					break;

				default:
					break;
				}

			} catch (Exception e) {
				status = false;
			}
			return status;
		}

		/**
		 * Returns early after destruction; type 1 chains type 4, and type 4 opens the job-done
		 * screen only when shouldShowAd returned true.
		 */
		@Override
		protected void onPostExecute2(Boolean result) {
			if (context == null) {
				return;
			}
			super.onPostExecute2(result);
			switch (badgeType) {
			case 1:
				slidingTabs.setBadgeCount(counts);
				slidingTabs.updateBadges();
				startBadgeTask(4);
				break;

			case 2:
				slidingTabs.setBadgeCount(counts);
				slidingTabs.updateBadges();
				break;

			case 3:
				setupViewPager();
				break;

			case 4:
				if (result) {
					openJobDone();
				}
				break;

			case 5:
				setUserInfo(userProfile);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Routes app broadcasts: purchases and theme changes refresh ads and the blocker fragment,
	 * list and database changes post a text event and recount badges, settings and service changes
	 * reload the blocker settings, and a profile change reloads the profile. Fragment getters are
	 * guarded because the pager may not exist yet.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED") || action.equals("vblocker.intent.action.PREMIUM_PRO_PURCHASED")) {
				refreshAds();
				BlockerFragment blockerFragment = pagerAdapter != null ? pagerAdapter.getBlockerFragment() : null;
				if (blockerFragment != null)
					blockerFragment.refreshState();
			} else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				refreshAds();
			} else if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
				BlockerFragment blockerFragment = pagerAdapter != null ? pagerAdapter.getBlockerFragment() : null;
				RecentFragment recentFragment = pagerAdapter != null ? pagerAdapter.getRecentFragment() : null;
				if (blockerFragment != null)
					blockerFragment.refreshState();

				if (recentFragment != null) {
					recentFragment.refresh();
				}
				refreshAds();

			} else if (action.equals("vblocker.intent.action.CALL_LIST_UPDATED")) {
				// Call-list changes recount badges directly and skip the silent-notification step
				// that refreshCounts adds.
				TextEventHub.getInstance().postText("call");
				if (slidingTabs != null) {
					startBadgeTask(2);
				}
			} else if (action.equals("vblocker.intent.action.MESSAGE_LIST_UPDATED")) {
				TextEventHub.getInstance().postText("message");
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.MESSAGE_DB_UPDATED") || action.equals("vblocker.intent.action.ACTION_INTENT_STATUS_DB_UPDATED")) {
				TextEventHub.getInstance().postText("call_message");
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.SPAM_COUNT_UPDATED")) {
				TextEventHub.getInstance().postText("spam");
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.SPAM_SYNC_COMPLETED")) {
				TextEventHub.getInstance().postText("spam");
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.MYINBOX_COUNT_UPDATE")) {
				if (slidingTabs != null) {
					startBadgeTask(2);
				}
			} else if (action.equals("vblocker.intent.action.WHITELIST_COUNT_UPDATE")) {
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.WHITELIST_UPDATED")) {
				refreshCounts();
			} else if (action.equals("vblocker.intent.action.settings.update")) {
				BlockerFragment blockerFragment = pagerAdapter != null ? pagerAdapter.getBlockerFragment() : null;
				if (blockerFragment != null)
					blockerFragment.refreshState();
				CallSmsBlocker.getInstance().loadSettings(context);
			} else if (action.equals("vblocker.intent.action.USER_PROFILE_UPDATED")) {
				startProfileLoad();
			} else if (action.equals("vblocker.intent.action.service.on")) {
				BlockerFragment blockerFragment = pagerAdapter != null ? pagerAdapter.getBlockerFragment() : null;
				if (blockerFragment != null)
					blockerFragment.reload();
				CallSmsBlocker.getInstance().loadSettings(context);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance, so the home button opens and closes the drawer.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.menu_check_pro: {
			Intent intent = new Intent(context, PremiumActivity.class);
			startActivity(intent);
		}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		getSupportActionBar().setTitle(this.title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing here lets the toggle icon match the drawer state restored after onCreate; the
		// theme is applied again at the same time.
		drawerToggle.syncState();
		applyTheme();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The drawer offers each entry as both a button and its row, and both set the same action
	 * code; nothing runs until the drawer has closed.
	 */
	private void bindDrawerClicks() {

		howToUseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 7;
				drawerLayout.closeDrawers();
			}
		});

		feedbackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 5;
				drawerLayout.closeDrawers();
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 2;
				drawerLayout.closeDrawers();
			}
		});

		premiumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 3;
				drawerLayout.closeDrawers();
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 4;
				drawerLayout.closeDrawers();
			}
		});

		awardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 1;
				drawerLayout.closeDrawers();
			}
		});

		settingsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 2;
				drawerLayout.closeDrawers();
			}
		});

		premiumLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 3;
				drawerLayout.closeDrawers();
			}
		});

		updateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 4;
				drawerLayout.closeDrawers();
			}
		});

		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 5;
				drawerLayout.closeDrawers();
			}
		});

		awardLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 1;
				drawerLayout.closeDrawers();
			}
		});

		howToUseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingDrawerAction = 7;
				drawerLayout.closeDrawers();
			}
		});
	}

	/**
	 * Tries the market: scheme first and falls back to the Google Play web page when no app
	 * handles it.
	 */
	private void openMarketPage() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	/**
	 * Built only once. Drawer item clicks only store pendingDrawerAction and close the drawer, and
	 * this listener runs the stored action after the close finishes.
	 */
	private void setupDrawer() {

		if (drawerLayout == null) {
			drawerSwipeLock = new DrawerSwipeLock(this) {
				@Override
				public boolean isRtlSupported() {
					return false;
				}
			};

			drawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
			drawerToggle = new DrawerToggleListener(this, drawerLayout, drawerSwipeLock, R.string.app_name, R.string.app_name) {
				// drawer closed: run the action picked from the drawer
				@Override
				public void onDrawerClosed(View drawerView) {

					if (pendingDrawerAction != -1) {
						onDrawerItemSelected(pendingDrawerAction);
						pendingDrawerAction = -1;
					}
				}

				// drawer opened
				@Override
				public void onDrawerOpened(View drawerView) {

					// Opening the drawer schedules a keyboard hide one second later and, on the
					// Recent tab, dismisses that fragment's dialog.
					if (HomeActivity.this.context == null || mainHandler == null || pagerAdapter == null) {
						return;
					}
					mainHandler.sendEmptyMessageDelayed(1, 1000);
					RecentFragment recentFragment = pagerAdapter.getRecentFragment();
					if (recentFragment != null) {

						if (selectedTab == 0) {
							recentFragment.dismissDialog();
						}
					}

				}
			};

			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	public void handleDrawerBack() {
		closeDrawer();
	}

	/**
	 * Closes only when the start drawer is open, so calling it on a closed drawer does nothing.
	 */
	public void closeDrawer() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		}
	}

	/**
	 * Action codes: 1 job-done screen type 1, 2 settings with a possible ad, 3 premium, 4 store
	 * page, 5 feedback, 6 edit profile, 7 how-to-use web page when online or a toast otherwise.
	 */
	private void onDrawerItemSelected(int position) {
		switch (position) {
		case 1: {

			Intent intent = new Intent(context, JobDoneActivity.class);
			intent.putExtra("job_done_type_key", 1);
			startActivity(intent);
			TrackerManager.getInstance().trackScreen(context, "Slider More Clicked");
		}
			break;

		case 2:
			showSettingsWithAd();
			TrackerManager.getInstance().trackScreen(context, "Slider Settings Option clicked");

			break;

		case 3:
			startActivity(new Intent(context, PremiumActivity.class));
			TrackerManager.getInstance().trackScreen(context, "Slider Premium Purchase Option clicked");
			break;

		case 4:
			openMarketPage();
			TrackerManager.getInstance().trackScreen(context, "Slider Updates Option clicked");
			break;

		case 5:
			startActivity(new Intent(context, FeedBackActivity.class));
			TrackerManager.getInstance().trackScreen(context, "Slider Feedback Option clicked");
			break;

		case 6: {
			Intent intent = new Intent(context, EditProfileActivity.class);
			// Passes the profile loaded by ProfileLoadTask, which may still be null.
			intent.putExtra("user_item", userProfile);
			startActivity(intent);
			TrackerManager.getInstance().trackScreen(context, "Slider Edit Profile Clicked");
		}
			break;

		case 7:
			if (VBlockerUtils.isNetworkConnected(context)) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("webview_url", AppConstants.HOW_TO_USE_URL);
				intent.putExtra("webview_title", getString(R.string.how_to_use));
				startActivity(intent);
			} else {
				VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
			}

			break;

		default:
			break;
		}
	}

	/**
	 * When banner ads are allowed and the device is online, custom sponsor banners load if
	 * enabled, and otherwise a network banner shows at the bottom; in every other case all three
	 * ad containers are hidden.
	 */
	private void refreshAds() {
		if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
			if (PreferenceStore.isCutomeAdsShow(context)) {
				refreshAdsVisibility();
			} else {
				showBottomAds();
			}

		} else {
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
			}
			if (bottomAdsView != null) {
				bottomAdsView.setVisibility(View.GONE);
			}
			if (parentBottomAdsView != null) {
				parentBottomAdsView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The home-ads flag picks which of the two containers gets the banner, and the other one is
	 * hidden; the native flag picks the loader. The sponsor image banner is always hidden here.
	 */
	private void showBottomAds() {
		bottomAdsView = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		parentBottomAdsView = (RelativeLayout) findViewById(R.id.parent_bottom_ads_view);
		if (PreferenceStore.isHomeAds(context)) {
			if (PreferenceStore.isNativeAds(context)) {
				AdViewHelper.loadBannerWithBackground(context, bottomAdsView, AdViewHelper.getAdUnitId(context));
			} else {
				VBlockerUtils.loadBannerAd(context, bottomAdsView, AdsProvider.getBanner1Id(context));
			}
			parentBottomAdsView.setVisibility(View.GONE);
		} else {
			if (PreferenceStore.isNativeAds(context)) {
				AdViewHelper.loadBannerIfEnabled(context, parentBottomAdsView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			} else {
				VBlockerUtils.loadBannerAd(context, parentBottomAdsView, AdsProvider.getBanner1Id(context));
			}
			bottomAdsView.setVisibility(View.GONE);
		}
		if (bannerView != null)
			bannerView.setVisibility(View.GONE);
	}

	/**
	 * Repeats the checks from refreshAds because it can also run on its own before the sponsor
	 * list loads.
	 */
	private void refreshAdsVisibility() {
		// private ads
		if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
			loadBannerItems();
		} else {
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
			}
			if (bottomAdsView != null) {
				bottomAdsView.setVisibility(View.GONE);
			}
			if (parentBottomAdsView != null) {
				parentBottomAdsView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Fetches the sponsor banner list in the background; on the UI thread it shows the image
	 * banner if the list is non-empty and falls back to the bottom ads otherwise.
	 */
	public class BannerLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBanners((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBannersLoaded((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
		}

		protected Boolean loadBanners(Void... params) {
			try {
				// A fetch only happens while banner ads are allowed and online; otherwise
				// bannerItems keeps its previous value.
				if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
					bannerItems = SponsorAdManager.getAds(context, PreferenceStore.getUserCountryLocale(context));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		protected void onBannersLoaded(Boolean status) {
			if (context == null) {
				return;
			}
			super.onPostExecute(status);

			// An empty or null list, or a destroyed banner view, falls back to showBottomAds.
			if (bannerView != null && bannerItems != null && bannerItems.size() > 0) {
				bannerView.setVisibility(View.VISIBLE);
				bannerView.setImages(bannerItems);
				bannerView.startAutoPlay();
			} else {
				showBottomAds();
			}

		}
	}

	/**
	 * Cancels tasks, unregisters the receiver registered in setupViews, dismisses dialogs and
	 * clears queued handler messages before dropping references. context is nulled last, so any
	 * callback arriving after this sees null and returns. The shared loaders and caches are
	 * stopped and cleared too.
	 */
	@Override
	protected void onDestroy() {
		/*release all*/
		if (context != null) {

			if (spamSyncTask != null) {
				spamSyncTask.cancel2(true);
				spamSyncTask = null;
			}

			if (badgeTask != null) {
				badgeTask.cancel2(true);
				badgeTask = null;
			}

			if (profileTask != null) {
				profileTask.cancel2(true);
				profileTask = null;
			}

			if (actionReceiver != null) {
				context.unregisterReceiver(actionReceiver);
				actionReceiver = null;
			}
			if (customDialog != null) {
				customDialog.dismiss();
				customDialog = null;
			}

			if (timerHandler != null) {
				timerHandler.removeMessages(1);
				timerHandler = null;
			}

			if (refreshHandler != null) {
				refreshHandler.removeMessages(1);
				refreshHandler = null;
			}

			if (mainHandler != null) {
				mainHandler.removeMessages(1);
				mainHandler.removeMessages(2);
				mainHandler.removeMessages(3);
				mainHandler = null;
			}

			if (rateDialog != null) {
				rateDialog.dismiss();
				rateDialog = null;
			}

			if (bannerView != null) {
				bannerView.stopAutoPlay();
				bannerView = null;
			}

			if (bannerTask != null) {
				bannerTask.cancel(true);
				bannerTask = null;
			}

			bannerItems = null;
			tapPrompt = null;
			fab = null;
			smsMessageHolder = null;
			serviceView = null;
			serviceCheckBox = null;
			slidingTabsView = null;
			listRootView = null;
			drawerLayout = null;
			drawerToggle = null;
			headerView = null;
			viewPager = null;
			pagerAdapter = null;
			slidingTabs = null;
			profileImage = null;
			userNameView = null;
			editProfileView = null;
			plusOneButton = null;
			userProfile = null;
			batchView = null;
			settingsLayout = null;
			premiumLayout = null;
			updateLayout = null;
			feedbackLayout = null;
			awardLayout = null;
			feedbackButton = null;
			settingsButton = null;
			premiumButton = null;
			updateButton = null;
			awardButton = null;
			updateBlinkText = null;
			sliderUpdateText = null;
			interstitialAd = null;
			alertDialog = null;
			upgradeParentView = null;
			dayRemainingView = null;
			HomeLoader.getInstance().stop(context);
			HomeDataLoader.getInstance().stop(context);
			FilterTaskQueue.getInstance().stop(context);
			SmsTaskQueue.getInstance().stop(context);
			FontLoader.clearFontCache();
			VBlockerUtils.clearPhotoCache(BlockerApplication.getAppContext());
			VBlockerUtils.clearContactCache(BlockerApplication.getAppContext());
			VBlockerUtils.clearAllCaches();
			VBlockerUtils.clearUriCache();

			try {
				System.gc();
			} catch (Exception e) {
			}
			context = null;
			super.onDestroy();
		}
	}

}
