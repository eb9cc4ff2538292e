// Stand-in for Play services' ConnectionResult (not on Maven Central): why a connection failed.
// The stand-in offers no resolution, so nothing is started for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	/** The user could not be signed in. */
	public static final int SIGN_IN_FAILED = 17;

	/**
	 * The error code is dropped here; Play services keeps it for getErrorCode.
	 */
	public ConnectionResult(int errorCode) {
	}

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
