/*
 * Holds one ad record as plain strings, with getters and setters and one derived flag. Dates, day
 * counts and counters are all kept as raw strings and nothing here parses them, so callers must
 * convert. Every field starts null until set.
 */
package com.lorreto.vblocker.model;

/**
 * A house ad, a row of sponsorads_table.
 */
public class BannerItem {

	/**
	 * Stored exactly as given; there is no uniqueness or format check.
	 */
	private String advertisementId;
	private String title;
	private String subtitle;
	private String iconUrl;
	private String bannerUrl;
	private String targetUrl;
	private String buttonText;
	/**
	 * Kept as raw text; no date parsing or range check happens here.
	 */
	private String days;
	private String startDate;
	private String endDate;
	private String checkInstall;
	private String type;
	/**
	 * Counters stay strings, so adding to them means parsing and writing back a new string.
	 */
	private String impressions;
	private String clicks;
	private String installCount;
	private String uninstallCount;
	private String status;
	private String packageName;
	/**
	 * Raw text of the countries the ad is meant for, stored without splitting.
	 */
	private String targettedCountries;
	private String redirectUrl;

	public String getAdvertisementId() {
		return advertisementId;
	}

	public void setAdvertisementId(String advertisementId) {
		this.advertisementId = advertisementId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	/** "TRUE" hides an app ad once the app is installed. */
	public String getCheckInstall() {
		return checkInstall;
	}

	public void setCheckInstall(String checkInstall) {
		this.checkInstall = checkInstall;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImpressions() {
		return impressions;
	}

	public void setImpressions(String impressions) {
		this.impressions = impressions;
	}

	public String getClicks() {
		return clicks;
	}

	public void setClicks(String clicks) {
		this.clicks = clicks;
	}

	public String getInstallCount() {
		return installCount;
	}

	public void setInstallCount(String installCount) {
		this.installCount = installCount;
	}

	public String getUninstallCount() {
		return uninstallCount;
	}

	public void setUninstallCount(String uninstallCount) {
		this.uninstallCount = uninstallCount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTargettedCountries() {
		return targettedCountries;
	}

	public void setTargettedCountries(String targettedCountries) {
		this.targettedCountries = targettedCountries;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Case-insensitive match with "TRUE": "true" and "True" give true; null, "" or "yes" give
	 * false.
	 */
	public boolean isCheckInstall() {
		return "TRUE".equalsIgnoreCase(checkInstall);
	}
}
