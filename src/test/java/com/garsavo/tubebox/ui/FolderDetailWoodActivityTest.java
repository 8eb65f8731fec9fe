/*
 * Opens FolderDetailWoodActivity with the extras the dashboard sends, after saving folders and
 * videos directly, and checks the screen's list, footer, popups, dialogs, started intents and DB.
 * The list's adapter puts the search box at position 0 and the footer at the last position, so
 * video i is at i + 1. Many tests move through two modes: btn_done enters edit mode, where rows
 * can be checked, and the task popup then acts on the checked videos. The same three popup entry
 * IDs are reused by the sort, add and task popups, each popup giving them its own meaning. Tests
 * that need network use TestUtil.sites() and clear the server property afterwards.
 */
package com.garsavo.tubebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.dm.VideoConnection;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.ui.dailymotion.DailymotionActivity;
import com.garsavo.tubebox.ui.player.YouTubePlayerActivity;
import com.garsavo.tubebox.ui.videodetails.VideoDetailActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoActivity;
import com.garsavo.tubebox.ui.youtube.YouTubeActivity;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The folder screen's jobs, run as a user would: taps, typing, popups and confirming.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderDetailWoodActivityTest {

	@Before
	public void emptyDownloadQueue() {
		// The singleton download queue may still hold an earlier test's connections, and two tests
		// count what gets queued.
		DownloadManager.getInstance().getConnectionList().clear();
	}

	// Later test classes reach their own servers.
	@After
	public void leaveTheStandIn() {
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	/**
	 * Counts every video added during the run, so each one's creation time is one second later
	 * than the one before and date order matches add order.
	 */
	private static long sAdded = 0;

	// Adds a video to the folder as the site screens do; each is added later than the one before.
	static void add(Folder f, String id, Constants.VIDEO_TYPE type, String title, int seconds) {
		Video v = new Video();
		v.setVideoID(id);
		v.setType(type);
		v.setTitle(title);
		v.setDuration(seconds);
		// The third video added in the run gets 3 * 1000 ms after the epoch; the counter never
		// resets between tests, but the order within a test still holds.
		v.setCreatedAt(new Date(++sAdded * 1000));
		Utils.addVideoToFolder(null, v, f.getID());
	}

	// Opens the folder as the dashboard does, once its list is attached.
	static ActivityController<FolderDetailWoodActivity> open(Folder f) {
		// Uses the same extra names the dashboard puts on its intent.
		Intent intent = new Intent().putExtra("Folder_ID", f.getID()).putExtra("Folder_Name", f.getTitle());
		ActivityController<FolderDetailWoodActivity> c = Robolectric
				.buildActivity(FolderDetailWoodActivity.class, intent).setup();
		// Runs the main-looper tasks queued for the next 100 ms after setup, which is when the
		// list is attached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return c;
	}

	static ListView list(FolderDetailWoodActivity a) {
		return (ListView) a.findViewById(R.id.lv_content);
	}

	// The row of the i-th video (the search box is the list's header).
	static View row(FolderDetailWoodActivity a, int i) {
		// Passing no view to reuse builds a fresh row, so the row shows the adapter's state at the
		// moment of the call.
		return list(a).getAdapter().getView(i + 1, null, list(a));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static List<String> titles(FolderDetailWoodActivity a) {
		List<String> titles = new ArrayList<String>();
		// Subtracts the header and the footer: three videos give a count of 5 and 3 rows.
		int rows = list(a).getAdapter().getCount() - 2;
		for (int i = 0; i < rows; i++)
			if (row(a, i).findViewById(R.id.rl_block_item).getVisibility() == View.VISIBLE)
				titles.add(text(row(a, i), R.id.tv_video_name));
		return titles;
	}

	static String footer(FolderDetailWoodActivity a) {
		ListView lv = list(a);
		// The footer is the adapter's last view, and its second child holds the count or no-item
		// text.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		return ((TextView) ((ViewGroup) footer).getChildAt(1)).getText().toString();
	}

	// Taps an entry of the popup last shown (the sort, add or task popup).
	static void tapPopup(int id) {
		// The shadow application keeps the popup window shown most recently, so this must run
		// right after the tap that opens the popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
				.performClick();
	}

	static void enterEditModeAndCheck(FolderDetailWoodActivity a, int... videos) {
		// btn_done enters edit mode first, and then each listed row's remove box is checked.
		a.findViewById(R.id.btn_done).performClick();
		for (int i : videos)
			row(a, i).findViewById(R.id.imv_remove).performClick();
	}

	static String dialogMessage() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message);
	}

	static String dialogTitle() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title);
	}

	@Test
	public void showsTheVideosAndAnEmptyFolderDisablesItsButtons() throws Exception {
		// Without a Folder_ID extra the activity finishes straight away.
		assertTrue(Robolectric.buildActivity(FolderDetailWoodActivity.class, new Intent()).setup().get().isFinishing());
		Folder empty = DashboardActivityTest.folder("Empty", "");
		FolderDetailWoodActivity a = open(empty).get();
		assertEquals(a.getString(R.string.no_item), footer(a));
		assertEquals(0, titles(a).size());
		// An empty folder disables play, cache downloads, sort and edit.
		for (int id : new int[] { R.id.imv_play, R.id.imv_downloads, R.id.imv_sort, R.id.btn_done })
			assertFalse(a.findViewById(id).isEnabled());

		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Paper Boats", 125);
		add(f, "gT7x2LqP9aE", Constants.VIDEO_TYPE.YOUTUBE, "Guitar lesson", 3700);
		// A file named after the video ID marks the Vimeo video as cached; the YouTube video has
		// none and shows "---".
		new File(Utils.getVideoDir(), "61234501.mp4").createNewFile();
		a = open(f).get();
		assertEquals("Clips", text(a.getWindow().getDecorView(), R.id.tv_header_title));
		assertEquals("2 " + a.getString(R.string.items), footer(a));
		View vimeo = row(a, 0), youtube = row(a, 1);
		assertEquals("Paper Boats", text(vimeo, R.id.tv_video_name));
		// 125 s shows as "02:05", and 3700 s as "61:40", because minutes are not carried into
		// hours.
		assertEquals("02:05", text(vimeo, R.id.tv_duration));
		assertEquals(a.getString(R.string.cached), text(vimeo, R.id.tv_cach_status));
		assertEquals("61:40", text(youtube, R.id.tv_duration));
		assertEquals("---", text(youtube, R.id.tv_cach_status));
		assertTrue(a.findViewById(R.id.imv_play).isEnabled());
	}

	@Test
	public void searchKeepsTheVideosWhoseTitleHoldsTheTextAndClearingBringsAllBack() {
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Paper Boats", 312);
		add(f, "61234502", Constants.VIDEO_TYPE.VIMEO, "Stop motion coffee morning", 95);
		add(f, "61234506", Constants.VIDEO_TYPE.VIMEO, "Faroe Islands from above", 245);
		FolderDetailWoodActivity a = open(f).get();
		View header = list(a).getAdapter().getView(0, null, list(a));
		EditText search = (EditText) header.findViewById(R.id.tv_search);
		// "boat" matches "Paper Boats" whatever the case of the letters.
		search.setText("boat");
		assertEquals(Arrays.asList("Paper Boats"), titles(a));
		assertEquals("1 " + a.getString(R.string.items), footer(a));
		// With nothing matching, the footer shows no_item, but the search box stays enabled,
		// unlike the buttons of an empty folder.
		search.setText("zzz");
		assertEquals(a.getString(R.string.no_item), footer(a));
		assertTrue(search.isEnabled());

		// The clear button empties the search, brings all three videos back and then hides itself.
		header.findViewById(R.id.imv_clear).performClick();
		assertEquals(3, titles(a).size());
		assertEquals(View.GONE, header.findViewById(R.id.imv_clear).getVisibility());
	}

	@Test
	public void sortsByDateTitleOrDurationAndKeepsTheOrderForTheNextVisit() {
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Cats", 312);
		add(f, "61234502", Constants.VIDEO_TYPE.VIMEO, "Boats", 95);
		add(f, "61234506", Constants.VIDEO_TYPE.VIMEO, "Alps", 245);
		FolderDetailWoodActivity a = open(f).get();
		a.findViewById(R.id.imv_sort).performClick();
		// In the sort popup the Vimeo entry sorts by title: Alps, Boats, Cats.
		tapPopup(R.id.btn_add_vimeo);
		assertEquals(Arrays.asList("Alps", "Boats", "Cats"), titles(a));
		a.findViewById(R.id.imv_sort).performClick();
		// The Dailymotion entry sorts by duration, ascending: Boats 95 s, Alps 245 s, Cats 312 s;
		// the choice is saved to Config.
		tapPopup(R.id.btn_add_dailymotion);
		assertEquals(Arrays.asList("Boats", "Alps", "Cats"), titles(a));
		assertEquals(Constants.ORDER_TYPE.DURATION, App.getInstance().getConfig().getVideoOrderType());

		// A fresh screen reads the saved order back from Config.
		a = open(f).get();
		assertEquals(Arrays.asList("Boats", "Alps", "Cats"), titles(a));
		a.findViewById(R.id.imv_sort).performClick();
		// The YouTube entry orders the videos as they were added, oldest first: Cats, Boats, then
		// Alps.
		tapPopup(R.id.btn_add_youtube);
		assertEquals(Arrays.asList("Cats", "Boats", "Alps"), titles(a));
	}

	@Test
	public void theAddPopupOpensTheSitesForThisFolderAndAnAddedVideoIsListedOnReturn() {
		Folder f = DashboardActivityTest.folder("Clips", "");
		ActivityController<FolderDetailWoodActivity> c = open(f);
		FolderDetailWoodActivity a = c.get();
		int[] entries = { R.id.btn_add_youtube, R.id.btn_add_vimeo, R.id.btn_add_dailymotion };
		Class<?>[] screens = { YouTubeActivity.class, VimeoActivity.class, DailymotionActivity.class };
		// Each add-popup entry starts its site's screen with this folder's ID.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.imv_add).performClick();
			tapPopup(entries[i]);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(f.getID(), started.getIntExtra("Folder_ID", -1));
		}

		// A video added while the screen is paused is listed after resume, so the list is reloaded
		// on resume.
		c.pause();
		add(f, "x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION, "Paris skatepark session", 184);
		c.resume();
		assertEquals(Arrays.asList("Paris skatepark session"), titles(a));
	}

	@Test
	public void removesTheCheckedVideosAfterConfirmingAndKeepsTheCover() throws Exception {
		Folder f = DashboardActivityTest.folder("Clips", "");
		// The cover is a file named after the folder ID in the thumbnail directory.
		File cover = new File(Utils.getThumbDir(), f.getID() + "_cover.png");
		// Writes a three-byte thumbnail for the first video before it is added; the cover is
		// checked by its length afterwards.
		Files.write(new File(Utils.getThumbDir(), "61234501.png").toPath(), new byte[] { 1, 2, 3 });
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Cats", 312);
		add(f, "61234502", Constants.VIDEO_TYPE.VIMEO, "Alps", 95);
		add(f, "61234506", Constants.VIDEO_TYPE.VIMEO, "Boats", 245);
		// With title order the rows are Alps, Boats, Cats, so row 1 is Boats.
		App.getInstance().getConfig().setVideoOrderType(Constants.ORDER_TYPE.VIDEO_TITLE);
		FolderDetailWoodActivity a = open(f).get();
		a.findViewById(R.id.btn_done).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_edit_mode).getVisibility());
		// Confirm stays disabled until at least one video is checked.
		assertFalse(a.findViewById(R.id.imv_remove_confirm).isEnabled());
		row(a, 1).findViewById(R.id.imv_remove).performClick();
		assertTrue(a.findViewById(R.id.imv_remove_confirm).isEnabled());

		// The flag is reset first, so the assertion below shows that the removal set it.
		Constants.NEED_REFRESH_DASHBOARD = false;
		a.findViewById(R.id.imv_remove_confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals(Arrays.asList("Alps", "Cats"), titles(a));
		assertEquals(2, DB.getInstance().getAFolderByFolderID(f.getID()).getCount());
		assertTrue(Constants.NEED_REFRESH_DASHBOARD);
		// Boats was second: the cover (Cats' thumbnail, Alps has none) stays.
		assertEquals(3, cover.length());
		// Back leaves edit mode and returns the screen to normal mode.
		a.findViewById(R.id.btn_back).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_normal_mode).getVisibility());
		// A freshly started dashboard shows the new count for the folder.
		assertEquals("2", DashboardActivityTest.text(DashboardActivityTest.shelfItems(DashboardActivityTest.start()).get(0),
				R.id.tv_folder_count));
	}

	@Test
	public void movesOrCopiesTheCheckedVideosToAnotherFolder() {
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Cats", 312);
		add(f, "61234502", Constants.VIDEO_TYPE.VIMEO, "Alps", 95);
		FolderDetailWoodActivity a = open(f).get();
		enterEditModeAndCheck(a, 0);
		a.findViewById(R.id.imv_task).performClick();
		// In the task popup the YouTube entry moves the checked videos; with no other folder it
		// shows the create_more_playlist toast instead.
		tapPopup(R.id.btn_add_youtube);
		assertEquals(a.getString(R.string.create_more_playlist), ShadowToast.getTextOfLatestToast());

		Folder other = DashboardActivityTest.folder("Other", ""), spare = DashboardActivityTest.folder("Spare", "");
		a = open(f).get();
		enterEditModeAndCheck(a, 0);
		a.findViewById(R.id.imv_task).performClick();
		// The Vimeo entry copies: Cats goes to Spare and also stays in Clips.
		tapPopup(R.id.btn_add_vimeo);
		pickFolder("Spare");
		a = open(f).get();
		enterEditModeAndCheck(a, 0);
		a.findViewById(R.id.imv_task).performClick();
		// Moving Cats to Other takes it out of this folder and leaves only Alps.
		tapPopup(R.id.btn_add_youtube);
		pickFolder("Other");
		assertEquals(Arrays.asList("Alps"), titles(a));
		row(a, 0).findViewById(R.id.imv_remove).performClick();
		a.findViewById(R.id.imv_task).performClick();
		// Copying Alps to Other leaves it listed here too.
		tapPopup(R.id.btn_add_vimeo);
		pickFolder("Other");
		assertEquals(Arrays.asList("Alps"), titles(a));
		// Other holds the moved video first and then the copied one.
		List<Video> moved = DB.getInstance().getVideoListByFolderID(other.getID());
		assertEquals("Cats", moved.get(0).getTitle());
		assertEquals("Alps", moved.get(1).getTitle());
		assertEquals(1, DB.getInstance().getAFolderByFolderID(f.getID()).getCount());
		assertEquals(2, DB.getInstance().getAFolderByFolderID(other.getID()).getCount());
		// Moving from this folder leaves the copy in the third one.
		assertEquals("Cats", DB.getInstance().getVideoListByFolderID(spare.getID()).get(0).getTitle());
		assertEquals(1, DB.getInstance().getAFolderByFolderID(spare.getID()).getCount());
	}

	// Picks the folder of that name in the folder chooser.
	static void pickFolder(String name) {
		// The folder chooser is the latest dialog; its rows are matched on tv_text, and the
		// matching row is tapped.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_text);
			if (name.equals(((TextView) row).getText().toString())) {
				row.performClick();
				return;
			}
		}
		// The test fails here, naming the folder, when the chooser doesn't list it.
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void cachesTheFoldersVimeoAndDailymotionVideosButNeverYouTube() throws Exception {
		TestUtil.sites();
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Paper Boats", 312);
		add(f, "gT7x2LqP9aE", Constants.VIDEO_TYPE.YOUTUBE, "Guitar lesson", 754);
		add(f, "x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION, "Paris skatepark session", 184);
		ActivityController<FolderDetailWoodActivity> c = open(f);
		FolderDetailWoodActivity a = c.get();
		// The downloads button asks for confirmation first, with the download_caches_title title.
		a.findViewById(R.id.imv_downloads).performClick();
		assertEquals(a.getString(R.string.download_caches_title), dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		List<VideoConnection> queued = DownloadManager.getInstance().getConnectionList();
		// Only the Vimeo and Dailymotion videos are queued, in folder order; the YouTube one is
		// skipped.
		assertEquals(2, queued.size());
		assertEquals("61234501", queued.get(0).getData().getVideoID());
		assertEquals("x2k9f3a", queued.get(1).getData().getVideoID());
		// The test waits for both downloads to finish; pausing and resuming then reloads the rows,
		// which now show cached.
		TestUtil.waitFor(() -> queued.get(0).getData().isFinished() && queued.get(1).getData().isFinished());
		c.pause().resume();
		assertEquals(a.getString(R.string.cached), text(row(a, 0), R.id.tv_cach_status));
		assertEquals(a.getString(R.string.cached), text(row(a, 2), R.id.tv_cach_status));

		enterEditModeAndCheck(a, 0, 2);
		a.findViewById(R.id.imv_task).performClick();
		// In the task popup the Dailymotion entry downloads the checked videos; since both are
		// already cached, it shows the all_cach_download message.
		tapPopup(R.id.btn_add_dailymotion);
		assertEquals(a.getString(R.string.all_cach_download), dialogMessage());
	}

	@Test
	public void theSixthDownloadWithoutProOpensThePurchase() {
		TestUtil.sites();
		// With four downloads already counted, the first checked video is queued as the fifth, and
		// the second one opens the purchase dialog instead of being queued.
		for (int i = 0; i < 4; i++)
			App.getInstance().getConfig().increaseDownloadCount();
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Paper Boats", 312);
		add(f, "x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION, "Paris skatepark session", 184);
		FolderDetailWoodActivity a = open(f).get();
		enterEditModeAndCheck(a, 0, 1);
		a.findViewById(R.id.imv_task).performClick();
		tapPopup(R.id.btn_add_dailymotion);
		List<VideoConnection> queued = DownloadManager.getInstance().getConnectionList();
		assertEquals(1, queued.size());
		assertEquals(a.getString(R.string.purchase_title), dialogTitle());
		// The test ends only once the queued download has finished.
		TestUtil.waitFor(() -> queued.get(0).getData().isFinished());
	}

	@Test
	public void aRowOpensItsDetailsOrPlaysAndThePlayButtonPlaysTheFirstVideo() {
		Folder f = DashboardActivityTest.folder("Clips", "");
		add(f, "61234501", Constants.VIDEO_TYPE.VIMEO, "Paper Boats", 312);
		add(f, "x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION, "Paris skatepark session", 184);
		FolderDetailWoodActivity a = open(f).get();
		// The details button starts VideoDetailActivity with the video's ID, title, type ordinal
		// and folder ID.
		row(a, 1).findViewById(R.id.imv_details).performClick();
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("x2k9f3a", details.getStringExtra("Video_ID"));
		assertEquals("Paris skatepark session", details.getStringExtra("Video_Title"));
		assertEquals(Constants.VIDEO_TYPE.DAILYMOTION.ordinal(), details.getIntExtra("Video_Type", -1));
		assertEquals(f.getID(), details.getIntExtra("Folder_ID", -1));

		// Tapping the row plays that video, even a Dailymotion one, in YouTubePlayerActivity; the
		// play button then plays the first listed video.
		row(a, 1).findViewById(R.id.rl_item_video).performClick();
		assertPlays(a, "x2k9f3a", f);
		a.findViewById(R.id.imv_play).performClick();
		assertPlays(a, "61234501", f);
	}

	/**
	 * Each call consumes the next started intent, so it must follow the tap that it checks.
	 */
	static void assertPlays(FolderDetailWoodActivity a, String videoId, Folder f) {
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(YouTubePlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(videoId, play.getStringExtra("Video_ID"));
		assertEquals(f.getID(), play.getIntExtra("Folder_ID", -1));
	}
}
