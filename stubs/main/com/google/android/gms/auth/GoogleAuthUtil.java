/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth, not served here), the
 * sign-in that google-api-client-android's GoogleAccountCredential asks for a token: it hands
 * the token "token-" + account name for the chosen account, without network. The Drive
 * stand-in server sees it as "Authorization: Bearer token-<account name>".
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	/**
	 * accountName is null when no account was chosen or the chosen one is not on the device
	 * (GoogleAccountCredential.setSelectedAccountName looks it up in AccountManager).
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null)
			throw new GoogleAuthException("BadUsername");
		return "token-" + accountName;
	}

	/** Tokens are not kept, so there is nothing to forget. */
	public static void invalidateToken(Context context, String token) {
	}
}
