/*
 * Holds one ringer mode row as plain fields; the caption keeps its number as text, stored as given
 * with no parsing, and marked is false until set.
 */
package com.lorreto.vblocker.model;

/**
 * A ringer mode choice: value is the title, caption the method number.
 */
public class LabelItem {

	private String value;
	private String caption;
	private boolean marked;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
