/*
 * Builds Google Mobile Ads native express views of fixed sizes and places each one centred inside
 * a RelativeLayout container supplied by the caller. The container stays hidden until an ad
 * actually loads. Every load method runs the same checks in order: an optional list-native
 * preference, the banner-ad check, then the network and ad-unit-id checks. Any failed check leaves
 * the container GONE. getAdUnitId picks the unit id from the stored theme index. The two
 * view-producing methods inflate a layout and pass its native_ads_view container to a 320x90
 * loader, using the static layoutInflater that only the constructor assigns.
 */
package com.lorreto.vblocker.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

/**
 * This class is responsible to provide ad objects.
 */
public class AdViewHelper {
	
	/** The layout inflater. */
	private static LayoutInflater layoutInflater;

	/** The context. */
	private Context context;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public AdViewHelper(Context context) {
		this.context = context;
		// Stores the application-wide inflater in the static field, taken from the application
		// context rather than the passed one. Constructing any instance therefore sets the
		// inflater that every static inflate method in this class uses, so an instance must exist
		// before getNativeAdView or inflateNativeAd is called.
		layoutInflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Loads a 320x300 native express ad into the container.
	 * 
	 * @param context
	 *            the context
	 * @param adContainerLayout
	 *            the adContainerLayout
	 */
	public static void loadLargeBanner(final Context context,
			 final RelativeLayout adContainerLayout, String adUniqueId) {
		// The banner-ad check comes first. When it fails, the container is hidden and no request
		// or view is created.
		if (!VBlockerUtils.shouldShowBannerAd(context)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		// Hidden up front so the container never shows an empty or stale area while the request is
		// in flight; only onAdLoaded makes it visible again.
		adContainerLayout.setVisibility(View.GONE);

		// An offline device, or an ad unit id that is null or empty, stops here before any view is
		// built, leaving the container GONE.
		if (!VBlockerUtils.isNetworkConnected(context)
				|| TextUtils.isEmpty(adUniqueId)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}

		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		// Lets the ad keep its own content size and centres it inside the container.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);  
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



		// The context must be an Activity; any other Context type makes this cast throw
		// ClassCastException.
		NativeExpressAdView adView = new NativeExpressAdView((Activity) context);
		// Fixed size in density-independent pixels: 320 wide by 300 tall.
		adView.setAdSize(new AdSize(320,300));
		adView.setAdUnitId(adUniqueId);


		adView.loadAd(adRequest);
		// Clearing the container first drops any ad view a previous call placed here, so calling
		// again replaces the ad instead of stacking a second one.
		adContainerLayout.removeAllViews();
		adContainerLayout.addView(adView);
		adView.setLayoutParams(layoutParams);
		// Visibility follows the load outcome, GONE on failure and VISIBLE on success, so the
		// caller never toggles the container itself.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adContainerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adContainerLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Loads a 320x200 native express ad into the container.
	 *
	 * @param context
	 *            the context
	 * @param adContainerLayout
	 *            the adContainerLayout
	 */
	public static void loadMediumBanner(final Context context,
										final RelativeLayout adContainerLayout, String adUniqueId) {
		// Same check and load sequence as loadLargeBanner; only the requested ad size differs.
		if (!VBlockerUtils.shouldShowBannerAd(context)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		adContainerLayout.setVisibility(View.GONE);

		if (!VBlockerUtils.isNetworkConnected(context)
				|| TextUtils.isEmpty(adUniqueId)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}

		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



		NativeExpressAdView adView = new NativeExpressAdView((Activity) context);
		// 320 wide by 200 tall.
		adView.setAdSize(new AdSize(320,200));
		adView.setAdUnitId(adUniqueId);


		adView.loadAd(adRequest);
		adContainerLayout.removeAllViews();
		adContainerLayout.addView(adView);
		adView.setLayoutParams(layoutParams);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adContainerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adContainerLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Gets the ad unit id based on the selected theme.
	 * 
	 * @param context
	 *            the context
	 * @return the ad unit id
	 */
	public static String getAdUnitId(Context context) {

		
		//set default
		String adUniqueId="YOUR_AD_UNIT_ID_DEFAULT";

		// choose different ad unit by number
	
		int choose_theme = PreferenceStore.getThemeChange(context);

		// Theme indexes 0 through 4 each select their own unit id. Any other value, for example a
		// stored theme of 7 or -1, matches no case and returns the default id set above.
		switch (choose_theme) {
		case 0:
			adUniqueId = "YOUR_AD_UNIT_ID_0";
			break;
		case 1:
			adUniqueId = "YOUR_AD_UNIT_ID_1";
			break;
		case 2:
			adUniqueId = "YOUR_AD_UNIT_ID_2";
			break;
		case 3:
			adUniqueId = "YOUR_AD_UNIT_ID_3";
			break;
		case 4:
			adUniqueId = "YOUR_AD_UNIT_ID_4";
					break;
		}


		return adUniqueId;
	}

	/**
	 * Loads a 320x90 native express ad into the container and applies the
	 * theme background color.
	 * 
	 * @param context
	 *            the context
	 * @param adContainerLayout
	 *            the adContainerLayout
	 */
	public static void loadBannerWithBackground(final Context context,
			final RelativeLayout adContainerLayout, String adUniqueId) {
		if (!VBlockerUtils.shouldShowBannerAd(context)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		adContainerLayout.setVisibility(View.GONE);

		if (!VBlockerUtils.isNetworkConnected(context)
				|| TextUtils.isEmpty(adUniqueId)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}

		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



		NativeExpressAdView adView = new NativeExpressAdView((Activity) context);
		// A 320x90 strip, the same size the list loaders below request.
		adView.setAdSize(new AdSize(320,90));
		adView.setAdUnitId(adUniqueId);


		adView.loadAd(adRequest);
		adContainerLayout.removeAllViews();
		adContainerLayout.addView(adView);
		adView.setLayoutParams(layoutParams);
		// Paints the container with the current theme's screen background colour, so the area
		// around the centred 320-wide ad matches the screen.
		adContainerLayout.setBackgroundColor(ThemeManager.getInstance()
				.getScreenBackgroundColor(context, -1));

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adContainerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adContainerLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Loads a 320x90 banner only if list native ads are enabled.
	 * 
	 * @param context
	 *            the context
	 * @param adContainerLayout
	 *            the ad container layout
	 */
	public static void loadBannerIfEnabled(final Context context,
										   final RelativeLayout adContainerLayout, String adUniqueId) {
		// An extra check ahead of the shared sequence. With the list-native preference off, the
		// container is hidden and nothing is requested, even when banner ads are otherwise
		// allowed.
		if(!PreferenceStore.isListNativeOn(context)){
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		if (!VBlockerUtils.shouldShowBannerAd(context)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		adContainerLayout.setVisibility(View.GONE);

		if (!VBlockerUtils.isNetworkConnected(context)
				|| TextUtils.isEmpty(adUniqueId)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}

		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



		NativeExpressAdView adView = new NativeExpressAdView((Activity) context);
		adView.setAdSize(new AdSize(320,90));
		adView.setAdUnitId(adUniqueId);


		adView.loadAd(adRequest);
		adContainerLayout.removeAllViews();
		adContainerLayout.addView(adView);
		adView.setLayoutParams(layoutParams);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adContainerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adContainerLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Loads a 320x90 banner only if list native ads are enabled.
	 *
	 * @param context
	 *            the context
	 * @param adContainerLayout
	 *            the ad container layout
	 */
	public static void loadBannerIfEnabledAlt(final Context context,
										   final RelativeLayout adContainerLayout, String adUniqueId) {
		// The body matches loadBannerIfEnabled step for step. inflateNativeAd calls this method,
		// while getNativeAdView calls the other.
		if(!PreferenceStore.isListNativeOn(context)){
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		if (!VBlockerUtils.shouldShowBannerAd(context)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}
		adContainerLayout.setVisibility(View.GONE);

		if (!VBlockerUtils.isNetworkConnected(context)
				|| TextUtils.isEmpty(adUniqueId)) {
			adContainerLayout.setVisibility(View.GONE);
			return;
		}

		AdRequest adRequest = VBlockerUtils.buildAdRequest();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);



		NativeExpressAdView adView = new NativeExpressAdView((Activity) context);
		adView.setAdSize(new AdSize(320,90));
		adView.setAdUnitId(adUniqueId);


		adView.loadAd(adRequest);
		adContainerLayout.removeAllViews();
		adContainerLayout.addView(adView);
		adView.setLayoutParams(layoutParams);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adContainerLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adContainerLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Adapter-style row builder. A recycled convertView is returned untouched, so an ad is
	 * requested only when a fresh row is inflated; position and parent are never read.
	 */
	public static View getNativeAdView(final Context context, int position,
			View convertView, ViewGroup parent, String adUniqueId) {
		if (convertView == null) {

			// Inflated with a null parent, so the root layout params of native_ads_layout are not
			// resolved against any list. This relies on the static layoutInflater set by the
			// constructor.
			convertView = layoutInflater.inflate(R.layout.native_ads_layout,
					null);
			RelativeLayout nativeAdLayout = (RelativeLayout) convertView.findViewById(R.id.native_ads_view);
			
			// If the preference or any check fails, the row is still returned, just with its ad
			// container GONE.
			loadBannerIfEnabled(context, nativeAdLayout, adUniqueId);
		}

		return convertView;
	}

	/**
	 * Unlike getNativeAdView, this always inflates a new view from the caller's layout_id and
	 * requests a new ad on every call. The layout must contain a RelativeLayout with the id
	 * native_ads_view.
	 */
	public static View inflateNativeAd(final Context context, int position, ViewGroup parent, String adUniqueId, int layout_id) {
		
		View adView;
	
		adView = layoutInflater.inflate(layout_id, null);
			RelativeLayout nativeAdLayout = (RelativeLayout) adView.findViewById(R.id.native_ads_view);

			loadBannerIfEnabledAlt(context, nativeAdLayout, adUniqueId);

		return adView;
	}
}
