// Stand-in for Google Mobile Ads' AdListener (Play services, not on Maven Central): the ad
// callbacks, empty unless overridden. The stand-in ads only ever call onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
