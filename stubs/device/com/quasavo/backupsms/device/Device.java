/*
 * Stand-in for the phone the app runs on, under Robolectric: registers the SMS and contacts provider stand-ins,
 * makes the app the default SMS app, grants every permission its manifest asks for and mounts external storage.
 * The start and every test call Device.setUp(application) first.
 */
package com.quasavo.backupsms.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

public final class Device {
	public static final String APP_PACKAGE = "com.quasavo.backupsms.backupsmslite";
	/** The phone's own messaging app, default SMS app while the app does not hold the role. */
	public static final String OTHER_SMS_PACKAGE = "com.android.messaging";

	private Device() {
	}

	public static void setUp(Application app) {
		Robolectric.setupContentProvider(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		setSmsRole(true);
		try {
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** true: the app is the default SMS app; false: the phone's messaging app is. */
	public static void setSmsRole(boolean held) {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(held ? APP_PACKAGE : OTHER_SMS_PACKAGE);
	}

	/** type: Telephony.Sms.MESSAGE_TYPE_INBOX (1), _SENT (2), ...; the provider assigns the thread. */
	public static Uri addSms(Context context, String address, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.DATE, date);
		values.put(Telephony.Sms.TYPE, type);
		return context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	public static Uri addContact(Context context, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		return context.getContentResolver().insert(Phone.CONTENT_URI, values);
	}
}
