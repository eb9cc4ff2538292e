/*
 * Holds the name of one notification tone as a single string.
 */
package com.lorreto.vblocker.model;

/**
 * A notification tone choice.
 */
public class TextItem {

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
