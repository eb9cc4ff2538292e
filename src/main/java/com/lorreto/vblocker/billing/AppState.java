package com.lorreto.vblocker.billing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.NamedEntry;
import com.lorreto.vblocker.model.ProfileInfo;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App state required throughout the app.
 */
public class AppState {
	/**
	 * Each list is null until it is set. Lists are stored and returned by reference, so a change
	 * made by one caller is seen by every user of this instance.
	 */
	private ArrayList<ContactItem> callRules;
	private ArrayList<NamedEntry> countries;

	private boolean unknownNumbersOnly;
	private boolean addToWhitelist;
	private boolean quietReload;
	private ArrayList<ProfileInfo> whitelist;
	private ArrayList<ProfileInfo> contactList;
	private ArrayList<ProfileInfo> blacklist;
	private ArrayList<ProfileInfo> blockedNumbers;
	private boolean showBlockedAlerts = true;
	/**
	 * This is a one-shot flag. showBlockedNotification skips sound and vibration while it is true,
	 * then resets it to false.
	 */
	private boolean silentNotification = false;

	/**
	 * Stays idle until a phone-state change is recorded through setPhoneState.
	 */
	private String phoneState = TelephonyManager.EXTRA_STATE_IDLE;

	public String getPhoneState() {
		return phoneState;
	}

	public void setPhoneState(String phoneState) {
		this.phoneState = phoneState;
	}

	public boolean getSilentNotification() {
		return silentNotification;
	}

	public void setSilentNotification(boolean isSilent) {
		this.silentNotification = isSilent;
	}

	public boolean getShowBlockedAlerts() {
		return showBlockedAlerts;
	}

	public void setShowBlockedAlerts(boolean showBlockedAlerts) {
		this.showBlockedAlerts = showBlockedAlerts;
	}

	/**
	 * Get block number list
	 * 
	 * @return
	 */
	public ArrayList<ProfileInfo> getBlockedNumbers() {
		return blockedNumbers;
	}

	/**
	 * Set block number list
	 * 
	 * @param blockedNumbers
	 */
	public void setBlockedNumbers(ArrayList<ProfileInfo> blockedNumbers) {
		this.blockedNumbers = blockedNumbers;
	}

	/**
	 * Get contact list
	 * 
	 * @return
	 */
	public ArrayList<ProfileInfo> getContactList() {
		return contactList;
	}

	/**
	 * Set contact list
	 * 
	 * @param contactList
	 */
	public void setContactList(ArrayList<ProfileInfo> contactList) {
		this.contactList = contactList;
	}

	/**
	 * Gets white list of number
	 * 
	 * @return
	 */
	public ArrayList<ProfileInfo> getWhitelist() {
		return whitelist;
	}

	/**
	 * Sets white list
	 * 
	 * @param whitelist
	 */
	public void setWhitelist(ArrayList<ProfileInfo> whitelist) {
		this.whitelist = whitelist;
	}

	/**
	 * Gets black list
	 * 
	 * @return
	 */
	public ArrayList<ProfileInfo> getBlacklist() {
		return blacklist;
	}

	/**
	 * Sets blacklisted numbers
	 * 
	 * @param blacklist
	 */
	public void setBlacklist(ArrayList<ProfileInfo> blacklist) {
		this.blacklist = blacklist;
	}

	/**
	 * Returns whether the number pickers show only numbers without a name.
	 * 
	 * @return
	 */
	public boolean getUnknownNumbersOnly() {
		return unknownNumbersOnly;
	}

	/**
	 * Sets whether the number pickers show only numbers without a name.
	 * 
	 * @param unknownNumbersOnly
	 */
	public void setUnknownNumbersOnly(boolean unknownNumbersOnly) {
		this.unknownNumbersOnly = unknownNumbersOnly;
	}

	/**
	 * Returns whether the number pickers add to the whitelist rather than the block list.
	 * 
	 * @return
	 */
	public boolean getAddToWhitelist() {
		return addToWhitelist;
	}

	/**
	 * Sets whether the number pickers add to the whitelist rather than the block list.
	 * 
	 * @param addToWhitelist
	 */
	public void setAddToWhitelist(boolean addToWhitelist) {

		this.addToWhitelist = addToWhitelist;
	}

	/**
	 * Returns whether the next list load skips its progress dialog.
	 * 
	 * @return
	 */
	public boolean getQuietReload() {
		return quietReload;
	}

	/**
	 * Sets whether the next list load skips its progress dialog.
	 * 
	 * @param quietReload
	 */
	public void setQuietReload(boolean quietReload) {
		this.quietReload = quietReload;
	}

	/**
	 * Private, so instances come only from create(). getInstance() returns the one held by
	 * BlockageService, while create() makes a fresh instance that is not registered anywhere.
	 */
	private AppState() {

	}

