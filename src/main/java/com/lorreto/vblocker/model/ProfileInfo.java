/*
 * Carries one candidate number through a picker list. The picker fills in the number, name, date
 * and text, sets premium for numbers that are already listed and verified for those the user
 * ticks, and level holds the formatted date once it exists.
 */
package com.lorreto.vblocker.model;

/**
 * A number offered for adding in the call log, SMS log, contact and unknown-number pickers.
 */
public class ProfileInfo {

	private String uid;
	private String nickname;
	/**
	 * Kept as text even though it holds milliseconds, so it must be parsed to a long before it is
	 * formatted.
	 */
	private String avatar;
	private String placeholder;
	private boolean premium;
	private boolean verified;
	/**
	 * Starting at "0" lets the list tell an unformatted row from a formatted one without checking
	 * for null.
	 */
	private String level = "0";

	/** The number. */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/** The name. */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** Date of the call or message in milliseconds. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/** The message text, or "is null". */
	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	/** Whether the number is already in the list. */
	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	/** Whether the user picked it. */
	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/** The formatted date, "0" until the list has formatted it. */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
