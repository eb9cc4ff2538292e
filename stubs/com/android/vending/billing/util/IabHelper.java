// Stand-in for the in-app billing sample helper's IabHelper (com.android.vending.billing.util,
// not on Maven Central; the tree calls a() under its obfuscated name). It answers unpaid: setup
// succeeds, the inventory owns nothing (see Inventory's test hook), and every purchase ends as
// cancelled by the user, with no Purchase. Listeners are called before the call returns.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** The app's public key is not needed, as nothing is verified. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
				new Inventory());
	}

	/** Ends a pending asynchronous operation; the stand-in keeps none open. */
	public void a() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// The sample helper starts the store's purchase screen here and reports later through
		// handleActivityResult. This stub reports a user cancel at once.
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
	}

	/** No purchase screen is ever started, so no result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
