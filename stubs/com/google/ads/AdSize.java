package com.google.ads;

/**
 * Stand-in for the ad network's banner sizes.
 */
public class AdSize {
	/**
	 * Fixed at 50 here; in the ads SDK a smart banner's height follows the screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	private final int mHeight;

	private AdSize(int height) {
		mHeight = height;
	}

	public int getHeight() {
		return mHeight;
	}
}
