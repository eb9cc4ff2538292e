/*
 * Holds one phone contact for the indexed contact list as plain fields with no logic; it extends
 * a_2 and is Serializable, so it can be written out whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

import me.yokeyword.indexablelistview.a_2;

/**
 * A phone contact in the indexed contact list: sortKey is the number.
 */
public class IndexedContact extends a_2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * The phone number; HomeLoader passes it to VBlockerUtils.getContactUri when it looks up the
	 * photo.
	 */
	private String sortKey;
	private String indexTitle;
	/**
	 * Starts false; HomeLoader sets it true after its background lookup ends, even when that
	 * lookup threw.
	 */
	private boolean pinned;
	/**
	 * checked and visible are separate flags, so both can be true for one contact.
	 */
	private boolean checked;
	private boolean visible;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/** Initial letter shown in place of a photo. */
	public String getIndexTitle() {
		return indexTitle;
	}

	public void setIndexTitle(String indexTitle) {
		this.indexTitle = indexTitle;
	}

	/** Set once the contact photo lookup has run. */
	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/** Whether the contact is in the blacklist. */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/** Whether the contact is in the whitelist. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
