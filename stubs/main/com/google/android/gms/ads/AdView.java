/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads, not served here): a plain banner
 * view that never shows an ad. With no ad server here every request ends unfilled, which the
 * listener hears after the caller's code has run. With no children it measures to nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	/** The constructor layout inflation calls. */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private AdListener mAdListener;

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (mAdListener != null)
					mAdListener.onAdFailedToLoad(3); // no fill
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
