package com.lorreto.vblocker.util;

/**
 * Sixteen static ints alternating 4 and 5. None are final, so any caller can change them at
 * runtime.
 */
public class IntConstants {

	public static int value1 = 4;
	public static int value2 = 5;
	public static int value3 = 4;
	public static int value4 = 5;

	public static int value5 = 4;
	public static int value6 = 5;
	public static int value7 = 4;
	public static int value8 = 5;
	public static int value9 = 4;
	public static int value10 = 5;
	public static int value11 = 4;
	public static int value12 = 5;
	public static int value13 = 4;
	public static int value14 = 5;
	public static int value15 = 4;
	public static int value16 = 5;
}
