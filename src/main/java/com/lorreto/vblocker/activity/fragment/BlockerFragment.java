/*
 * Drives the blocker tab of the home screen: three switches turn call, SMS and spam-community
 * blocking on or off, badges show counts of unread blocked calls, unread blocked SMS and new spam,
 * and an options menu opens search, premium, settings and help screens. The host activity is
 * cached in onAttach and cleared in onDestroy, and many callbacks check it for null so late events
 * do nothing. onActivityCreated binds views by id through the host and then posts setup to the UI
 * thread: theme colours, click listeners, switch state read from PreferenceStore, and the call and
 * SMS counts. Toggling a switch writes the new state to PreferenceStore, reloads CallSmsBlocker
 * settings and may start BlockageService. TextEventHub and BooleanEventHub events reload the
 * counts or the SMS switch. The call and SMS settings menu items may first show an interstitial
 * ad, counted per request, and then open the settings once the ad closes.
 */
package com.lorreto.vblocker.activity.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.lorreto.vblocker.BooleanEventHub;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.TextEventHub;
import com.lorreto.vblocker.activity.BlacklistActivity;
import com.lorreto.vblocker.activity.CallBlockerSettingsActivity;
import com.lorreto.vblocker.activity.ChooseLanguageActivity;
import com.lorreto.vblocker.activity.FeedBackActivity;
import com.lorreto.vblocker.activity.HomeActivity;
import com.lorreto.vblocker.activity.JobDoneActivity;
import com.lorreto.vblocker.activity.MoreOptionActivity;
import com.lorreto.vblocker.activity.NotificationSettingsActivity;
import com.lorreto.vblocker.activity.PremiumActivity;
import com.lorreto.vblocker.activity.ReportSpamActivity;
import com.lorreto.vblocker.activity.SMSBlockerSettingsActivity;
import com.lorreto.vblocker.activity.SearchActivity;
import com.lorreto.vblocker.activity.SpamCommunityActivity;
import com.lorreto.vblocker.activity.WebViewActivity;
import com.lorreto.vblocker.activity.WhatsNewActivity;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.CallSmsBlocker;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.constants.AppConstants;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.LayoutRipple;
import com.lorreto.vblocker.lib.Switch;

/**
 * Implements TextEventHub.TextListener so that onText can reload badge counts, and
 * BooleanEventHub.BooleanListener so that onChanged can update the SMS switch. bindViews registers
 * the fragment with both hubs.
 */
