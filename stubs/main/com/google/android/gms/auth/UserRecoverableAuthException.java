/*
 * Stand-in for Google Play services' UserRecoverableAuthException (play-services-auth, not
 * served here), which google-api-client-android wraps in UserRecoverableAuthIOException and
 * asks for getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
