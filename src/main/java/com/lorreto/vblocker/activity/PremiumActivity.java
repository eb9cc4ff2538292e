/*
 * Runs the in-app purchase screen, where the user can buy any of several premium packages and see
 * which ones they already own. onCreate starts billing, registers a receiver for the
 * purchase-completed broadcasts and reads optional extras that ask for scrolling or an automatic
 * purchase click. It then posts refreshPurchaseButtons to the UI thread, which reads purchase
 * flags from PreferenceStore to set each button's label, color and click listener. When a purchase
 * broadcast arrives, the receiver refreshes the buttons and may show a thank-you dialog. Once the
 * pro flag or all three package flags are set, it saves a premium profile on a background task.
 * The field context acts as an alive flag: onDestroy nulls it, and the late callbacks check it
 * before touching views.
 */
package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.billing.BillingManager;
import com.lorreto.vblocker.billing.NotificationHelper;
import com.lorreto.vblocker.billing.TrackerManager;
import com.lorreto.vblocker.database.UserStore;
import com.lorreto.vblocker.lib.FancyButton;
import com.lorreto.vblocker.lib.GlowAnimator;
import com.lorreto.vblocker.model.UserProfile;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

public class PremiumActivity extends Activity {

	private ScrollView scrollView;
	/**
	 * Set from the "international_scroll" extra; when this or scheduleScroll is true, every
	 * refresh scrolls to the bottom.
	 */
	private boolean internationalScroll;
	private boolean scheduleScroll;
	/**
	 * Read from the "premium_purchase" extra, where -1 means no automatic purchase and 1 to 5 pick
	 * the button that refreshPurchaseButtons clicks.
	 */
	private int premiumPurchase = -1;
	private FancyButton premiumUserButton;
	private FancyButton premiumPackage1Button;
	private FancyButton removeAdsButton;
	private FancyButton premiumPackage2Button;
	private FancyButton premiumPackage3Button;
	private TextView closeTextView;
	private TextView subTitleView;
	private ImageView backgroundView;
	private GlowAnimator glowEffect;
	/**
	 * Registered in initViews and unregistered in onDestroy; it is the only path by which purchase
	 * results reach this screen.
	 */
	private ActionBrodcastListener actionListener;
	/**
	 * Holds the latest profile save so that saveProfile can cancel it before starting another one.
	 */
	private PurchaseSaveTask saveTask;
	/**
	 * Points at this activity from onCreate until onDestroy sets it to null; the thread, receiver
	 * and task callbacks skip their work when it is null.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.premium_layout);
		context = this;
		// Billing is set up before any button exists, so even the automatic click in the first
		// refresh can call launchPurchase.
		BillingManager.getInstance().init(context);
		initViews();
		// Extras are read before scheduleRefresh, so the first refresh already sees the scroll and
		// auto-purchase values.
		Bundle bundle2 = getIntent().getExtras();
		if (bundle2 != null) {
			internationalScroll = bundle2.getBoolean("international_scroll", false);
			scheduleScroll = bundle2.getBoolean("schedule_scroll", false);
			premiumPurchase = bundle2.getInt("premium_purchase", -1);
		}
		scheduleRefresh();
	}

	/**
	 * The thread does nothing but post back to the UI thread, so the refresh runs in a later UI
	 * turn after onCreate returns; the context check drops it if the activity has been destroyed
	 * by then.
	 */
	private void scheduleRefresh() {
		new Thread() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null) {
							refreshPurchaseButtons();
						}
					}
				});
			}

		}.start();
	}

	/**
	 * Registers the receiver for the five purchase actions, looks up every view that the refresh
	 * and glow code use, and wires the close text to finish the activity.
	 */
	private void initViews() {
		actionListener = new ActionBrodcastListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED");
		filter.addAction("vblocker.intent.action.PREMIUM_PRO_PURCHASED");
		filter.addAction("vblocker.intent.action.REMOVE_ADS_PURCHASED");
		registerReceiver(actionListener, filter);
		subTitleView = (TextView) findViewById(R.id.sub_title);
		premiumUserButton = (FancyButton) findViewById(R.id.premium_user_buy_button);
		premiumPackage1Button = (FancyButton) findViewById(R.id.premium_package1_buy_button);
		removeAdsButton = (FancyButton) findViewById(R.id.removeads_buy_button);
		premiumPackage2Button = (FancyButton) findViewById(R.id.premium_package2_buy_button);
		premiumPackage3Button = (FancyButton) findViewById(R.id.premium_package3_buy_button);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		closeTextView = (TextView) findViewById(R.id.close_textview);
		backgroundView = (ImageView) findViewById(R.id.premium_bg_imageview);
		closeTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});
		// Opening this screen cancels the premium notification.
		NotificationHelper.cancelPremiumNotification(context);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; super only sees results that an existing
		// helper reports as not handled.
		if (BillingManager.getInstance().getBillingHelper() != null && !BillingManager.getInstance().getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Can be called many times: at start and after every purchase broadcast. For each button, an
	 * owned state shows the purchased text, removes the listener and uses the purchased color;
	 * otherwise the button gets the upgrade text, buyClickListener and the normal color.
	 */
	private void refreshPurchaseButtons() {
		if (PreferenceStore.isPremium1Purchased(context)) {
			premiumPackage1Button.setText(getString(R.string.premium_package_purchased_btn_text));
			premiumPackage1Button.setOnClickListener(null);
			premiumPackage1Button.setEnabled(false);
			premiumPackage1Button.setBackgroundColor(context.getResources().getColor(R.color.premium_purchased_color));
		} else {
			premiumPackage1Button.setText(getString(R.string.upgrade));
			premiumPackage1Button.setOnClickListener(buyClickListener);
			premiumPackage1Button.setBackgroundColor(context.getResources().getColor(R.color.premium_normal_color));
			// Show Offer Message
			if (PreferenceStore.isOffer1Premium(context)) {
				showGlowText(PreferenceStore.getPremium1OfferMessage(context));
			}
		}

		if (PreferenceStore.isPremium2Purchased(context)) {
			premiumPackage2Button.setText(getString(R.string.premium_package_purchased_btn_text));
			premiumPackage2Button.setOnClickListener(null);
			premiumPackage2Button.setBackgroundColor(context.getResources().getColor(R.color.premium_purchased_color));
		} else {
			premiumPackage2Button.setText(getString(R.string.upgrade));
			premiumPackage2Button.setOnClickListener(buyClickListener);
			premiumPackage2Button.setBackgroundColor(context.getResources().getColor(R.color.premium_normal_color));
			// Show Offer Message
			if (PreferenceStore.isOffer2Premium(context)) {
				showGlowText(PreferenceStore.getPremium2OfferMessage(context));
			}
		}

		if (PreferenceStore.isPremium3Purchased(context)) {
			premiumPackage3Button.setText(getString(R.string.premium_package_purchased_btn_text));
			premiumPackage3Button.setOnClickListener(null);
			premiumPackage3Button.setBackgroundColor(context.getResources().getColor(R.color.premium_purchased_color));
		} else {
			premiumPackage3Button.setText(getString(R.string.upgrade));
			premiumPackage3Button.setOnClickListener(buyClickListener);
			premiumPackage3Button.setBackgroundColor(context.getResources().getColor(R.color.premium_normal_color));
			// Show Offer Message
			if (PreferenceStore.isOffer3Premium(context)) {
				showGlowText(PreferenceStore.getPremium3OfferMessage(context));
			}
		}

		// The all-in-one button counts as owned when the pro flag is set or when packages 1, 2 and
		// 3 have all been bought.
		if (PreferenceStore.isPremiumPro(context) || (PreferenceStore.isPremium1Purchased(context) && PreferenceStore.isPremium2Purchased(context) && PreferenceStore.isPremium3Purchased(context))) {
			premiumUserButton.setText(getString(R.string.premium_package_purchased_btn_text));
			premiumUserButton.setOnClickListener(null);
			premiumUserButton.setBackgroundColor(context.getResources().getColor(R.color.premium_purchased_color));
		} else {
			premiumUserButton.setText(getString(R.string.upgrade));
			premiumUserButton.setOnClickListener(buyClickListener);
			premiumUserButton.setBackgroundColor(context.getResources().getColor(R.color.premium_normal_color));
		}

		// Owning package 1 also marks remove-ads as bought, matching the "Remove Ads" label that
		// package 1 clicks are tracked under.
		if (PreferenceStore.isRemoveAds(context) || PreferenceStore.isPremium1Purchased(context)) {
			removeAdsButton.setText(getString(R.string.premium_package_purchased_btn_text));
			removeAdsButton.setOnClickListener(null);
			removeAdsButton.setBackgroundColor(context.getResources().getColor(R.color.premium_purchased_color));
		} else {
			removeAdsButton.setText(getString(R.string.upgrade));
			removeAdsButton.setOnClickListener(buyClickListener);
			removeAdsButton.setBackgroundColor(context.getResources().getColor(R.color.premium_normal_color));
		}

		if (internationalScroll || scheduleScroll) {
			scrollToBottom();
		}

		// Perform auto purchase
		if (premiumPurchase != -1) {
			switch (premiumPurchase) {
				case 1:
					premiumPackage1Button.performClick();
					break;
				case 2:
					scrollToBottom();
					premiumPackage2Button.performClick();
					break;
				case 3:
					scrollToBottom();
					premiumPackage3Button.performClick();
					break;
				case 4:
					premiumUserButton.performClick();
					break;
				case 5:
					scrollToBottom();
					removeAdsButton.performClick();
					break;
			}
		}
	}

	/**
	 * Shows the offer text in the glow view, starts a GlowAnimator on it, and copies a padded
	 * version into the subtitle. The subtitle gets the same leading padding twice and the trailing
	 * padding once, and setSelected(true) lets a marquee TextView scroll.
	 */
	private TextView showGlowText(String glowText) {
		TextView resultView = (TextView) findViewById(R.id.glow_textview);
		resultView.setText(glowText);
		resultView.setTextColor(context.getResources().getColor(R.color.material_pink));
		resultView.setGravity(Gravity.CENTER);
		resultView.setTextSize(20);
		glowEffect = new GlowAnimator(this, context, resultView, 1f, 5f, 25f, context.getResources().getColor(R.color.black), 1);
		glowText = "                                     " + glowText;
		glowText = glowText + "             ";
		subTitleView.setText("                                     " + glowText);
		subTitleView.setSelected(true);
		return resultView;
	}

	/**
	 * Public so the layout can bind it as an onClick handler; only back_view is handled, and it
	 * closes the screen.
	 */
	public void viewClickHandler(View view) {
		switch (view.getId()) {
			case R.id.back_view:
				finish();
				break;
		}
	}

	/**
	 * Chains the five purchase broadcasts. Message 1 sends the package 1 action and queues 2 after
	 * 100 ms, and so on up to 5, which sends the pro action and stops. Each step first removes any
	 * other pending message with its own number.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				messageHandler.removeMessages(1);
				context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(2, 100);
			} else if (msg.what == 2) {
				messageHandler.removeMessages(2);
				context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(3, 100);
			} else if (msg.what == 3) {
				messageHandler.removeMessages(3);
				context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(4, 100);
			} else if (msg.what == 4) {
				messageHandler.removeMessages(4);
				context.sendBroadcast(new Intent("vblocker.intent.action.REMOVE_ADS_PURCHASED"));
				messageHandler.sendEmptyMessageDelayed(5, 100);
			} else if (msg.what == 5) {
				messageHandler.removeMessages(5);
				context.sendBroadcast(new Intent("vblocker.intent.action.PREMIUM_PRO_PURCHASED"));
			}
		}
	};

	/**
	 * Each button passes its own encoded identifier, which is decoded at click time, to
	 * BillingManager.launchPurchase.
	 */
	private View.OnClickListener buyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The product passed to launchPurchase is chosen by the clicked view's id and decoded
			// through the session manager at click time.
			if (R.id.premium_package1_buy_button == v.getId()) {
				BillingManager.getInstance().launchPurchase(PremiumActivity.this, BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaMtO4+SmLpmQ=="));
				// Only the three package buttons report a tracking event; the all-in-one and
				// remove-ads clicks only launch the purchase.
				TrackerManager.getInstance().trackScreen(context, "IAP Premium 1 Clicked - Remove Ads");
			} else if (R.id.premium_package2_buy_button == v.getId()) {
				BillingManager.getInstance().launchPurchase(PremiumActivity.this, BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaNPkIXk605Sg=="));
				TrackerManager.getInstance().trackScreen(context, "IAP Premium 2 Clicked - Schedule Blocking");
			} else if (R.id.premium_package3_buy_button == v.getId()) {
				BillingManager.getInstance().launchPurchase(PremiumActivity.this, BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhaUcd+xpVYZQA=="));
				TrackerManager.getInstance().trackScreen(context, "IAP Premium 3 Clicked - International Blocking");
			} else if (R.id.premium_user_buy_button == v.getId()) {
				BillingManager.getInstance().launchPurchase(PremiumActivity.this, BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhagjynMsAvbeA=="));
			} else if (R.id.removeads_buy_button == v.getId()) {
				BillingManager.getInstance().launchPurchase(PremiumActivity.this, BlockerApplication.getSessionManager().decrypt("6KxE/4suoRMY4woJbpufE0FMMuoMIM1OkI1iPSBxlhZGeG2vI0B3tA=="));
			}
		}
	};

	/**
	 * Each of the five registered actions triggers the same refresh; an unlisted action skips the
	 * refresh but still runs the dialog and premium-status checks below.
	 */
	public class ActionBrodcastListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive after onDestroy has nulled context are ignored.
			if (PremiumActivity.this.context != null) {
				if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE1_PURCHASED")) {
					refreshPurchaseButtons();
				} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE2_PURCHASED")) {
					refreshPurchaseButtons();
				} else if (action.equals("vblocker.intent.action.PREMIUM_PACKAGE3_PURCHASED")) {
					refreshPurchaseButtons();
				} else if (action.equals("vblocker.intent.action.PREMIUM_PRO_PURCHASED")) {
					refreshPurchaseButtons();
				} else if (action.equals("vblocker.intent.action.REMOVE_ADS_PURCHASED")) {
					refreshPurchaseButtons();
				}

				if (PreferenceStore.isPremiumPro(PremiumActivity.this.context)) {
					// The dialog is shown only when none is already showing, so a burst of
					// broadcasts, such as the messageHandler chain, produces a single dialog.
					if (!VBlockerUtils.isAlertDialogShowing()) {
						VBlockerUtils.showAlertDialog(PremiumActivity.this, PremiumActivity.this.getString(R.string.thank_you), PremiumActivity.this.getString(R.string.purchased_success_msg));
					}
				} else if ((!PreferenceStore.isPremiumPro(PremiumActivity.this.context) && PreferenceStore.isPremium1Purchased(PremiumActivity.this.context)) || PreferenceStore.isPremium2Purchased(PremiumActivity.this.context) || PreferenceStore.isPremium3Purchased(PremiumActivity.this.context)) {
					if (!VBlockerUtils.isAlertDialogShowing()) {
						VBlockerUtils.showAlertDialog(PremiumActivity.this, PremiumActivity.this.getString(R.string.thank_you), PremiumActivity.this.getString(R.string.purchased_success_msg));
					}
				}

				// Grant premium status when pro is bought or all three packages are purchased
				if (PreferenceStore.isPremiumPro(PremiumActivity.this.context) || (PreferenceStore.isPremium1Purchased(PremiumActivity.this.context) && PreferenceStore.isPremium2Purchased(PremiumActivity.this.context) && PreferenceStore.isPremium3Purchased(PremiumActivity.this.context))) {
					// The profile carries only the premium user type. That type is stored in
					// preferences straight away and then written to the user store through
					// saveProfile.
					UserProfile profile = new UserProfile();
					profile.setUserType(PremiumActivity.this.getString(R.string.premium));
					PreferenceStore.setUserBatch(PremiumActivity.this.context, profile.getUserType());
					saveProfile(profile);
				}
			}
		}

	}

	/**
	 * Cancels any running save before starting a new one, so only the latest profile write is kept
	 * going.
	 */
	private void saveProfile(UserProfile profile) {
		if (saveTask != null) {
			saveTask.cancel2(true);
			saveTask = null;
		}
		saveTask = new PurchaseSaveTask(profile);
		saveTask.execute2();
	}

	public class PurchaseSaveTask extends BackgroundTask<Void, Void, Boolean> {

		UserProfile profile;
		boolean succeeded = true;

		public PurchaseSaveTask(UserProfile profile) {
			this.profile = profile;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// The sync-needed flag is set before the write; an exception from any step here
				// makes the result false.
				PreferenceStore.setUserSyncNeeded(context, true);
				profile.setLastModified(DateUtil.getCurrentTimestamp());
				UserStore.updateUser(context, profile);
			} catch (Exception e) {
				succeeded = false;
			}
			return succeeded;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// onPostExecute2 does not look at the result: a live activity always sends the
			// profile-updated broadcast, and a destroyed one sends nothing.
			if (context != null) {
				super.onPostExecute2(result);
				sendBroadcast(new Intent("vblocker.intent.action.USER_PROFILE_UPDATED"));
			}
		}
	}

	/**
	 * Waits 500 ms on a worker thread, then runs fullScroll through a Handler made on the calling
	 * UI thread, so the scroll happens after layout and refresh work already queued.
	 */
	private void scrollToBottom() {
		final Handler handler = new Handler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ignored) {
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						scrollView.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}).start();
	}

	/**
	 * Unregisters the receiver, stops the glow animation and drops view references. Setting
	 * context to null is the signal that scheduleRefresh, the receiver and PurchaseSaveTask check
	 * before acting.
	 */
	@Override
	protected void onDestroy() {
		if (context != null) {
			if (actionListener != null) {
				context.unregisterReceiver(actionListener);
				actionListener = null;
			}
			if (glowEffect != null) {
				glowEffect.stop();
				glowEffect = null;
			}
			subTitleView = null;
			backgroundView = null;
			closeTextView = null;
			premiumUserButton = null;
			premiumPackage1Button = null;
			removeAdsButton = null;
			premiumPackage2Button = null;
			premiumPackage3Button = null;
			context = null;
			super.onDestroy();
		}
	}
}
