/*
 * Stand-in for the phone's SMS provider (authority "sms": content://sms, Telephony.Sms.CONTENT_URI and its
 * inbox / sent / draft / outbox folders). Rows live in an in-memory SQLite table with the Telephony.Sms columns;
 * selections and sort orders go to SQLite as given, so " Limit n Offset m" appended to a sort order works as on a
 * phone. An insert without a type takes it from the folder in the URI (inbox when none), and every address gets
 * its own thread_id.
 */
package com.quasavo.backupsms.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends ContentProvider {
	/** Folder names by their Telephony.Sms type number (1 inbox, 2 sent, 3 draft, 4 outbox). */
	private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox");

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
				+ " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
				+ " error_code INTEGER DEFAULT 0, creator TEXT)");
		mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("sms", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(Telephony.Sms.TYPE)) {
			int type = folderType(uri);
			row.put(Telephony.Sms.TYPE, type > 0 ? type : Telephony.Sms.MESSAGE_TYPE_INBOX);
		}
		if (!row.containsKey(Telephony.Sms.DATE)) {
			row.put(Telephony.Sms.DATE, System.currentTimeMillis());
		}
		if (!row.containsKey(Telephony.Sms.THREAD_ID)) {
			String address = row.getAsString(Telephony.Sms.ADDRESS);
			String[] key = { address == null ? "" : address };
			ContentValues thread = new ContentValues();
			thread.put("address", key[0]);
			mDb.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
			row.put(Telephony.Sms.THREAD_ID, DatabaseUtils.longForQuery(mDb, "SELECT _id FROM threads WHERE address = ?", key));
		}
		long id = mDb.insert("sms", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("sms", where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("sms", values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int folderType(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.isEmpty() ? 0 : Math.max(FOLDERS.indexOf(segments.get(0)), 0);
	}

	/** The caller's selection narrowed to the URI's folder (content://sms/inbox) or row (content://sms/5). */
	private static String where(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		String narrow = null;
		if (folderType(uri) > 0) {
			narrow = Telephony.Sms.TYPE + " = " + folderType(uri);
		}
		if (!segments.isEmpty() && segments.get(segments.size() - 1).matches("\\d+")) {
			narrow = (narrow == null ? "" : narrow + " AND ") + "_id = " + segments.get(segments.size() - 1);
		}
		if (narrow == null) {
			return selection;
		}
		return selection == null ? narrow : narrow + " AND (" + selection + ")";
	}
}
