/*
 * Drives the spam-community screen: it shows whether spam blocking is on, how many new spam
 * numbers the server has, and when the local list was last synced, and it lets the user enable
 * blocking or download an update. A Handler is the hub. Message 1 polls the server count through
 * SpamCountTask, which reschedules message 1 every 60 seconds. Message 2 runs SpamUpdateCheckTask
 * and then SpamListUpdateTask, which syncs the list and restarts polling. The activity fields, the
 * handler and the tasks share state, and onDestroy nulls context and handler so that late
 * callbacks stop doing work.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BlockingManager;
import com.lorreto.vblocker.billing.NotificationHelper;
import com.lorreto.vblocker.billing.SpamSyncManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;
import com.lorreto.vblocker.lib.AVLoadingIndicatorView;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.LayoutRipple;

/**
 * Activity class is used by the Spam Community screen
 */
public class SpamCommunityActivity extends Activity {

	private Context context;

	private RelativeLayout titleBarView, addSpamNumberView;
	private FancyButton spamToggleButton, spamEnableButton, checkUpdateButton, viewListButton;
	private AVLoadingIndicatorView loadingView;

	private SpamListUpdateTask spamUpdateTask;
	private SpamUpdateCheckTask spamCheckTask;
	private SpamCountTask spamCountTask;
	private Animation scaleDownAnimation, scaleUpAnimation;

	/**
	 * Copy of PreferenceStore.isSpamCommunityOn, read in initState; polling, status text and
	 * button visibility all branch on it.
	 */
	private boolean spamEnabled;

	private InterstitialAd adView;
	/**
	 * Starts at 0, so a failed interstitial load is retried once. A successful load also sets it
	 * to 1, which stops any later retries.
	 */
	private int adLoadRetryCount;

	private LayoutRipple viewListView, autoUpdateView;
	private TextView headingTextView, subHeadingTextView;

	/**
	 * Written by SpamCountTask on its background thread and parsed in its onPostExecute2; it keeps
	 * the previous value (possibly null) when the server call throws.
	 */
	private String spamCount, notificationType;
	private ImageView autoUpdateCheckbox, autoUpdateLockImage;
	/**
	 * True only while SpamListUpdateTask runs, from its pre-execute to its post-execute; both
	 * button click handlers ignore taps while it is set.
	 */
	private boolean autoUpdateEnabled, updating;

	// Message 1 polls the server for the new spam count, message 2 starts the spam list update.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both guards fail after onDestroy, so a message still queued then does nothing.
			if (handler != null && context != null) {
				if (msg.what == 1) {
					// Clears any other pending poll so only one 60-second cycle stays queued.
					handler.removeMessages(1);
					if (spamEnabled) {
						if (VBlockerUtils.isNetworkConnected(context)) {
							startSpamCount(PreferenceStore.getUserCountryLocale(context), PreferenceStore.getServerToLocalLastmodTime(context));
						} else {
							// Offline, the poll is deferred a minute and retried by this same
							// branch, so polling resumes once a network appears.
							handler.sendEmptyMessageDelayed(1, 60 * 1000);
						}
					}
				} else if (msg.what == 2) {
					if (VBlockerUtils.isNetworkConnected(context)) {
						startSpamCheck();
					} else {
						// Offline at update time: the spinner is dropped and the check-update
						// button is forced visible, replacing the enable button.
						hideProgress();
						stopProgressAnim();
						checkUpdateButton.setVisibility(View.VISIBLE);
						spamEnableButton.setVisibility(View.GONE);
						VBlockerUtils.showToast(context, getString(R.string.no_internet_error_msg));
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spam_community_layout);
		// Must be set before findViews and initState, because they load animations and preferences
		// through this field.
		this.context = this;
		TrackerManager.getInstance().trackScreen(context, "Spam Community - Launch");
		findViews();
		initState();
		initUi();

		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			notificationType = bun.getString("spam_notification_type");
		}

		// Starts the first poll right away; each SpamCountTask then schedules the next message 1.
		if (spamEnabled) {
			if (VBlockerUtils.isNetworkConnected(context)) {
				startSpamCount(PreferenceStore.getUserCountryLocale(context), PreferenceStore.getServerToLocalLastmodTime(context));
			} else {
				handler.sendEmptyMessageDelayed(1, 60 * 1000);
			}
		}

		NotificationHelper.cancelReminderNotification(context);
		// Runs after initState so the heading reflects the spamEnabled value just read.
		updateStatusText();
	}

