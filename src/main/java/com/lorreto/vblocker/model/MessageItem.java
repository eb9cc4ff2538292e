/*
 * Carries one whitelist_table row, or one logged call or SMS, between the database and the list
 * screens. Every column is held as a String, so numbers, counts and times are stored and compared
 * as text. Defaults make a newly built item read as an unread, enabled whitelist entry whose date
 * and time are not yet formatted. It is Serializable, so an item can be written out whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A whitelist entry or a logged let-through call or SMS, a row of whitelist_table: subject is the
 * name column, body the number, threadId the time, status the message, address the type and
 * readState the status ("unread" for a new entry, "read" once seen).
 */
public class MessageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * subject through address map to whitelist_table columns in the crossed way the class comment
	 * gives, so set them by column and not by field name.
	 */
	private String subject;
	private String body;
	private String date;
	private String threadId;
	private String status;
	private String address;
	private String readState = "unread";
	private String enabled = "true";
	private String folder;
	/**
	 * Held as text, so it must be parsed before any arithmetic; it is null when no count was set.
	 */
	private String priority;
	private String displayName;
	private int sortIndex;
	/**
	 * Starts false and is set true once the photo lookup for the row has run.
	 */
	private boolean selected;
	/**
	 * Defaults to 0, an ordinary row; only 1 is treated as an ad slot.
	 */
	private int position;
	/**
	 * rank and score start as "0" and not null, so a caller tests for "0" to see that formatting
	 * is still due without a null check.
	 */
	private String rank = "0";
	private String score = "0";

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	/**
	 * "true" for a whitelist entry (the default, as the pickers add them), "false" for a logged
	 * call or SMS (isWhitelistNumber).
	 */
	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	/** Date and time of the latest logged entry. */
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/** Number of unread logged entries. */
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/** Initial letter shown in place of a photo. */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/** Set once the contact photo lookup has run. */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** 1 marks an ad placeholder row. */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** The formatted time, "0" until the list has formatted it. */
	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	/** The formatted date, "0" until the list has formatted it. */
	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
