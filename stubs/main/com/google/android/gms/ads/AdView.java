/*
 * Stand-in for Google Mobile Ads' AdView (play-services-ads, not served here): a plain banner
 * view that never loads or shows an ad. With no children it measures to nothing.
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

	/** No ad is ever requested, so the listener is never called. */
	public void setAdListener(AdListener adListener) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