	private void initUi() {
		// The thread only posts a Runnable, so ads, listeners and theme are set up on the main
		// thread after onCreate returns; until then, taps on the buttons have no handlers.
		new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							loadInterstitial();
							setListeners();
							loadBottomAds();
							updateTheme();
						}
					}
				});
			}
		}.start();
	}

	private void loadBottomAds() {
		if (context != null) {
			RelativeLayout bottomAdView = (RelativeLayout) findViewById(R.id.bottom_ads_view);
			VBlockerUtils.loadBannerAd(context, bottomAdView, "ca-app-pub-0000000000000000/0000000000");
		}
	}

	/**
	 * Shows an interstitial only on every Nth call, where N is AdsProvider's interstitial count.
	 * With N = 3 and the counter at 1, calls move it to 2, then 3, and the third call shows the ad
	 * and resets it to 1. If the ad isn't loaded at that point, the counter stays at N and a load
	 * starts, so the next call tries again.
	 */
	private void maybeShowAd() {
		if (context != null && VBlockerUtils.shouldShowFullscreenAd(context) && VBlockerUtils.isNetworkConnected(context)) {
			if (!TextUtils.isEmpty(AdsProvider.getInterstitial2Id(context))) {
				if (AdsProvider.getInterstitial3Count(context) == AdsProvider.getInterstitial3AppCounter(context)) {
					if (adView != null && adView.isLoaded()) {
						AdsProvider.setInterstitial3AppCounter(context, 1);
						adView.show();
					} else {
						loadInterstitial();
					}
				} else {
					int currCount = AdsProvider.getInterstitial3AppCounter(context);
					currCount++;
					AdsProvider.setInterstitial3AppCounter(context, currCount);
				}
			}
		}
	}

	/**
	 * Builds a new InterstitialAd on every call; the listener reloads it after it closes, so a
	 * fresh ad is ready for the next maybeShowAd.
	 */
	private void loadInterstitial() {
		if (context != null) {
			adView = new InterstitialAd(context);
			adView.setAdUnitId(AdsProvider.getInterstitial2Id(context));
			if(VBlockerUtils.shouldShowFullscreenAd(context) && VBlockerUtils.isNetworkConnected(context)) {
				AdRequest adRequest = VBlockerUtils.buildAdRequest();
				adView.loadAd(adRequest);

				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errCode) {
						super.onAdFailedToLoad(errCode);
						DebugLog.log("onAdFailedToLoad");
						// With the count at 0, the first failure reloads once and bumps it to 1;
						// after that, failures stop retrying.
						if (context != null && adLoadRetryCount != 1) {
							loadInterstitial();
							adLoadRetryCount++;
							DebugLog.log("onAdFailedToLoad try->" + adLoadRetryCount);
						}
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						if (context != null) {
							DebugLog.log("onAdLoaded");
							adLoadRetryCount = 1;
						}
					}

					@Override
					public void onAdClosed() {
						if (context != null) {
							loadInterstitial();
						}
					}
				});
			}
		}
	}

	/**
	 * Click handler when view is been clicked.
	 * 
	 * @param view
	 *            View to be clicked.
	 */
	public void viewClickHandler(View view) {
		// Only back_view is handled; this method is presumably wired from the layout, since no
		// code here registers it.
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		default:
			break;
		}
	}

	private void findViews() {
		// API levels below 11 get separate scale animation resources.
		if (Build.VERSION.SDK_INT < 11) {
			scaleDownAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_down_older_version);
			scaleUpAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_up_older_version);
		} else {
			scaleDownAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_down);
			scaleUpAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_scale_up);
		}

		viewListButton = (FancyButton) findViewById(R.id.view_spam_list_button);
		addSpamNumberView = (RelativeLayout) findViewById(R.id.add_spam_number_view);
		viewListView = (LayoutRipple) findViewById(R.id.view_spam_list_view);
		checkUpdateButton = (FancyButton) findViewById(R.id.spam_check_update_button);
		spamEnableButton = (FancyButton) findViewById(R.id.spam_enable_button);
		spamToggleButton = (FancyButton) findViewById(R.id.spam_enable_disable_imageview);
		loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
		headingTextView = (TextView) findViewById(R.id.heading_textview);
		subHeadingTextView = (TextView) findViewById(R.id.sub_heading_textview);
		autoUpdateView = (LayoutRipple) findViewById(R.id.auto_spam_update_view);
		autoUpdateCheckbox = (ImageView) findViewById(R.id.auto_spam_update_cb);
		autoUpdateLockImage = (ImageView) findViewById(R.id.auto_spam_update_lock_imageview);
	}

	/**
	 * Derives the heading from the stored server count minus the local count. For example, server
	 * "25" and local 10 gives 15, so it shows the new-spammer text with 15 and an upper-cased
	 * update-now button; server "10" and local 10 gives 0, which shows up to date. A non-numeric
	 * count falls into the catch and also shows up to date.
	 */
	private void updateStatusText() {
		if (context != null) {
			if (spamEnabled) {
				if (!PreferenceStore.getServerNewSpamCount(context).equals("0")) {
					try {
						int newSpamCount = Integer.parseInt(PreferenceStore.getServerNewSpamCount(context));
						// The subtraction is skipped for a count of zero or less, so such a value
						// stays as it is and reads as up to date.
						if (newSpamCount > 0) {
							newSpamCount -= PreferenceStore.getLocalCount(context);
						}

						if (newSpamCount > 0) {
							String start = String.format(getString(R.string.new_spammer_identified), String.valueOf(newSpamCount));
							headingTextView.setText(start);
							checkUpdateButton.setVisibility(View.GONE);
							spamEnableButton.setVisibility(View.VISIBLE);
							String updateNow = getString(R.string.update_now);
							spamEnableButton.setText(updateNow.toUpperCase());
						} else {
							headingTextView.setText(getString(R.string.spam_up_to_date));
							checkUpdateButton.setVisibility(View.VISIBLE);
							spamEnableButton.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						headingTextView.setText(getString(R.string.spam_up_to_date));
						checkUpdateButton.setVisibility(View.VISIBLE);
						spamEnableButton.setVisibility(View.GONE);
					}
				} else {
					headingTextView.setText(getString(R.string.spam_up_to_date));
					checkUpdateButton.setVisibility(View.VISIBLE);
					spamEnableButton.setVisibility(View.GONE);
				}
				subHeadingTextView.setVisibility(View.VISIBLE);
			} else {
				// Blocking off: the enable button is shown whatever the counts are.
				headingTextView.setText(getString(R.string.enable_spam_msg));
				subHeadingTextView.setVisibility(View.GONE);
				spamEnableButton.setVisibility(View.VISIBLE);
				String enableSpamBlocking = getString(R.string.enable_spam_blocking);
				spamEnableButton.setText(enableSpamBlocking);
			}

			// The subheading is shown only when a last sync time is stored; this overrides the
			// visibility set above.
			if (!TextUtils.isEmpty(PreferenceStore.getServerToLocalLastmodTime(context))) {
				subHeadingTextView.setVisibility(View.VISIBLE);
				// The pattern uses kk, so hours are read as 1–24.
				long timeInMillis = DateUtil.parseDateMillis("yyyy-MM-dd kk:mm:ss", PreferenceStore.getServerToLocalLastmodTime(context));
				// A time that parses to 0 or less still shows the updated label, with 0 as its
				// argument instead of a relative time.
				if (timeInMillis > 0) {
					String start = String.format(getString(R.string.spam_list_updated, DateUtil.formatTimeAgo(context, timeInMillis)));
					subHeadingTextView.setText(start);
				} else {
					String start = String.format(getString(R.string.spam_list_updated, 0));
					subHeadingTextView.setText(start);
				}
			} else {
				subHeadingTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume so premium status gained while the activity was paused shows on
		// the lock icon; it only ever switches to the open lock.
		updateLockIcon();
	}

	private void updateLockIcon() {
		if (PreferenceStore.isPremiumPro(context) && autoUpdateLockImage != null) {
			autoUpdateLockImage.setBackgroundResource(R.drawable.ic_lock_open);
		}
	}

	private void initState() {
		spamEnabled = PreferenceStore.isSpamCommunityOn(context);
		autoUpdateEnabled = PreferenceStore.isAutoSpamUpdate(context);
		// Depends on spamEnabled having just been read from PreferenceStore.
		updateButtonVisibility();
		updateToggleButton();
		updateAutoUpdateCheckbox();
	}

	private void updateButtonVisibility() {
		if (spamEnabled) {
			checkUpdateButton.setVisibility(View.VISIBLE);
			spamEnableButton.setVisibility(View.GONE);
		} else {
			checkUpdateButton.setVisibility(View.GONE);
			spamEnableButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateToggleButton() {
		if (spamEnabled) {
			spamToggleButton.setIconResource(R.drawable.ic_spam_enable);
			// The enabled state does not reset the border width, so a width set earlier by the
			// disabled branch remains, drawn in transparent colour.
			spamToggleButton.setBorderColor(getResources().getColor(R.color.transparent));
			spamToggleButton.setBackgroundColor(getResources().getColor(R.color.spam_enable_bg));
		} else {
			spamToggleButton.setIconResource(R.drawable.ic_spam_disable);
			spamToggleButton.setBorderColor(getResources().getColor(R.color.grey));
			spamToggleButton.setBorderWidth((int) getResources().getDimension(R.dimen.spam_button_border));
			spamToggleButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	private void setListeners() {
		autoUpdateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAutoUpdateClicked();
			}
		});

		addSpamNumberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, ReportSpamActivity.class));
				TrackerManager.getInstance().trackScreen(context, "Spam Community - Report spam number clicked");
			}
		});
		viewListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, SpamNumberListActivity.class));
				TrackerManager.getInstance().trackScreen(context, "Spam Community - View list clicked");
			}
		});
		spamEnableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Enabling is saved to preferences at once, before the update runs.
				if (!updating) {
					spamEnabled = true;
					PreferenceStore.setSpamCommunityOn(context, spamEnabled);
					// The service-on broadcast is skipped when the button's text equals the
					// update_now string, meaning it is acting as an update button.
					if (!spamEnableButton.getText().equals(getString(R.string.update_now))) {
						sendBroadcast(new Intent("vblocker.intent.action.service.on"));
					}
					TrackerManager.getInstance().trackScreen(context, "Spam Community - Enable spam blocking");
					showProgress();

					if (handler != null && context != null) {
						// Polling is paused while the update runs; the update or check task
						// schedules message 1 again when it finishes.
						handler.removeMessages(1);
						// Message 2 after one second leads to startSpamCheck, or to the offline
						// branch in the handler.
						handler.sendEmptyMessageDelayed(2, 1000);
					}
				}
			}
		});
		checkUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The ad counter advances on every tap, even one ignored because an update is
				// running.
				maybeShowAd();
				if (!updating) {
					TrackerManager.getInstance().trackScreen(context, "Spam Community - Update Database");
					showProgress();
					if (handler != null && context != null) {
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(2, 1000);
					}
				}
			}
		});
	}

	private void onAutoUpdateClicked() {
		// Non-premium users are sent to the premium screen, and the toggle state is left
		// unchanged.
		if(PreferenceStore.isPremiumPro(context)) {
			autoUpdateEnabled = !autoUpdateEnabled;
			PreferenceStore.setAutoSpamUpdate(context, autoUpdateEnabled);
			updateAutoUpdateCheckbox();
			scheduleAutoUpdate();
		} else {
			VBlockerUtils.openPremium(context);
		}
	}

	private void updateAutoUpdateCheckbox() {
		if (autoUpdateEnabled) {
			autoUpdateCheckbox.setBackgroundResource(R.drawable.cb_checked);
		} else {
			autoUpdateCheckbox.setBackgroundResource(R.drawable.cb_unchecked);
		}
	}

	private void scheduleAutoUpdate() {
		if (autoUpdateEnabled) {
			// Schedules a daily repeating update through AlarmManager's one-day interval; turning
			// the option off cancels it.
			VBlockerUtils.scheduleSpamAutoUpdate(context, AlarmManager.INTERVAL_DAY);
		} else {
			VBlockerUtils.stopSpamAutoUpdate(context);
		}
	}

	private void updateTheme() {
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}

		// The -1 argument is passed as shown; the title bar and the view-list button share the
		// same colour.
		titleBarView.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		viewListButton.setBackgroundColor(ThemeManager.getInstance().getActionBarColor(context, -1));
		viewListButton.invalidate();

	}

	private void showProgress() {
		if (context != null) {
			startProgressAnim();
			loadingView.show();
		}
	}

	private void hideProgress() {
		if (context != null) {
			stopProgressAnim();
			loadingView.hide();
		}
	}
	
	/**
	 * Swaps the toggle button for the loading indicator, each with the matching scale animation.
	 */
	private void startProgressAnim() {
		if(context != null) {
			spamToggleButton.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			spamToggleButton.setAnimation(scaleDownAnimation);
			loadingView.setAnimation(scaleUpAnimation);
		}
	}
	
	private void stopProgressAnim() {
		if(context != null) {
			spamToggleButton.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			spamToggleButton.setAnimation(scaleUpAnimation);
			loadingView.setAnimation(scaleDownAnimation);
			// Restores the toggle icon and the enable/check buttons from spamEnabled;
			// updateStatusText, called later by the tasks, may then change the button visibility
			// again.
			updateToggleButton();
			updateButtonVisibility();
		}
	}

	/**
	 * Cancels any running count task first, so only one request's result reaches onPostExecute2.
	 */
	private void startSpamCount(String spamListVersion, String lastmodTime) {
		if (spamCountTask != null) {
			spamCountTask.cancel2(true);
			spamCountTask = null;
		}
		spamCountTask = new SpamCountTask(spamListVersion, lastmodTime);
		spamCountTask.execute2();
	}

	private void startSpamListUpdate() {
		if (spamUpdateTask != null) {
			spamUpdateTask.cancel2(true);
			spamUpdateTask = null;
		}
		spamUpdateTask = new SpamListUpdateTask();
		spamUpdateTask.execute2();
	}

	private void startSpamCheck() {
		if (spamCheckTask != null) {
			spamCheckTask.cancel2(true);
			spamCheckTask = null;
		}
		spamCheckTask = new SpamUpdateCheckTask();
		spamCheckTask.execute2();
	}

	/**
	 * Function invoked on the destruction of the activity.
	 */
	@Override
	protected void onDestroy() {
		// Only the count and check tasks are cancelled here; every task callback guards on
		// context, which is nulled below.
		if (context != null) {
			if (spamCountTask != null) {
				spamCountTask.cancel2(true);
				spamCountTask = null;
			}

			if (spamCheckTask != null) {
				spamCheckTask.cancel2(true);
				spamCheckTask = null;
			}

			if (handler != null) {
				handler.removeMessages(1);
				handler.removeMessages(2);
				// Nulling the handler makes handleMessage and the task callbacks that check it
				// skip their work.
				handler = null;
			}

			adView = null;
			titleBarView = null;
			loadingView = null;
			spamToggleButton = null;
			spamEnableButton = null;
			checkUpdateButton = null;
			scaleUpAnimation = null;
			scaleDownAnimation = null;
			viewListView = null;
			addSpamNumberView = null;
			context = null;
			super.onDestroy();
		}
	}

	/**
	 * Runs only a network check on a background thread before the list download starts.
	 */
	public class SpamUpdateCheckTask extends BackgroundTask<Void, Void, Boolean> {
		boolean succeeded = true;

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				succeeded = VBlockerUtils.isNetworkConnected(BlockerApplication.getAppContext());
			} catch (Exception e) {
				succeeded = false;
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			if (context != null) {
				if (succeeded) {
					// Success passes straight to the sync task, which owns the spinner from here.
					startSpamListUpdate();
				} else {
					VBlockerUtils.showToast(context, getString(R.string.spam_community_failed));
					hideProgress();
					stopProgressAnim();
					updateStatusText();
					// On failure, polling restarts in a minute and BlockingManager is initialised
					// with mode 6, the same call the sync task makes.
					handler.sendEmptyMessageDelayed(1, 60000);
					BlockingManager.getInstance().initialize(context, 6);
				}
			}
		}
	}

	/**
	 * Downloads the server list into local storage through SpamSyncManager, starting from the
	 * stored country locale and the last sync time.
	 */
	public class SpamListUpdateTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			updating = true;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			boolean result;
			try {
				result = SpamSyncManager.getInstance().processServerToLocalSync(PreferenceStore.getUserCountryLocale(context),
						PreferenceStore.getServerToLocalLastmodTime(context));
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			updating = false;
			super.onPostExecute2(result);
			if (result) {
				// A successful sync clears the stored new-spam count, so updateStatusText then
				// shows up to date.
				PreferenceStore.setServerNewSpamCount(BlockerApplication.getAppContext(), "0");
				sendBroadcast(new Intent("vblocker.intent.action.SPAM_COUNT_UPDATED"));
			}

			// The cleanup runs whether the sync succeeded or not, so the spinner always stops.
			hideProgress();
			stopProgressAnim();
			updateStatusText();
			if (context != null && handler != null) {
				handler.sendEmptyMessageDelayed(1, 60000);
			}
			BlockingManager.getInstance().initialize(BlockerApplication.getAppContext(), 6);
			loadBottomAds();
		}
	}

	/**
	 * Fetches how many new spam entries the server has since the given version and time, and posts
	 * a notification when there are some beyond the local count.
	 */
	public class SpamCountTask extends BackgroundTask<Void, Void, Boolean> {
		String spamListVersion, spamListUpdated;

		public SpamCountTask(String spamListVersion, String spamListUpdated) {
			this.spamListVersion = spamListVersion;
			this.spamListUpdated = spamListUpdated;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			boolean result;
			try {
				spamCount = SpamSyncManager.getInstance().getServerNewSpamCount(context, spamListVersion, spamListUpdated);
				result = true;
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			if (context != null) {
				super.onPostExecute2(result);
				updateStatusText();
				int newSpamCount = 0;
				try {
					// For example, 40 from the server minus 35 local gives 5, so the count
					// notification starts. A null or non-numeric spamCount throws
					// NumberFormatException, which skips the notification.
					newSpamCount = Integer.parseInt(spamCount);
					newSpamCount -= PreferenceStore.getLocalCount(context);
					if (newSpamCount > 0) {
						BlockingManager.getInstance().startNotifyCount(context);
					}
				} catch (NumberFormatException ex) {
				}

				// Always reschedules, which keeps the 60-second poll going while the activity
				// lives.
				handler.sendEmptyMessageDelayed(1, 60000);
			}
		}
	}
}
