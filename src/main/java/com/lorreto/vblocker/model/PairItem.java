/*
 * Holds one date format row: the pattern used to format dates, the label shown for it, and a
 * flagged mark that is false until set.
 */
package com.lorreto.vblocker.model;

/**
 * A date format choice: primary is the pattern, secondary its label.
 */
public class PairItem {

	private String primary;
	private String secondary;
	private boolean flagged;

	public String getPrimary() {
		return primary;
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
}
