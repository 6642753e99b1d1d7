/*
 * Stores and reads the app's user settings in a single private SharedPreferences file named by
 * PREFS_NAME, and also holds static lists and counters that other code shares in memory. Every
 * getter opens that file, reads one key and returns a fixed fallback when the key is absent, and
 * every setter opens an editor, puts one value and commits it at once. Three numeric choices
 * (phone-number range, message order and Excel row limit) are kept as decimal strings and parsed
 * on read, so a missing or unparseable value becomes a fallback number instead of an exception.
 * getDefaultExportFolder is the only reader that also touches the file system: it may create a
 * folder on external storage and checks a saved folder before returning it. Getters and setters
 * need no call order among themselves, but the static fields start as null or zero until other
 * code assigns them.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every member is static, so callers never create an instance; each accessor takes a Context only
 * to reach the preferences file, and any Context of the app reaches the same file.
 */
public class AppSharedPrefs {
	/**
	 * Name of the one preferences file that every accessor here opens, always with mode 0, which
	 * is Context.MODE_PRIVATE.
	 */
	public static final String PREFS_NAME = "backupsms_prefs";
	/**
	 * Folder created under the external storage root by getDefaultExportFolder; the trailing "/"
	 * appended there is removed by java.io.File path normalisation, so the returned absolute path
	 * has no trailing separator.
	 */
	public static final String DEFAULT_FOLDER_NAME = "SMSToExcel"; // Only in External Storage
	/**
	 * None of the three cloud folder constants is read by any method in this class;
	 * getGoogleDriveDefaultFolder, getDropboxDefaultFolder and getSinaVDiskDefaultFolder fall back
	 * to an empty string, not to "/".
	 */
	public static final String GOOGLE_DRIVE_DEFAULT_FOLDER = "/";
	public static final String DROPBOX_DEFAULT_FOLDER = "/";
	public static final String SINA_VDISK_DEFAULT_FOLDER = "/";

	public static final String HEADER_SMSAddress = "Address";
	public static final String HEADER_SMSBody = "Body";
	public static final String HEADER_SMSId = "Id";
	public static final String HEADER_SMSDate = "Date";
	public static final String HEADER_SMSType = "Type";
	public static final String HEADER_SMSSlot = "Slot";
	public static final String HEADER_SMSName = "Name";
	/**
	 * Returned by getScheduledBackupPrefix when no scheduled prefix is stored; getFileNamePrefix,
	 * by contrast, falls back to an empty string.
	 */
	public static final String BACKUP_FILENAME_PREFIX = "sms_backup";

	static final int HANDLER_CANCEL = 101;
	static final int HANDLER_DELETE_SMS_SUCCESS = 102;

	// Messages, threads and import counters shared between screens and tasks
	public static ArrayList<SMSObject> mMessages;
	/**
	 * Unlike the preferences, these fields exist only in process memory: the two lists start as
	 * null and the four counters start at 0 until other code assigns them, and no method in this
	 * class resets them.
	 */
	public static ArrayList<SMSConversationObject> mThreads;
	public static int mImportSucceed;
	public static int mImportFailed;
	public static int mImportDuplicated;
	public static int mImportSkipped;

	// Range which phone numbers should be handled
	public static final int RANGE_ALL_PHONENUMBERS = 1;
	public static final int RANGE_CONTACTS_PHONENUMBERS = 2;
	public static final int RANGE_CUSTOMIZED_PHONENUMBERS = 3;
	/**
	 * Reads the range as a decimal string and parses it. A missing key gives the fallback "0", and
	 * text that does not parse, such as "all", is swallowed by the empty catch, so both cases
	 * return 0, which matches none of the three RANGE_ constants; callers must treat 0 themselves.
	 * A stored "3" returns RANGE_CUSTOMIZED_PHONENUMBERS.
	 */
	public static int getPhoneNumbersRange(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		String rangeString = savedSettings.getString("pref_key_phonenumbers_range","0");
		int range = 0;
		try {
			range = Integer.parseInt(rangeString);
		} catch(Exception ex) {}
		return range;
	}
	public static void setPhoneNumbersRange(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		// Stored with putString, not putInt, so the getter's getString call keeps working; an int
		// stored under this key would make getString throw ClassCastException, and the getter's
		// try block covers only parseInt, not that call.
		prefsEditor.putString("pref_key_phonenumbers_range", String.format("%d", newValue));
		// commit() writes to storage synchronously on the calling thread and returns a boolean;
		// this setter and every other one in the class call it as a plain statement, so the result
		// is never looked at.
		prefsEditor.commit();
	}

