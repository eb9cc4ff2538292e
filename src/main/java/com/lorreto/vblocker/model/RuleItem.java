/*
 * Carries one block_table row between the database and the blacklist screens, along with per-row
 * display state that the list fills in. The call and SMS switches are stored as "TRUE"/"FALSE"
 * text in callFlag and smsFlag, and the boolean accessors at the end convert to and from that
 * text, so either form can be used on the same field. It is Serializable, so a row can be written
 * out whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A blacklist entry, a row of block_table: label is the name column, pattern the number, category
 * the date, target the time and description the type (call, series or word).
 */
public class RuleItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String pattern;
	private String category;
	private String target;
	private String description;
	/**
	 * Null until set; isBlockCalls then reads false, since only a case-insensitive "TRUE" counts.
	 */
	private String callFlag;
	private String smsFlag;
	private String url;
	private String count;
	/**
	 * Defaults to 0, an ordinary row.
	 */
	private int priority;
	private String note = "0";
	private String reason;
	/**
	 * BlacklistLoader sets this true after the background contact lookup for the row, even when
	 * that lookup throws.
	 */
	private boolean enabled;
	private boolean selected;
	private boolean checked;
	private boolean restored;
	private int sortIndex;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** "TRUE" or "FALSE": whether calls from the pattern are blocked. */
	public String getCallFlag() {
		return callFlag;
	}

	public void setCallFlag(String callFlag) {
		this.callFlag = callFlag;
	}

	/** "TRUE" or "FALSE": whether SMS from the pattern are blocked. */
	public String getSmsFlag() {
		return smsFlag;
	}

	public void setSmsFlag(String smsFlag) {
		this.smsFlag = smsFlag;
	}

	/** Date and time of the latest blocked entry. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** Number of unread blocked entries. */
	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	/** 1 marks an ad placeholder row. */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** The formatted date, "0" until the list has formatted it. */
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/** Initial letter shown in place of a photo. */
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/** Set once the contact photo lookup has run. */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isRestored() {
		return restored;
	}

	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/** Whether calls are blocked, as callFlag holds it. */
	public boolean isBlockCalls() {
		// Calling equalsIgnoreCase on the constant means a null flag gives false instead of
		// throwing, and "true" or "True" also count as set.
		return "TRUE".equalsIgnoreCase(callFlag);
	}

	public void setBlockCalls(boolean blockCalls) {
		// Always writes upper case, so a value stored here matches isBlockCalls; for example,
		// setBlockCalls(false) stores "FALSE", and isBlockCalls then returns false.
		this.callFlag = blockCalls ? "TRUE" : "FALSE";
	}

	/** Whether SMS are blocked, as smsFlag holds it. */
	public boolean isBlockSms() {
		// Reads the SMS flag the same way isBlockCalls reads the call flag.
		return "TRUE".equalsIgnoreCase(smsFlag);
	}

	public void setBlockSms(boolean blockSms) {
		// Uses the same encoding as setBlockCalls, applied to the SMS flag.
		this.smsFlag = blockSms ? "TRUE" : "FALSE";
	}
}
