package com.google.ads;

/**
 * Stand-in for the ad network's request: there is no network to tell of test devices.
 */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * The device is ignored here, unlike the ads SDK, which records it so it gets test ads.
	 */
	public void addTestDevice(String device) {
	}
}
