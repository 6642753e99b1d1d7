/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base, not served
 * here): reports the services present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
