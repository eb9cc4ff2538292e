// Stand-in for the in-app billing sample helper's Inventory (com.android.vending.billing.util,
// not on Maven Central; the tree calls a(sku) under its obfuscated name): the products the user
// owns. The stand-in answers unpaid: nothing is owned unless a test marks it.
package com.android.vending.billing.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	/**
	 * Static and never cleared, so a mark lasts for every later inventory.
	 */
	private static final Set<String> ownedForTest = new HashSet<String>();

	Inventory() {
	}

	/** Whether the product is owned. */
	public boolean a(String sku) {
		synchronized (ownedForTest) {
			return ownedForTest.contains(sku);
		}
	}

	/** Test hook, for tests only: the next inventories report this product as owned. */
	public static void markOwnedForTest(String sku) {
		synchronized (ownedForTest) {
			ownedForTest.add(sku);
		}
	}
}
