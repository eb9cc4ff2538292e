// Stand-in for Google Analytics' Tracker (Play services, not on Maven Central): takes screens,
// fields and hits and records nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void set(String key, String value) {
	}

	public void send(Map<String, String> hit) {
	}
}
