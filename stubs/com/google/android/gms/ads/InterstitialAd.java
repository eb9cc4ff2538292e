// Stand-in for Google Mobile Ads' InterstitialAd (Play services, not on Maven Central): no ad
// ever loads; each load ends in onAdFailedToLoad on the main thread, and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	/** The stand-in shows no ad, so the unit id is not kept. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** The failure is posted, so a listener set right after loadAd still hears of it. */
	public void loadAd(AdRequest request) {
		// Mobile Ads throws IllegalStateException when the unit id is unset before loadAd. This
		// stub does not check.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
