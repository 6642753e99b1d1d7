/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts): answers
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI queries from phone rows held in an in-memory SQLite table
 * (_id, contact_id, display_name, number, type). Rows are added by inserting Phone.DISPLAY_NAME and Phone.NUMBER
 * values (see Device.addContact).
 */
package com.quasavo.backupsms.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Phone.CONTACT_ID
				+ " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER DEFAULT "
				+ Phone.TYPE_MOBILE + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(Phone.CONTENT_URI, mDb.insert("phones", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("phones", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("phones", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return Phone.CONTENT_TYPE;
	}
}
