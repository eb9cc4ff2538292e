/*
 * Settings hub that routes taps to sub-settings screens, themes itself and shows either a network
 * banner ad or a rotating sponsor image banner. When the first premium package is bought and a
 * settings password is set and switched on, PasswordActivity must return OK for request 709 before
 * the layout is refreshed; otherwise refreshing happens in onCreate. refreshAds picks the ad kind,
 * and the sponsor path fetches banners in BannerLoadTask, falling back to the network banner when
 * none arrive. onDestroy tears down the receiver, handler and task.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorreto.vblocker.AdsProvider;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.bannerads.CustomImageBanner;
import com.lorreto.vblocker.billing.SponsorAdManager;
import com.lorreto.vblocker.billing.ThemeManager;
import com.lorreto.vblocker.model.BannerItem;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;

public class SettingsOptionActivity extends Activity {
	private Context context;
	private RelativeLayout rootView;
	private RelativeLayout titleBarView;
	private ActionBrodcastListener act;
	private RelativeLayout bannerAdsParentView;
	private CustomImageBanner customImageBanner;
	private BannerLoadTask bannerLoadTask;
	private ArrayList<BannerItem> bannerList;
	/**
	 * Message what 1 triggers refreshAds while the screen is alive; queued copies are removed
	 * first so duplicates collapse into one refresh.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (context != null && message.what == 1) {
				handler.removeMessages(1);
				refreshAds();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout_new);
		context = this;
		// Canceled is the default result; only a RESULT_OK from MoreOptionActivity under request
		// 6003 changes it, in onActivityResult.
		setResult(Activity.RESULT_CANCELED);
		initBanner();
		registerActionReceiver();
		if (PreferenceStore.isPremium1Purchased(context)) {
			if (PreferenceStore.isSettingsPasswordOn(context) && PreferenceStore.isPasswordSet(context)) {
				Intent intent = new Intent(context, PasswordActivity.class);
				intent.putExtra("type", 4);
				startActivityForResult(intent, 709);
			} else {
				refreshLayout();
			}
		} else {
			refreshLayout();
		}
	}

	/**
	 * Registered in onCreate before any refresh and removed in onDestroy, so theme and purchase
	 * broadcasts are handled for the whole lifetime of the screen.
	 */
	private void registerActionReceiver() {
		act = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.UPDATE_BACKGROUND_THEME");
		filter.addAction("vblocker.intent.action.SCHEDULE_ENABLED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		registerReceiver(act, filter);
	}

	private void unregisterActionReceiver() {
		if (act != null) {
			context.unregisterReceiver(act);
			act = null;
		}
	}

	private void refreshLayout() {
		refreshAds();
		applyTheme();
	}

	/**
	 * Ads need both network and shouldShowBannerAd. randomOneOrTwo returning 1 shows the network
	 * banner; 2 shows the sponsor banner if the custom-ads preference is set, else the network
	 * banner; any other value also falls back to the network banner. Without ads, autoplay stops
	 * and both ad views are hidden.
	 */
	private void refreshAds() {
		if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
			int i = VBlockerUtils.randomOneOrTwo();
			if (i == 1) {
				showBottomAds();
			} else if (i == 2) {
				if (PreferenceStore.isCutomeAdsShow(context)) {
					showBannerAds();
				} else {
					showBottomAds();
				}
			} else {
				showBottomAds();
			}
		} else {
			if (customImageBanner != null) {
				customImageBanner.stopAutoPlay();
				customImageBanner.setVisibility(View.GONE);
			}
			if (bannerAdsParentView != null) {
				bannerAdsParentView.setVisibility(View.GONE);
			}
		}
	}

	private void showBottomAds() {
		// The bottom ad container is looked up again on each call and loaded with the first banner
		// id; the sponsor banner is hidden so only one ad kind shows.
		bannerAdsParentView = (RelativeLayout) findViewById(R.id.bottom_ads_view);
		VBlockerUtils.loadBannerAd(context, bannerAdsParentView, AdsProvider.getBanner1Id(context));
		if (customImageBanner != null) {
			customImageBanner.setVisibility(View.GONE);
		}
	}

	private void showBannerAds() {
		// The ad conditions are checked again here before any network work starts.
		if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
			loadBanners();
		} else {
			if (customImageBanner != null) {
				customImageBanner.setVisibility(View.GONE);
			}
			if (bannerAdsParentView != null) {
				bannerAdsParentView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each header opens its screen; only MoreOptionActivity is started for a result, which
	 * onActivityResult passes on to this screen's caller.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			finish();
			break;
		case R.id.call_header_layout:
			Intent callIntent = new Intent(context, CallBlockerSettingsActivity.class);
			startActivity(callIntent);
			break;
		case R.id.sms_header_layout:
			Intent smsIntent = new Intent(context, SMSBlockerSettingsActivity.class);
			startActivity(smsIntent);
			break;
		case R.id.notification_header_layout:
			Intent notificationIntent = new Intent(context, NotificationSettingsActivity.class);
			startActivity(notificationIntent);
			break;
		case R.id.premium_option_header_layout:
			Intent premiumIntent = new Intent(context, PremiumOptionsActivity.class);
			startActivity(premiumIntent);
			break;
		case R.id.other_option_header_layout:
			Intent moreOptionIntent = new Intent(context, MoreOptionActivity.class);
			startActivityForResult(moreOptionIntent, 6003);
			break;
		case R.id.feedback_layout:
			Intent feedbackIntent = new Intent(context, FeedBackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.whats_new_layout:
			Intent whatsNewIntent = new Intent(context, WhatsNewActivity.class);
			startActivity(whatsNewIntent);
			break;
		case R.id.about_layout:
			Intent aboutIntent = new Intent(context, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		}
	}

	private void initBanner() {
		customImageBanner = (CustomImageBanner) findViewById(R.id.custom_image_banner);
	}

	private void applyTheme() {
		if (rootView == null) {
			rootView = (RelativeLayout) findViewById(R.id.rootview);
		}
		if (titleBarView == null) {
			titleBarView = (RelativeLayout) findViewById(R.id.title_bar_view);
		}
		titleBarView.setBackgroundColor(ThemeManager.getInstance()
				.getActionBarColor(context, -1));
		rootView.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 709 with OK means the password was accepted, so the layout is built, while 709 without
		// OK closes the screen. 6003 with OK sets RESULT_OK and closes, and any other OK result
		// also closes.
		if (resultCode == RESULT_OK) {
			if (709 == requestCode) {
				refreshLayout();
			} else if (6003 == requestCode) {
				setResult(RESULT_OK);
				finish();
			} else {
				finish();
			}
		} else {
			if (709 == requestCode) {
				finish();
			}
		}
	}

	private void loadBanners() {
		// A fetch still in progress is cancelled and dropped before a new one starts.
		if (bannerLoadTask != null) {
			bannerLoadTask.cancel(true);
			bannerLoadTask = null;
		}
		bannerLoadTask = new BannerLoadTask();
		bannerLoadTask.execute();
	}

	public class BannerLoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				// The conditions are rechecked on the worker thread; if they no longer hold,
				// bannerList keeps any earlier value and the task still reports success.
				if (VBlockerUtils.shouldShowBannerAd(context) && VBlockerUtils.isNetworkConnected(context)) {
					String country = PreferenceStore.getUserCountryLocale(context);
					bannerList = SponsorAdManager.getAds(context, country);
				}
				success = true;
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skipped after onDestroy has cleared context. A non-empty bannerList shows and
			// auto-plays the sponsor banner; a null or empty list falls back to the network
			// banner.
			if (context != null) {
				super.onPostExecute(result);
				if (customImageBanner != null && bannerList != null && bannerList.size() > 0) {
					customImageBanner.setVisibility(View.VISIBLE);
					customImageBanner.setImages(bannerList);
					customImageBanner.startAutoPlay();
				} else {
					showBottomAds();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs only while context is set; pending handler messages and the banner task are
		// stopped before the views and context are nulled.
		if (context != null) {
			unregisterActionReceiver();
			if (handler != null) {
				handler.removeMessages(1);
				handler = null;
			}
			if (bannerLoadTask != null) {
				bannerLoadTask.cancel(true);
				bannerLoadTask = null;
			}
			bannerAdsParentView = null;
			customImageBanner = null;
			rootView = null;
			titleBarView = null;
			context = null;
			super.onDestroy();
		}
	}

	/**
	 * Theme updates re-apply colours, and each premium package or ad-removal purchase re-runs
	 * refreshAds so the ad choice is made again after buying.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("vblocker.intent.action.UPDATE_BACKGROUND_THEME")) {
				applyTheme();
			} else if (action.equals("vblocker.intent.action.settings.update")) {
				initBanner();
			} else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
				refreshAds();
			} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")) {
				refreshAds();
			} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")) {
				refreshAds();
			} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED")) {
				refreshAds();
			}
		}
	}
}
