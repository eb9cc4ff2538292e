/*
 * Holds two strings and four flags behind plain getters and setters, with no validation or logic.
 * Values are stored exactly as given, null included.
 */
package com.lorreto.vblocker.model;

/**
 * A favorite contact, a row of favorite_table: password is the name column, username the number.
 */
public class AccountSettings {

	/**
	 * Kept as given: no trimming, format checks or null checks.
	 */
	private String password;
	private String username;
	private boolean vibrate;
	private boolean sound;
	/**
	 * Booleans start false until a setter runs.
	 */
	private boolean autoStart;
	private boolean syncEnabled;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public boolean isSound() {
		return sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}
}
