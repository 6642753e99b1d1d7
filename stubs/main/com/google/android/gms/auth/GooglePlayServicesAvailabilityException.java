/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException
 * (play-services-auth, not served here), which google-api-client-android wraps in
 * GooglePlayServicesAvailabilityIOException and asks for getConnectionStatusCode().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
			Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
