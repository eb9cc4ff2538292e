/*
 * Gives HomeActivity one shared instance to call stop on; stop has an empty body, so it has no
 * effect at any time or with any context, null included.
 */
package com.lorreto.vblocker.tasks;

import android.content.Context;

/**
 * Loader of the Recent tab, which HomeActivity stops when another tab is selected. Nothing in the
 * app starts one, so stop finds no task to cancel.
 */
public class HomeDataLoader {

	private static HomeDataLoader instance;

	public static HomeDataLoader getInstance() {
		if (instance == null) {
			instance = new HomeDataLoader();
		}
		return instance;
	}

	public void stop(Context context) {
	}
}
