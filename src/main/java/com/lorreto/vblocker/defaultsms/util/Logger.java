/*
 * Level methods pass a priority, tag and message to printLog, and each returns whatever printLog
 * returns. The varargs forms first go through logWithArgs, which splits a trailing Throwable off
 * the arguments, and then through logFormatted, which builds the message text.
 */
package com.lorreto.vblocker.defaultsms.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Helper class for Log handling of the application.
 */
public class Logger 
{
	public static int debug(String tag, String message) 
	{
		return printLog(Log.DEBUG, tag, message, null);
	}

	public static int debug(String tag, String message, Object... args) 
	{
		return logWithArgs(Log.DEBUG, tag, message, args);
	}

	public static int info(String tag, String message) 
	{
		return printLog(Log.INFO, tag, message, null);
	}

	public static int info(String tag, String message, Object... args) 
	{
		return logWithArgs(Log.INFO, tag, message, args);
	}

	public static int warn(String tag, String message) 
	{
		return printLog(Log.WARN, tag, message, null);
	}

	public static int warn(String tag, String message, Object... args) 
	{
		return logWithArgs(Log.WARN, tag, message, args);
	}

	public static int error(String tag, String message, Object... args) 
	{
		return logWithArgs(Log.ERROR, tag, message, args);
	}

	private static int logWithArgs(int level, String tag, String message, Object[] args) 
	{
		// With no arguments, don't try to do any formatting.
		if (args == null || args.length == 0) 
		{
			return printLog(level, tag, message, null);
		}
		// Peel off the Throwable, if present, from the arguments array.
		Throwable tr = null;
		int n = args.length;
		// Only the last argument is checked, so a Throwable in any other position stays an
		// ordinary argument. For example, ("x=%d", 5, ex) logs "x=5" and passes ex separately.
		if (args[n - 1] instanceof Throwable) 
		{
			tr = (Throwable) args[n - 1];
			n--;
			// The copy leaves out the Throwable, so the concatenation fallback in logFormatted
			// does not append it to the text.
			Object[] newArgs = new Object[n];
			System.arraycopy(args, 0, newArgs, 0, n);
			args = newArgs;
		}
		// check again, to see if there are any other arguments left
		if (n == 0) 
		{
			return printLog(level, tag, message, tr);
		}
		return logFormatted(level, tag, message, args, tr);
	}

	private static int logFormatted(int level, String tag, String message, Object[] args, Throwable tr) 
	{
		// If the message has no % or fails to format, each argument's string is appended directly.
		// For example, ("count", 3) gives "count3".
		if (message.contains("%")) 
		{
			try 
			{
				String formatted = String.format(message, args); // may throw an IllegalFormatException
				return printLog(level, tag, formatted, tr);
			} catch (IllegalFormatException ignored) 
			{
			}
		}
		StringBuilder sb = new StringBuilder(message);
		for (Object arg : args) 
		{
			sb.append(arg);
		}
		final String logMsg = sb.toString();
		return printLog(level, tag, logMsg, tr);
	}

	private static int printLog(int priority, String tag, String message, Throwable tr) 
	{
		return -1;
	}
}
