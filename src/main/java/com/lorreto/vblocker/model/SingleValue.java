/*
 * Wraps one string in a Serializable object so a cache file can hold it; a null value is written
 * and read back as null.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * One cached value, as the cache files store it.
 */
public class SingleValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
