/*
 * Holds one battery level row: its name, and an enabled flag that is false until set.
 */
package com.lorreto.vblocker.model;

/**
 * A battery level choice.
 */
public class NamedToggle {

	private String name;
	private boolean enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
