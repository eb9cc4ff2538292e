/*
 * One row of the Recent tab: code picks how the row is drawn, and settings carries the call data
 * that a call row needs. code defaults to 0, which is a day header.
 */
package com.lorreto.vblocker.model;

/**
 * A row of the Recent tab: code 0 is a day header, 1 a call and 2 an ad slot.
 */
public class ResultHolder {

	private int code;
	private String message;
	private SettingsData settings;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public SettingsData getSettings() {
		return settings;
	}

	public void setSettings(SettingsData settings) {
		this.settings = settings;
	}
}
