package com.garsavo.tubebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import sites.SitesServer;

/**
 * Runs the main looper until a condition holds, while the app's requests run on their own threads;
 * points the app at the sites' stand-in.
 */
public class TestUtil {
	private static SitesServer sSites;

	// Stops the stand-in; the next sites() starts a new one.
	public static void stopSites() {
		if (sSites != null)
			sSites.stop();
		sSites = null;
	}

	// The stand-in, started once, with the app's requests pointed at it.
	public static SitesServer sites() {
		if (sSites == null)
			sSites = SitesServer.start(0);
		System.setProperty("tubebox.server", sSites.getBaseUrl());
		return sSites;
	}

	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}
}
