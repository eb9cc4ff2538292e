/*
 * Holds one language row: its text and a done flag that is false until set.
 */
package com.lorreto.vblocker.model;

/**
 * A language choice.
 */
public class StatusItem {

	private String text;
	private boolean done;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
