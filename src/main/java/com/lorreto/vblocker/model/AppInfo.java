/*
 * Holds four strings and a list behind plain accessors, with no derived values or checks.
 */
package com.lorreto.vblocker.model;

import java.util.ArrayList;

/**
 * A folder holding backup files: version is the file path, packageName the file name, iconUrl
 * the folder and appName the folder name.
 */
public class AppInfo {

	/**
	 * All four strings start null and are returned exactly as set.
	 */
	private String iconUrl;
	private String appName;
	private String version;
	private String packageName;
	/**
	 * The list is stored by reference, so later changes the caller makes to it show through here.
	 */
	private ArrayList<String> permissions;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}
}
