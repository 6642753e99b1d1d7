/*
 * Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served here): never
 * loaded, so there is nothing to show.
 */
package com.google.android.gms.ads;

public final class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
