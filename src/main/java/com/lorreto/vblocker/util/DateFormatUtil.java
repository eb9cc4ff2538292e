package com.lorreto.vblocker.util;

import android.content.Context;

import com.lorreto.vblocker.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The Class DateFormatUtil.
 */
public class DateFormatUtil {

	/**
	 * Format full date. eg: Thu, Oct 24, 2013
	 * 
	 * @param milis
	 *            the milis
	 * @return the string
	 */
	public static String formatFullDate(long milis) {
		// A new formatter each call, as SimpleDateFormat is not thread-safe. Output follows the
		// device locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("E, MMM d, yyyy");
		return formatter.format(milis);
	}

	/**
	 * Format date with dots. eg: 2013.10.24
	 * 
	 * @param milis
	 *            the milis
	 * @return the string
	 */
	public static String formatDotDate(long milis) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
		return formatter.format(milis);
	}

	/**
	 * Format time. eg: 10:59 AM
	 * 
	 * @param milis
	 *            the milis
	 * @return the string
	 */
	public static String formatTime(long milis) {
		// hh is 12-hour time, 01 to 12, followed by the AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		return formatter.format(milis);
	}

	/**
	 * Converts milli seconds to an unpadded H:m:s (or m:s when under an hour) string
	 * 
	 * @param milis
	 *            the milis
	 * @return the string
	 */
	public static String formatDuration(long milis) {
		// Fields are not zero-padded, so 65000 ms gives "1:5". Hours wrap at 24, so 90000000 ms
		// (25 h) gives "1:0:0".
		int seconds = (int) (milis / 1000) % 60;
		int minutes = (int) ((milis / (1000 * 60)) % 60);
		int hours = (int) ((milis / (1000 * 60 * 60)) % 24);

		if (hours < 1) {
			return minutes + ":" + seconds;
		} else {
			return hours + ":" + minutes + ":" + seconds;
		}

	}

	/**
	 * Start of day.
	 * 
	 * @param calendar
	 *            the calendar
	 * @return the calendar
	 */
	private static Calendar startOfDay(final Calendar calendar) {
		// Modifies and returns the given calendar rather than a copy.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Returns a label such as today, yesterday, last 7 days, last 30 days or more than 30 days
	 * 
	 * @param context
	 *            the context
	 * @param milis
	 *            the time stamp
	 * @return the string
	 */
	public static String relativeDayLabel(Context context, final long milis) {
		/* Get the start of today */
		Calendar calendar = startOfDay(Calendar.getInstance());
		final long today = calendar.getTimeInMillis();

		/* Yesterday */
		calendar = Calendar.getInstance();
		// Each boundary starts from a fresh calendar, shifted by days and then cut to local
		// midnight.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		calendar = startOfDay(calendar);
		final long yesterday = calendar.getTimeInMillis();

		/* 7 days */
		calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -7);
		calendar = startOfDay(calendar);
		final long last7days = calendar.getTimeInMillis();

		/* 30 days */
		calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -30);
		calendar = startOfDay(calendar);
		final long last30days = calendar.getTimeInMillis();

		// Comparisons are strict, so exactly midnight today counts as yesterday. Future times
		// count as today.
		if (milis > today) {
			return context.getResources().getString(R.string.today);
		} else if (milis > yesterday) {
			return context.getResources().getString(R.string.yesterday);
		} else if (milis > last7days) {
			return context.getResources().getString(R.string.last7days);
		} else if (milis > last30days) {
			return context.getResources().getString(R.string.last30days);
		} else {
			return context.getResources().getString(R.string.morethan30days);
		}
	}
}
