/*
 * Finds contact phones by a suffix match on digits, which tolerates different country or area
 * prefixes and formatting between the stored number and the searched one.
 */
package com.lorreto.vblocker.defaultsms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Looser phone lookup for numbers that the phone filter URI does not match.
 */
public class ContactSearcher {
	private static final String[] PROJECTION = { Phone.LOOKUP_KEY, Phone.DISPLAY_NAME, Phone.NUMBER };

	/**
	 * Phones whose stored number ends with the last seven digits of the given one, so that
	 * "+44 20 7946 0000" is found for "02079460000". Column 2 is the stored number.
	 */
	public Cursor findContactCursor(ContentResolver resolver, String phoneNumber) {
		// Example: "+44 20 7946 0000" becomes "442079460000".
		String digits = phoneNumber.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			// A number without digits, such as "abc", gives null instead of a query that would
			// match every phone.
			return null;
		}
		// Keeps at most the last seven digits; shorter numbers are kept whole.
		digits = digits.substring(Math.max(0, digits.length() - 7));
		// Spaces, dashes and parentheses are removed from the stored number inside the query, and
		// the leading % makes the match a suffix match. The digits travel as an argument, not as
		// text in the SQL.
		return resolver.query(Phone.CONTENT_URI, PROJECTION,
				"REPLACE(REPLACE(REPLACE(REPLACE(" + Phone.NUMBER + ",' ',''),'-',''),'(',''),')','') LIKE ?",
				new String[] { "%" + digits }, null);
	}
}
