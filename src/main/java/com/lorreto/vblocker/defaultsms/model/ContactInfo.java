/*
 * Plain data holder for one SMS row. Most fields are public and read or written directly, while
 * number, name, status, blocked and loaded are reached only through accessors. refresh is the only
 * synchronized member, and it clears both photo fields together.
 */
package com.lorreto.vblocker.defaultsms.model;

import android.graphics.Bitmap;

/**
 * One SMS row: the sender's number and contact details that AndroidContactProvider fills in,
 * the block flag that SmsTaskQueue loads, and the message itself.
 */
public class ContactInfo {
	/** Canonical address id of the number in the SMS provider, 0 when unknown. */
	public long id;
	public long contactId;
	public String lookupKey;
	/** Presence state of the contact. */
	public int type;
	/** Presence text of the contact. */
	public String label;
	/** Contact photo decoded from photoThumbnail for the list. */
	public Bitmap photo;
	/**
	 * Raw thumbnail bytes; refresh clears them together with photo, so neither is left set without
	 * the other.
	 */
	public byte[] photoThumbnail;
	public long threadId;
	public String body;
	public long date;
	/** A sent message in a conversation. */
	public boolean outgoing;

	/**
	 * Set only through setNumber and read through getNumber; it stays null until set.
	 */
	private String number;
	private String name;
	private String status;
	/**
	 * Starts false, so a row counts as not blocked until setBlocked is called.
	 */
	private boolean blocked;
	/**
	 * Starts false and changes only through setLoaded; nothing here sets it on its own.
	 */
	private boolean loaded;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Drops the photos after the number or name changed, so the next details update loads the
	 * photo of the contact now matched.
	 */
	public synchronized void refresh() {
		photo = null;
		photoThumbnail = null;
	}
}
