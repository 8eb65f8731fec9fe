/*
 * Runs as a single Robolectric test with native graphics, so the activity's view tree can be drawn
 * into a real bitmap. The server starts on a free port, chosen by passing 0, and its address goes
 * into the tubebox.server property before the activity is built, so whatever the app reads at
 * start already sees it. The launcher class comes from the launch intent's component, so the test
 * follows whatever activity the manifest names.
 */
package com.garsavo.tubebox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import sites.SitesServer;

/**
 * The host's part of the start command: starts the sites' stand-in with the app pointed at it,
 * launches the app's launcher activity, found through the manifest as Android finds it, and writes
 * a screenshot of its screen to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

	@Test
	public void start() throws Exception {
		SitesServer server = SitesServer.start(0);
		System.setProperty("tubebox.server", server.getBaseUrl());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives create, start, post-create, resume and visible, so the window has been laid
		// out before it is drawn.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this depends on setup having measured
		// the decor view.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + launcher.getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		server.stop();
	}
}
