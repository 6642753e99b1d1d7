/*
 * Stand-in for Google Play services' ConnectionResult (play-services-basement, not served here):
 * the status code the app compares with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
