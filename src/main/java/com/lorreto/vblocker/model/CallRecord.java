/*
 * Holds the fields of one call entry, with no logic; several fields can only be set here. Strings
 * start null and numbers 0 until set.
 */
package com.lorreto.vblocker.model;

/**
 * A call log entry of one number on the call details screen.
 */
public class CallRecord {

	private String phoneNumber;
	private String id;
	private String contactName;
	/**
	 * Stored as a long with no unit conversion in this class.
	 */
	private long timestamp;
	private String location;
	private long duration;
	private String callType;
	/**
	 * An int code with no validation; any value is accepted.
	 */
	private int direction;
	private String cachedName;
	private String note;
	private String extra;
	/**
	 * Kept as given; nothing here derives it from the other fields.
	 */
	private String cacheKey;

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
