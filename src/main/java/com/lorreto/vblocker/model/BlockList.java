/*
 * Serializable wrapper pairing a list of RuleItem objects with a FilterConfig, plus an active flag
 * and a tag string. Serializing it writes the list and config as well.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The contents of a backup file: the blacklist and the settings.
 */
public class BlockList implements Serializable {

	/**
	 * A fixed version id, so instances stay readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean active;
	private String tag;
	/**
	 * Stored by reference, not copied.
	 */
	private ArrayList<RuleItem> items;
	private FilterConfig config;

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Why the file could not be read. */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public ArrayList<RuleItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<RuleItem> items) {
		this.items = items;
	}

	public FilterConfig getConfig() {
		return config;
	}

	public void setConfig(FilterConfig config) {
		this.config = config;
	}
}
