/*
 * Holds four strings, a list of strings and an int type behind plain accessors, with no logic.
 */
package com.lorreto.vblocker.model;

import java.util.ArrayList;

/**
 * A release-notes group: label, version and date, with its numbered lines.
 */
public class BlockRecord {

	private String label;
	private String address;
	private String reason;
	private String pattern;
	/**
	 * Stored by reference; adding to the list outside this class changes what getNumbers returns.
	 */
	private ArrayList<String> numbers;
	/**
	 * Starts at 0 until setType runs.
	 */
	private int type;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public ArrayList<String> getNumbers() {
		return numbers;
	}

	public void setNumbers(ArrayList<String> numbers) {
		this.numbers = numbers;
	}

	public void setType(int type) {
		this.type = type;
	}
}
