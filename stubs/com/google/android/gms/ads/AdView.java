// Stand-in for Google Mobile Ads' AdView (Play services, not on Maven Central): an empty
// FrameLayout; no ad ever loads, each load ends in onAdFailedToLoad on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stand-in shows no ad, so size and unit id are not kept. */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** The failure is posted, so a listener set right after loadAd still hears of it. */
	public void loadAd(AdRequest request) {
		// The Mobile Ads AdView throws IllegalStateException when size or unit id is unset before
		// loadAd. This stub never checks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
