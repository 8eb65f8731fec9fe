/*
 * Drives the DownloadManager singleton's queue, both directly and through DownloadActivity's rows
 * and menu dialogs, then checks statuses, DB rows and files on disk against the media the server
 * hands out. Because the manager outlives each test, setUp empties its connection list and keeps
 * it as queue. The helpers tap a row or the top-right menu, then a button of the newest dialog.
 * Background fetches are awaited with TestUtil.waitFor, which also runs the main looper, so status
 * changes posted to it land.
 */
package com.garsavo.tubebox.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.DownloadActivity;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The download jobs, through the download manager, the downloads screen and the stand-in's media.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private final DownloadManager manager = DownloadManager.getInstance();
	private List<VideoConnection> queue;

	@Before
	public void setUp() {
		// Cleared first because the singleton keeps its list between tests; queue then refers to
		// that same list, so it sees every later add.
		manager.getConnectionList().clear();
		queue = manager.getConnectionList();
		TestUtil.sites();
	}

	static Video video(String id, Constants.VIDEO_TYPE type) {
		Video v = new Video();
		v.setVideoID(id);
		v.setTitle("Video " + id);
		v.setType(type);
		return v;
	}

	static DownloadActivity openDownloads() {
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Idles the looper for 200 ms so the list is filled before rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return activity;
	}

	static View row(DownloadActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.tb_download_list);
		// Builds a fresh row from the adapter instead of reading an on-screen child, so it
		// reflects the current data even before layout.
		return list.getAdapter().getView(position, null, list);
	}

	// Taps a row, then the given action of its dialog.
	static void tapRow(DownloadActivity activity, int position, int action) {
		ListView list = (ListView) activity.findViewById(R.id.tb_download_list);
		list.performItemClick(row(activity, position), position, 0);
		// The tapped row opens the newest dialog; action is one of its tv_top, tv_middle or
		// tv_bottom entries, whose effect the tests below pin down per state.
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
	}

	static void tapMenu(DownloadActivity activity, int action) {
		activity.findViewById(R.id.btn_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
	}

	void waitAllFinished() {
		TestUtil.waitFor(() -> {
			for (VideoConnection c : queue)
				if (!c.getData().isFinished())
					return false;
			return true;
		});
	}

	static byte[] media(String link) throws Exception {
		InputStream in = new URL(link).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	@Test
	public void eachQueuedDownloadFetchesItsFileIntoTheVideoDir() throws Exception {
		// A setting of 0 lets both downloads run at once; the second test shows it by a fifth item
		// going straight to pending.
		App.getInstance().getConfig().setMaxConnections(0);
		manager.addConnection(null, video("61234501", Constants.VIDEO_TYPE.VIMEO));
		manager.addConnection(null, video("x2k9f3j", Constants.VIDEO_TYPE.DAILYMOTION));
		DownloadActivity downloads = openDownloads();
		assertEquals(2, ((ListView) downloads.findViewById(R.id.tb_download_list)).getAdapter().getCount());
		waitAllFinished();
		String detail = ((TextView) row(downloads, 0).findViewById(R.id.detail)).getText().toString();
		assertTrue(detail, detail.startsWith(downloads.getString(R.string.completed) + " - "));
		for (String vid : new String[] { "61234501", "x2k9f3j" }) {
			// A finished download has left the cache directory, and its file equals the media at
			// its link byte for byte.
			assertFalse(new File(Utils.getCachedDir(), vid + ".mp4").exists());
			assertArrayEquals(media(DB.getInstance().getVideoLink(vid)),
					Files.readAllBytes(new File(Utils.getVideoDir(), vid + ".mp4").toPath()));
		}
	}

	@Test
	public void theQueueHoldsToTheMaxConnectionsSetting() {
		App.getInstance().getConfig().setMaxConnections(1);
		for (String vid : new String[] { "61234502", "61234506", "x2k9f3a" })
			manager.addConnection(null, video(vid, vid.startsWith("x") ? Constants.VIDEO_TYPE.DAILYMOTION : Constants.VIDEO_TYPE.VIMEO));
		// With one connection allowed, the third video is waiting from the moment it is added.
		assertEquals(Download.STATUS_WAITING, queue.get(2).getData().getStatus());
		final int[] most = { 0 };
		TestUtil.waitFor(() -> {
			int busy = 0, done = 0;
			for (VideoConnection c : queue) {
				int s = c.getData().getStatus();
				// Pending and downloading both hold a connection; most keeps the peak count seen
				// at any poll, which must stay 1.
				busy += s == Download.STATUS_PENDING || s == Download.STATUS_DOWNLOADING ? 1 : 0;
				done += c.getData().isFinished() ? 1 : 0;
			}
			most[0] = Math.max(most[0], busy);
			return done == 3;
		});
		assertEquals(1, most[0]);

		App.getInstance().getConfig().setMaxConnections(0);
		manager.addConnection(null, video("61234507", Constants.VIDEO_TYPE.VIMEO));
		manager.addConnection(null, video("61234508", Constants.VIDEO_TYPE.VIMEO));
		// After switching to 0 the fifth item is pending at once, even while the fourth may be
		// running.
		assertEquals(Download.STATUS_PENDING, queue.get(4).getData().getStatus());
		waitAllFinished();
	}

	@Test
	public void downloadsPauseAndResumeOneByOneAndAll() {
		App.getInstance().getConfig().setMaxConnections(1);
		for (String vid : new String[] { "61234509", "61234510", "61234511" })
			manager.addConnection(null, video(vid, Constants.VIDEO_TYPE.VIMEO));
		DownloadActivity downloads = openDownloads();
		// tv_top on a running row pauses it, and the paused status reaches that download's DB row
		// too.
		tapRow(downloads, 2, R.id.tv_top);
		assertTrue(queue.get(2).isPause());
		assertEquals(Download.STATUS_PAUSED, DB.getInstance().getDownloads().get(2).getStatus());
		// The menu's tv_top pauses everything, which reaches the middle item too.
		tapMenu(downloads, R.id.tv_top);
		assertTrue(queue.get(1).isPause());

		tapRow(downloads, 2, R.id.tv_top);
		// Row 2 is resumed on its own first, then the menu's tv_middle resumes all, and every
		// download still finishes.
		tapMenu(downloads, R.id.tv_middle);
		waitAllFinished();
	}

	@Test
	public void aDownloadResumedAfterARestartContinuesFromItsOffset() throws Exception {
		Video v = video("61234512", Constants.VIDEO_TYPE.VIMEO);
		manager.addConnection(null, v);
		// Paused right away so nothing but the seeded bytes ends up in the cache file.
		manager.pauseDownload(queue.get(0));
		waitAllIdle();
		// What was fetched before the stop: zeros, unlike the media, so a restart would show.
		byte[] part = new byte[4000];
		FileOutputStream out = new FileOutputStream(new File(Utils.getCachedDir(), "61234512.mp4"));
		out.write(part);
		out.close();
		Download d = queue.get(0).getData();
		d.setOffset(part.length);
		// The offset is saved to the DB, which is what manager.load reads back.
		DB.getInstance().updateDownloadStatus(d);

		// Emptying the list and calling load rebuilds the connections from the DB, as a restart
		// would.
		queue.clear();
		manager.load();
		queue = manager.getConnectionList();
		DownloadActivity downloads = openDownloads();
		tapRow(downloads, 0, R.id.tv_top);
		waitAllFinished();
		byte[] media = media(DB.getInstance().getVideoLink("61234512"));
		byte[] file = Files.readAllBytes(new File(Utils.getVideoDir(), "61234512.mp4").toPath());
		assertEquals(media.length, file.length);
		// The first 4000 bytes must still be the zeros and the rest must be the media from byte
		// 4000 on, which proves the fetch appended from the offset instead of starting over.
		assertArrayEquals(part, Arrays.copyOf(file, part.length));
		assertArrayEquals(Arrays.copyOfRange(media, part.length, media.length),
				Arrays.copyOfRange(file, part.length, file.length));
	}

	// Lets a paused connection's link lookup settle.
	private static void waitAllIdle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void removingADownloadDropsItsRowAndFileAndClearingDropsTheCompleted() throws Exception {
		App.getInstance().getConfig().setMaxConnections(1);
		manager.addConnection(null, video("x2k9f3j", Constants.VIDEO_TYPE.DAILYMOTION));
		manager.addConnection(null, video("61234514", Constants.VIDEO_TYPE.VIMEO));
		manager.pauseDownload(queue.get(1));
		File part = new File(Utils.getCachedDir(), "61234514.mp4");
		// An empty partial file, so the removal can be seen to delete it.
		part.createNewFile();
		TestUtil.waitFor(() -> queue.get(0).getData().isFinished());

		DownloadActivity downloads = openDownloads();
		// tv_middle on the paused row removes it: the connection, the cached file and the DB entry
		// all go.
		tapRow(downloads, 1, R.id.tv_middle);
		assertEquals(1, queue.size());
		assertFalse(part.exists());
		assertFalse(DB.getInstance().isExistDownload("61234514"));
		// The menu's tv_bottom clears completed downloads; the finished one was all that remained.
		tapMenu(downloads, R.id.tv_bottom);
		assertEquals(0, queue.size());
		assertEquals(0, DB.getInstance().getDownloads().size());
		assertEquals(0, ((ListView) downloads.findViewById(R.id.tb_download_list)).getAdapter().getCount());
	}

	@Test
	public void withoutProTheSixthDownloadOpensThePurchaseInstead() {
		// Five counted downloads use up the free allowance.
		for (int i = 0; i < 5; i++)
			App.getInstance().getConfig().increaseDownloadCount();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// With an Activity passed, the sixth add opens the purchase dialog and queues nothing.
		manager.addConnection(screen, video("61234513", Constants.VIDEO_TYPE.VIMEO));
		Dialog purchase = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, purchase.findViewById(R.id.btn_purchase).getVisibility());
		purchase.findViewById(R.id.btn_purchase).performClick();
		// Tapping purchase does not make the app Pro by itself, and the video is neither queued
		// nor stored.
		assertFalse(App.isPro());
		assertEquals(0, queue.size());
		assertFalse(DB.getInstance().isExistDownload("61234513"));
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndCanBeResumed() {
		// With no server the link lookup fails, so the download ends in error.
		TestUtil.stopSites();
		manager.addConnection(null, video("61234504", Constants.VIDEO_TYPE.VIMEO));
		TestUtil.waitFor(() -> queue.get(0).getData().isError());
		DownloadActivity downloads = openDownloads();
		assertEquals(downloads.getString(R.string.error_dot),
				((TextView) row(downloads, 0).findViewById(R.id.detail)).getText().toString());

		// Starts a server again and points the app at it, then resumes the failed row with tv_top.
		TestUtil.sites();
		tapRow(downloads, 0, R.id.tv_top);
		waitAllFinished();
	}
}
