/*
 * Serializable holder of one backup's settings as plain strings, ints and booleans, each with a
 * getter and setter. Missing values stay at Java defaults: null for strings, 0 for ints and false
 * for booleans. Nothing here validates or converts a value.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * The settings read from a backup file, one field for each stored preference.
 */
public class FilterConfig implements Serializable {

	/**
	 * A fixed version id so saved settings stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String hint;
	private String caption;
	private String label;
	private String prefix;
	private String suffix;
	private String tooltip;
	/**
	 * Starts at 0 until set.
	 */
	private int minItems;
	/**
	 * An int position with no range check; 0 until set.
	 */
	private int maxItems;
	/**
	 * All flags start false, so a backup that never sets one leaves that option off.
	 */
	private boolean visible;
	private boolean editable;
	private boolean multiline;
	private boolean readOnly;
	private boolean required;
	private boolean focusable;
	private boolean clickable;
	private boolean selectable;
	private boolean checkable;
	private boolean draggable;
	private boolean expandable;
	private boolean showSubtitle;
	private boolean showIcon;
	/**
	 * Stored as raw text; nothing here checks its format.
	 */
	private String header;
	private String footer;
	private boolean showTitle;
	/**
	 * Raw text with no format check; null until set.
	 */
	private String primaryText;
	private String secondaryText;

	/** word_string. */
	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/** series_string. */
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** notification_tone. */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** auto_reply_call. */
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/** auto_reply_sms. */
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/** date_format. */
	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	/** date_format_POSITION. */
	public void setMinItems(int minItems) {
		this.minItems = minItems;
	}

	/** notification_tone_position. */
	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	/** is_auto_reply_sms_set. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** is_auto_reply_call_set. */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** block_unknown_sms. */
	public boolean isMultiline() {
		return multiline;
	}

	public void setMultiline(boolean multiline) {
		this.multiline = multiline;
	}

	/** block_all_number. */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** block_unknown_number. */
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/** block_private_number. */
	public boolean isFocusable() {
		return focusable;
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	/** block_private_sms. */
	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/** block_all_sms. */
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/** show_notification. */
	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	/** sound. */
	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/** vibration. */
	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	/** confirm_dialog. */
	public boolean isShowSubtitle() {
		return showSubtitle;
	}

	public void setShowSubtitle(boolean showSubtitle) {
		this.showSubtitle = showSubtitle;
	}

	/** internation_blocking. */
	public boolean isShowIcon() {
		return showIcon;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	/** country_code. */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/** country_name. */
	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	/** internation_sms_blocking. */
	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/** country_code_sms. */
	public String getPrimaryText() {
		return primaryText;
	}

	public void setPrimaryText(String primaryText) {
		this.primaryText = primaryText;
	}

	/** country_name_sms. */
	public String getSecondaryText() {
		return secondaryText;
	}

	public void setSecondaryText(String secondaryText) {
		this.secondaryText = secondaryText;
	}
}
