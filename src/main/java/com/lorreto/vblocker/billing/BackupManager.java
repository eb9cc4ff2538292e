/*
 * Backs up the block list and global preferences to a text file on external storage and reads such
 * files back, exports call or message history as a readable text file, and walks storage volumes
 * to find existing backup files. The backup writer and importBackup share one line format: a
 * header line, an optional Count line, an encoded block-list tag followed by one '#####'-separated
 * line per rule, then an encoded settings tag followed by encoded key-----value lines. Progress
 * goes to the caller's Handler as messages whose what is 1 at the start of a write and 2 for each
 * step, with arg1 the one-based step and arg2 the total. Export path, file name and error text are
 * kept on the single shared instance for the caller to read afterwards.
 */
package com.lorreto.vblocker.billing;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorreto.vblocker.BlockerApplication;
import com.lorreto.vblocker.R;
import com.lorreto.vblocker.database.BlockerDao;
import com.lorreto.vblocker.model.AppInfo;
import com.lorreto.vblocker.model.BlockList;
import com.lorreto.vblocker.model.ContactItem;
import com.lorreto.vblocker.model.FilterConfig;
import com.lorreto.vblocker.model.RuleItem;
import com.lorreto.vblocker.util.DebugLog;
import com.lorreto.vblocker.util.PreferenceStore;
import com.lorreto.vblocker.util.DateUtil;
import com.lorreto.vblocker.util.VBlockerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BackupManager {

	/**
	 * Backup file extensions in upper case without the dot; scanDirectory upper-cases each file
	 * name and checks that it ends with '.' plus one of these, so 'x.cmb' and 'X.CMB' both match.
	 */
	public static final String[] extensions = new String[] { "CMB" };

	/**
	 * Created lazily by getInstance; every caller shares its fields, including the folder scan
	 * results and the last export location.
	 */
	public volatile static BackupManager instance;
	/**
	 * Text of the last export failure, taken from string resources; nothing here clears it on
	 * success, so it keeps the previous failure's text until overwritten.
	 */
	private String errorMessage;
	/**
	 * Directory of the most recent export, with a trailing slash, set by writeBackup or
	 * writeHistory before the file is written.
	 */
	private String backupPath;
	/**
	 * Name of the most recently exported file, such as VBlocker-BackUp-<timestamp>.cmb.
	 */
	private String fileName;
	/**
	 * Hand-off between readBlockList and importBackup: readBlockList stores the settings tag line
	 * here when it stops on it, and importBackup then uses it as the next line to test.
	 */
	private String globalHeader;
	/**
	 * Backup folders found by the storage scan; it grows across scans until clearFolders empties
	 * it.
	 */
	private ArrayList<AppInfo> folders = new ArrayList<AppInfo>();
	/**
	 * Folder entry being filled by scanDirectory; each scanDirectory call whose listing succeeds
	 * reassigns it, recursive calls included, so after such a call returns the caller's loop
	 * continues with the new entry.
	 */
	private AppInfo currentFolder;
	/**
	 * Backup file paths collected for currentFolder; reassigned together with it.
	 */
	private ArrayList<String> filePaths;

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static BackupManager getInstance() {
		if (instance == null) {
			instance = new BackupManager();
		}

		return instance;
	}

	private BackupManager() {
		super();
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Parses a backup file written by writeBackup into a BlockList. The first line is skipped as a
	 * header; an optional 'Count=N' line gives the rule count, and the next line must equal one of
	 * the two encoded section tags or the list is marked inactive with the 'file edited' message.
	 * For a rule section, readBlockList consumes lines up to the settings tag and readSettings
	 * reads the rest. Any exception is printed and the partly filled BlockList is still returned.
	 */
	public BlockList importBackup(final Context context, final String filePath, final Handler handler) {
		BlockList blocklist = new BlockList();
		BufferedReader reader = null;
		// Tags are compared after encoding through the session manager, so they match only files
		// whose tags were encoded the same way writeBackup encodes them.
		String blocklistBackupTag = BlockerApplication.getSessionManager().encode("BlockListSettings");
		String settingsBackupTag = BlockerApplication.getSessionManager().encode("GlobalSettings");
		try {
			reader = new BufferedReader(new FileReader(filePath));
			int delay = 0;
			// The first read discards the 'BACK UP FILE' header; the second gives either the Count
			// line or, when the backup held no rules, the settings tag directly.
			String nextLine = reader.readLine();
			nextLine = reader.readLine();
			if (nextLine.startsWith("Count=")) {
				// Text after 'Count=' must parse as an int; otherwise the NumberFormatException
				// lands in the generic catch.
				delay = Integer.parseInt(nextLine.split("Count=")[1]);
				nextLine = reader.readLine();
			}

			// default settings delay
			delay += 24;
			// The progress total is the rule count plus 24 for the settings entries, matching
			// writeBackup's total; 'Count=3' gives 27 and a file without a Count line gives 24. A
			// line that is neither tag rejects the whole file.
			if (!nextLine.equals(blocklistBackupTag) && !nextLine.equals(settingsBackupTag)) {
				blocklist.setActive(false);
				blocklist.setTag(context.getString(R.string.import_failed_file_edited));
			} else {
				blocklist.setActive(true);
				int readLines = 0;
				// The size of readBlockList's result is passed on as readLines so settings
				// progress continues where the rules stopped; after 3 rules the first setting
				// raises readLines to 4 and sendProgress reports step 5.
				if (nextLine.equals(blocklistBackupTag)) {
					blocklist.setItems(readBlockList(context, reader, handler, delay));
					if (blocklist.getItems() != null) {
						readLines = blocklist.getItems().size();
					}
					// readBlockList consumed the settings tag line itself, so the stored copy
					// stands in for it here.
					nextLine = globalHeader;
				}

				// Reached either straight after the header (no rules) or after the rule section
				// ended on the settings tag.
				if (nextLine.equals(settingsBackupTag)) {
					blocklist.setConfig(readSettings(context, reader, handler, delay, readLines));
				}
			}
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				// Runs on success and on parse failure alike; if the FileReader constructor threw,
				// reader is still null and the resulting exception is caught just below.
				reader.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return blocklist;
	}

	/**
	 * Reads the settings section to end of file into a FilterConfig. Each line must split on
	 * '-----' into exactly two parts; the key stays encoded and is compared with the encoded
	 * preference name, while the value is decoded first. Lines with any other number of parts are
	 * skipped uncounted; a two-part line with an unknown key is counted but sends no progress.
	 * Returns null only when reader is null.
	 */
	private FilterConfig readSettings(final Context context, final BufferedReader reader, final Handler handler, final int delay, int readLines)
			throws IOException {
		FilterConfig config = null;
		if (reader != null) {
			config = new FilterConfig();
			String nextLine = reader.readLine();
			while (nextLine != null) {
				String[] data = nextLine.split("-----");
				if (data != null && data.length == 2) {
					readLines++;
					final String key = data[0];
					// Numeric entries (date_format_POSITION, notification_tone_position) go
					// through Integer.parseInt, and a non-numeric value throws out to
					// importBackup; boolean entries use isTrueString on the decoded text, matching
					// the String.valueOf(boolean) values writeBackup writes.
					final String value = BlockerApplication.getSessionManager().decode(data[1]);

					// Each branch maps one preference name to a FilterConfig setter whose name
					// differs from it, so this chain must stay in step with the keys writeBackup
					// writes.
					if (BlockerApplication.getSessionManager().encode("word_string").equals(key)) {
						config.setHint(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("series_string").equals(key)) {
						config.setCaption(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("notification_tone").equals(key)) {
						config.setLabel(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("auto_reply_call").equals(key)) {
						config.setPrefix(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("auto_reply_sms").equals(key)) {
						config.setSuffix(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("date_format").equals(key)) {
						config.setTooltip(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("date_format_POSITION").equals(key)) {
						config.setMinItems(Integer.parseInt(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("notification_tone_position").equals(key)) {
						config.setMaxItems(Integer.parseInt(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("is_auto_reply_sms_set").equals(key)) {
						config.setVisible(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("is_auto_reply_call_set").equals(key)) {
						config.setEditable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_unknown_sms").equals(key)) {
						config.setMultiline(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_all_number").equals(key)) {
						config.setReadOnly(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_unknown_number").equals(key)) {
						config.setRequired(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_private_number").equals(key)) {
						config.setFocusable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_private_sms").equals(key)) {
						config.setClickable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("block_all_sms").equals(key)) {
						config.setSelectable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("show_notification").equals(key)) {
						config.setCheckable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("sound").equals(key)) {
						config.setDraggable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("vibration").equals(key)) {
						config.setExpandable(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("confirm_dialog").equals(key)) {
						config.setShowSubtitle(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("internation_blocking").equals(key)) {
						config.setShowIcon(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("country_code").equals(key)) {
						config.setHeader(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("country_name").equals(key)) {
						config.setFooter(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("internation_sms_blocking").equals(key)) {
						config.setShowTitle(VBlockerUtils.isTrueString(value));
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("country_code_sms").equals(key)) {
						config.setPrimaryText(value);
						sendProgress(handler, 2, readLines, delay);
					} else if (BlockerApplication.getSessionManager().encode("country_name_sms").equals(key)) {
						config.setSecondaryText(value);
						sendProgress(handler, 2, readLines, delay);
					}
				}

				nextLine = reader.readLine();
			}
		}
		return config;
	}

	/**
	 * Reads rule lines until the encoded settings tag or end of file. Each non-empty line is split
	 * on '#####' into label, pattern, 'category>>>>>>target', call flag and SMS flag; the flags
	 * are kept both as raw text and as booleans via isTrueString. A line with too few parts throws
	 * inside the try and is skipped, but it has already been counted and reported as progress.
	 * Blank lines, such as the one writeBackup leaves after the rules, are skipped.
	 */
	private ArrayList<RuleItem> readBlockList(final Context context, final BufferedReader reader, final Handler handler, final int delay)
			throws IOException {
		ArrayList<RuleItem> items = null;
		if (reader != null) {
			final String settingsBackupTag = BlockerApplication.getSessionManager().encode("GlobalSettings");
			items = new ArrayList<RuleItem>();
			String nextLine = reader.readLine();
			int readLines = 0;
			while (nextLine != null) {
				if (nextLine.equals(settingsBackupTag)) { // stop where the
															// global settings
															// section begins
					globalHeader = nextLine;
					break;
				}

				try {
					if (!TextUtils.isEmpty(nextLine)) {
						readLines++;
						sendProgress(handler, 2, readLines, delay);
						final String[] block = nextLine.split("#####");
						final RuleItem blockItem = new RuleItem();
						blockItem.setLabel(block[0]);
						blockItem.setPattern(block[1]);
						// 'Home#####555#####A>>>>>>B#####true#####false' gives label Home, pattern
						// 555, category A, target B, calls blocked and SMS not blocked.
						final String[] type = block[2].split(">>>>>>");
						blockItem.setCategory(type[0]);
						blockItem.setTarget(type[1]);
						blockItem.setCallFlag(block[3]);
						blockItem.setSmsFlag(block[4]);
						blockItem.setBlockCalls(VBlockerUtils.isTrueString(block[3]));
						blockItem.setBlockSms(VBlockerUtils.isTrueString(block[4]));
						items.add(blockItem);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				nextLine = reader.readLine();
			}
		}
		return items;
	}

	/**
	 * Exports history entries of the given contactType to VBlocker/History on primary external
	 * storage. Directories are created one level at a time with mkdir, base first, because mkdir
	 * does not create missing parents. Returns false without setting errorMessage when there are
	 * no entries or a directory could not be made; within this method only an unmounted volume
	 * sets the message.
	 */
	public boolean exportHistory(final Context context, final String contactType, final Handler handler) {
		boolean isCompleted = false;
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final ArrayList<ContactItem> items = BlockerDao.getMessagesByType(context, contactType);
			if (items != null && items.size() > 0) {
				final File baseDir = new File(Environment.getExternalStorageDirectory() + "/VBlocker");
				if (!baseDir.exists()) {
					baseDir.mkdir();
				}

				if (baseDir.exists()) {
					File folder = new File(baseDir, "History");
					if (!folder.exists()) {
						folder.mkdir();
					}
					if (folder.exists()) {
						isCompleted = writeHistory(context, items, contactType, handler);
					}
				}
			}
		} else {
			errorMessage = context.getString(R.string.storage_not_mounted);
		}

		return isCompleted;
	}

	/**
	 * Same directory preparation as exportHistory, for VBlocker/BackUp, then writes the backup.
	 * Unlike the history export it goes ahead with an empty rule list, producing a settings-only
	 * file.
	 */
	public boolean createBackup(final Context context, final Handler handler) {
		boolean isCompleted = false;
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final File baseDir = new File(Environment.getExternalStorageDirectory() + "/VBlocker");
			if (!baseDir.exists()) {
				baseDir.mkdir();
			}

			if (baseDir.exists()) {
				File folder = new File(baseDir, "BackUp");
				if (!folder.exists()) {
					folder.mkdir();
				}
				if (folder.exists()) {
					isCompleted = writeBackup(context, handler);
				}
			}
		} else {
			errorMessage = context.getString(R.string.storage_not_mounted);
		}

		return isCompleted;
	}

	/**
	 * Writes a new timestamped .cmb file. The layout is the header line, then, only when rules
	 * exist, 'Count=N', the encoded block-list tag, one line per rule and a blank line, then the
	 * encoded settings tag and one encoded key-----value line per preference. Rule lines are plain
	 * text while settings keys and values are encoded. The progress total is the rule count plus
	 * 24, the same figure importBackup derives.
	 */
	private boolean writeBackup(final Context context, final Handler handler) {
		boolean isCompleted = false;
		ArrayList<RuleItem> items = BlockerDao.getBlockItems(context);
		final String blocklistBackupTag = BlockerApplication.getSessionManager().encode("BlockListSettings");
		final String settingsBackupTag = BlockerApplication.getSessionManager().encode("GlobalSettings");
		try {
			String timestamp = VBlockerUtils.getFileNameTimestamp();
			final File baseDir = new File(Environment.getExternalStorageDirectory() + "/VBlocker/BackUp");
			// The name carries the timestamp from getFileNameTimestamp, and FileWriter opens the
			// file in append mode.
			File file = new File(baseDir, String.format("VBlocker-BackUp-%s.cmb", timestamp));
			// Path and name are recorded before writing so the caller can show where the file
			// went; they stay set even if the write later fails.
			getInstance().setBackupPath(baseDir.getAbsolutePath() + "/");
			getInstance().setFileName(file.getName());
			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			// Rule lines are collected here and written in one call after the loop.
			StringBuffer item = new StringBuffer();

			writer.write("BACK UP FILE. DO NOT MODIFY.\n");
			int totalItems = 0;
			if (items != null && items.size() > 0) {
				totalItems += items.size();
			}
			// progress steps reserved for the settings entries
			totalItems += 24;
			if (items != null && items.size() > 0) {
				// Written only when rules exist, so importBackup recognises a settings-only file
				// by the tag on its second line.
				writer.write("Count=" + items.size() + "\n");
				sendProgress(handler, 1, 0, totalItems);
				int size = items.size();
				for (int i = 0; i < size; i++) {
					// Per-rule progress uses the zero-based index, which sendProgress turns into 1
					// to N.
					sendProgress(handler, 2, i, totalItems);
					RuleItem bItem = items.get(i);
					String temp = "";
					// Empty labels are written as 'Unknown', so an unlabelled rule comes back from
					// import labelled 'Unknown'.
					temp += (!TextUtils.isEmpty(bItem.getLabel()) ? bItem.getLabel() + "#####" : "Unknown" + "#####");
					temp += bItem.getPattern() + "#####";
					temp += bItem.getCategory() + ">>>>>>" + bItem.getTarget() + "#####";
					// String concatenation writes the booleans as 'true' or 'false', which
					// readBlockList turns back through isTrueString.
					temp += bItem.isBlockCalls() + "#####"; // for blocking calls.
					temp += bItem.isBlockSms();
					item.append(temp + "\n");
				}
				// The extra '\n' after the rules leaves a blank line that readBlockList skips
				// before it reaches the settings tag.
				writer.write(blocklistBackupTag + "\n" + item + "\n");
			}
			
			// After this tag readSettings matches each line by its key, so the order of the
			// settings lines below does not matter to import, but every key name must match a
			// branch there.
			writer.write(settingsBackupTag + "\n");

			// global settings

			writer.write(BlockerApplication.getSessionManager().encode("word_string") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getWordString(context)) + "\n");
			// Settings progress is derived from the total: with 5 rules totalItems is 29, so this
			// first entry reports step 7 (29 - 23 + 1) and each later entry one more.
			sendProgress(handler, 2, totalItems - 23, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("series_string") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getSeriesString(context)) + "\n");
			sendProgress(handler, 2, totalItems - 22, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("notification_tone_position") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getNotificationTonePosition(context))) + "\n");
			sendProgress(handler, 2, totalItems - 21, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("notification_tone") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getNotificationTone(context)) + "\n");
			sendProgress(handler, 2, totalItems - 20, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("auto_reply_call") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getAutoReplyCall(context)) + "\n");
			sendProgress(handler, 2, totalItems - 19, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("auto_reply_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getAutoReplySms(context)) + "\n");
			sendProgress(handler, 2, totalItems - 18, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("is_auto_reply_sms_set") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isAutoReplySmsSet(context))) + "\n");
			sendProgress(handler, 2, totalItems - 17, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("is_auto_reply_call_set") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isAutoReplyCallSet(context))) + "\n");
			sendProgress(handler, 2, totalItems - 16, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("date_format_POSITION") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getDateFormatPosition(context))) + "\n");
			sendProgress(handler, 2, totalItems - 15, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("date_format") + "-----"
					+ BlockerApplication.getSessionManager().encode(PreferenceStore.getDateFormat(context)) + "\n");
			DebugLog.log("Format date->" + PreferenceStore.getDateFormat(context));
			sendProgress(handler, 2, totalItems - 14, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_unknown_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockUnknownSms(context))) + "\n");
			sendProgress(handler, 2, totalItems - 13, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_all_number") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockAllNumber(context))) + "\n");
			sendProgress(handler, 2, totalItems - 12, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_unknown_number") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockUnknownNumber(context))) + "\n");
			sendProgress(handler, 2, totalItems - 11, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_private_number") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockPrivateNumber(context))) + "\n");
			sendProgress(handler, 2, totalItems - 10, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_private_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockPrivateSms(context))) + "\n");
			sendProgress(handler, 2, totalItems - 9, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("block_all_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isBlockAllSms(context))) + "\n");
			sendProgress(handler, 2, totalItems - 8, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("show_notification") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isShowNotification(context))) + "\n");
			sendProgress(handler, 2, totalItems - 7, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("sound") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isSound(context))) + "\n");
			sendProgress(handler, 2, totalItems - 6, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("vibration") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isVibration(context))) + "\n");
			sendProgress(handler, 2, totalItems - 5, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("confirm_dialog") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isConfirmDialog(context))) + "\n");
			sendProgress(handler, 2, totalItems - 4, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("internation_blocking") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isInternationBlocking(context))) + "\n");
			sendProgress(handler, 2, totalItems - 3, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("country_name") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getCountryName(context))) + "\n");
			sendProgress(handler, 2, totalItems - 2, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("country_code") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getCountryCode(context))) + "\n");
			sendProgress(handler, 2, totalItems - 1, totalItems);
			
			// sms blocking settings
			writer.write(BlockerApplication.getSessionManager().encode("internation_sms_blocking") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.isInternationSmsBlocking(context))) + "\n");
			sendProgress(handler, 2, totalItems, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("country_name_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getCountryNameSms(context))) + "\n");
			sendProgress(handler, 2, totalItems + 1, totalItems);

			writer.write(BlockerApplication.getSessionManager().encode("country_code_sms") + "-----"
					+ BlockerApplication.getSessionManager().encode(String.valueOf(PreferenceStore.getCountryCodeSms(context))) + "\n");
			sendProgress(handler, 2, totalItems + 2, totalItems);
			
			isCompleted = true;
			// Flushes the buffered text to the file; isCompleted is set just before, so a failure
			// while closing still returns false through the catch.
			writer.close();
		} catch (IOException exception) {
			// Write failures and other errors differ only in the stored message; both return
			// false.
			getInstance().setErrorMessage(context.getString(R.string.export_write_error));
			exception.printStackTrace();
			isCompleted = false;
		} catch (Exception exception) {
			getInstance().setErrorMessage(context.getString(R.string.export_failed));
			exception.printStackTrace();
			isCompleted = false;
		}

		return isCompleted;
	}

	/**
	 * Posts a progress message: what is the progress type, arg1 the given step plus one (index 0
	 * shows as 1) and arg2 the total. handler must be non-null, and each call allocates a fresh
	 * Message.
	 */
	private void sendProgress(Handler handler, int progressType, int currentProgress, int totalProgess) {
		Message localMessage = new Message();
		localMessage.what = progressType;
		localMessage.arg1 = ++currentProgress;
		localMessage.arg2 = totalProgess;
		handler.sendMessage(localMessage);
	}

	/**
	 * Writes one numbered line per entry: index, name or 'Unknown', phone, note with line breaks
	 * replaced by spaces so each entry stays on one line, the formatted time, getOrganization's
	 * value again, and the read state in upper case. An empty message with what 1 goes out before
	 * the work starts, and a second start message carries the entry count as total.
	 */
	private boolean writeHistory(final Context context, final ArrayList<ContactItem> items, final String contactType, final Handler handler) {
		boolean isCompleted = false;
		int step = 1;
		handler.sendEmptyMessage(step);
		try {
			if (items != null && items.size() > 0) {
				String timestamp = VBlockerUtils.getFileNameTimestamp();
				final File baseDir = new File(Environment.getExternalStorageDirectory() + "/VBlocker/History/");
				File file = new File(baseDir, String.format("VBlocker-%s-history-%s.txt", contactType, timestamp));
				getInstance().setBackupPath(baseDir.getAbsolutePath() + "/");
				getInstance().setFileName(file.getName());
				FileWriter fileWriter = new FileWriter(file, true);
				BufferedWriter writer = new BufferedWriter(fileWriter);
				StringBuffer item = new StringBuffer();

				writer.write(String.format("VBlocker: %s History Export Date:%s", contactType, DateUtil.getCurrentTimestamp()) + "\n");
				int size = items.size();
				// the list size is the total progress
				sendProgress(handler, 1, 0, size);
				size = items.size();
				for (int i = 0; i < size; i++) {
					sendProgress(handler, 2, i, size);
					ContactItem bItem = items.get(i);
					String temp = "";
					temp += (i + 1) + ". ";
					temp += (!TextUtils.isEmpty(bItem.getName()) ? bItem.getName() + " " : "Unknown" + " ");
					temp += bItem.getPhone() + " ";
					if (!TextUtils.isEmpty(bItem.getNote())) {
						temp += bItem.getNote().replaceAll("\n", " ") + " ";
					}
					// The time is rebuilt by joining getEmail and getOrganization with a space,
					// parsing the result with the pattern 'd MMM yyyy kk:mm:ss:SSS', and
					// formatting it with the user's chosen date format.
					final String parseTime = VBlockerUtils.formatDate(DateUtil.parseDateMillis("d MMM yyyy kk:mm:ss:SSS", bItem.getEmail() + " "
							+ bItem.getOrganization()), PreferenceStore.getDateFormat(context));
					temp += (parseTime + " ");
					temp += (bItem.getOrganization() + " ");
					temp += bItem.getReadState().toUpperCase() + " ";

					item.append(temp + "\n");
				}

				// All entries are written in one call after the header line.
				writer.write(String.valueOf(item) + "\n");
				isCompleted = true;
				writer.close();
			}
		} catch (IOException exception) {
			getInstance().setErrorMessage(context.getString(R.string.export_write_error));
			exception.printStackTrace();
			isCompleted = false;
		} catch (Exception exception) {
			getInstance().setErrorMessage(context.getString(R.string.export_failed));
			exception.printStackTrace();
			isCompleted = false;
		}

		return isCompleted;
	}

	/**
	 * Rescans storage and adds newly found backup folders to folders without clearing the list
	 * first.
	 */
	public void refresh() {
		scanStorageLocations();
	}

	/**
	 * Recursively walks directory collecting backup files. Paths are upper-cased before the
	 * Android/data and .thumbnails checks, so those skips ignore case. For a matching file the
	 * folder entry takes its name once from the file's parent directory and its package name from
	 * the file name, and is added to folders unless an entry with that package name already
	 * exists. It shares the instance lock with containsFolder, and the recursive call re-enters
	 * the same lock.
	 */
	private synchronized void scanDirectory(final File directory) {
		File[] list = directory.listFiles();
		if (list != null) {
			currentFolder = new AppInfo();
			filePaths = new ArrayList<String>();
			String previousFolder = null;
			for (int i = 0, length = list.length; i < length; i++) {
				String absolutePath = list[i].getAbsolutePath().toUpperCase();
				if (!absolutePath.contains("Android/data/".toUpperCase())) {
					if (!absolutePath.contains(".thumbnails".toUpperCase())) {
						// previousFolder records the first subdirectory met in this listing; a
						// later non-directory entry with a different name stores the current entry
						// when it has gathered paths.
						if (TextUtils.isEmpty(previousFolder) && list[i].isDirectory()) {
							previousFolder = list[i].getName();
						} else if (!TextUtils.isEmpty(previousFolder) && !previousFolder.equals(list[i].getName()) && !list[i].isDirectory()
								&& (filePaths != null && filePaths.size() > 0)) {
							currentFolder.setPermissions(filePaths);
							if (currentFolder != null && !TextUtils.isEmpty(currentFolder.getAppName())) {
								if (!containsFolder(currentFolder)) {
									folders.add(currentFolder);
								}
							}
						}

						// Before descending, the entry so far is stored if it has a name, because
						// the recursive call replaces currentFolder and filePaths.
						if (list[i].isDirectory()) {
							currentFolder.setPermissions(filePaths);
							if (currentFolder != null && !TextUtils.isEmpty(currentFolder.getAppName())) {
								if (!containsFolder(currentFolder)) {
									folders.add(currentFolder);
								}
							}

							scanDirectory((list[i]));
						} else {
							int extensionCount = 0, numOfExtensions = BackupManager.extensions.length;
							while (extensionCount < numOfExtensions) {
								if (list[i].getName().toUpperCase()
										.endsWith("." + BackupManager.extensions[extensionCount])) {
									if (TextUtils.isEmpty(currentFolder.getAppName()) && !TextUtils.isEmpty(list[i].getParent())) {
										currentFolder.setIconUrl(list[i].getParent());
										// For a file at /storage/x/VBlocker/BackUp/a.cmb the icon
										// URL becomes /storage/x/VBlocker/BackUp and the name
										// BackUp.
										currentFolder.setAppName(currentFolder.getIconUrl().substring(currentFolder.getIconUrl().lastIndexOf("/") + 1,
												currentFolder.getIconUrl().length()));
									}
									// Version holds the full path and package name just the file
									// name, such as a.cmb; containsFolder compares entries on that
									// file name.
									currentFolder.setVersion(list[i].getAbsolutePath());
									currentFolder.setPackageName(list[i].getAbsolutePath().substring(
											list[i].getAbsolutePath().lastIndexOf("/") + 1, list[i].getAbsolutePath().length()));

									filePaths.add(list[i].getAbsolutePath());
									currentFolder.setPermissions(filePaths);
									if (!containsFolder(currentFolder)) {
										folders.add(currentFolder);
									}
								}
								extensionCount++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches on package name, which scanDirectory sets to the backup file name; entries with an
	 * empty name never match, so they are never treated as duplicates.
	 */
	private synchronized boolean containsFolder(AppInfo itemInfo) {
		if (folders != null && folders.size() > 0) {
			for (AppInfo appInfo : folders) {
				if (!TextUtils.isEmpty(itemInfo.getPackageName()) && !TextUtils.isEmpty(appInfo.getPackageName())) {
					if (appInfo.getPackageName().equals(itemInfo.getPackageName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the cached list when it has entries; otherwise it clears and rescans, so each call
	 * that finds the list empty starts a fresh scan. The returned list is the instance's own
	 * field.
	 */
	public ArrayList<AppInfo> getFolders() {
		if (folders != null && folders.size() > 0) {
			return folders;
		} else {
			clearFolders();
			refresh();
			return folders;
		}
	}

	public void clearFolders() {
		if (folders != null) {
			folders.clear();
		}
	}

	private String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private String getSecondaryStoragePath() {
		// SECONDARY_STORAGE may be unset, giving null, or may hold several paths joined by ':'.
		return System.getenv("SECONDARY_STORAGE");
	}

	/**
	 * Scans candidate roots in turn: the secondary storage path, or all of /storage when that
	 * variable lists several paths, then primary external storage, /storage/sdcard1 and
	 * /storage/usbotg, and finally /storage again only if nothing was found. Overlapping roots can
	 * be walked more than once; containsFolder keeps entries with the same file name from being
	 * added again. Any exception stops the remaining scans and is discarded.
	 */
	private void scanStorageLocations() {
		try {
			String externalPath = getExternalStoragePath();
			String secondaryPath = getSecondaryStoragePath();
			if (!TextUtils.isEmpty(secondaryPath)) {
				if (!secondaryPath.contains(":")) {
					File secondaryFolder = new File(secondaryPath);
					scanDirectory(secondaryFolder);
				} else if (secondaryPath.contains(":")) {
					scanDirectory(new File("/storage"));
				}
			}

			if (!TextUtils.isEmpty(externalPath)) {
				File externalFolder = new File(externalPath);
				if (externalFolder.exists()) {
					scanDirectory(externalFolder);
				}
			}

			File externalFolder = new File("/storage/sdcard1");
			if (externalFolder.exists()) {
				scanDirectory(externalFolder);
			}

			externalFolder = new File("/storage/usbotg");
			if (externalFolder.exists()) {
				scanDirectory(externalFolder);
			}

			if (folders == null || folders.size() <= 0) {
				File usbStorage = new File("/storage");
				if (usbStorage != null) {
					scanDirectory(usbStorage);
				}
			}
		} catch (Exception e) {
			// scan errors are ignored
		}
	}
}
