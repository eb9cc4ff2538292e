// Stand-in for the in-app billing sample helper's Purchase (com.android.vending.billing.util,
// not on Maven Central; the tree calls b() under its obfuscated name): a completed purchase.
// The stand-in completes none, so purchase listeners only ever get null.
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;

	private Purchase(String sku) {
		this.sku = sku;
	}

	/** The product id. */
	public String b() {
		return sku;
	}
}
