/*
 * Abstracts access to a Context and to preferences found by key.
 */
package com.lorreto.vblocker.defaultsms;

import android.content.Context;
import android.preference.Preference;

public interface PreferenceProvider {
	Context getContext();

	Preference findPreference(CharSequence key);
}
