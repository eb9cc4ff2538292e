/*
 * Holds one call log entry for the Recent tab, carried in a ResultHolder whose code is 1. The raw
 * date and duration are kept as longs next to their display strings. The blacklist and whitelist
 * flags are set per entry so the row can mark the number. It is Serializable, so an entry can be
 * written out whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A call log entry of the Recent tab.
 */
public class SettingsData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String summary;
	private String detail;
	private String tag;
	private String header;
	private long lastModified;
	/**
	 * Raw seconds as a long; footer holds the text that is shown.
	 */
	private long lastSync;
	private String footer;
	/**
	 * Kept as an int so it can be compared directly with the CallLog.Calls type constants.
	 */
	private int retryCount;
	private String extraData;
	/**
	 * debug and verbose are separate flags, so both can be true for a number that is in both
	 * lists.
	 */
	private boolean debug;
	private boolean verbose;
	private String placeholder;

	/** Date. */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/** Day label the list groups by. */
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/** Time. */
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/** The number. */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/** Date in milliseconds. */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/** Duration in seconds. */
	public void setLastSync(long lastSync) {
		this.lastSync = lastSync;
	}

	/** Formatted duration. */
	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	/** CallLog.Calls.TYPE. */
	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/** Number label. */
	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	/** Whether the number is in the blacklist. */
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Whether the number is in the whitelist. */
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Contact name. */
	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
}
