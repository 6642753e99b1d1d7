package com.quasavo.backupsms;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Flags shared by the screens and small file and text helpers.
 */
public class CommonUtil {
	private static final String TAG = "CommonUtil";

	/**
	 * Set by the licence check in AppMainActivity; licenseKey holds the key that passed it.
	 */
	public static boolean upgradedToPro = false;
	public static boolean hasUpgradedToProFeature = false;
	public static String licenseKey = "";

	/**
	 * Storages not offered as a source or destination. Sina VDisk has no helper, so it is never
	 * offered; Google Drive is turned off by MainActivity when Play services are missing.
	 */
	public static boolean dontAllowDropbox = false;
	public static boolean dontAllowGoogleDrive = false;
	public static boolean dontAllowSinaVDisk = true;

	public static boolean isLite(Context context) {
		return MyApp.isLite();
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/**
	 * The storage root, ending in "/" so that callers can append a file name directly.
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * Copies sourcePath to destPath, replacing its content. A failure is logged and gives false.
	 */
	public static boolean copyFile(String sourcePath, String destPath) {
		try {
			InputStream in = new FileInputStream(sourcePath);
			OutputStream out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "copyFile " + sourcePath + " to " + destPath + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Callers pass kilobytes: 850 gives "850 KB", 2500 gives "2.5 MB".
	 */
	public static String storage2String(long kiloBytes) {
		if (kiloBytes < 1000)
			return String.format("%d KB", kiloBytes);
		else if (kiloBytes < 1000 * 1000)
			return String.format("%.1f MB", kiloBytes / 1000.0);
		else
			return String.format("%.1f GB", kiloBytes / (1000.0 * 1000.0));
	}

	/**
	 * The start of text with at most maxChars characters and maxLines lines, for a summary.
	 */
	public static String getPrefix(String text, int maxChars, int maxLines) {
		int end = 0;
		int lines = 1;
		while (end < text.length() && end < maxChars) {
			if (text.charAt(end) == '\n' && ++lines > maxLines)
				break;
			end++;
		}
		return text.substring(0, end);
	}

	/**
	 * fileName itself when the folder holds no file of that name; otherwise the first free one
	 * of "name(1).ext", "name(2).ext", ...
	 */
	public static String ununsedFileNameInPath(String fileName, File folder) {
		String name = fileName;
		String extension = "";
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			name = fileName.substring(0, dot);
			extension = fileName.substring(dot);
		}
		String unusedFileName = fileName;
		for (int n = 1; new File(folder, unusedFileName).exists(); n++)
			unusedFileName = name + "(" + n + ")" + extension;
		return unusedFileName;
	}

	/**
	 * The spreadsheet name of a zero-based row and column: (0, 0) is "A1", (9, 27) is "AB10".
	 */
	public static String cellName(int rowNo, int colNo) {
		String columnName = "";
		int col = colNo;
		do {
			columnName = (char)('A' + col % 26) + columnName;
			col = col / 26 - 1;
		} while (col >= 0);
		return columnName + (rowNo + 1);
	}

	/**
	 * Whether the folder directly holds a file whose name ends with one of the endings.
	 */
	public static boolean existFilesInStorage(File folder, String[] endings) {
		File[] files = folder.listFiles();
		if (files == null)
			return false;
		for (File file : files) {
			if (!file.isFile())
				continue;
			for (String ending : endings) {
				if (file.getName().endsWith(ending))
					return true;
			}
		}
		return false;
	}

	/**
	 * The folder browsers show no ".." row at the storage root.
	 */
	public static boolean isStorageRootPath(String path) {
		return Environment.getExternalStorageDirectory().getAbsolutePath().equals(path);
	}
}
