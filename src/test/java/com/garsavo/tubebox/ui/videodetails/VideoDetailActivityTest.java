/*
 * Exercises VideoDetailActivity for each site. find() runs a real service search via
 * TestUtil.sites() and keeps the first result. open() and start() render that video as a
 * ListViewAdapterVideo row, click it, and build the screen from the intent the row starts, so the
 * extras match the list's. Tests then read the detail, related and comment tabs, drive play
 * through the VideoView's shadow, and check what the DB keeps. The default time zone is UTC before
 * each test so upload dates format the same everywhere, and the server property is cleared
 * afterwards.
 */
package com.garsavo.tubebox.ui.videodetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavo.tubebox.Constants.VIDEO_TYPE;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.ListViewAdapterVideo;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The video details screen, opened from a video list's row, against the sites' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {
	/**
	 * Tests index this by s, so the expected arrays follow the enum's declaration order: YOUTUBE,
	 * VIMEO, DAILYMOTION.
	 */
	static final VIDEO_TYPE[] SITES = VIDEO_TYPE.values();

	// Later tests' requests go where their code says.
	// The upload dates below are the stand-in's UTC dates.
	@Before
	public void utc() {
		// Without UTC, dates such as "Uploaded Jan 15, 2013" could shift a day with the machine's
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void leaveTheStandIn() {
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	// The site's first search result for the words.
	static Video find(VIDEO_TYPE site, String words) {
		final List<Video> found = new ArrayList<Video>();
		FeedCallback cb = new FeedCallback() {
			@Override
			public void onSuccess(List<Video> list) {
				// Only the first result is kept; an empty result list would make get(0) throw.
				found.add(list.get(0));
			}
		};
		// Each find points requests at the sites again, which later play and tab loads in the same
		// test also use.
		TestUtil.sites();
		if (site == VIDEO_TYPE.YOUTUBE)
			new YouTubeService().search(words, 26, 1, cb);
		else if (site == VIDEO_TYPE.VIMEO)
			new VimeoService().search(words, 25, 1, cb);
		else
			new DailymotionService().search(words, 25, 1, cb);
		// The search answers asynchronously, so the test polls until the callback has added the
		// video.
		TestUtil.waitFor(() -> !found.isEmpty());
		return found.get(0);
	}

	// Taps the video's row in a list of videos for the folder and opens the screen the row starts.
	static VideoDetailActivity open(Video video, int folderId) {
		return start(video, folderId).get();
	}

	static ActivityController<VideoDetailActivity> start(Video video, int folderId) {
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// The ListView only serves as the parent for getView.
		ListView lv = new ListView(list);
		// Clicking rl_item_video is what starts the detail screen; the intent it queues is
		// captured next.
		new ListViewAdapterVideo(list, Collections.singletonList(video), folderId).getView(0, null, lv)
				.findViewById(R.id.rl_item_video).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<VideoDetailActivity> screen = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
		// Runs delayed tasks so the screen's views are filled before tests read them.
		idle();
		return screen;
	}

	// Runs the tasks the screen posts with a delay.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// The rows' texts of the tab's list, once its page has come.
	static List<String> rows(Activity activity, int textId, final int count) {
		final ListView lv = (ListView) activity.findViewById(R.id.lv_feeds);
		TestUtil.waitFor(() -> lv.getAdapter() != null
				&& lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == count);
		ListAdapter adapter = lv.getAdapter();
		List<String> texts = new ArrayList<String>();
		// Reads only the rows between the headers and the footers.
		for (int i = lv.getHeaderViewsCount(); i < adapter.getCount() - lv.getFooterViewsCount(); i++)
			texts.add(text(adapter.getView(i, null, lv), textId));
		return texts;
	}

	static List<String> numbered(String format, int from, int to) {
		List<String> l = new ArrayList<String>();
		for (int n = from; n <= to; n++)
			l.add(String.format(format, n));
		// Sorted because the tests sort the shown titles too; this is string order, so "episode
		// 10" comes before "episode 2".
		Collections.sort(l);
		return l;
	}

	@Test
	public void showsTheVideosInformation() throws Exception {
		// Each row holds the search words, then the texts expected in the ids below in order, then
		// the description's opening at index 9.
		String[][] expected = {
				{ "travis picking", "Fingerstyle guitar lesson: Travis picking for beginners", "Fretwork Guitar", "Uploaded Jan 15, 2013",
						"184,230", "3,120 likes", "41 dislikes", "---", "---", "A slow, step by step" },
				{ "paper boats", "Paper Boats: a hand-drawn animated short", "K. Park Animation", "Uploaded Feb 01, 2013",
						"154,300", "2,890 likes", "3 comments", "Cached", Utils.getSizeString(4096), "Two children race" },
				{ "fridge", "Funny cat compilation", "Zoe Fun", "Uploaded Mar 27, 2013", "1,203,400", "Rating: 4.8", "4 comments",
						"Not cached", "N/A", "Cats falling off sofas" } };
		// A 4096-byte file for video 61234501 makes the second site's screen show "Cached" and
		// getSizeString(4096).
		FileOutputStream out = new FileOutputStream(new File(Utils.getVideoDir(), "61234501.mp4"));
		out.write(new byte[4096]);
		out.close();
		for (int s = 0; s < 3; s++) {
			Video video = find(SITES[s], expected[s][0]);
			View info = open(video, -1).findViewById(R.id.sv_main);
			int[] ids = { R.id.tv_title, R.id.tv_uploader, R.id.tv_uploaded, R.id.tv_view_number, R.id.tv_like_number,
					R.id.tv_dislike_number, R.id.tv_cached_status, R.id.tv_file_size };
			for (int i = 0; i < ids.length; i++)
				assertEquals(expected[s][i + 1], text(info, ids[i]));
			assertTrue(text(info, R.id.et_description).startsWith(expected[s][9]));
		}
	}

	// Taps play; the URI the player was given, or null when the screen told the user it cannot play.
	static String play(VideoDetailActivity activity) {
		final VideoView player = (VideoView) activity.findViewById(R.id.video_view);
		activity.findViewById(R.id.imv_play).performClick();
		// Returns as soon as the player has a URI or any toast has appeared; on failure the URI is
		// still null.
		TestUtil.waitFor(() -> shadowOf(player).getVideoURIString() != null || ShadowToast.getLatestToast() != null);
		return shadowOf(player).getVideoURIString();
	}

	@Test
	public void playsInlineWithTheLinkItFinds() {
		String[][] cases = { { "travis picking", "/r1.googlevideo.com/videoplayback?id=gT7x2LqP9aE&itag=" },
				{ "paper boats", "/pdl.vimeocdn.com/61234501_" }, { "fridge", "/proxy-23.dailymotion.com/video/x2k9f3j_" } };
		for (int s = 0; s < 3; s++) {
			Video video = find(SITES[s], cases[s][0]);
			String link = play(open(video, -1));
			// Links are prefixed with the base URL of the server that TestUtil.sites() returns.
			assertTrue(link.startsWith(TestUtil.sites().getBaseUrl() + cases[s][1]));
			// The link is kept for the next play.
			assertEquals(link, DB.getInstance().getVideoLink(video.getVideoID()));
		}
	}

	@Test
	public void playTakesTheDownloadedFileThenTheKeptLinkElseShowsTheError() throws Exception {
		Video dm = find(VIDEO_TYPE.DAILYMOTION, "fridge"), vm = find(VIDEO_TYPE.VIMEO, "paper boats");
		File file = new File(Utils.getVideoDir(), dm.getVideoID() + ".mp4");
		file.createNewFile();
		DB.getInstance().updateVideoLink(dm.getVideoID(), "http://kept.example/dm.mp4");
		// This video has both a file and a stored link, and the file path wins.
		assertEquals(file.getAbsolutePath(), play(open(dm, -1)));

		DB.getInstance().updateVideoLink(vm.getVideoID(), "http://kept.example/vm.mp4");
		VideoDetailActivity activity = open(vm, -1);
		assertEquals("http://kept.example/vm.mp4", play(activity));
		// A link the player cannot play is dropped, so the next play looks it up again.
		VideoView player = (VideoView) activity.findViewById(R.id.video_view);
		// The error listener shows the toast and removes the stored link.
		shadowOf(player).getOnErrorListener().onError(null, 1, 0);
		assertEquals("This video cannot be played.", ShadowToast.getTextOfLatestToast());
		assertNull(DB.getInstance().getVideoLink(vm.getVideoID()));

		// Clearing toasts keeps play's wait from ending at once on the earlier toast.
		ShadowToast.reset();
		Video gone = find(VIDEO_TYPE.YOUTUBE, "travis picking");
		// An id for which the sites give no link, so play shows the toast and nothing is stored.
		gone.setVideoID("gone0000000");
		assertNull(play(open(gone, -1)));
		assertEquals("This video cannot be played.", ShadowToast.getTextOfLatestToast());
		assertNull(DB.getInstance().getVideoLink("gone0000000"));
	}

	// After a failed play, play looks the link up again.
	@Test
	public void playAfterAFailedPlayLooksTheLinkUpAgain() {
		VideoDetailActivity activity = open(find(VIDEO_TYPE.VIMEO, "paper boats"), -1);
		// With the sites stopped the lookup fails, so play returns null.
		TestUtil.stopSites();
		assertNull(play(activity));
		// Without this reset the next play's wait would end on the old toast.
		ShadowToast.reset();
		String link = TestUtil.sites().getBaseUrl() + "/pdl.vimeocdn.com/61234501_";
		// The second play must make a new lookup instead of reusing the failure.
		assertTrue(play(activity).startsWith(link));
	}

	/**
	 * Scans every live thread's stack for a frame of a nested or anonymous class of
	 * VideoInformationView, that is a class name with "$", which marks the progress thread.
	 */
	static boolean progressThreadRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(VideoInformationView.class.getName() + "$"))
					return true;
		return false;
	}

	@Test
	public void closingTheScreenEndsTheProgressThread() {
		ActivityController<VideoDetailActivity> screen = start(find(VIDEO_TYPE.VIMEO, "paper boats"), -1);
		play(screen.get());
		// Calling the prepared listener by hand is what starts the progress thread.
		shadowOf((VideoView) screen.get().findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(null);
		TestUtil.waitFor(() -> progressThreadRuns());
		screen.pause().stop().destroy();
		// Destroying the screen must make that frame disappear from all threads.
		TestUtil.waitFor(() -> !progressThreadRuns());
	}

	@Test
	public void listsRelatedVideosWithLoadMore() {
		String[] words = { "vlog", "reels", "clips" };
		// Expected sorted titles, 26 for each site: the first page of 25 plus one more row from
		// load more.
		List<List<String>> expected = Arrays.asList(numbered("Day vlog, episode %d", 2, 27), numbered("Day reel %d", 1, 26),
				numbered("Day clip %d", 2, 27));
		for (int s = 0; s < 3; s++) {
			VideoDetailActivity activity = open(find(SITES[s], words[s]), -1);
			activity.findViewById(R.id.imv_tab_related).performClick();
			idle();
			rows(activity, R.id.tv_video_name, 25);
			activity.findViewById(R.id.rl_load_more).performClick();
			List<String> titles = rows(activity, R.id.tv_video_name, 26);
			Collections.sort(titles);
			assertEquals(expected.get(s), titles);
			// After the last page the load-more row is gone from the view tree.
			assertNull(activity.findViewById(R.id.rl_load_more));
		}
	}

	@Test
	public void listsCommentsWithLoadMore() {
		String[] words = { "vlog", "reels", "clips" }, names = { "episode", "reel", "clip" };
		for (int s = 0; s < 3; s++) {
			VideoDetailActivity activity = open(find(SITES[s], words[s]), -1);
			activity.findViewById(R.id.imv_tab_comment).performClick();
			idle();
			rows(activity, R.id.tv_comment, 25);
			if (SITES[s] == VIDEO_TYPE.YOUTUBE) {
				// The author's avatar comes from the stand-in, whose photos are 88 wide.
				ListView lv = (ListView) activity.findViewById(R.id.lv_feeds);
				// Checks the first data row's avatar, waiting until a bitmap 88 pixels wide has
				// loaded.
				ImageView avatar = (ImageView) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.imv_image);
				TestUtil.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 88);
			}
			activity.findViewById(R.id.rl_load_more).performClick();
			List<String> comments = rows(activity, R.id.tv_comment, 26);
			Collections.sort(comments);
			// Comments read "Comment <n> on <name> one." for n from 1 to 26.
			assertEquals(numbered("Comment %d on " + names[s] + " one.", 1, 26), comments);
			assertNull(activity.findViewById(R.id.rl_load_more));
		}
	}

	// A failed load-more is tried again with the same page, on either tab.
	@Test
	public void loadMoreAfterAFailedOneShowsThePageThatFailed() {
		int[][] tabs = { { R.id.imv_tab_related, R.id.tv_video_name }, { R.id.imv_tab_comment, R.id.tv_comment } };
		for (int[] tab : tabs) {
			VideoDetailActivity activity = open(find(VIDEO_TYPE.YOUTUBE, "vlog"), -1);
			activity.findViewById(tab[0]).performClick();
			idle();
			rows(activity, tab[1], 25);
			// With the sites stopped the load more fails and tv_load_more shows again; restarted,
			// a second tap must bring exactly 26 rows, so the failed page is not skipped.
			TestUtil.stopSites();
			activity.findViewById(R.id.rl_load_more).performClick();
			TestUtil.waitFor(() -> activity.findViewById(R.id.tv_load_more).getVisibility() == View.VISIBLE);
			TestUtil.sites();
			activity.findViewById(R.id.rl_load_more).performClick();
			rows(activity, tab[1], 26);
		}
	}

	// Leaving a tab and coming back while its first page is on its way asks for it once.
	@Test
	public void comingBackToATabBeforeItsFirstPageShowsThePageOnce() throws Exception {
		int[][] tabs = { { R.id.imv_tab_related, R.id.tv_video_name }, { R.id.imv_tab_comment, R.id.tv_comment } };
		for (int[] tab : tabs) {
			VideoDetailActivity activity = open(find(VIDEO_TYPE.YOUTUBE, "vlog"), -1);
			activity.findViewById(tab[0]).performClick();
			// Leaves the tab and comes back before its first page has arrived.
			activity.findViewById(R.id.imv_tab_detail).performClick();
			activity.findViewById(tab[0]).performClick();
			idle();
			// Both answers would have come by now.
			Thread.sleep(1000);
			rows(activity, tab[1], 25);
		}
	}

	static List<String> videoIds(Folder folder) {
		List<String> ids = new ArrayList<String>();
		for (Video v : DB.getInstance().getVideoListByFolderID(folder.getID()))
			ids.add(v.getVideoID() + " " + v.getType());
		return ids;
	}

	@Test
	public void addsTheVideoToItsFolderOrTheChosenOne() {
		Video[] videos = { find(VIDEO_TYPE.YOUTUBE, "travis picking"), find(VIDEO_TYPE.VIMEO, "paper boats"), find(VIDEO_TYPE.DAILYMOTION, "fridge") };
		// With no folder yet, adding only shows a toast.
		open(videos[0], -1).findViewById(R.id.btn_right).performClick();
		assertEquals("Create a folder first.", ShadowToast.getTextOfLatestToast());

		Folder songs = TestUtil.folder("Songs"), trips = TestUtil.folder("Trips");
		List<String> expected = new ArrayList<String>();
		for (Video video : videos) {
			// Opened with Songs' id, add saves straight to that folder and then removes its click
			// listener.
			View add = open(video, songs.getID()).findViewById(R.id.btn_right);
			add.performClick();
			assertFalse(add.hasOnClickListeners());
			expected.add(video.getVideoID() + " " + video.getType());
		}
		assertEquals(expected, videoIds(songs));
		// A saved video offers no adding any more.
		assertFalse(open(videos[1], -1).findViewById(R.id.btn_right).hasOnClickListeners());

		Video other = find(VIDEO_TYPE.VIMEO, "ferryman");
		// An unsaved video opened without a folder shows a folder chooser; its row 1 holds Trips,
		// and tapping it saves the video there.
		open(other, -1).findViewById(R.id.btn_right).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView names = (ListView) chooser.findViewById(R.id.lv_content);
		assertEquals("Trips", text(names.getAdapter().getView(1, null, names), R.id.tv_text));
		names.getAdapter().getView(1, null, names).findViewById(R.id.tv_text).performClick();
		assertEquals(Arrays.asList(other.getVideoID() + " VIMEO"), videoIds(trips));
	}
}
