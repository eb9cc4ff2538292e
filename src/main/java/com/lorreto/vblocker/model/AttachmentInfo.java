/*
 * Holds the fields of one list row behind plain getters and setters, with no computation. Numeric
 * fields start at 0 and strings at null until set.
 */
package com.lorreto.vblocker.model;

/**
 * A spam search result: mimeType is the number, path the section it was found in, label the
 * categories, thumbnail the country codes, size the count of reports or calls and duration the
 * blocked count.
 */
public class AttachmentInfo {

	private String name;
	private String mimeType;
	private String label;
	private String path;
	private String thumbnail;
	/**
	 * Both counts start at 0, so a row whose counts were never set reads as zero.
	 */
	private int size;
	private int duration;
	/**
	 * Starts at 0, the value for an ordinary row.
	 */
	private int itemType;
	/**
	 * Starts false; nothing here sets it other than setImage.
	 */
	private boolean image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/** 1 marks an ad placeholder row. */
	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/** Set once the contact photo lookup has run. */
	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}
}
