/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served here): the callbacks
 * the app overrides, all doing nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
