// Stand-in for Google Analytics' Logger (Play services, not on Maven Central): nothing is
// logged, so the level is not kept.
package com.google.android.gms.analytics;

public class Logger {

	public void setLogLevel(int level) {
	}
}
