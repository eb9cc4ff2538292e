/*
 * Holds one country row for a chooser: the dial code is kept as text in description, and active
 * marks the chosen row and is false until set.
 */
package com.lorreto.vblocker.model;

/**
 * A country: its name, its dial code as description, and whether it is chosen.
 */
public class NamedEntry {

	private String name;
	private String description;
	private boolean active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
