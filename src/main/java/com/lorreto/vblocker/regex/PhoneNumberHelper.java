/*
 * Strips every non-digit from both numbers, then tries three tests from strictest to loosest and
 * returns the first that passes, so the caller can tell how close the match was. A lazily created,
 * synchronized getInstance supplies one shared instance.
 */
package com.lorreto.vblocker.regex;

/**
 * Compares two phone numbers written in different forms, such as with or without the trunk
 * prefix 0, the international prefix 00 or the country calling code.
 */
public class PhoneNumberHelper {

	/** Shortest national number that may match as the ending of a longer one. */
	private static final int MIN_SHORT_LENGTH = 7;

	private static PhoneNumberHelper instance;

	public enum MatchResult {
		/** The same digits. */
		EXACT_MATCH,
		/** The same digits once the leading zeros (trunk or international prefix) are dropped. */
		NSN_MATCH,
		/** One national number, of at least MIN_SHORT_LENGTH digits, ends the other. */
		SHORT_NSN_MATCH
	}

	public static synchronized PhoneNumberHelper getInstance() {
		if (instance == null) {
			instance = new PhoneNumberHelper();
		}
		return instance;
	}

	/** Returns null when the numbers do not match or either has no digits. */
	public MatchResult compareNumbers(String first, String second) {
		// Removes spaces, dashes, brackets and the plus sign; for example, "+1 (555) 010-1234"
		// becomes "15550101234".
		String firstDigits = first.replaceAll("\\D", "");
		String secondDigits = second.replaceAll("\\D", "");
		// A null argument throws NullPointerException at replaceAll before this check is reached.
		if (firstDigits.length() == 0 || secondDigits.length() == 0) {
			return null;
		}
		if (firstDigits.equals(secondDigits)) {
			return MatchResult.EXACT_MATCH;
		}
		// Drops every leading zero, so "0044123" and "44123" are equal at this step.
		String firstNsn = firstDigits.replaceFirst("^0+", "");
		String secondNsn = secondDigits.replaceFirst("^0+", "");
		if (firstNsn.equals(secondNsn)) {
			return MatchResult.NSN_MATCH;
		}
		String shorter = firstNsn.length() < secondNsn.length() ? firstNsn : secondNsn;
		// Picks the other string by reference; when the lengths are equal, firstNsn counts as the
		// longer, and endsWith then fails because the strings already differ.
		String longer = shorter == firstNsn ? secondNsn : firstNsn;
		// For example, "447911123456" and "7911123456": the shorter has 10 digits, which is at
		// least 7, and it ends the longer, so the result is SHORT_NSN_MATCH.
		if (shorter.length() >= MIN_SHORT_LENGTH && longer.endsWith(shorter)) {
			return MatchResult.SHORT_NSN_MATCH;
		}
		return null;
	}
}
