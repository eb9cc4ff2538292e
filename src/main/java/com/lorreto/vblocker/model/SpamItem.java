/*
 * Carries one spam report, or one spam_table row, between the spam screens and the database. Every
 * field except itemType is a String, so counts, times and status flags are stored and compared as
 * text and must be parsed before any arithmetic. It is Serializable with a fixed serialVersionUID,
 * so a report passed in the "spam_item" extra reads back whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A row of spam_table, the community spam list; also the report that the spam screens fill in and
 * pass on in the "spam_item" extra.
 */
public class SpamItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No field has a default, so each value is null until it is set from a table row or a report
	 * screen.
	 */
	private String countryLocale;
	private String countryCode;
	/**
	 * deviceId through deviceVersion describe the phone that made the report.
	 */
	private String deviceId;
	private String appVersion;
	private String deviceName;
	private String deviceVersion;
	private String spamNumber;
	private String spamTitle;
	private String category;
	private String message;
	private String timestamp;
	private String status;
	/**
	 * blockCount and totalBlockCount are text, so comparing them as strings puts "10" before "9";
	 * parse them first.
	 */
	private String blockCount;
	private String totalBlockCount;
	/**
	 * Text, not a long, so any time comparison must parse it first.
	 */
	private String lastModified;
	private String syncStatus;
	private String spamReported;
	private String oldNumber;
	/**
	 * Defaults to 0, an ordinary spam row.
	 */
	private int itemType;

	public String getCountryLocale() {
		return countryLocale;
	}

	public void setCountryLocale(String countryLocale) {
		this.countryLocale = countryLocale;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public String getSpamNumber() {
		return spamNumber;
	}

	public void setSpamNumber(String spamNumber) {
		this.spamNumber = spamNumber;
	}

	public String getSpamTitle() {
		return spamTitle;
	}

	public void setSpamTitle(String spamTitle) {
		this.spamTitle = spamTitle;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(String blockCount) {
		this.blockCount = blockCount;
	}

	public String getTotalBlockCount() {
		return totalBlockCount;
	}

	public void setTotalBlockCount(String totalBlockCount) {
		this.totalBlockCount = totalBlockCount;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getSpamReported() {
		return spamReported;
	}

	public void setSpamReported(String spamReported) {
		this.spamReported = spamReported;
	}

	public String getOldNumber() {
		return oldNumber;
	}

	public void setOldNumber(String oldNumber) {
		this.oldNumber = oldNumber;
	}

	/** 1 marks an ad placeholder row in the spam list. */
	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
}
