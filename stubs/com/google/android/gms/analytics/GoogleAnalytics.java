// Stand-in for Google Analytics (Play services, not on Maven Central): hands out trackers that
// record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	/** A tracker for the given tracking id. */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	/** A tracker configured by the given XML resource. */
	public Tracker newTracker(int configResId) {
		// The resource is never read, while Google Analytics loads the tracker's settings from it.
		return new Tracker();
	}
}
