package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view, which cannot be reached here: loading an ad shows a
 * plain placeholder banner.
 */
public class AdView extends TextView {
	private boolean mReady = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setMinHeight(adSize.getHeight());
	}

	/**
	 * Ready at once with no request, while the ads SDK loads ads asynchronously.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
		mReady = true;
	}

	public boolean isReady() {
		return mReady;
	}

	public void destroy() {
		mReady = false;
	}
}
