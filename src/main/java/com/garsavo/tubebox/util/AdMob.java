/*
 * Keeps one shared banner ad view in static fields: initAdView creates it for an activity,
 * getAdView returns it for layout, startAdmob loads an ad into it, and destroy releases it and
 * clears the reference.
 */
package com.garsavo.tubebox.util;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMob {
	private static AdView mAdView = null;
	private static AdRequest mAdRequest = null;
	
	public static void initAdView(Activity activity) {
		mAdView = new AdView(activity, AdSize.SMART_BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
	}

	public static AdView getAdView() {
		return mAdView;
	}

	public static void destroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
	}

	public static void startAdmob() {
		try {
			if (mAdView != null) {
				boolean bLoadAdmob = true;

				if (!mAdView.isReady()) {
					bLoadAdmob = true;
				}

				if (bLoadAdmob) {
					// Built once, marked with the emulator as a test device, then reused for every
					// later load.
					if (mAdRequest == null) {
						mAdRequest = new AdRequest();
						mAdRequest.addTestDevice(AdRequest.TEST_EMULATOR);
					}

					mAdView.loadAd(mAdRequest);
				}
			}
		} catch (Exception e) {
		}
	}
}
