/*
 * Serializable holder for one list row's fields, with plain getters and setters. Most strings
 * start null; readState, timestamp and modified have non-null defaults, so a new item already
 * reads as unread and unformatted. Nothing here validates or converts values.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A blocked call or SMS, a row of call_message_table: lookupKey is the _id, phone the number,
 * email the date, organization the time, note the message, address the type (call or message),
 * readState the status ("unread" for a new entry, "read" once seen), type the block reason and title
 * the series or word that matched.
 */
public class ContactItem implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String lookupKey;
	private String name;
	private String phone;
	private String email;
	private String organization;
	private String note;
	private String address;
	/**
	 * The initial value, so an item built without setReadState counts as unread.
	 */
	private String readState = "unread";
	private String type;
	private String title;
	/**
	 * Starts at 0, meaning an ordinary row rather than an ad placeholder.
	 */
	private int count;
	/**
	 * Starts false, so rows begin collapsed.
	 */
	private boolean starred;
	/**
	 * "0" here is a marker, not a time; a list checks for it before formatting.
	 */
	private String timestamp = "0";
	private String modified = "0";

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getReadState() {
		return readState;
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** 1 marks an ad placeholder row. */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** Whether the row is expanded to show the message. */
	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	/** The formatted date, "0" until the list has formatted it. */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/** The formatted time, "0" until the list has formatted it. */
	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}
}
