/*
 * Translates between ISO codes and country names by a linear scan of CountryList's two parallel
 * arrays. It relies on the same index naming the same country in both arrays.
 */
package com.lorreto.vblocker.regex;

import com.lorreto.vblocker.util.CountryList;

/**
 * Maps between ISO 3166 country codes and the country names of CountryList.
 */
public class CountryMap {

	/** Any case of the code is accepted. An unknown code is returned as it is. */
	public static String getCountryName(String isoCode) {
		String[] isoCodes = CountryList.getIsoCodes();
		for (int i = 0; i < isoCodes.length; i++) {
			// Calling equalsIgnoreCase on the array element means a null isoCode matches nothing
			// and is returned as null.
			if (isoCodes[i].equalsIgnoreCase(isoCode)) {
				return CountryList.getCountryNames()[i];
			}
		}
		return isoCode;
	}

	/** The upper-case ISO code of a CountryList name, or null for a name that is not listed. */
	public static String getCountryLocale(String countryName) {
		String[] names = CountryList.getCountryNames();
		for (int i = 0; i < names.length; i++) {
			// Returns the first match, so if a name is listed twice, the lower index wins.
			if (names[i].equalsIgnoreCase(countryName)) {
				return CountryList.getIsoCodes()[i];
			}
		}
		return null;
	}
}
