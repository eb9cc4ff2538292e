/*
 * Caches typefaces by file name in a static Hashtable, so each asset under fonts/ is read once and
 * then shared until clearFontCache empties the map.
 */
package com.lorreto.vblocker.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces from the assets/fonts folder, each file loaded once until clearFontCache.
 */
public class FontLoader {

	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	/** Returns null when the font cannot be read, so the view keeps its default font. */
	public static Typeface loadFontAsset(Context context, String fontName) {
		Typeface typeface = fontCache.get(fontName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
			} catch (Exception e) {
				// A failed name is not cached, so each later call tries the asset again.
				return null;
			}
			fontCache.put(fontName, typeface);
		}
		return typeface;
	}

	public static void clearFontCache() {
		fontCache.clear();
	}
}
