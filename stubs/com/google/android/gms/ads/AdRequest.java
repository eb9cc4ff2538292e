// Stand-in for Google Mobile Ads' AdRequest (Play services, not on Maven Central): a request
// that carries nothing, since no ad is ever loaded.
package com.google.android.gms.ads;

public class AdRequest {

	/** Error code given to listeners: no ad to fill the request. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
