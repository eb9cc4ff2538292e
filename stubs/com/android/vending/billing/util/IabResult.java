// Stand-in for the in-app billing sample helper's IabResult (com.android.vending.billing.util,
// not on Maven Central; the tree calls b() and c() under their obfuscated names): the response
// code and message of a billing step.
package com.android.vending.billing.util;

public class IabResult {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** Whether the step succeeded. */
	public boolean b() {
		return response == BILLING_RESPONSE_RESULT_OK;
	}

	/** Whether the step failed. */
	public boolean c() {
		return !b();
	}

	@Override
	public String toString() {
		// Gives the response number, where the sample helper's IabResult puts the response's
		// description in its text.
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
