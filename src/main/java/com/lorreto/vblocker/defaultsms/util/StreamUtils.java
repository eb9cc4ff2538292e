package com.lorreto.vblocker.defaultsms.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class group together common operation done on streams.
 */
public class StreamUtils 
{
	public static final char SEPARATOR_CHAR = File.separatorChar;
	public static final String LINE_SEPARATOR;
	static 
	{
        // The separator is whatever PrintWriter.println writes, which follows the platform's line
        // separator. Four is only the initial capacity.
        StringWriter buf = new StringWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        LINE_SEPARATOR = buf.toString();
    }
	
	/**
	 * Copy bytes from an {@link InputStream} to an {@link OutputStream}.
	 * <p>
	 * Only return the number of bytes coped as int if byte count is less than or equal to {@link Integer#MAX_VALUE}. Return {@code -1} if
	 * the byte count is more than {@link Integer#MAX_VALUE} and then use {@link #copyStream(InputStream, OutputStream)} for long value
	 * of bytes copied.
	 * 
	 * @param input
	 *            to read bytes from
	 * @param output
	 *            to write bytes to
	 * @return bytes count, if count is less than or equal to {@link Integer#MAX_VALUE}, else -1.
	 * @throws IOException 
	 */
	public static int copyStreamInt(InputStream input, OutputStream output) throws IOException 
	{
		// The whole stream is copied before the range check, so -1 still means every byte was
		// written.
		long total = copyStream(input, output);
		if (total > Integer.MAX_VALUE) 
		{
			return -1;
		}
		return (int) total;
	}
	
	/**
	 * Copy bytes from an {@link InputStream} to an {@link OutputStream}.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a {@link java.io.BufferedInputStream}.
	 * 
	 * @param input
	 *            to read bytes from
	 * @param output
	 *            to write bytes to
	 * @return bytes count
	 * @throws IOException
	 */
	public static long copyStream(InputStream input, OutputStream output) throws IOException 
	{
		// Reads use a 4096-byte chunk, and the loop ends only when read returns -1. Neither stream
		// is closed or flushed here; that is left to the caller.
		byte[] buffer = new byte[1024 * 4];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) 
		{
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
