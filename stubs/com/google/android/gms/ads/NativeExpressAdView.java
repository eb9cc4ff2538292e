// Stand-in for Google Mobile Ads' NativeExpressAdView (Play services, not on Maven Central): an
// ad view like AdView that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends AdView here, while the Mobile Ads class is no AdView.
 */
public class NativeExpressAdView extends AdView {

	public NativeExpressAdView(Context context) {
		super(context);
	}

	public NativeExpressAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