	public static String getCustomizedPhoneNumbers(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns the stored text unchanged, with no parsing or validation here; "" is returned
		// both when nothing was saved and when an empty string was saved.
		return savedSettings.getString("pref_key_customized_phonenumbers","");
	}
	public static void setCustomizedPhoneNumbers(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_customized_phonenumbers", newValue);
		prefsEditor.commit();
	}
	
	// Export SMS from the given date
	public static Date getExportFromDate(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// With no saved value, the fallback is recomputed on each call as the current time minus 5
		// × 365 days, which is 157,680,000,000 ms, so it moves forward with the clock until a date
		// is stored. The 5L keeps the product in long arithmetic; done in int it would pass
		// 2,147,483,647 and overflow.
		long millsec = savedSettings.getLong("pref_key_export_fromdate", (new Date().getTime() - 5L * 365 * 24 * 3600 * 1000));
		return new Date(millsec);
	}
	public static void setExportFromDate(Context context, Date newDate) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		// Stored as milliseconds since the epoch; newDate must not be null, because getTime() is
		// called on it directly and would throw NullPointerException.
		prefsEditor.putLong("pref_key_export_fromdate", newDate.getTime());
		prefsEditor.commit();
	}
	
	// Order of messages
	public static final int ORDERBY_PHONENUMBER_DATE_DESC = 1;
	public static final int ORDERBY_PHONENUMBER_DATE_ASC = 2;
	public static final int ORDERBY_DATE_DESC = 3;
	public static final int ORDERBY_DATE_ASC = 4;
	/**
	 * Same parsing as getPhoneNumbersRange: a missing key or unparseable text returns 0, which
	 * matches none of the four ORDERBY_ constants, so callers need a default ordering for 0.
	 */
	public static int getMessagesOrderby(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		String valueString = savedSettings.getString("pref_key_messages_orderby","0");
		int value = 0;
		try {
			value = Integer.parseInt(valueString);
		} catch(Exception ex) {}
		return value;
	}
	public static void setMessagesOrderby(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		// Encoded as a decimal string for the same reason as setPhoneNumbersRange: the getter
		// reads this key with getString.
		prefsEditor.putString("pref_key_messages_orderby", String.format("%d", newValue));
		prefsEditor.commit();
	}
	
	public static final String ADMOB_USERID = "ADMOB_USER_ID_PLACEHOLDER";
	/**
	 * Two separate string slots under different keys, pref_LVL_token and pref_LVL_token2; each
	 * returns "" until something is stored, and the two never affect each other.
	 */
	public static String getLVLToken(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_LVL_token", "");
	}
	public static void setLVLToken(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_LVL_token", newValue);
		prefsEditor.commit();
	}
	public static String getLVLToken2(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_LVL_token2", "");
	}
	public static void setLVLToken2(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_LVL_token2", newValue);
		prefsEditor.commit();
	}
	
	// Screen On/Off setting
	public static boolean getScreenOnOff(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to true, so the setting counts as on until false is saved.
		return savedSettings.getBoolean("pref_key_screen_on_off",true);
	}
	public static void setScreenOnOff(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_screen_on_off", newValue);
		prefsEditor.commit();
	}
	
	// License Key
	public static String getLicenseKey(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns "" when nothing is stored; the value is returned as saved, with no checking
		// here.
		return savedSettings.getString("pref_LicenseKey","");
	}
	public static void setLicenseKey(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_LicenseKey", newValue);
		prefsEditor.commit();
	}

	// Default export folder
	public static String getDefaultExportFolder(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Stays "" when external storage is reported unavailable or read-only, and that empty
		// string then becomes both the fallback and the comparison value below.
		String defaultPath = "";
		if(CommonUtil.isExternalStorageAvailable() && (!CommonUtil.isExternalStorageReadOnly())) {
			File exportFolder = new File(Environment.getExternalStorageDirectory(), DEFAULT_FOLDER_NAME + "/");
			// mkdirs() runs on every call that reaches this branch and creates the folder if it is
			// missing; its boolean result is not read, so the absolute path is returned even if
			// creation did not succeed.
			exportFolder.mkdirs();
			defaultPath = exportFolder.getAbsolutePath();
		}
		// The computed default doubles as the fallback for the stored key, so before any folder is
		// saved the method returns the external folder path, or "" when storage is unusable.
		String path = savedSettings.getString("pref_key_default_export_folder", defaultPath);
		// Only a saved path that differs from the current default is checked; compareTo returns
		// non-zero exactly when the two strings are not equal.
		if(path.compareTo(defaultPath) != 0) {
			File temp = new File(path);
			// The saved folder is replaced by the default if it no longer exists, is not a
			// directory, or cannot be listed, since listFiles() returns null when the path is not
			// a directory or an I/O error occurs. Example: a saved "/sdcard/Old" that was deleted
			// returns the default folder path, while the stored preference itself stays
			// "/sdcard/Old".
			if((!temp.exists()) || (!temp.isDirectory()) || (temp.listFiles() == null)) {
				path = defaultPath;
			}
		}
		return path;
	}
	public static void setDefaultExportFolder(Context context, String path) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		// Saved as given with no check; an invalid folder is only filtered out later, on each
		// read, by getDefaultExportFolder.
		prefsEditor.putString("pref_key_default_export_folder", path);
		prefsEditor.commit();
	}
	// Default folder name in Dropbox
	public static String getDefaultDropboxFolder(Context context) {
		// Reads the same key, pref_key_default_dropbox_folder, as getDropboxDefaultFolder further
		// down, so a value written through either setter is returned by both getters.
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_key_default_dropbox_folder", "");
	}
	public static void setDefaultDropboxFolder(Context context, String path) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_default_dropbox_folder", path);
		prefsEditor.commit();
	}

	// Whether to enable password-protection to protect this app
	public static boolean getPasswordProtected(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to false, so protection counts as off until true is saved.
		return savedSettings.getBoolean("pref_key_password_protected",false);
	}
	public static void setPasswordProtected(Context context, boolean enabled) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_password_protected", enabled);
		prefsEditor.commit();
	}
	public static String getProtectedPasswordValue(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns "" when nothing is stored; the string is returned exactly as saved, with no
		// transformation in this class.
		return savedSettings.getString("pref_protected_password_value","");
	}
	public static void setProtectedPasswordValue(Context context, String value) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_protected_password_value", value);
		prefsEditor.commit();
	}

	public static String getDropboxAccessKey(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Each Dropbox value (access key, secret, access token, account name) sits under its own
		// key and returns "" until set, so an empty string is the only sign here that a value was
		// never saved.
		return savedSettings.getString("pref_key_dropbox_access_key", "");
	}
	public static void setDropboxAccessKey(Context context, String key) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_dropbox_access_key", key);
		prefsEditor.commit();
	}

	public static String getDropboxSecret(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_key_dropbox_secret", "");
	}
	public static void setDropboxSecret(Context context, String secret) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_dropbox_secret", secret);
		prefsEditor.commit();
	}

	public static String getDropboxAccessToken(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_key_dropbox_access_token", "");
	}
	public static void setDropboxAccessToken(Context context, String token) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_dropbox_access_token", token);
		prefsEditor.commit();
	}

	public static String getDropboxAccountName(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_key_dropbox_account_name", "");
	}
	public static void setDropboxAccountName(Context context, String name) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_dropbox_account_name", name);
		prefsEditor.commit();
	}

	public static String getFileNamePrefix(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to "", unlike getScheduledBackupPrefix, which falls back to
		// BACKUP_FILENAME_PREFIX.
		return savedSettings.getString("pref_key_filename_prefix", "");
	}
	public static void setFileNamePrefix(Context context, String prefix) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_filename_prefix", prefix);
		prefsEditor.commit();
	}

	// Flag to check duplicates when importing
	public static boolean getCheckDuplicates(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to true, so duplicate checking counts as on until false is saved.
		return savedSettings.getBoolean("pref_key_check_duplicates", true);
	}
	public static void setCheckDuplicates(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_check_duplicates", newValue);
		prefsEditor.commit();
	}
	// Archive mode flag
	public static boolean getUseArchiveMode(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to false, so archive mode counts as off until true is saved.
		return savedSettings.getBoolean("pref_key_use_archive_mode", false);
	}
	public static void setUseArchiveMode(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_use_archive_mode", newValue);
		prefsEditor.commit();
	}
	// Store current max rows in excel
	public static int getExcelMaxRows(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// A missing key gives the fallback text "30000", which parses to 30000.
		String strValue = savedSettings.getString("pref_key_excel_maxrows", "30000");
		// 65535 is kept when parsing fails, so unreadable text returns the cap, not the 30000
		// fallback.
		int value = 65535;
		try {
			value = Integer.parseInt(strValue);
			// Larger values are capped: a stored "70000" returns 65535. Zero and negative values
			// are not checked and pass through unchanged, so "-5" returns -5.
			if(value > 65535) {
				value = 65535;
			}
		} catch(Exception ex) {}
		return value;
	}
	public static void setExcelMaxRows(Context context, int newValue) {
		// The same cap is applied before saving, so a value written by this setter never exceeds
		// 65535; a value of 0 or below is stored as given.
		if(newValue > 65535) {
			newValue = 65535;
		}

		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_excel_maxrows", String.format("%d", newValue));
		prefsEditor.commit();
	}

	// Backup Schedule Options
	public static boolean getBackupScheduleActivated(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to false, so the schedule counts as off until true is saved.
		return savedSettings.getBoolean("pref_key_backup_schedule_activated", false);
	}
	public static void setBackupScheduleActivated(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_schedule_activated", newValue);
		prefsEditor.commit();
	}
	public static boolean getBackupSaveToSD(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Of the four save-to flags, only this SD flag falls back to true; the Dropbox, Google
		// Drive and SinaVDisk flags fall back to false.
		return savedSettings.getBoolean("pref_key_backup_save_to_sd", true);
	}
	public static void setBackupSaveToSD(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_save_to_sd", newValue);
		prefsEditor.commit();
	}
	public static boolean getBackupSaveToDropbox(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getBoolean("pref_key_backup_save_to_dropbox", false);
	}
	public static void setBackupSaveToDropbox(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_save_to_dropbox", newValue);
		prefsEditor.commit();
	}
	public static boolean getBackupSaveToGoogleDrive(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getBoolean("pref_key_backup_save_to_googledrive", false);
	}
	public static void setBackupSaveToGoogleDrive(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_save_to_googledrive", newValue);
		prefsEditor.commit();
	}
	public static boolean getBackupSaveToSinaVDisk(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getBoolean("pref_key_backup_save_to_sinavdisk", false);
	}
	public static void setBackupSaveToSinaVDisk(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_save_to_sinavdisk", newValue);
		prefsEditor.commit();
	}
	public static boolean getBackupUploadOnWiFi(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to true, so this flag counts as on until false is saved.
		return savedSettings.getBoolean("pref_key_backup_upload_on_wifi", true);
	}
	public static void setBackupUploadOnWiFi(Context context, boolean newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putBoolean("pref_key_backup_upload_on_wifi", newValue);
		prefsEditor.commit();
	}
	public static int getBackupStartAt(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to 900, computed as 15 * 60; the value is stored and returned with putInt and
		// getInt, with no conversion or range check here.
		return savedSettings.getInt("pref_key_backup_startat", 15 * 60);
	}
	public static void setBackupStartAt(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putInt("pref_key_backup_startat", newValue);
		prefsEditor.commit();
	}
	public static int getBackupInterval(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to 1. This value and the other int backup settings are written and read as
		// given, so zero or negative values are kept without any check.
		return savedSettings.getInt("pref_key_backup_interval", 1);
	}
	public static void setBackupInterval(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putInt("pref_key_backup_interval", newValue);
		prefsEditor.commit();
	}
	public static int getBackupFrequency(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to 0.
		return savedSettings.getInt("pref_key_backup_frequency", 0);
	}
	public static void setBackupFrequency(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putInt("pref_key_backup_frequency", newValue);
		prefsEditor.commit();
	}
	public static int getBackupKeepOldBackups(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to 0.
		return savedSettings.getInt("pref_key_backup_keep_old_backups", 0);
	}
	public static void setBackupKeepOldBackups(Context context, int newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putInt("pref_key_backup_keep_old_backups", newValue);
		prefsEditor.commit();
	}
	public static String getScheduledBackupPrefix(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to BACKUP_FILENAME_PREFIX when nothing is stored; a stored empty string is
		// returned as "", not replaced by that constant.
		return savedSettings.getString("pref_key_scheduled_backup_prefix", BACKUP_FILENAME_PREFIX);
	}
	public static void setScheduledBackupPrefix(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_scheduled_backup_prefix", newValue);
		prefsEditor.commit();
	}
	public static String getConnectToWiFiSSID1(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Two separate SSID slots under different keys; each returns "" until set, and the two
		// never affect each other.
		return savedSettings.getString("pref_key_connect_to_wifi_ssid1", "");
	}
	public static void setConnectToWiFiSSID1(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_connect_to_wifi_ssid1", newValue);
		prefsEditor.commit();
	}
	public static String getConnectToWiFiSSID2(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		return savedSettings.getString("pref_key_connect_to_wifi_ssid2", "");
	}
	public static void setConnectToWiFiSSID2(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_connect_to_wifi_ssid2", newValue);
		prefsEditor.commit();
	}
	public static String getGoogleDriveAccountName(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns "" until an account name is saved.
		return savedSettings.getString("pref_key_googledrive_account_name", "");
	}
	public static void setGoogleDriveAccountName(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_googledrive_account_name", newValue);
		prefsEditor.commit();
	}
	public static String getGoogleDriveDefaultFolder(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to "", not to GOOGLE_DRIVE_DEFAULT_FOLDER.
		return savedSettings.getString("pref_key_googledrive_default_folder", "");
	}
	public static void setGoogleDriveDefaultFolder(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_googledrive_default_folder", newValue);
		prefsEditor.commit();
	}
	public static String getSinaVDiskAccountName(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns "" until an account name is saved.
		return savedSettings.getString("pref_key_sinavdisk_account_name", "");
	}
	public static void setSinaVDiskAccountName(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_sinavdisk_account_name", newValue);
		prefsEditor.commit();
	}
	public static String getSinaVDiskDefaultFolder(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Falls back to "", not to SINA_VDISK_DEFAULT_FOLDER.
		return savedSettings.getString("pref_key_sinavdisk_default_folder", "");
	}
	public static void setSinaVDiskDefaultFolder(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_sinavdisk_default_folder", newValue);
		prefsEditor.commit();
	}
	public static String getDropboxDefaultFolder(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Same key as getDefaultDropboxFolder, so these two getter and setter pairs are
		// interchangeable and share one stored value.
		return savedSettings.getString("pref_key_default_dropbox_folder", "");
	}
	public static void setDropboxDefaultFolder(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_key_default_dropbox_folder", newValue);
		prefsEditor.commit();
	}

	/** Saved variables of ExportSMSActivity **/
	public static String getSavedVariablesInExportSMSActivity(Context context) {
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		// Holds one string for the whole set of saved variables; this class neither builds nor
		// parses it, and "" means nothing was saved.
		return savedSettings.getString("pref_variables_ExportSMSActivity", "");
	}
	public static void setSavedVariablesInExportSMSActivity(Context context, String newValue) {
		// Remember the settings in shared preferences
		SharedPreferences savedSettings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = savedSettings.edit();
		prefsEditor.putString("pref_variables_ExportSMSActivity", newValue);
		prefsEditor.commit();
	}

}
