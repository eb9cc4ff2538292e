/*
 * Lazily creates one shared TrackerManager that hands out analytics trackers, caching one Tracker
 * for each TrackerType. trackScreen sets the screen name on the app tracker from a background
 * thread, and sendTrackingHit sends a screen-view hit with that tracker only when asked to and the
 * network is connected. Because getTracker is synchronized, the background thread and callers
 * share the cache safely.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.HashMap;

public class TrackerManager {
	private static TrackerManager trackerManager;
	/**
	 * Holds at most one Tracker for each type, filled on first request.
	 */
	private HashMap<TrackerType, Tracker> trackers;

	private TrackerManager() {
		trackers = new HashMap<TrackerManager.TrackerType, Tracker>();
	}

	/**
	 * Instance for the tracker manager
	 * 
	 * @return
	 */
	public static TrackerManager getInstance() {
		if (null == trackerManager) {
			// Created on the first call; later calls return this same instance.
			trackerManager = new TrackerManager();
		}
		return trackerManager;
	}

	/**
	 * To get a tracker
	 * 
	 * @param context
	 *            - Application context
	 * @param trackerType
	 *            - TrackerType
	 * @return
	 */
	public synchronized Tracker getTracker(Context context, TrackerType trackerType) {
		// Only the first request for a type builds a tracker; later requests return the cached
		// one.
		if (!trackers.containsKey(trackerType)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			analytics.getLogger().setLogLevel(0);

			Tracker tracker = null;
			// The app tracker is created from an id string, while the global and ecommerce
			// trackers come from XML configurations.
			if (trackerType == TrackerType.APP_TRACKER) {
				tracker = analytics.newTracker("UA-00000000-0");
			} else if (trackerType == TrackerType.GLOBAL_TRACKER) {
				tracker = analytics.newTracker(R.xml.global_tracker);
			} else {
				tracker = analytics.newTracker(R.xml.ecommerce_tracker);
			}

			// Enable Auto activity tracking in app
			tracker.enableAutoActivityTracking(true);
			trackers.put(trackerType, tracker);
		}

		return trackers.get(trackerType);
	}

	/**
	 * Track the screen .
	 * 
	 * @param screenName
	 */
	public void trackScreen(final Context context, final String screenName) {
		if (null != context) {
			try {
				// Runs on a new thread so that analytics setup does not block the caller.
				new Thread() {
					@Override
					public void run() {
						Tracker t = getTracker(context, TrackerType.APP_TRACKER);
						// The screen name stays set on the tracker, so later hits such as the
						// screen view in sendTrackingHit carry it.
						t.setScreenName(screenName);
						t.set(screenName, screenName);
					}
				}.start();

			} catch (Exception e) {
			}
		}

	}

	/**
	 * Method call to track the hit.
	 * 
	 * @param context
	 *            - Application context
	 * @param trackRight
	 *            - True if track it
	 */
	public void sendTrackingHit(Context context, boolean trackRight) {
		try {
			if (trackRight && null != context) {
				// Without a network connection, no hit is sent.
				if (VBlockerUtils.isNetworkConnected(context)) {
					Tracker tracker = getTracker(context, TrackerType.APP_TRACKER);
					tracker.send(new HitBuilders.ScreenViewBuilder().build());
				}
			}
		} catch (Exception e) {
			DebugLog.log("sendTracking ERR ->" + e.getMessage());
		}
	}

	private enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
}
