/*
 * Carries the user's profile between user_table, the server and the start-up screens. Every field
 * is a String, so times, ids and the photo path are stored as text exactly as received, and
 * nothing here checks or normalises them. The country is held three ways (locale, code and name);
 * CountryMap converts between an ISO code and a listed name. It is Serializable with a fixed
 * serialVersionUID, so the "user_item" extra reads back whole.
 */
package com.lorreto.vblocker.model;

import java.io.Serializable;

/**
 * The user's profile: a row of user_table, or a user as the server sends it. Passed between the
 * start-up screens in the "user_item" extra.
 */
public class UserProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No field has a default, so every value is null until it is set from the table row or the
	 * server reply.
	 */
	private String countryLocale;
	private String countryCode;
	/**
	 * mobileNumber and smsNumber can be the same phone written in different forms, so compare them
	 * with PhoneNumberHelper.compareNumbers and not with equals.
	 */
	private String mobileNumber;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Only the path is held, so serializing the profile carries the path string and not the
	 * picture itself.
	 */
	private String photoBlob;
	private String deviceId;
	private String appVersion;
	/**
	 * Text, so it must be parsed before any date comparison.
	 */
	private String createdTimestamp;
	private String deviceName;
	private String gender;
	private String address;
	private String userType;
	private String lastModified;
	private String serverId;
	private String countryName;
	private String smsNumber;
	private String birthDate;
	private String status;

	public String getCountryLocale() {
		return countryLocale;
	}

	public void setCountryLocale(String countryLocale) {
		this.countryLocale = countryLocale;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Path of the profile picture file. */
	public String getPhotoBlob() {
		return photoBlob;
	}

	public void setPhotoBlob(String photoBlob) {
		this.photoBlob = photoBlob;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	/** The number as the user chose to spell it for the verification SMS. */
	public String getSmsNumber() {
		return smsNumber;
	}

	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