public class BlockerFragment extends Fragment implements
		TextEventHub.TextListener, BooleanEventHub.BooleanListener {

	private RelativeLayout callBlockerLayout, smsBlockerLayout,
			spamBlockerLayout, reportSpamRipple;
	private TextView spamListCountText, blockListCountText, blockCallCountText,
			blockSmsCountText;
	private Switch spamBlockerSwitch, smsBlockerSwitch, callBlockerSwitch;
	private FancyButton spamButton, reportSpamButton, blocklistButton,
			blockCallButton, blockSmsButton, blockStatsButton;
	private LayoutRipple blocklistRipple, blockCallRipple, blockSmsRipple,
			blockStatsRipple;

	/**
	 * Holds the last reset dialog. showResetDialog sets it to null first, so it stays null if
	 * building the dialog throws.
	 */
	private AlertDialog confirmDialog;
	/**
	 * Replaced on each loadInterstitialAd call. showAdThenSettings shows it only when it reports
	 * loaded, and onDestroy drops it.
	 */
	private InterstitialAd adInterstitial;
	/**
	 * Counts failed interstitial loads. Once it is 1, reached by one retry or by a successful
	 * load, onAdFailedToLoad stops retrying.
	 */
	private int adLoadAttempts;

	/**
	 * Set by the menu handler before showAdThenSettings runs. openSettingsActivity reads it to
	 * choose the call screen (true) or the SMS screen (false), and this also applies when the
	 * screen opens later from the ad's onAdClosed.
	 */
	private boolean callBlockingSelected;
	/**
	 * These are cached copies of the three PreferenceStore flags. loadSettings fills them, and
	 * updateSwitches and updateSpamSwitch copy them onto the switches.
	 */
	private boolean smsBlockerEnabled;
	private boolean callBlockerEnabled;
	private boolean spamBlockerEnabled;
	private ImageView upgradeImage, premiumCartImage;

	/**
	 * Set in onAttach and set to null in onDestroy. The null checks throughout the class use it as
	 * the sign that the fragment is still alive.
	 */
	private Activity activity;
	private View rootView;

	/**
	 * Fragment Constructor.
	 * 
	 * @param position
	 *            position of fragment
	 */
	public static BlockerFragment newInstance(int position) {
		// The position is kept in the arguments bundle, which the framework restores if it
		// recreates the fragment.
		BlockerFragment f = new BlockerFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);

		// Without a container there is no view to return
		if (container == null) {
			return null;
		}

		// attachToRoot is false because the framework itself adds the returned view to the
		// container.
		rootView = inflater.inflate(R.layout.blocker_fragment_layout, container,
				false);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Most methods use this cached reference rather than getActivity(), so it must stay valid
		// until onDestroy clears it.
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TrackerManager.getInstance().trackScreen(activity,
				"Blocker Tab Launched");

		// Bind Views
		bindViews();

		// Must come after bindViews, because the posted work sets colours, listeners and checked
		// state on the views that bindViews found.
		loadInBackground();
	}

	/**
	 * The settings are read first because updateSwitches and updateSpamSwitch only copy the cached
	 * flags onto the switches.
	 */
	public void refreshState() {
		loadSettings();
		applyButtonColors();
		updateSwitches();
		updateSpamSwitch();
	}

	public void reload() {
		// Makes sure BlockageService is running before the switch state is refreshed. The call
		// does nothing when the service-status preference is already on.
		startBlockageService();
		refreshState();
	}

	private void loadInBackground() {
		// The worker thread does no work of its own; it hands the whole setup to the UI thread,
		// because views may only be changed there.
		new Thread() {
			@Override
			public void run() {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (null == activity) {
							return;
						}

						// Prepare for refresh
						prepareRefresh();

						loadInterstitialAd();

						applyButtonColors();

						// Bind Click Listeners
						bindClickListeners();

						loadSettings();
						updateSwitches();
						updateSpamSwitch();
						// Only call and SMS counts are loaded here; the spam count is loaded by
						// onResume().
						loadCounts(4);
					}
				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity == null) {
			return;
		}

		// Get the counts
		loadCounts(3);

		// Hides the soft keyboard if it is open when the tab resumes. The blocking service is not
		// touched here.
		stopBlockageIfRunning();
	}

	private void stopBlockageIfRunning() {

		if (null == activity) {
			return;
		}

		// This only acts while the keyboard is open; otherwise nothing is hidden.
		boolean isKeyboardOpen = VBlockerUtils.isKeyboardOpen(activity);

		if (!isKeyboardOpen) {
			return;
		}

		VBlockerUtils.hideKeyboardFromActivity(activity);
	}

	/**
	 * Shows the spam badge for positive counts and caps the text at 99+. For example, 7 shows "7",
	 * while 100 or 250 show "99+". Zero, or a negative result of the server-minus-local
	 * subtraction, hides the badge. INVISIBLE keeps the badge's layout space, whereas the call and
	 * SMS badges use GONE.
	 */
	private void setSpamCount(int count) {
		try {
			if (count > 0) {
				if (count >= 100) {
					spamListCountText.setText("99+");
				} else {
					spamListCountText.setText(String.valueOf(count));
				}
				spamListCountText.setVisibility(View.VISIBLE);
			} else {
				spamListCountText.setVisibility(View.INVISIBLE);
			}
		} catch (NumberFormatException nfe) {
			spamListCountText.setVisibility(View.INVISIBLE);
		}
	}

	public void prepareRefresh() {

	}

	/**
	 * Loads the blocked counts.
	 * 
	 * @param action
	 *            1 - Load Calls Count, 2 - Load SMS Count, 3 - Load Spam Count,
	 *            4 - Calls and SMS, and 5 - All three
	 */
	private void loadCounts(int action) {
		// Each call starts a new CountsLoadTask. The action code decides which counts are read and
		// which badges onPostExecute2 updates.
		new CountsLoadTask(action).execute2();
	}

	/**
	 * Only reads preferences into the cached flags. A caller must follow it with updateSwitches or
	 * updateSpamSwitch for the UI to change.
	 */
	private void loadSettings() {
		smsBlockerEnabled = PreferenceStore.isSmsBlockingOn(activity);
		callBlockerEnabled = PreferenceStore.isCallBlockingOn(activity);
		spamBlockerEnabled = PreferenceStore.isSpamCommunityOn(activity);
	}

	/**
	 * Updates the SMS and call switches with the values of the boolean
	 * variables.
	 */
	private void updateSwitches() {
		// Does nothing once activity has been cleared by onDestroy(), so late events do not touch released
		// views.
		if (activity != null) {
			smsBlockerSwitch.setChecked(smsBlockerEnabled);
			callBlockerSwitch.setChecked(callBlockerEnabled);
		}
	}

	/**
	 * Updates spam blocker switch depending on boolean state.
	 */
	private void updateSpamSwitch() {
		if (activity != null) {
			spamBlockerSwitch.setChecked(spamBlockerEnabled);
		}
	}

	/**
	 * Views are looked up through the host activity, not rootView, so they can only be found once
	 * the fragment's layout is in the activity's view hierarchy; that is why this runs from
	 * onActivityCreated.
	 */
	private void bindViews() {
		spamBlockerSwitch = (Switch) activity
				.findViewById(R.id.spam_blocker_switchview);
		smsBlockerSwitch = (Switch) activity
				.findViewById(R.id.sms_blocker_switchview);
		callBlockerSwitch = (Switch) activity
				.findViewById(R.id.call_blocker_switchview);
		spamBlockerLayout = (RelativeLayout) activity
				.findViewById(R.id.spam_blocker_parent_layout);
		callBlockerLayout = (RelativeLayout) activity
				.findViewById(R.id.call_blocker_parent_layout);
		smsBlockerLayout = (RelativeLayout) activity
				.findViewById(R.id.sms_blocker_parent_layout);
		spamListCountText = (TextView) activity
				.findViewById(R.id.spam_list_count_textview);
		blockListCountText = (TextView) activity
				.findViewById(R.id.block_list_count_textview);
		blockCallCountText = (TextView) activity
				.findViewById(R.id.block_call_count_textview);
		blockSmsCountText = (TextView) activity
				.findViewById(R.id.block_sms_count_textview);

		spamButton = (FancyButton) activity.findViewById(R.id.spam_button);
		reportSpamButton = (FancyButton) activity
				.findViewById(R.id.report_spam_button);
		blocklistButton = (FancyButton) activity
				.findViewById(R.id.blocklist_button);
		blockCallButton = (FancyButton) activity
				.findViewById(R.id.blockcall_button);
		blockSmsButton = (FancyButton) activity
				.findViewById(R.id.blocksms_button);
		blockStatsButton = (FancyButton) activity
				.findViewById(R.id.blockstats_button);

		reportSpamRipple = (RelativeLayout) activity
				.findViewById(R.id.report_spam_ripple);
		blocklistRipple = (LayoutRipple) activity
				.findViewById(R.id.button_layer1);
		blockCallRipple = (LayoutRipple) activity
				.findViewById(R.id.button_layer2);
		blockSmsRipple = (LayoutRipple) activity
				.findViewById(R.id.button_layer3);
		blockStatsRipple = (LayoutRipple) activity
				.findViewById(R.id.button_layer4);

		upgradeImage = (ImageView) activity
				.findViewById(R.id.upgrade_premium_image);

		// Registers this fragment with both event hubs, so that onChanged and onText receive
		// events raised elsewhere in the app.
		BooleanEventHub.getInstance().setListener(this);
		TextEventHub.getInstance().setListener(this);
	}

	/**
	 * Toggle sms blocker. Start blockageService
	 */
	private void toggleSmsBlocker() {

		// Acts on the switch's current checked state. A checked switch is turned off. An unchecked
		// one is turned on and the service started, unless pro is enabled and another package is
		// the default SMS app; in that case only the default-app dialog is shown.
		if (smsBlockerSwitch.isChecked()) {
			// Turn it off
			smsBlockerSwitch.setChecked(false);
		} else {
			// Check if default sms app
			if (BlockerApplication.isProEnabled()
					&& Telephony.Sms.getDefaultSmsPackage(activity) != null
					&& !(Telephony.Sms.getDefaultSmsPackage(activity)
							.equals(activity.getPackageName()))) {

				showDefaultSmsDialog();

			} else {
				smsBlockerSwitch.setChecked(true);
				startBlockageService();
			}
		}

		// The flag and the saved preference are read back from the switch, so the dialog branch
		// saves whatever state the switch was left in.
		smsBlockerEnabled = smsBlockerSwitch.isChecked();

		PreferenceStore.setSmsBlockingOn(activity, smsBlockerEnabled);
		// Must follow the preference write, so that CallSmsBlocker reloads its settings with the
		// value just stored.
		refreshBlockerState();
		updateSwitches();
	}

	/**
	 * Refresh blocker state
	 */
	private void refreshBlockerState() {
		CallSmsBlocker.getInstance().loadSettings(activity);
	}

	/**
	 * Toggle spam blocker. Start Spam community
	 */
	private void toggleSpamBlocker() {
		// This branch never checks the switch when turning on; it only opens
		// SpamCommunityActivity. The flag and preference below then take whatever state the switch
		// has.
		if (spamBlockerSwitch.isChecked()) {
			// Turn off spam blocker
			spamBlockerSwitch.setChecked(false);
		} else {
			// Open spam community
			openSpamCommunity();
		}

		spamBlockerEnabled = spamBlockerSwitch.isChecked();

		PreferenceStore.setSpamCommunityOn(activity, spamBlockerSwitch.isChecked());
		refreshBlockerState();
		updateSpamSwitch();

		TrackerManager.getInstance().trackScreen(activity,
				"Blocker Tab - Spam Blocker");
	}

	/**
	 * Toggle call blocker
	 */
	private void toggleCallBlocker() {
		// Unlike the SMS toggle, this has no default-app check. Turning on checks the switch and
		// makes sure BlockageService is running.
		if (callBlockerSwitch.isChecked()) {
			// Turn it off
			callBlockerSwitch.setChecked(false);
		} else {
			// Turn it on
			callBlockerSwitch.setChecked(true);
			startBlockageService();
		}

		callBlockerEnabled = callBlockerSwitch.isChecked();

		PreferenceStore.setCallBlockingOn(activity, callBlockerSwitch.isChecked());
		refreshBlockerState();
		updateSwitches();
	}

	/**
	 * Opens the spam community activity
	 */
	private void openSpamCommunity() {
		Intent in = new Intent(activity, SpamCommunityActivity.class);
		startActivity(in);
	}

	/**
	 * Start background service
	 */
	private void startBlockageService() {
		// The service-status preference is the guard: it is set to true before the service starts,
		// so later calls do nothing while it stays true. The host must be a HomeActivity, because
		// the checkbox update casts to it.
		if (!PreferenceStore.isServiceStatus(activity)) {
			PreferenceStore.setServiceStatus(activity, true);
			activity.startService(new Intent(activity, BlockageService.class));

			TrackerManager.getInstance().trackScreen(activity,
					"Blocker Service enabled");

			((HomeActivity) activity).updateServiceCheckbox();
		}
	}

	/**
	 * This method will assign on click listeners on controls in this fragment.
	 */
	private void bindClickListeners() {
		// Each switch shares a handler with its surrounding layout, so tapping either one toggles
		// the same setting. The exception is the spam layout, which opens SpamCommunityActivity
		// instead of toggling.
		upgradeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				VBlockerUtils.openPremium(activity);
			}
		});

		smsBlockerSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSmsBlocker();
			}
		});

		smsBlockerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSmsBlocker();
			}
		});

		spamBlockerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSpamCommunity();
			}
		});

		spamBlockerSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSpamBlocker();
			}
		});

		callBlockerSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleCallBlocker();
			}
		});

		callBlockerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleCallBlocker();
			}
		});

		reportSpamRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent in = new Intent(activity, ReportSpamActivity.class);
				startActivity(in);

				TrackerManager.getInstance().trackScreen(activity,
						"Blocker Tab - Report Spam");
			}
		});

		// Open Blacklist Activity with Blocklist tab
		blocklistRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tab to open is handed over through PreferenceStore rather than an intent
				// extra. The three blacklist entries below store 1, 2 and 3.
				PreferenceStore.setSelectedTab(activity, 1);
				Intent gotoBlocklist = new Intent(activity,
						BlacklistActivity.class);
				startActivity(gotoBlocklist);

				TrackerManager.getInstance().trackScreen(activity,
						"Blocker Tab - Blocklist");
			}
		});

		// Open Blacklist Activity with Blocked Calls tab
		blockCallRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PreferenceStore.setSelectedTab(activity, 2);
				Intent gotoBlocklist = new Intent(activity,
						BlacklistActivity.class);
				startActivity(gotoBlocklist);

				TrackerManager.getInstance().trackScreen(activity,
						"Blocker Tab - Blocked Calls");
			}
		});

		// Open Blacklist Activity with Blocked Sms tab
		blockSmsRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PreferenceStore.setSelectedTab(activity, 3);
				Intent gotoBlocklist = new Intent(activity,
						BlacklistActivity.class);
				startActivity(gotoBlocklist);

				TrackerManager.getInstance().trackScreen(activity,
						"Blocker Tab - Blocked Sms");
			}
		});

		blockStatsRipple.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(activity, JobDoneActivity.class);
				in.putExtra("job_done_type_key", 3);
				startActivity(in);

				TrackerManager.getInstance().trackScreen(activity,
						"Blocker Tab - Blocking Stats");
			}
		});

	}

	/**
	 * Applies the theme color to the buttons and switches
	 */
	private void applyButtonColors() {
		// Every button and switch gets the same ThemeManager action-bar colour, computed again for
		// each view.
		blocklistButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		blockCallButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		blockSmsButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		blockStatsButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		spamButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		reportSpamButton.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		smsBlockerSwitch.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		callBlockerSwitch.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));
		spamBlockerSwitch.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(activity, Color.WHITE));

		// The switches are invalidated after recolouring so that they redraw with the new
		// background.
		spamBlockerSwitch.invalidate();
		smsBlockerSwitch.invalidate();
		callBlockerSwitch.invalidate();
	}

	/**
	 * Events from BooleanEventHub are applied to SMS blocking only; the call and spam switches are
	 * left unchanged.
	 */
	@Override
	public void onChanged(boolean isOn) {
		smsBlockerEnabled = isOn;
		updateSwitches();
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. You
	 * should place your menu items in to menu.
	 * 
	 * @param menu
	 *            : The options menu in which you place your items.
	 * 
	 * @param menuInflater
	 *            : MenuInflater used to inflate menu XML files into Menu
	 *            objects.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The premium item gets a custom action view, and its cart image handles clicks itself,
		// because clicks on a custom action view do not reach onOptionsItemSelected.
		menuInflater.inflate(R.menu.blocker_fragment_menu, menu);

		// Any failure while setting up the cart is swallowed, which can leave premiumCartImage
		// null; setCartAnimating checks for that.
		try {

			final MenuItem menuItem = menu.findItem(R.id.menu_check_pro);
			MenuItemCompat.setActionView(menuItem,
					R.layout.menu_cart_update);
			premiumCartImage = (ImageView) MenuItemCompat
					.getActionView(menuItem)
					.findViewById(R.id.shoppingCartImage);

			// Handle button activities
			premiumCartImage.setOnClickListener(new OnClickListener() {
				/**
				 * This will open PremiumActivity.
				 * 
				 * @param v
				 *            The shopping cart button.
				 */
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, PremiumActivity.class);
					startActivity(i);
				}
			});

			if (activity != null) {

				boolean anyPremiumActivated = PreferenceStore
						.hasAnyPremium(activity);

				// When any premium is active, the cart starts flashing 2000 ms after the menu is
				// built, through message 1 on cartHandler.
				if (anyPremiumActivated && cartHandler != null) {
					cartHandler.sendEmptyMessageDelayed(1, 2000);
				}

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Message 1 starts the cart flash. removeMessages drops any copies of 1 still queued by
	 * repeated menu creation, so the flash is started only once per delivery.
	 */
	private Handler cartHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			if (null == activity) {
				return;
			}

			if (msg.what == 1) {
				cartHandler.removeMessages(1);
				setCartAnimating(true);
			}
		}
	};

	/**
	 * Set cart animation
	 */
	public void setCartAnimating(boolean startAnimating) {
		// Does nothing when the cart view was never set up or when no premium is active.
		if (premiumCartImage != null && PreferenceStore.hasAnyPremium(activity)) {
			if (startAnimating) {
				flashView(premiumCartImage);
			} else {
				premiumCartImage.clearAnimation();
				premiumCartImage.clearFocus();
			}
		}
	}

	/**
	 * Plays a 2000 ms flash after a 100 ms delay. Each time an animation ends, the listener
	 * replays a 1500 ms flash with itself as the listener, so the view keeps flashing in a loop.
	 * Exceptions from the animation library are swallowed.
	 */
	private void flashView(final View view) {
		try {
			view.clearAnimation();
			YoYo.with(Techniques.Flash).delay(100).duration(2000)
					.interpolate(new AccelerateDecelerateInterpolator())
					.withListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator arg0) {

						}

						@Override
						public void onAnimationRepeat(Animator arg0) {

						}

						@Override
						public void onAnimationEnd(Animator arg0) {
							view.clearAnimation();
							YoYo.with(Techniques.Flash).delay(100).duration(1500)
									.interpolate(new AccelerateDecelerateInterpolator())
									.withListener(this).playOn(view);
						}

						@Override
						public void onAnimationCancel(Animator arg0) {

						}
					}).playOn(view);
		} catch (Exception e) {

		}
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate). You can use this method for any items for
	 * which you would like to do processing without those other facilities.
	 * 
	 * @param item
	 *            : The menu item that was selected.
	 * 
	 * @return Boolean : Return false to allow normal menu processing to
	 *         proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		((HomeActivity) activity).handleDrawerBack();

		// handleDrawerBack on the HomeActivity host runs before the switch, so it runs for every
		// item, including ones this method does not handle.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.action_search:
			startActivity(new Intent(activity, SearchActivity.class));
			handled = true;

			TrackerManager.getInstance().trackScreen(activity,
					"Blocker Menu - Search");

			break;

		case R.id.menu_check_pro:
			startActivity(new Intent(activity, PremiumActivity.class));
			handled = true;
			break;

		case R.id.ensure_blocking:
			showResetDialog(activity, getString(R.string.reset_app_msg));
			handled = true;

			TrackerManager.getInstance().trackScreen(activity,
					"Blocker Menu - Ensure Blocking");

			break;

		case R.id.call_blocking:
			// The flag must be set before showAdThenSettings, because the settings screen may open
			// only later, from the ad's onAdClosed.
			callBlockingSelected = true;
			showAdThenSettings();
			handled = true;
			break;

		case R.id.sms_blocking:
			callBlockingSelected = false;
			showAdThenSettings();
			handled = true;
			break;

		case R.id.other_blocking:
			startActivity(new Intent(activity, MoreOptionActivity.class));
			handled = true;
			break;

		case R.id.notification:
			startActivity(new Intent(activity, NotificationSettingsActivity.class));
			handled = true;
			break;

		case R.id.choose_launguage:
			Intent chooseLang = new Intent(activity,
					ChooseLanguageActivity.class);
			// Request code 6003 lets onActivityResult recognise the language chooser's result.
			startActivityForResult(chooseLang, 6003);
			handled = true;
			break;

		case R.id.feedback:
			Intent intentFeedback = new Intent(activity, FeedBackActivity.class);
			startActivity(intentFeedback);
			handled = true;
			break;

		case R.id.rate_app:
			VBlockerUtils.openPlayStoreListing(activity);
			handled = true;
			break;

		case R.id.how_to_use:
			// Open WebActivity
			if (VBlockerUtils.isNetworkConnected(activity)) {
				Intent intentHowToUse = new Intent(activity,
						WebViewActivity.class);
				intentHowToUse.putExtra("webview_url",
						AppConstants.SUPPORT_URL);
				intentHowToUse.putExtra("webview_title",
						getString(R.string.how_to_use));
				startActivity(intentHowToUse);
			} else {
				// Without a connection the help page is not opened; a toast is shown instead.
				VBlockerUtils.showToast(activity,
						getString(R.string.no_internet_error_msg));
			}

			handled = true;
			break;

		case R.id.like_app:
			VBlockerUtils.showShareDialog(activity);
			handled = true;
			break;

		case R.id.my_app:
			VBlockerUtils.openDeveloperPage(activity);
			handled = true;
			break;

		case R.id.whats_new:
			startActivity(new Intent(activity, WhatsNewActivity.class));
			handled = true;
			break;

		default:
			// Items not listed here fall through to the Fragment default.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the language chooser finishes getActivity(); a cancelled result
		// leaves the screen as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (6003 == requestCode) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Class for loading the Events Count
	 */
	public class CountsLoadTask extends
			BackgroundTask<Void, Void, Boolean> {

        /**
         * Result flag, set to false when any read throws. onPostExecute2 still updates the badges
         * with whatever values were read.
         */
        boolean succeeded = true;

	    /**
	     * Action code, 1 to 5 as documented on loadCounts. Any other code reads nothing and shows
	     * nothing.
	     */
	    int type;
        /**
         * The counts start at 0, so a read that fails leaves 0, which hides the badge.
         */
        int callCount;
        int smsCount;
        int spamCount;

        public CountsLoadTask(int action) {
	        this.type = action;
        }

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {

                switch (type) {
                    case 1:
                        callCount = BlockerDao.countUnreadByType(activity,
                                "call");
                        break;
                    case 2:
                        smsCount = BlockerDao.countUnreadByType(activity,
                                "message");
                        break;
                    case 3:
                        // The spam count is the server's new-spam count, stored as a string, minus
                        // the locally stored count. For example, "12" minus 5 gives 7. A
                        // non-numeric string throws, which is caught below and leaves spamCount at
                        // 0.
                        spamCount = Integer.parseInt(PreferenceStore
                                .getServerNewSpamCount(activity));
                        spamCount -= PreferenceStore.getLocalCount(activity);
                        break;

                    case 4:
                        callCount = BlockerDao.countUnreadByType(activity,
                                "call");
                        smsCount = BlockerDao.countUnreadByType(activity,
                                "message");
                        break;

                    case 5:
                        callCount = BlockerDao.countUnreadByType(activity,
                                "call");
                        smsCount = BlockerDao.countUnreadByType(activity,
                                "message");
                        callCount = BlockerDao.countUnreadByType(activity,
                                "call");
                        smsCount = BlockerDao.countUnreadByType(activity,
                                "message");

                        spamCount = Integer.parseInt(PreferenceStore
                                .getServerNewSpamCount(activity));
                        spamCount -= PreferenceStore.getLocalCount(activity);
                        break;
                }
			} catch (Exception e) {
				// Any failure, including a database error, marks the task as failed but does not
				// stop onPostExecute2.
				succeeded = false;
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {

			// activity is cleared by onDestroy(), so a task that finishes after that point touches no
			// views.
			if (null == activity) {
				return;
			}

			super.onPostExecute2(result);

			// Shows only the counts this action read, so badges the action does not cover keep
			// their previous values.
			switch (type) {
			case 1:
				showCallCount();
				break;

			case 2:
				showSmsCount();
				break;

			case 3:
				setSpamCount(spamCount);
				break;

			case 4:
				showCallCount();
				showSmsCount();
				break;

			case 5:
				showCallCount();
				showSmsCount();
				setSpamCount(spamCount);
				break;

			}
		}

		/**
		 * A count of zero hides the badge with GONE, so it takes no layout space. Any positive
		 * count is shown as is, with no 99+ cap.
		 */
		private void showSmsCount() {
			if (smsCount > 0) {
				blockSmsCountText.setVisibility(View.VISIBLE);
				blockSmsCountText.setText(String.valueOf(smsCount));
			} else {
				blockSmsCountText.setVisibility(View.GONE);
			}
		}

		/**
		 * Applies the same rules as showSmsCount, to the blocked-call badge.
		 */
		private void showCallCount() {
			if (callCount > 0) {
				blockCallCountText.setVisibility(View.VISIBLE);
				blockCallCountText.setText(String.valueOf(callCount));
			} else {
				blockCallCountText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When ads are due, the interstitial is shown on every maxCount-th request. Until the counter
	 * equals maxCount, each request increments it and opens settings directly; when it equals
	 * maxCount, a loaded ad is shown and the counter reset to 1. Example with maxCount 3 and
	 * counter 1: the first and second requests raise it to 2 and then 3 and open settings; the
	 * third shows the ad and resets the counter, and settings open from onAdClosed.
	 */
	private void showAdThenSettings() {

		// Check whether it is to be shown
		if (null != activity && VBlockerUtils.shouldShowFullscreenAd(activity)) {

			boolean isConnected = VBlockerUtils.isNetworkConnected(activity);

			// Without a network or a configured ad unit id, the ad and its counter are skipped
			// entirely.
			if (!isConnected || TextUtils.isEmpty(AdsProvider.getInterstitial1Id(activity))) {
				openSettingsActivity();
				return;
			}

			int maxCount = AdsProvider.getInterstitial1Count(activity);
			int appOpenCount = AdsProvider.getInterstitial1AppCounter(activity);

			if (maxCount == appOpenCount) {

				// Show the advertisement
				if (adInterstitial != null) {
					if (adInterstitial.isLoaded()) {
						// The counter is reset before the ad is shown, so the next ad waits a full
						// cycle. Settings are not opened here but from the listener's onAdClosed.
						AdsProvider.setInterstitial1AppCounter(activity, 1);
						adInterstitial.show();
					} else {
						// Load it again
						loadInterstitialAd();
						// Because the counter stays at maxCount, the next request tries again with
						// the newly requested ad.
						openSettingsActivity();
					}
				} else {
					loadInterstitialAd();
					openSettingsActivity();
				}
			} else {
				appOpenCount++;
				AdsProvider.setInterstitial1AppCounter(activity, appOpenCount);
				openSettingsActivity();
			}
		} else {
			openSettingsActivity();
		}

	}

	/**
	 * Opens the call or SMS blocker settings
	 */

	private void openSettingsActivity() {
		if (callBlockingSelected) {
			openCallSettings();
		} else {
			openSmsSettings();
		}

	}

	private void openSmsSettings() {
		Intent intent = new Intent(activity, SMSBlockerSettingsActivity.class);
		startActivity(intent);

	}

	private void openCallSettings() {
		Intent intent = new Intent(activity,
				CallBlockerSettingsActivity.class);
		startActivity(intent);

	}

	/**
	 * Creates and loads the interstitial ad
	 */
	private void loadInterstitialAd() {

		// Stop if activity is not available
		if (null == activity) {
			return;
		}

		// Create the interstitial.
		adInterstitial = new InterstitialAd(activity);
		// The ad object is replaced even when ads are off or the device is offline. It is then
		// never loaded, so showAdThenSettings falls back to opening settings directly.
		adInterstitial.setAdUnitId(AdsProvider.getInterstitial1Id(activity));

		boolean isAdEnabled = VBlockerUtils.shouldShowFullscreenAd(activity);
		if (!isAdEnabled) {
			return;
		}

		boolean isConnected = VBlockerUtils.isNetworkConnected(activity);
		if (!isConnected) {
			return;
		}

		// Create ad request.
		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		// Begin loading your interstitial.
		adInterstitial.loadAd(adRequest);

		// The listener is attached right after loadAd on the same object. onAdClosed opens the
		// pending settings screen and loads the next ad, and a failed load is retried at most
		// once.
		adInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);

				// adLoadAttempts starts at 0, so the first failure triggers one reload and raises
				// it to 1; later failures stop retrying. The onAdLoaded() override also sets it to 1, which
				// turns off further retries.
				if (1 != adLoadAttempts) {
					// Retry loading for one more
					loadInterstitialAd();
					adLoadAttempts++;
				}
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adLoadAttempts = 1;
			}

			@Override
			public void onAdClosed() {

				if (null == activity) {
					return;
				}

				// Open the activity
				openSettingsActivity();

				// Load the next ad
				loadInterstitialAd();
			}
		});
	}

	/**
	 * This method shows a dialog asking user whether to proceed with the reset
	 * of the application.
	 * 
	 * @param mContext
	 *            The context required for the dialog.
	 * @param message
	 *            The message to be displayed on the dialog.
	 */
	public void showResetDialog(Context mContext, String message) {

		confirmDialog = null;

		try {
			ContextThemeWrapper ctw = null;

			// Uses the Holo light dialog theme on Honeycomb and later, and the plain light theme
			// on earlier versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ctw = new ContextThemeWrapper(mContext,
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			} else {
				ctw = new ContextThemeWrapper(mContext,
						android.R.style.Theme_Light_NoTitleBar);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setMessage(message).setTitle(
					mContext.getResources().getString(
							R.string.confirmation));
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// OK re-initialises BlockingManager with the host activity; cancel
							// only dismisses the dialog.
							BlockingManager.getInstance()
									.initialize(activity);

							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			confirmDialog = builder.create();
			confirmDialog.show();
		} catch (Exception e) { // Exception occurred while showing the
								// dialog.
		}
	}

	@Override
	public void onText(String text) {
		if (activity == null) {
			return;
		}

		// Event text is mapped to a loadCounts action: call is 1, message is 2, spam is 3 and
		// call_message is 5. Any other text is ignored.
		if ("call".equals(text)) {
			loadCounts(1);
		} else if ("message".equals(text)) {
			loadCounts(2);
		} else if ("spam".equals(text)) {
			loadCounts(3);
		} else if ("call_message".equals(text)) {
			loadCounts(5);
		}
	}

	/**
	 * Show dialog asking user to set this app as the default sms app.
	 */
	private void showDefaultSmsDialog() {
		try {
			// Re-checks the same condition as toggleSmsBlocker, so the dialog appears only while
			// another package is the default SMS app.
			if (null != activity
					&& Telephony.Sms.getDefaultSmsPackage(activity) != null
					&& !(Telephony.Sms.getDefaultSmsPackage(activity)
							.equals(activity.getPackageName()))) {

				ContextThemeWrapper ctw = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ctw = new ContextThemeWrapper(activity,
							android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
				} else {
					ctw = new ContextThemeWrapper(activity,
							android.R.style.Theme_Light_NoTitleBar);
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctw);
				alertDialog.setTitle(R.string.not_default_app);
				alertDialog.setMessage(R.string.not_default_app_message);
				alertDialog.setNegativeButton(android.R.string.cancel, null);
				alertDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@TargetApi(Build.VERSION_CODES.KITKAT)
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// ACTION_CHANGE_DEFAULT, with this app's package name as the
								// extra, asks the system to make this app the default SMS handler.
								Intent intent = new Intent(
										Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								intent.putExtra(
										Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
										activity.getPackageName());
								startActivityForResult(
										intent,
										601);
							}
						});
				alertDialog.show();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

		// Cancels the pending cart message and animation, then drops the view and ad references.
		// activity is cleared last, so later callbacks, tasks and handler messages see it as null
		// and return early.
		if (null == activity) {
			return;
		}

		// Message Handler
		if (null != cartHandler) {

			cartHandler.removeMessages(1);
			// Nulling the handler also makes onCreateOptionsMenu skip scheduling the cart flash.
			cartHandler = null;
		}

		if (null != premiumCartImage) {
			premiumCartImage.clearAnimation();
			premiumCartImage = null;
		}

		// Ad
		adInterstitial = null;

		// Declarations
		rootView = null;
		spamListCountText = null;
		blockListCountText = null;
		blockCallCountText = null;
		blockSmsCountText = null;
		confirmDialog = null;
		smsBlockerSwitch = null;
		callBlockerSwitch = null;

		blocklistButton = null;
		blockCallButton = null;
		blockSmsButton = null;
		blockStatsButton = null;

		// Button layers
		blocklistRipple = null;
		blockCallRipple = null;
		blockSmsRipple = null;
		upgradeImage = null;
		blockStatsRipple = null;

		// Activity
		activity = null;

		super.onDestroy();
	}

}
