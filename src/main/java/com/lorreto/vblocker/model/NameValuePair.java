/*
 * Two strings with no checks; the count is kept as text in name, so it must be parsed before it is
 * compared or added to.
 */
package com.lorreto.vblocker.model;

/**
 * A block word and its count: value is the word, name the count.
 */
public class NameValuePair {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
