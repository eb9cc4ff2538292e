package com.lorreto.vblocker.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The Class DebugLog.
 */
public class DebugLog {

	/**
	 * Tag used by log(String).
	 */
	private static String tag = "TEST";

	/**
	 * Logs a debug message with the default tag.
	 * 
	 * @param msg
	 *            the msg
	 * @return the int
	 */
	public static int log(String msg) {
		return logWithError(Log.DEBUG, tag, msg, null);
	}

	/**
	 * Logs a debug message with the given tag.
	 * 
	 * @param tagStr
	 *            the tag
	 * @param msg
	 *            the msg
	 * @return the int
	 */
	public static int logWithTag(String tagStr, String msg) {
		return logWithError(Log.DEBUG, tagStr, msg, null);
	}

	/**
	 * Logs a formatted debug message with the given tag.
	 * 
	 * @param tagStr
	 *            the tag
	 * @param msg
	 *            the msg
	 * @param args
	 *            the args
	 * @return the int
	 */
	public static int logFormatted(String tagStr, String msg, Object... args) {
		return logWithArgs(Log.DEBUG, tagStr, msg, args);
	}

	/**
	 * Log with args. A trailing Throwable argument is treated as the error.
	 * 
	 * @param level
	 *            the level
	 * @param tagStr
	 *            the tag
	 * @param msg
	 *            the msg
	 * @param args
	 *            the args
	 * @return the int
	 */
	private static int logWithArgs(int level, String tagStr, String msg,
			Object[] args) {
		// With null or no args, no formatting is attempted.
		if (args == null || args.length == 0) {
			return logWithError(level, tagStr, msg, null);
		}

		Throwable err = null;
		int i = args.length;
		// A trailing Throwable is split off as the error. For example, ("a %s", x, ex) formats
		// with x and passes ex separately.
		if ((args[(i - 1)] instanceof Throwable)) {
			err = (Throwable) args[(i - 1)];
			Object[] trimmedArgs = new Object[i - 1];
			System.arraycopy(args, 0, trimmedArgs, 0, i - 1);
			args = trimmedArgs;
		}

		if (args != null && args.length > 0) {
			return logFormattedWithError(level, tagStr, msg, args,
					err);
		} else {
			return logWithError(level, tagStr, msg, err);
		}
	}

	/**
	 * Log formatted with error.
	 * 
	 * @param level
	 *            the level
	 * @param tagStr
	 *            the tag
	 * @param msg
	 *            the msg
	 * @param args
	 *            the args
	 * @param err
	 *            the err
	 * @return the int
	 */
	private static int logFormattedWithError(int level, String tagStr,
			String msg, Object[] args, Throwable err) {
		// Formats only when msg has a '%'. On a format mismatch the args are appended as-is
		// instead, so ("id", 3) gives "id3".
		if (msg.contains("%")) {
			try {
				return logWithError(level, tagStr, String.format(msg, args),
						err);
			} catch (IllegalFormatException ex) {
			}
		}
		StringBuilder builder = new StringBuilder(msg);
		for (Object object : args) {
			builder.append(object);
		}

		return logWithError(level, tagStr, builder.toString(), err);
	}

	/**
	 * The main logger method. Logging is disabled, so it always returns -1.
	 * 
	 * @param level
	 *            the level
	 * @param tagStr
	 *            the tag
	 * @param msg
	 *            the msg
	 * @param err
	 *            the err
	 * @return the int
	 */
	@SuppressWarnings("ThrowableResultIgnored")
	private static int logWithError(int level, String tagStr, String msg,
			Throwable err) {
		// Level, tag, message and error are all ignored, though callers still build the message.
		return -1;
	}
}
