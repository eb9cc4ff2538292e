// Stand-in for Google Mobile Ads' AdSize (Play services, not on Maven Central): the size of an
// ad slot; the stand-in ads show nothing, so it is not kept.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	public AdSize(int width, int height) {
	}
}