	/**
	 * Gets instance
	 * 
	 * @return
	 */
	public static AppState getInstance() {
		return BlockageService.getBlockStore();
	}

	/**
	 * Creates class
	 * 
	 * @return
	 */
	public static AppState create() {
		return new AppState();
	}

	/**
	 * Gets call rules
	 * 
	 * @return
	 */
	public ArrayList<ContactItem> getCallRules() {
		return callRules;
	}

	/**
	 * Sets call rules
	 * 
	 * @param callRules
	 */
	public void setCallRules(ArrayList<ContactItem> callRules) {
		this.callRules = callRules;
	}

	/**
	 * Loads the country list, marking the saved country codes as active
	 */
	public ArrayList<NamedEntry> loadCountries(Context context, boolean isCallCountryCode) {
		// Overwrites the cached list with whatever parsing returns, including null on failure or
		// an empty list. parseCountries itself caches only a non-empty result.
		this.countries = parseCountries(context, isCallCountryCode);
		return countries;
	}

	/**
	 * To set country list
	 * 
	 * @param countries
	 */
	public void setCountries(ArrayList<NamedEntry> countries) {
		this.countries = countries;
	}

	/**
	 * Parses country codes
	 * 
	 * @param context
	 * @return
	 */
	private ArrayList<NamedEntry> parseCountries(Context context, boolean isCallCountryCode) {

		// Stays null if reading or parsing fails at any point. An empty JSON array gives an empty
		// list.
		ArrayList<NamedEntry> mCountries = null;
		try {
			HashMap<String, String> dialCodeMap = new HashMap<String, String>();
			ArrayList<String> mcountryCode = null;
			if (isCallCountryCode) {
				// The flag chooses which saved comma-separated selection marks entries active: the
				// call list or the SMS list.
				mcountryCode = VBlockerUtils.splitByComma(PreferenceStore.getCountryCode(context));
			} else {
				mcountryCode = VBlockerUtils.splitByComma(PreferenceStore.getCountryCodeSms(context));
			}
			mCountries = new ArrayList<NamedEntry>();
			String jsonData = readCountriesJson(context);
			JSONArray countriesArray = new JSONArray(jsonData);
			int len = countriesArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = countriesArray.getJSONObject(i);
				String countryName = obj.getString("name");
				String countryDialCode = obj.getString("dial_code");
				NamedEntry namedEntryItem = new NamedEntry();
				namedEntryItem.setName(countryName);
				namedEntryItem.setDescription(VBlockerUtils.normalizePhoneNumber(countryDialCode));
				if (null != mcountryCode) {
					if (mcountryCode.size() > 0) {
						for (int j = 0, size = mcountryCode.size(); j < size; j++) {
							String currentItem = mcountryCode.get(j);
							// An entry becomes active only when a saved code equals its normalized
							// dial code, ignoring case.
							if (namedEntryItem.getDescription().equalsIgnoreCase(currentItem)) {
								namedEntryItem.setActive(true);
								break;
							}
						}
					}
				}
				// Countries are keyed by the raw dial code. The first country with a code gets an
				// entry. A later country with the same code is merged by name into the entry whose
				// description matches that code, e.g. "A" then "B" gives "A, B".
				if (!dialCodeMap.containsKey(countryDialCode)) {
					dialCodeMap.put(countryDialCode, countryDialCode);
					mCountries.add(namedEntryItem);
				} else {
					DebugLog.log("countryName-->" + countryName + " countryDialCode-->" + countryDialCode);
					if (null != mCountries) {
						if (mCountries.size() > 0) {
							for (int k = 0; k < mCountries.size(); k++) {
								NamedEntry entryDescri = mCountries.get(k);
								if (entryDescri.getDescription().equalsIgnoreCase(countryDialCode)) {
									entryDescri.setName(entryDescri.getName() + ", " + countryName);
									break;
								}
							}
						}
					}
				}
			}
			if (null != mCountries && mCountries.size() > 0) {
				setCountries(mCountries);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			mCountries = null;
		}
		return mCountries;
	}

	/**
	 * To get countries json data
	 * 
	 * @param context
	 *            - Application context
	 * @return - countries json data
	 * @throws UnsupportedEncodingException
	 */
	private static String readCountriesJson(Context context) throws UnsupportedEncodingException {

		// The country list is a Base64 string resource holding JSON text, decoded as UTF-8.
		// Malformed Base64 throws IllegalArgumentException, which parseCountries catches.
		String data = context.getResources().getString(R.string.countries_code);

		byte[] b = Base64.decode(data, Base64.DEFAULT);
		return new String(b, "UTF-8");
	}

}
