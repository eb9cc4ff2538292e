/*
 * Keeps in-memory copies of the whitelist, block list, contacts, country codes and spam numbers,
 * and answers the blocking checks for incoming calls and messages: spam, whitelist, schedule,
 * international, battery level, wildcard series and blocked words. Most lookups take the bucket
 * for the number's last character, upper-cased, try an exact key in it, then scan it with
 * PhoneNumberHelper comparisons. Work that follows a decision runs in BackgroundTask subclasses:
 * logging the block, rewriting stored normalized numbers, syncing spam counts, popups,
 * notification counts and auto-replies. Every start method except startLoading cancels the
 * previous task of its kind before launching a new one. initialize chooses through loadMode which
 * caches LoadListsTask rebuilds, and cleanup cancels the tracked tasks and drops every cache and
 * the phone helper.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorreto.vblocker.BlockageService;
import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.database.SpamDatabase;
import com.lorreto.vblocker.regex.CountryMap;
import com.lorreto.vblocker.regex.PhoneNumberHelper;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.KeyValue;
import com.lorreto.vblocker.model.MessageItem;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.model.SpamItem;
import com.lorreto.vblocker.util.BackgroundTask;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class consists of exposed methods, to perform database operations, to
 * access contact lists and settings
 */
public class BlockingManager {

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the manager. Message 1 is posted 7000 ms after each spam sync finishes, and handling
	 * it starts a service check.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Removing the other queued message 1 entries means a burst of syncs leads to one
			// check task rather than one per sync.
			handler.removeMessages(1);
			startCheckTask();
		};
	};

	// Manager instance
	public static BlockingManager getInstance() {
		// Returns the manager held by BlockageService rather than building one. Outside this
		// class, create is the only path to a new instance because the constructor is private.
		return BlockageService.getSettingsStore();
	}

	// Create instance
	public static BlockingManager create() {
		return new BlockingManager();
	}

	// Constructor
	private BlockingManager() {
	}

	// Initialize lists
	private int loadMode = 0;

	/**
	 * Mode 1 makes LoadListsTask rebuild every cache. Loading is asynchronous, so a lookup made
	 * before it finishes sees null maps: contact, block and country maps then load on the caller's
	 * thread, while whitelist and spam-list lookups just find nothing.
	 */
	public void initialize(Context context) {
		initPhoneHelper();
		loadMode = 1;
		startLoading(context);
		DebugLog.logWithTag("TEST", "initiate MAP");
	}

	/**
	 * LoadListsTask maps modeValue as follows: 2 whitelist, 3 block list, 4 contacts, 5 both
	 * country-code sets, 6 spam lists; any other value except 1 loads nothing. The task reads the
	 * shared loadMode field when it runs, not when it is created, so the value set last before it
	 * runs decides what it loads.
	 */
	public void initialize(Context context, int modeValue) {
		initPhoneHelper();
		loadMode = modeValue;
		startLoading(context);
	}

	/**
	 * cleanup sets the helper to null, so each loader calls this first to fetch it again before
	 * any search needs it.
	 */
	private void initPhoneHelper() {
		if (phoneHelper == null) {
			phoneHelper = PhoneNumberHelper.getInstance();
		}
	}

	/**
	 * Unlike the other start methods, this keeps no reference and cancels nothing, so each call
	 * starts another independent load.
	 */
	private void startLoading(Context context) {
		new LoadListsTask(context).execute2();
	}

	// Spammer list blocking
	public boolean processSpammerBlocking(Context context, String number,
			String normalizedNumber) {
		// Only the normalized number is checked against the spam lists. On a hit, the sync task
		// gets both the raw and the normalized number so it can update the stored spam record.
		DebugLog.log("processSpammerlistBlocking START");
		boolean isBlocked = isSpammer(context, normalizedNumber);
		if (isBlocked) {
			// start task
			startSyncTask(context, number, normalizedNumber);
		}
		DebugLog.log("processSpammerlistBlocking END");
		return isBlocked;
	}

	/**
	 * Only the latest sync task is tracked, and starting a new one cancels the previous one.
	 */
	private SpamSyncTask syncTask;

	private void startSyncTask(Context context, String number,
			String normalizedNumber) {
		if (syncTask != null) {
			syncTask.cancel2(true);
			syncTask = null;
		}
		syncTask = new SpamSyncTask(context, number, normalizedNumber);
		syncTask.execute2();
	}

	/**
	 * Runs from the handler after the sync delay. It replaces any running check with a fresh
	 * network check, which then pushes local spam data to the server.
	 */
	private void startCheckTask() {
		if (checkTask != null) {
			checkTask.cancel2(true);
			checkTask = null;
		}
		checkTask = new ServiceCheckTask();
		checkTask.execute2();
	}

	// process White List
	public boolean processWhiteList(Context context, String number,
			String name, String normalizedNumber, String type) {
		// The result is true when the normalized number matches a whitelist entry, whatever the
		// variable name suggests. In that case a task records the contact with the matched entry's
		// subject and body.
		boolean isBlocked = false;
		MessageItem msgItem = getWhiteItem(context, normalizedNumber);
		if (msgItem != null) {
			isBlocked = true;
			// start task
			startWhitelistTask(context, msgItem.getSubject(), normalizedNumber,
					name, type, msgItem.getBody());
		}
		return isBlocked;
	}

	private AddWhitelistTask whitelistTask;

	/**
	 * number receives the matched entry's subject, and existingNumber receives its body, which the
	 * task compares with the current normalized number.
	 */
	private void startWhitelistTask(Context context, String number,
			String normalizedNumber, String name, String type,
			String existingNumber) {
		if (whitelistTask != null) {
			whitelistTask.cancel2(true);
			whitelistTask = null;
		}
		whitelistTask = new AddWhitelistTask(context, number, normalizedNumber,
				name, type, existingNumber);
		whitelistTask.execute2();
	}

	// Schedule blocking
	public boolean processScheduledBlock(Context context,
			String normalizedNumber, String number, String type, String extra,
			boolean isPrivate) {
		boolean isBlocked = false;
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Monday the DAO
		// receives the string "2".
		String dayOfWeek = String.valueOf(Calendar.getInstance().get(
				Calendar.DAY_OF_WEEK));
		isBlocked = BlockerDao.isBlockedBySchedule(context, dayOfWeek);
		if (isBlocked) {
			// Any type other than "call" takes the SMS path and calls abortSms.
			if ("call".equals(type)) {
				BlockageService.getContactStore().answerCall();
			} else {
				BlockageService.getContactStore().abortSms();
			}

			// The rule is looked up by the raw number, which may load the block map synchronously.
			// It is null when the number is not on the block list, and the task then falls back to
			// the contact name.
			startScheduleTask(context,
					getBlockItem(context, number),
					normalizedNumber, number, extra, type, isPrivate);
		}
		return isBlocked;
	}

	private ScheduleBlockTask scheduleTask;

	private void startScheduleTask(Context context, RuleItem ruleItem,
			String normalizedNumber, String number, String reason, String type,
			boolean isPrivate) {
		if (scheduleTask != null) {
			scheduleTask.cancel2(true);
			scheduleTask = null;
		}
		scheduleTask = new ScheduleBlockTask(context, ruleItem,
				normalizedNumber, number, reason, type, isPrivate);
		scheduleTask.execute2();
	}

	// Check country code
	public boolean isInternationalCallBlocked(Context context, String number) {
		// Returns true only when the number yields a non-empty country code that is in the call
		// country-code set. Any exception, including one from the lazy set load, is logged and
		// counts as not blocked.
		boolean isBlocked = false;
		try {
			String countryCode = VBlockerUtils.getInternationalNumber(context,
					number);
			if (!TextUtils.isEmpty(countryCode)
					&& isCountryCodeAllowed(context, countryCode)) {
				isBlocked = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("internationalCallBlocking Erro:" + e.getMessage());
		}
		return isBlocked;
	}

	// Check country code value
	public boolean isInternationalSmsBlocked(Context context, String number) {
		// Same test as the call version, but against the SMS country-code set built from a
		// separate preference.
		boolean isBlocked = false;
		try {
			String countryCode = VBlockerUtils.getInternationalNumber(context,
					number);
			if (!TextUtils.isEmpty(countryCode)
					&& isCountryCodeValueAllowed(context, countryCode)) {
				isBlocked = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("isInternationalSMSBlocking Erro:" + e.getMessage());
		}
		return isBlocked;
	}

	// is Battery blocked
	public boolean isBatteryLevelBlocked(Context context) {
		// The current level is compared directly with the stored setting. For example, level 15
		// with setting "20" blocks. A non-numeric setting throws NumberFormatException, which is
		// logged and treated as not blocked.
		boolean isBlocked = false;
		try {
			int batteryLevel = VBlockerUtils.getBatteryLevel(context);
			int percentLevel = Integer.parseInt(PreferenceStore
					.getBatteryPercentage(context));
			if (batteryLevel <= percentLevel) {
				isBlocked = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("isBatteryLevelBlocking ERR->" + e.getMessage());
		}
		return isBlocked;
	}

	// Wild pattern matching
	public String matchWildcardPattern(Context context, String number) {
		// The series list is comma separated and upper-cased, and returns the first matching entry
		// or null. "*123" matches numbers ending in "123" and "555*" matches numbers starting with
		// "555". An entry with no star never matches, and a lone "*" matches every number because
		// endsWith("") is true. Spaces are kept, so " 555*" needs the number to start with " 555".
		String seriesString = PreferenceStore.getSeriesString(context);
		if (!TextUtils.isEmpty(seriesString)) {
			String[] series = seriesString.toUpperCase().split(",");

			if (series != null && series.length > 0) {
				for (String value : series) {
					if ((value.startsWith("*") && number.endsWith(value
							.substring(1)))
							|| (value.endsWith("*") && number.startsWith(value
									.substring(0, (value.length() - 1))))) {
						return value;
					}
				}
			}
		}
		return null;
	}

	// Word blocking
	public String findContainedPattern(Context context, String number,
			String message) {
		// Both the message and the word list are upper-cased, so the match is a case-insensitive
		// substring test. The first word in list order that occurs is returned upper-cased. With
		// no words or an empty message, the result is null.
		String result = null;
		String wordString = PreferenceStore.getWordString(context);
		if (!TextUtils.isEmpty(wordString) && !TextUtils.isEmpty(message)) {
			message = message.toUpperCase();
			String[] words = wordString.toUpperCase().split(",");
			if (words != null && words.length > 0) {
				for (String value : words) {
					if (message.contains(value)) {
						result = value;
						break;
					}
				}
			}
		}

		return result;
	}

	// Create country code map
	private HashMap<String, String> countryCodeMap;

	/**
	 * Rebuilds the set from preferences. It stays null while international call blocking is off,
	 * so isCountryCodeAllowed reloads from preferences on every call in that state. Each code is
	 * both key and value, so duplicate entries collapse into one.
	 */
	public void loadCountryCodes(Context context) {
		if (countryCodeMap != null) {
			countryCodeMap.clear();
			countryCodeMap = null;
		}
		if (PreferenceStore.isInternationBlocking(context)) {
			countryCodeMap = new HashMap<String, String>();
			String source = PreferenceStore.getCountryCode(context);
			if (!TextUtils.isEmpty(source)) {
				ArrayList<String> list = VBlockerUtils.splitByComma(source);
				if (list != null) {
					int length = list.size();
					for (int i = 0; i < length; i++) {
						String number = list.get(i);
						DebugLog.log("createCountryCodeMap ->" + number);
						countryCodeMap.put(number, number);
					}
				}
			}
		}
	}

	private HashMap<String, String> countryCodeValueMap;

	// Create country code map for SMS
	public void loadCountryCodeValues(Context context) {
		if (countryCodeValueMap != null) {
			countryCodeValueMap.clear();
			countryCodeValueMap = null;
		}
		// The same rule holds here for SMS: the map stays null when international SMS blocking is
		// off, and a lookup then reloads it each time.
		if (PreferenceStore.isInternationSmsBlocking(context)) {
			countryCodeValueMap = new HashMap<String, String>();
			String source = PreferenceStore.getCountryCodeSms(context);
			DebugLog.log("create countryCodeValue-->" + source);
			if (!TextUtils.isEmpty(source)) {
				ArrayList<String> list = VBlockerUtils.splitByComma(source);
				if (list != null) {
					int length = list.size();
					for (int i = 0; i < length; i++) {
						String number = list.get(i);
						countryCodeValueMap.put(number, number);
					}
				}
			}
		}
	}

	// is country code allowed
	public boolean isCountryCodeAllowed(Context context, String code) {
		// Loads lazily. A null map is rebuilt on the calling thread before the check, and an empty
		// or still-null map yields false.
		if (countryCodeMap != null) {
			if (countryCodeMap.containsKey(code))
				return true;
		} else {
			loadCountryCodes(context);
			if (countryCodeMap != null && countryCodeMap.size() > 0) {
				if (countryCodeMap.containsKey(code))
					return true;
			}
		}
		return false;
	}

	// is country code value allowed
	public boolean isCountryCodeValueAllowed(Context context, String code) {
		if (countryCodeValueMap != null) {
			if (countryCodeValueMap.containsKey(code))
				return true;
		} else {
			loadCountryCodeValues(context);
			if (countryCodeValueMap != null && countryCodeValueMap.size() > 0) {
				if (countryCodeValueMap.containsKey(code))
					return true;
			}
		}
		return false;
	}

	// Create contact map
	private HashMap<String, HashMap<String, KeyValue>> contactMap;

	/**
	 * Replaces the contact cache with the DAO's map. getContactItem reads that map by the number's
	 * last character, upper-cased.
	 */
	private void loadContactMap(Context context) {
		initPhoneHelper();
		if (contactMap != null) {
			contactMap.clear();
			contactMap = null;
		}
		contactMap = BlockerDao.getContactMap(context);
	}

	// Get contact entry
	public KeyValue getContactItem(Context context, String number) {
		KeyValue result = null;
		// The number must be non-empty, because substring(length - 1) throws on "". For example,
		// "+15550123" uses bucket "3". Only that bucket is searched, so numbers whose last
		// characters differ never match each other, even through the fuzzy comparison.
		String key = number.substring(number.length() - 1, number.length())
				.toUpperCase();
		if (contactMap != null) {
			HashMap<String, KeyValue> contactList = contactMap.get(key);

			if (contactList != null) {
				if (contactList.containsKey(number)) {
					DebugLog.logWithTag("TEST", "getContactItem return fm Map ");
					result = contactList.get(number);
				} else {
					DebugLog.logWithTag("TEST",
							"getBlockList return fm Iterate ");
					// An exact key miss falls back to a linear scan of the bucket using the looser
					// number comparison.
					result = searchContactMap(contactList, number);
				}

			}
		} else {
			// A null cache is rebuilt synchronously here before the same bucket lookup. If the
			// rebuilt map is empty, the result stays null.
			loadContactMap(context);
			if (contactMap != null && contactMap.size() > 0) {
				HashMap<String, KeyValue> contactList = contactMap.get(key);

				if (contactList != null) {
					if (contactList.containsKey(number)) {
						DebugLog.logWithTag("TEST",
								"getBlockList was null return fm Map ");
						result = contactList.get(number);
					} else {
						DebugLog.logWithTag("TEST",
								"getBlockList was null return fm Iterate ");
						result = searchContactMap(contactList, number);
					}

				}
			}
		}
		return result;
	}

	// Search in map
	private KeyValue searchContactMap(HashMap<String, KeyValue> map,
			String number) {
		// '+' is removed from each key, and both '+' and '-' are removed from the number. An entry
		// matches on case-insensitive equality, or when PhoneNumberHelper reports an NSN, exact or
		// short NSN match. The first matching entry in HashMap iteration order wins. For example,
		// "+1-555-0123" becomes "15550123", while a key keeps its dashes.
		KeyValue result = null;
		for (Map.Entry<String, KeyValue> entry : map.entrySet()) {
			try {

				if ((entry.getKey() != null)
						&& !TextUtils.isEmpty(entry.getKey().toString())) {

					String value = entry.getKey().toString()
							.replace("+", "");
					// Reassigning number on every pass is harmless, because stripping an already
					// stripped value leaves it unchanged.
					number = number.replace("+", "").replace("-", "");
					if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(number)) {
						if (value.equalsIgnoreCase(number)) {
							result = entry.getValue();
							break;
						} else {
							PhoneNumberHelper.MatchResult matchResult = phoneHelper
									.compareNumbers(number, value);
							if (matchResult == PhoneNumberHelper.MatchResult.NSN_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.EXACT_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.SHORT_NSN_MATCH) {
								result = entry.getValue();
								break;
							}

						}
					}
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	// Crate block map
	private HashMap<String, HashMap<String, RuleItem>> blockMap;

	/**
	 * Replaces the block-rule cache. BlockNotifyTask and ScheduleBlockTask reload it through mode
	 * 3 when they rewrite a stored pattern.
	 */
	private void loadBlockMap(Context context) {
		initPhoneHelper();
		if (blockMap != null) {
			blockMap.clear();
			blockMap = null;
		}
		blockMap = BlockerDao.getBlockMap(context);
	}

	// Get block entry
	public RuleItem getBlockItem(Context context, String number) {
		// Same bucket lookup as getContactItem: take the last character, try the exact key, then
		// scan the bucket. A null map is loaded on the calling thread.
		RuleItem result = null;
		String key = number.substring(number.length() - 1, number.length())
				.toUpperCase();
		if (blockMap != null) {
			HashMap<String, RuleItem> contactList = blockMap.get(key);

			if (contactList != null) {
				if (contactList.containsKey(number)) {
					result = contactList.get(number);
				} else {
					result = searchBlockMap(contactList, number);
				}
			}
		} else {
			loadBlockMap(context);
			if (blockMap != null && blockMap.size() > 0) {
				HashMap<String, RuleItem> contactList = blockMap.get(key);

				if (contactList != null) {
					if (contactList.containsKey(number)) {
						DebugLog.logWithTag("TEST",
								"getBlockList was null return fm Map ");
						result = contactList.get(number);
					} else {
						DebugLog.logWithTag("TEST",
								"getBlockList was null return fm Iterate ");
						result = searchBlockMap(contactList, number);
					}

				}
			}
		}
		return result;
	}

	// Search in map
	private RuleItem searchBlockMap(HashMap<String, RuleItem> map, String number) {
		// Uses the same normalization and match rules as searchContactMap. The difference is that
		// exceptions are printed before the scan continues.
		RuleItem result = null;
		Iterator<Map.Entry<String, RuleItem>> iterator = map.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			try {

				Map.Entry entry = iterator.next();
				if ((entry.getKey() != null)
						&& !TextUtils.isEmpty(entry.getKey().toString())) {

					String value = entry.getKey().toString()
							.replace("+", "");
					number = number.replace("+", "").replace("-", "");
					if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(number)) {
						if (value.equalsIgnoreCase(number)) {
							result = (RuleItem) entry.getValue();
							break;
						} else {
							PhoneNumberHelper.MatchResult matchResult = phoneHelper
									.compareNumbers(number, value);
							if (matchResult == PhoneNumberHelper.MatchResult.NSN_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.EXACT_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.SHORT_NSN_MATCH) {
								result = (RuleItem) entry.getValue();
								break;
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Crate spammer map
	private HashMap<String, HashMap<String, SpamItem>> spamMap;

	/**
	 * The full spam map is loaded only inside isSpammer, as a fallback, and is released at the end
	 * of that check when no early return happens first.
	 */
	private void loadSpammerMap(Context context) {
		if (spamMap != null) {
			spamMap.clear();
			spamMap = null;
		}
		initPhoneHelper();
		spamMap = SpamDatabase.getSpamItemsByLastDigit(context);
	}

	// Spam numbers keyed by their last character, separated by new lines
	private HashMap<String, String> spamNumberLists;

	// Load the spammer lists
	private void loadSpamNumberLists(Context context) {
		// Per the field comment, each value holds one bucket's spam numbers joined by newlines.
		// This is the first structure isSpammer checks.
		if (spamNumberLists != null) {
			spamNumberLists.clear();
			spamNumberLists = null;
		}
		initPhoneHelper();
		spamNumberLists = SpamDatabase.getSpamNumbersByLastDigit(context);
	}

	// Get spammer entry
	public boolean isSpammer(Context context, String number) {
		// First pass: exact line equality within the bucket string. For example, with {"3":
		// "15550123\n4440003"}, the number "4440003" selects bucket "3", splits it, and matches
		// the second line. If the lists are not loaded or the bucket is empty, spamNumbers stays
		// "" and the fallback is skipped, so the result is false.
		boolean result = false;
		String spamNumbers = "";
		if (spamNumberLists != null && spamNumberLists.size() > 0) {
			String spamNumberKey = number.substring(number.length() - 1,
					number.length()).toUpperCase();
			spamNumbers = spamNumberLists.get(spamNumberKey);
			if (!TextUtils.isEmpty(spamNumbers)) {
				String[] numbers = spamNumbers.split("\n");
				if (numbers != null && numbers.length > 0) {
					for (String nmber : numbers) {
						if (nmber.equals(number)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		// The fallback runs only when the bucket string existed but had no exact line match. It
		// loads the full map synchronously and tries the exact key, then the fuzzy scan.
		if (!result && !TextUtils.isEmpty(spamNumbers)) {
			loadSpammerMap(context);
			if (spamMap != null && spamMap.size() > 0) {
				String key = number.substring(number.length() - 1, number.length())
						.toUpperCase();
				HashMap<String, SpamItem> spamList = spamMap.get(key);
				if(spamList==null){
					return false;
				}
				if (spamList.containsKey(number)) {
					DebugLog.logWithTag("TEST",
							"getSpammerList was null return fm Map ");
					return true;
				}
				DebugLog.logWithTag("TEST",
						"getSpammerList was null return fm Iterate ");
				SpamItem answerBean = searchSpammerMap(spamList, number);
				if (answerBean != null) {
					return true;
				}
			}
		}
		// Reached only when no early return fired. Dropping the map means the next fallback
		// reloads it. After an early return, the map stays in memory until the next load or
		// cleanup replaces it.
		if (spamMap != null) {
			spamMap.clear();
			spamMap = null;
		}

		return result;
	}

	// Search in map
	private SpamItem searchSpammerMap(HashMap<String, SpamItem> map,
			String number) {
		// Uses the same normalize-then-compare rules as the other searches, and logs each pair it
		// compares.
		SpamItem result = null;
		Iterator<Map.Entry<String, SpamItem>> iterator = map.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			try {

				Map.Entry entry = iterator.next();
				if ((entry.getKey() != null)
						&& !TextUtils.isEmpty(entry.getKey().toString())) {

					String value = entry.getKey().toString()
							.replace("+", "");
					number = number.replace("+", "").replace("-", "");
					DebugLog.log("SpamItem value->" + value + " number-->"
							+ number);
					if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(number)) {
						if (value.equalsIgnoreCase(number)) {
							DebugLog.log("SpamItem value.equalsIgnoreCase(number)");
							result = (SpamItem) entry.getValue();
							break;
						} else {
							PhoneNumberHelper.MatchResult matchResult = phoneHelper
									.compareNumbers(number, value);
							if (matchResult == PhoneNumberHelper.MatchResult.NSN_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.EXACT_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.SHORT_NSN_MATCH) {
								result = (SpamItem) entry.getValue();
								break;
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	// Crate white map
	private HashMap<String, HashMap<String, MessageItem>> whiteMap;

	/**
	 * The whitelist cache exists only while the whitelist preference is on; otherwise it stays
	 * null. Unlike the contact and block maps, nothing reloads it lazily.
	 */
	private void loadWhiteMap(Context context) {
		if (whiteMap != null) {
			whiteMap.clear();
			whiteMap = null;
		}
		if (PreferenceStore.isWhitelistEnabled(context)) {
			DebugLog.log("createWhiteListMap-->");
			initPhoneHelper();
			whiteMap = BlockerDao.getWhitelistMap(context);
		}
	}

	// Get whiteList entry
	public MessageItem getWhiteItem(Context context, String number) {
		// A null cache is never loaded here, so lookups return null until initialize runs with
		// mode 1 or 2.
		MessageItem result = null;
		String key = number.substring(number.length() - 1, number.length())
				.toUpperCase();
		if (whiteMap != null) {
			HashMap<String, MessageItem> contactList = whiteMap.get(key);

			if (contactList != null) {

				if (contactList.containsKey(number)) {
					DebugLog.logWithTag("TEST", "getWhiteList return fm Map ");
					result = contactList.get(number);
				} else {
					DebugLog.logWithTag("TEST",
							"getWhiteList return fm Iterate ");
					result = searchWhiteMap(contactList, number);
				}
			}
		}
		return result;
	}

	// Search in map
	private MessageItem searchWhiteMap(HashMap<String, MessageItem> map,
			String number) {
		// The same normalization and match rules apply to whitelist entries, and each comparison
		// is logged.
		MessageItem result = null;
		Iterator<Map.Entry<String, MessageItem>> iterator = map.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			try {

				Map.Entry entry = iterator.next();
				if ((entry.getKey() != null)
						&& !TextUtils.isEmpty(entry.getKey().toString())) {

					String value = entry.getKey().toString()
							.replace("+", "");
					number = number.replace("+", "").replace("-", "");
					DebugLog.log("WHITE value->" + value + " number-->"
							+ number);
					if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(number)) {
						if (value.equalsIgnoreCase(number)) {
							DebugLog.log("WHITE value.equalsIgnoreCase(number)");
							result = (MessageItem) entry.getValue();
							break;
						} else {
							PhoneNumberHelper.MatchResult matchResult = phoneHelper
									.compareNumbers(number, value);
							if (matchResult == PhoneNumberHelper.MatchResult.NSN_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.EXACT_MATCH
									|| matchResult == PhoneNumberHelper.MatchResult.SHORT_NSN_MATCH) {
								result = (MessageItem) entry.getValue();
								break;
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * This helper is shared by all four searches. initPhoneHelper sets it and cleanup clears it.
	 */
	private PhoneNumberHelper phoneHelper;

	/**
	 * Refreshes the stored spam record for a number just blocked: its timestamp, sync status
	 * "TRUE" and block count. It then schedules the service check.
	 */
	private class SpamSyncTask extends BackgroundTask<Void, Void, Boolean> {

		private Context context;
		private String number, normalizedNumber;
		private SpamItem spamItem = null;

		public SpamSyncTask(Context ctx, String phoneNumber, String newNumber) {
			this.context = ctx;
			this.number = phoneNumber;
			this.normalizedNumber = newNumber;
		}

		@Override
		protected Boolean doInBackground2(Void... aParams) {

			try {

				// The record is found by the normalized number. If no record exists, nothing is
				// written and the task still reports success.
				spamItem = SpamDatabase.getSpamItemByNumber(context,
						normalizedNumber);
				if (spamItem != null) {
					spamItem.setLastModified(DateUtil.getNowTimestamp());
					spamItem.setSyncStatus("TRUE");
					// When the stored normalized number differs from the current one, the old
					// value moves into the old number field and the current one is stored. The
					// bucketed spam lists are then reloaded, because the numbers they hold have
					// changed.
					if (!spamItem.getSpamNumber().equals(normalizedNumber)) {
						spamItem.setOldNumber(spamItem.getSpamNumber());
						spamItem.setSpamNumber(normalizedNumber);
						SpamDatabase.updateSpamItemBlockCount(context,
								spamItem.getOldNumber(), spamItem);
						loadSpamNumberLists(context);
					} else {
						// When the stored number already equals the normalized one, the raw number
						// is passed to the update as its key instead.
						SpamDatabase.updateSpamItemBlockCount(context, number, spamItem);
					}
				}

			} catch (Exception aE) {
				aE.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			// The delayed message is posted whether or not the background step succeeded, so every
			// sync is followed by a check 7 seconds later.
			handler.sendEmptyMessageDelayed(1, 7000);

		};
	}

	private ServiceCheckTask checkTask;

	/**
	 * Tests connectivity through the application context. Only when it reports a connection does
	 * it push local spam changes to the server through SpamSyncManager.
	 */
	public class ServiceCheckTask extends BackgroundTask<Void, Void, Boolean> {
		boolean isSuccess = true;

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();

		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			try {
				// The initial true is always overwritten here, and an exception counts as offline.
				isSuccess = VBlockerUtils.isNetworkConnected(BlockerApplication
						.getAppContext());
			} catch (Exception aE) {
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			if(result){
			SpamSyncManager.getInstance().updateLocalToServer(
					BlockerApplication.getAppContext(), true);
			}
		}
	}

	/**
	 * Writes a fresh whitelist record for a caller that matched the whitelist. It rewrites the
	 * stored number when normalization changed it, then broadcasts an update.
	 */
	private class AddWhitelistTask extends BackgroundTask<Void, Void, Boolean> {
		private Context context;
		private String number, normalizedNumber, name, type, existingNumber;

		public AddWhitelistTask(Context context, String number,
				String normalizedNumber, String name, String type,
				String existingNumber) {
			super();
			this.context = context;
			this.number = number;
			this.normalizedNumber = normalizedNumber;
			this.name = name;
			this.type = type;
			this.existingNumber = existingNumber;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Subject holds the matched entry's subject, body the normalized number, status
				// the name and address the type. Enabled is set to "false", and the DAO add
				// receives true as its last argument.
				MessageItem whiteItem = new MessageItem();
				whiteItem.setSubject(number);
				whiteItem.setBody(normalizedNumber);
				whiteItem.setDate(VBlockerUtils.getDateString());
				whiteItem.setThreadId(VBlockerUtils.getTimeWithMillis());
				whiteItem.setStatus(name);
				whiteItem.setAddress(type);
				whiteItem.setEnabled("false");
				BlockerDao.addWhiteNumber(context, whiteItem, true);
				// update whitelist normalize number
				if (!existingNumber.equals(normalizedNumber)) {
					BlockerDao.updateWhitelistNumber(context, existingNumber,
							normalizedNumber);
				}
				// The broadcast goes out only after both database steps succeed.
				context.sendBroadcast(new Intent(
						"vblocker.intent.action.WHITELIST_UPDATED"));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Records a blocked call or message in the history and, where the matching rule's stored
	 * pattern differs from the normalized number, rewrites that pattern.
	 */
	private class BlockNotifyTask extends BackgroundTask<Void, Void, Boolean> {
		private Context context;
		private RuleItem blockItem;
		private String number, type, normalizedNumber;
		private String name, extra, word, reason;
		private boolean isSeries;
		private boolean isWord;
		private boolean isBattery;
		private boolean isInternational, isPrivate;
		private boolean isSpam;

		public BlockNotifyTask(Context context, String number, String type,
				RuleItem blockItem, String normalizedNumber, String name,
				String extra, String word, boolean isSeries, boolean isWord,
				boolean isBattery, boolean isInternational, boolean isPrivate,
				boolean isSpam) {
			super();
			this.context = context;
			this.blockItem = blockItem;
			this.number = number;
			this.type = type;
			this.name = name;
			this.normalizedNumber = normalizedNumber;
			this.extra = extra;
			this.word = word;
			this.isSeries = isSeries;
			this.isWord = isWord;
			this.isBattery = isBattery;
			this.isInternational = isInternational;
			this.isPrivate = isPrivate;
			this.isSpam = isSpam;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			boolean isChanged = false;
			try {
				// When automatic log deletion is on, no history entry is written and reason stays
				// null, but the pattern rewrite below still runs.
				if (!PreferenceStore.isAutomaticallyDeleteLog(context)) {
					String contactName = BlockerApplication.getUnknownString();
					ContactItem contactItem = new ContactItem();
					contactItem.setEmail(VBlockerUtils.getDateString());
					contactItem.setOrganization(VBlockerUtils.getTimeWithMillis());
					contactItem.setNote(number);
					contactItem.setPhone(normalizedNumber);
					contactItem.setAddress(type);
					// The flags are checked in a fixed order: series, word, battery,
					// international, private, spam, then call or sms by type. For example, isWord
					// and isSpam both true give "word", with the matched word as the title.
					if (isSeries) {
						reason = "series";
						contactItem.setType(reason);
						contactItem.setTitle(extra);
					} else if (isWord) {
						reason = "word";
						contactItem.setType(reason);
						contactItem.setTitle(word);
					} else if (isBattery) {
						reason = "battery";
						contactItem.setType(reason);
					} else if (isInternational) {
						reason = "international";
						contactItem.setType(reason);
					} else if (isPrivate) {
						reason = "private number";
						contactItem.setType(reason);
					} else if (isSpam) {
						reason = "spam";
						contactItem.setType(reason);
					} else {
						if ("call".equals(type)) {
							reason = "call";
							contactItem.setType(reason);
						} else {
							reason = "sms";
							contactItem.setType(reason);
						}
					}
					// The label defaults to the unknown string. The rule label wins when there is
					// a rule; otherwise the contact cache is searched by name, which may load it
					// synchronously.
					if (blockItem != null) {
						contactName = blockItem.getLabel();
					} else {
						KeyValue keyValue = getContactItem(context, name);
						if (keyValue != null) {
							contactName = keyValue.getValue();
						}
					}
					// callerLabel gets the resolved name even for private numbers, whose history
					// entry is named "Private call" or "Private sms" instead.
					BlockageService.getContactStore().callerLabel=contactName;
					if(isPrivate){
						if ("call".equals(type)) {
							contactItem.setName("Private call");
						} else {
							contactItem.setName("Private sms");
						}
					}else{
					contactItem.setName(contactName);
					}
					BlockerDao.insertMessage(context, contactItem);
				}
				// A changed pattern makes the task return true, which reloads the block cache
				// after the rewrite. A null pattern throws, is caught, and leaves the result
				// false.
				if (blockItem != null
						&& !blockItem.getPattern().equals(normalizedNumber)) {
					// update block normalize number
					BlockerDao.updateBlockNumber(context,
							blockItem.getPattern(), normalizedNumber);
					isChanged = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isChanged;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			String reasonMsg = "";
			if ("call".equals(type)) {
				reasonMsg = String
						.format("Blocked by reason - %s", reason);
			} else {
				reasonMsg = String
						.format("Blocked by reason - %s", reason);
			}
			// The tracked text carries the reason chosen in the background step, for example
			// "Blocked by reason - series", and is the same for calls and messages.
			TrackerManager.getInstance().trackScreen(context, reasonMsg);

			// Only the list that matches the type is refreshed: calls for "call", messages for
			// anything else.
			if ("call".equals(type)) {
				BlockageService.getContactStore().notifyCallListUpdated(context);
			} else {
				BlockageService.getContactStore().notifyMessageListUpdated(context);
			}
			// Mode 3 reloads only the block cache, which is the one the pattern rewrite changed.
			if (result) {
				initialize(context, 3);
			}
		};

	}

	/**
	 * Records a schedule-blocked call or message. name holds the raw number, used for the contact
	 * lookup, and extra holds the reason, stored as the note.
	 */
	private class ScheduleBlockTask extends BackgroundTask<Void, Void, Boolean> {

		private Context context;
		private RuleItem blockItem;
		private String type, normalizedNumber;
		private String name, extra;
		private boolean isPrivate;

		public ScheduleBlockTask(Context context, RuleItem blockItem,
				String normalizedNumber, String number, String reason,
				String type, boolean isPrivate) {
			super();
			this.context = context;
			this.blockItem = blockItem;
			this.name = number;
			this.normalizedNumber = normalizedNumber;
			this.extra = reason;
			this.type = type;
			this.isPrivate = isPrivate;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			boolean isChanged = false;
			try {
				if (!PreferenceStore.isAutomaticallyDeleteLog(context)) {
					String contactName = BlockerApplication.getUnknownString();
					ContactItem contactItem = new ContactItem();
					contactItem.setEmail(VBlockerUtils.getDateString());
					contactItem.setOrganization(VBlockerUtils.getTimeWithMillis());
					contactItem.setPhone(normalizedNumber);
					contactItem.setAddress(type);
					contactItem.setNote(extra);
					// Every schedule entry gets type "schedule", whatever flags the caller had.
					contactItem.setType("schedule");
					if (blockItem != null) {
						contactName = blockItem.getLabel();
					} else {
						KeyValue keyValue = getContactItem(context, name);
						if (keyValue != null) {
							contactName = keyValue.getValue();
						}
					}
					// Private entries are named "Private call" for both calls and messages.
					if(isPrivate){
						contactItem.setName("Private call");
					}else{
					contactItem.setName(contactName);
					}
					BlockerDao.insertMessage(context, contactItem);
				}
				if (blockItem != null
						&& !blockItem.getPattern().equals(normalizedNumber)) {
					// update block normalize number
					BlockerDao.updateBlockNumber(context,
							blockItem.getPattern(), normalizedNumber);
					isChanged = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isChanged;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			if ("call".equals(type)) {
				BlockageService.getContactStore().notifyCallListUpdated(context);
			} else {
				BlockageService.getContactStore().notifyMessageListUpdated(context);
			}
			// As in BlockNotifyTask, the block cache is reloaded only when a stored pattern was
			// rewritten.
			if (result) {
				initialize(context, 3);
			}
		};

	}

	private class LoadListsTask extends BackgroundTask<Void, Void, Boolean> {
		private Context context;

		public LoadListsTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Loads run in a fixed order on one thread. In mode 1, an exception stops the
				// remaining loads and the task returns false. For example, if loadBlockMap throws,
				// the contact, country and spam caches are not rebuilt.
				if (1 == loadMode) {
					loadWhiteMap(context);
					loadBlockMap(context);
					loadContactMap(context);
					loadCountryCodes(context);
					loadCountryCodeValues(context);
					loadSpamNumberLists(context);
				} else if (2 == loadMode) {
					loadWhiteMap(context);
				} else if (3 == loadMode) {
					loadBlockMap(context);
				} else if (4 == loadMode) {
					loadContactMap(context);
				} else if (5 == loadMode) {
					loadCountryCodes(context);
					loadCountryCodeValues(context);
				} else if (6 == loadMode) {

					loadSpamNumberLists(context);
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	private AddCallBlockTask addCallTask;

	private class AddCallBlockTask extends BackgroundTask<Void, Void, Boolean> {

		private Context context;
		private String number, name;
		BlockingManager manager;

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				RuleItem ruleItem = new RuleItem();
				ruleItem.setCategory(VBlockerUtils.getDateString());
				ruleItem.setTarget(VBlockerUtils.getTimeWithMillis());
				ruleItem.setLabel(name);
				ruleItem.setPattern(number);
				ruleItem.setDescription("call");
				VBlockerUtils.markEntrySelected(context, ruleItem);
				BlockerDao.addBlockItem(context, ruleItem);
			} catch (Exception e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			context.sendBroadcast(new Intent(
					"vblocker.intent.action.BLAOCK_LIST_UPDATED"));
			manager.initialize(context, 3);
		}

	}

	private class DeleteEntryTask extends BackgroundTask<Void, Void, Boolean> {

		private Context context;
		private String number, normalizedNumber, listName, reason;

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				BlockerDao.updateMessageStatusByReason(context, number,
						normalizedNumber, listName, reason);
			} catch (Exception e) {
				return false;
			}
			return false;
		}

	}

	private DeleteEntryTask deleteTask;

	// To show incoming popup
	private IncomingCheckTask incomingTask;

	public void startIncomingTask(Context context, String number, String name,
			boolean callerPopupEnabled, boolean spamPopupEnabled) {

		// Only one incoming check runs at a time; a new call cancels the pending popup work of the
		// previous one.
		if (incomingTask != null) {
			incomingTask.cancel2(true);
			incomingTask = null;
		}
		incomingTask = new IncomingCheckTask(context, number, name, callerPopupEnabled,
				spamPopupEnabled);
		incomingTask.execute2();

	}

	/**
	 * Decides which popup to show for an incoming number. With the spam community setting off, it
	 * reports spam details; with it on and window popups enabled, it shows caller ID for numbers
	 * that are neither spam nor blocked.
	 */
	private class IncomingCheckTask extends
			BackgroundTask<Void, Void, Boolean> {
		private Context context;
		private String number, name;
		private boolean showPopup;
		int count;
		boolean found = false;
		private String location;
		private int totalCount;

		public IncomingCheckTask(Context ctx, String number, String name,
				boolean callerPopupEnabled, boolean spamPopupEnabled) {
			this.context = ctx;
			this.number = number;
			this.name = name;
			this.showPopup = callerPopupEnabled;

		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				if (!PreferenceStore.isSpamCommunityOn(context)) {
					// When the number is spam, its detail records are summarized. count is the
					// number of records, totalCount the sum of parseable block counts, and
					// location and name come from the last record. For example, counts "3", "x"
					// and "5" give totalCount 8 and count 3.
					found = SpamDatabase.isSpamNumber(context, number);
					if (found) {
						ArrayList<SpamItem> spamList = SpamDatabase
								.getSpamItemsDetailByNumber(context, number);
						if (spamList != null && spamList.size() > 0) {
							count = spamList.size();
							for (int i = 0; i < count; i++) {
								SpamItem spamItem = spamList.get(i);
								location = spamItem.getCountryLocale();
								name = spamItem.getSpamTitle();
								DebugLog.log("location-->" + location);
								if (!TextUtils.isEmpty(spamItem.getTotalBlockCount())) {
									try {
										totalCount += Integer.parseInt(spamItem
												.getTotalBlockCount());
									} catch (NumberFormatException e) {
									}
								}
							}
							// The locale is upper-cased before CountryMap turns it into a country
							// name for the popup.
							if (!TextUtils.isEmpty(location)) {
								location = location.toUpperCase();
								location = CountryMap.getCountryName(location);
							}
						}
					}
				} else if (PreferenceStore.isWindowPopupEnabled(context)) {
					// Here found means the number is clean, neither in the spam database nor on
					// the block list, so the caller-ID popup is shown.
					if (!SpamDatabase.isSpamNumber(context, number)
							&& !BlockerDao.isBlockContactExistFromNumber(
									context, number)) {
						found = true;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return found;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			DebugLog.log("Popup show result->" + result);
			if (result) {
				// The community setting is read again at this point. The spam path turns off and
				// dismisses the caller-ID popup before showing the spam popup, and any exception
				// from it is printed.
				if (!PreferenceStore.isSpamCommunityOn(context)) {
					BlockageService.getContactStore().setPopupEnabled(false);
					BlockageService.getContactStore().dismissCallerIdPopup();
					try {
						BlockageService.getContactStore().showSpamCallPopup(context, number,
								name, location, totalCount, count);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					BlockageService.getContactStore().showCallerId(context, number);
				}

			}
		}

	}

	private OutgoingCheckTask outgoingTask;

	// To show outgoing popup
	public void startOutgoingTask(Context context, String number, String name) {

		// A new outgoing check cancels the previous one, so only the latest dialled number can
		// show a popup.
		if (outgoingTask != null) {
			outgoingTask.cancel2(true);
			outgoingTask = null;
		}
		outgoingTask = new OutgoingCheckTask(context, number, name);
		outgoingTask.execute2();

	}

	private class OutgoingCheckTask extends
			BackgroundTask<Void, Void, Boolean> {
		private Context context;
		private String number, name, location, label;
		int count;
		boolean found = false;
		private int totalBlocked;

		public OutgoingCheckTask(Context ctx, String number, String name) {
			this.context = ctx;
			this.number = number;
			this.name = name;
			this.name = name;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Spam takes precedence. When the number is spam, the popup is labelled "Outgoing
				// spam" and gets the same count, total and last-record location and name as the
				// incoming spam path.
				found = SpamDatabase.isSpamNumber(context, number);
				if (found) {
					label = "Outgoing spam";
					ArrayList<SpamItem> spamList = SpamDatabase.getSpamItemsDetailByNumber(
							context, number);
					if (spamList != null && spamList.size() > 0) {
						count = spamList.size();
						for (int i = 0; i < count; i++) {
							SpamItem spamItem = spamList.get(i);
							// The spam location, mapped to a country name below, for
							// the popup.
							location = spamItem.getCountryLocale();
							name = spamItem.getSpamTitle();
							if (!TextUtils.isEmpty(spamItem.getTotalBlockCount())) {
								try {
									totalBlocked += Integer.parseInt(spamItem
											.getTotalBlockCount());
								} catch (NumberFormatException e) {
								}
							}
						}
						if (!TextUtils.isEmpty(location)) {
							location = location.toUpperCase();
							location = CountryMap.getCountryName(location);
						}
					}
				} else {
					// A number on the block list shows a popup even when no rule row is returned.
					// The label then stays null and name keeps the value passed in.
					if (BlockerDao.isBlockContactExistFromNumber(context, number)) {
						RuleItem ruleItem = BlockerDao.getBlockItemByNumber(context,
								number);
						if (ruleItem != null) {
							label = "Outgoing blacklist";
							name = ruleItem.getLabel();
						}
						found = true;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return found;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			super.onPostExecute2(result);
			DebugLog.log("Out Going Popup show result->" + result);
			if (result) {
				try {
					BlockageService.getContactStore().showSpamOutgoingPopup(context, number,
							name, location, totalBlocked, count, label);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	private BlockNotifyTask blockNotifyTask;
	private NotificationCountTask notifyCountTask;

	// Record a blocked call or message in the history
	public void startBlockNotify(Context context, String number, String type,
			RuleItem ruleItem, String normalizedNumber, String name,
			String reason, String word, boolean isSeries, boolean isWord,
			boolean isBattery, boolean isInternational, boolean isPrivate,
			boolean isSpam) {
		// The reason argument is stored as the task's extra and used as the series title; the
		// reason recorded in the history is worked out inside the task.
		if (blockNotifyTask != null) {
			blockNotifyTask.cancel2(true);
			blockNotifyTask = null;
		}
		blockNotifyTask = new BlockNotifyTask(context, number, type, ruleItem,
				normalizedNumber, name, reason, word, isSeries, isWord,
				isBattery, isInternational, isPrivate, isSpam);
		blockNotifyTask.execute2();
	}

	// Update the blocked count badge and notification
	public void startNotifyCount(Context context) {
		// Only the latest count task can update the badge and notification.
		if (notifyCountTask != null) {
			notifyCountTask.cancel2(true);
			notifyCountTask = null;
		}
		notifyCountTask = new NotificationCountTask(context);
		notifyCountTask.execute2();
	}

	private class NotificationCountTask extends
			BackgroundTask<Void, Void, Boolean> {

		private String message = "";
		private Context context;
		int count = 0;

		public NotificationCountTask(Context ctx) {
			this.context = ctx;
		}

		@Override
		protected Boolean doInBackground2(Void... params) {
			try {
				// Text is chosen as follows: calls alone, calls plus messages, or messages alone.
				// For example, 2 calls and 0 messages use noti_call_blocked with 2, and 2 and 3
				// use noti_call_sms_blocked with 2 and 3. No unread items leave the message empty.
				int callCount = BlockerDao.countUnreadByType(context, "call");
				int msgCount = BlockerDao
						.countUnreadByType(context, "message");
				if (callCount > 0) {
					message = String.format(
							context.getString(R.string.noti_call_blocked),
							callCount);
					if (msgCount > 0) {
						message = String.format(
								context.getString(R.string.noti_call_sms_blocked),
								callCount, msgCount);
					}
				} else if (msgCount > 0) {
					message = String.format(
							context.getString(R.string.noti_sms_blocked),
							msgCount);
				}
				int inbox = BlockerDao.countUnreadNonWhitelist(context);
				int myPrivacy = 0;
				try {
					myPrivacy = Integer.parseInt(PreferenceStore
							.getMyInboxCount(context));
				} catch (Exception e) {
				}
				int serverJunkMail = 0;
				try {
					serverJunkMail = Integer.parseInt(PreferenceStore
							.getServerNewSpamCount(context));
				} catch (NumberFormatException e1) {
				}
				// The badge adds calls, messages, unread non-whitelist items and the server's new
				// spam count. For example, 2 + 3 + 4 + 1 = 10. An unparseable server count adds 0,
				// and an earlier exception leaves count at 0.
				count = callCount + msgCount + inbox;
				count += serverJunkMail;
			} catch (Exception e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute2(Boolean result) {
			// Returns before calling super when there is no context, so no badge or notification
			// work happens.
			if (context == null) {
				return;
			}
			super.onPostExecute2(result);
			VBlockerUtils.updateBadgeCount(context, count);
			// When the show-alerts flag is off, the notification is left as it is and the flag is
			// switched back on, so the suppression lasts for one run. Otherwise, the text goes to
			// the contact store's handler as message 1 after 2000 ms, and empty text cancels the
			// notification.
			if (AppState.getInstance().getShowBlockedAlerts()) {
				if (!TextUtils.isEmpty(message)) {
					BlockageService.getContactStore().pendingNotificationText=message;
					BlockageService.getContactStore().handler.sendEmptyMessageDelayed(1, 2000);
				} else {
					BlockageService.getContactStore().cancelNotification(
							context);
				}
			} else {
				AppState.getInstance().setShowBlockedAlerts(true);
			}
		};
	}

	private AutoReplyTask autoReplyTask;

	public void startAutoReplyTask(Context context, String number, String replyText) {
		// Cancelling the previous task cannot stop a reply already sent, because sending happens
		// in the pre-execute step.
		if (autoReplyTask != null) {
			autoReplyTask.cancel2(true);
			autoReplyTask = null;
		}
		autoReplyTask = new AutoReplyTask(context, number, replyText);
		autoReplyTask.execute2();
	}

	private class AutoReplyTask extends BackgroundTask<Void, Void, Boolean> {
		private Context context;
		private String number, replyText;

		public AutoReplyTask(Context ctx, String number, String replyText) {
			this.context = ctx;
			this.number = number;
			this.replyText = replyText;
		}

		@Override
		protected void onPreExecute2() {
			super.onPreExecute2();
			// The reply is sent here rather than in the background step, which does nothing and
			// returns false.
			VBlockerUtils.sendSms(context, number, replyText);
		}

		@Override
		protected Boolean doInBackground2(Void... params) {

			return false;
		}
	}

	public boolean isDashedNumber(Context aContext, String aNumberValue) {

		// Any exception leaves the result false.
		boolean isDashed = false;
		try {

			if (!TextUtils.isEmpty(aNumberValue)) {
				// Returns true for numbers of 7 to 11 characters that have a dash as the third
				// character: "12-34567" is true, "1-234567" and "12-3456789012" are false.
				if (aNumberValue.contains("-") && aNumberValue.length() > 6) {
					// The length check above guarantees at least 7 characters, so reading the
					// third character cannot fail.
					String dashChar = aNumberValue.substring(2, 3);
					if (!TextUtils.isEmpty(dashChar)
							&& dashChar.equalsIgnoreCase("-")) {
						if (aNumberValue.length() > 11
								|| aNumberValue.length() < 6) {
							return false;
						} else {
							isDashed = true;
						}
					}
				}

			}
		} catch (Exception aE) {

		}
		return isDashed;

	}

	/**
	 * Cancel the background tasks and clear the cached maps
	 */
	public void cleanup() {
		// After cleanup, contact, block and country lookups reload lazily, but the whitelist and
		// spam lists stay empty until initialize runs again. A message 1 already queued on the
		// handler is not removed and can still start a check task.
		if (syncTask != null) {
			syncTask.cancel2(true);
			syncTask = null;
		}
		if (checkTask != null) {
			checkTask.cancel2(true);
			checkTask = null;
		}
		if (incomingTask != null) {
			incomingTask.cancel2(true);
			incomingTask = null;
		}

		if (addCallTask != null) {
			addCallTask.cancel2(true);
			addCallTask = null;
		}

		if (autoReplyTask != null) {
			autoReplyTask.cancel2(true);
			autoReplyTask = null;
		}

		if (notifyCountTask != null) {
			notifyCountTask.cancel2(true);
			notifyCountTask = null;
		}
		if (blockNotifyTask != null) {
			blockNotifyTask.cancel2(true);
			blockNotifyTask = null;
		}
		if (countryCodeMap != null) {
			countryCodeMap.clear();
			countryCodeMap = null;
		}

		if (countryCodeValueMap != null) {
			countryCodeValueMap.clear();
			countryCodeValueMap = null;
		}

		if (scheduleTask != null) {
			scheduleTask.cancel2(true);
			scheduleTask = null;
		}

		if (whitelistTask != null) {
			whitelistTask.cancel2(true);
			whitelistTask = null;
		}

		if (contactMap != null) {
			contactMap.clear();
			contactMap = null;
		}

		if (blockMap != null) {
			blockMap.clear();
			blockMap = null;
		}

		if (whiteMap != null) {
			whiteMap.clear();
			whiteMap = null;
		}

		if (deleteTask != null) {
			deleteTask.cancel2(true);
			deleteTask = null;
		}
		if (spamMap != null) {
			spamMap.clear();
			spamMap = null;
		}
		if (spamNumberLists != null) {
			spamNumberLists.clear();
			spamNumberLists = null;
		}

		// Each loader calls initPhoneHelper, so the next load fetches the helper again.
		phoneHelper = null;

	}

}
