/*
 * Serializable holder of seven strings, with getters for all and setters for five. Values are
 * stored as raw text with no parsing of times or dates.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * A schedule, a row of schedule_table: brand is from_time, model to_time, locale the day, carrier
 * the date and timezone the type (repeat or once_time).
 */
public class DeviceInfo implements Serializable {

	/**
	 * A fixed version id so serialized schedules stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String brand;
	private String model;
	private String locale;
	private String carrier;
	/**
	 * Holds the schedule kind as raw text; nothing here checks it.
	 */
	private String timezone;
	private String serial;
	/**
	 * Starts null; this class has no setter for it.
	 */
	private String osVersion;

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/** Goes to to_millies. */
	public String getSerial() {
		return serial;
	}

	/** Goes to from_millies. */
	public String getOsVersion() {
		return osVersion;
	}
}
