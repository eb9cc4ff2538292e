// Stand-in for Firebase Crash Reporting (not on Maven Central): reports go nowhere.
package com.google.firebase.crash;

public class FirebaseCrash {

	public static void report(Throwable throwable) {
	}
}
