/*
 * Holds the location of the image cache folder and can empty it; it does not load images itself.
 */
package com.lorreto.vblocker.imageloader;

import android.content.Context;

import java.io.File;

/**
 * Image cache of the sponsored ads, kept in the "images" folder of the app's cache directory.
 */
public class ImageLoader {

	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
	}

	/** Deletes every cached image, so that the images of newly fetched ads are loaded again. */
	public void clearCache() {
		// listFiles returns null when the folder does not exist or cannot be read, and then
		// nothing is deleted.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
