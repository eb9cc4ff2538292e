package com.lorreto.vblocker.defaultsms.util;

/**
 * This class contain common constants used in the application.
 *
 */
public class SmsConstants 
{
	//Broadcast actions
	public static String actionSmsEndSuccessful = "action.android.ACTION_WEB_SMS_END_SUCCESSFUL";
	
	//Package and service names
	public static String mmsPackage = "com.android.mms";	
	/**
	 * This is a class inside the mmsPackage package.
	 */
	public static String transactionService = "com.android.mms.transaction.TransactionService";
	
	//URI
	public static String smsUri = "content://sms/";	
	/**
	 * The sent and inbox URIs are subfolders under smsUri.
	 */
	public static String sentSmsUri = "content://sms/sent";	
	public static String inboxSmsUri = "content://sms/inbox";
	public static String mmsUri = "content://mms/";
	public static String mmsPartUri = "content://mms/part/";
	
	//MIME type
	public static String videoMime =  "video/";	
	/**
	 * Each prefix ends in a slash, so a full type such as image/jpeg can be matched on its start.
	 */
	public static String audioMime =  "audio/";
	public static String textMime =  "text/";
	public static String imageMime =  "image/";
	
	//Cursor authority for search provider
	public static String searchProviderAuthority = "com.lorreto.vblocker.defaultsms.SearchProvider";
	
	/**
     * Content URI of the application's messages.
     */
    public static String messageUri = "content://com.lorreto.vblocker.defaultsms/msg";

	/**
	 * Vcard BEGIN tag
	 */
	public static String vcardBegin = "BEGIN:VCARD";

	/**
	 * Vcard END tag
	 */
	public static String vcardEnd = "END:VCARD";
	
	
	/**
	 * The action and the extra key share the application package as a prefix.
	 */
	public static String actionMarkRead = "com.lorreto.vblocker.defaultsms.MARK_READ";
	public static String uriKey = "com.lorreto.vblocker.defaultsms.MURI_KEY";
}
