/*
 * Wraps one skin name as a single string.
 */
package com.lorreto.vblocker.model;

/**
 * A skin name.
 */
public class TextValue {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
