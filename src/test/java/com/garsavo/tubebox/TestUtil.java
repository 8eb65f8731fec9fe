/*
 * Shares one server across tests through the static sSites, started lazily by sites() and dropped
 * by stopSites(), so a test can make the sites unreachable and then bring them back. sites()
 * writes the address into the tubebox.server property on every call, so after a restart the app
 * follows the new port. waitFor polls: each round first runs the main looper's queued work, so
 * results posted back from background threads are delivered before the condition is checked.
 */
package com.garsavo.tubebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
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
		if (sSites == null) {
			sSites = SitesServer.start(0);
			// Installed only with the first server, since the content handler factory can be set
			// only once per JVM.
			contentAsOnAndroid();
		}
		System.setProperty("tubebox.server", sSites.getBaseUrl());
		return sSites;
	}

	// URLConnection.getContent() answers a stream on Android, where the host JVM makes an image
	// producer of an image (the thumbnail views read their image this way).
	private static void contentAsOnAndroid() {
		try {
			// Every MIME type gets the same handler, so getContent returns the raw stream for text
			// as well as images.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection conn) throws IOException {
					return conn.getInputStream();
				}
			});
		} catch (Error e) {
			// already set
		}
	}

	// A folder with no passcode, stored in the DB.
	public static Folder folder(String title) {
		Folder f = new Folder();
		f.setTitle(title);
		f.setPasscode("");
		DB.getInstance().addFolder(f);
		return f;
	}

	public static void waitFor(Callable<Boolean> condition) {
		// A 15-second wall-clock limit; each round sleeps 10 ms so background threads can progress
		// between checks.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// An exception from the condition or the sleep fails at once rather than being
			// retried.
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}
}
