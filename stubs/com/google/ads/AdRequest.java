package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad network's request: it only records the test devices.
 */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	private final Set<String> mTestDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		mTestDevices.add(device);
	}
}
