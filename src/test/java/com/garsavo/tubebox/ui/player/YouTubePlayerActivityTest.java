/*
 * Drives YouTubePlayerActivity under Robolectric the way the folder screen starts it: a
 * BaseActivity calls displayVideo, and the intent it queues is used to build the player. Helpers
 * put videos and folders in the shared DB and can store a link for each video, so those tests play
 * without any lookup. Assertions read the VideoView's shadow for the URI it was given, along with
 * TextViews, drawable resource ids, toasts, dialogs and started intents. Tests that need links
 * looked up call TestUtil.sites() first, and the @After hook clears the server property
 * afterwards. Loop and shuffle modes live in the app's shared Config, so a change made by a tap is
 * visible through Config right away.
 */
package com.garsavo.tubebox.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.ui.dailymotion.DailymotionActivity;
import com.garsavo.tubebox.ui.dailymotion.DailymotionFeedContentActivity;
import com.garsavo.tubebox.ui.videodetails.VideoDetailActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoFeedContentActivity;
import com.garsavo.tubebox.ui.youtube.YTFeedContentActivity;
import com.garsavo.tubebox.ui.youtube.YouTubeActivity;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Date;

/**
 * The player run as a user would: the link or file that reaches the VideoView, the controls, and
 * the end of a video or an error driven through the VideoView's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {
	/**
	 * Shorthand for the type most test videos use.
	 */
	static final Constants.VIDEO_TYPE YT = Constants.VIDEO_TYPE.YOUTUBE;

	// Later test classes reach their own servers directly.
	@After
	public void unsetTheServer() {
		// Clears the request server property a test may have set, so it does not outlive that
		// test.
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	/**
	 * Builds a Video that is not saved yet; its title "Title <id>" is what tests later compare
	 * with tv_video_name, e.g. "Title c3" for id c3.
	 */
	static Video video(String id, Constants.VIDEO_TYPE type) {
		Video v = new Video();
		v.setVideoID(id);
		v.setTitle("Title " + id);
		v.setType(type);
		v.setCreatedAt(new Date());
		return v;
	}

	// A folder of the videos, in order.
	static int folder(Video... videos) {
		Folder f = TestUtil.folder("Mix");
		for (Video v : videos)
			Utils.addVideoToFolder(null, v, f.getID());
		return f.getID();
	}

	// A folder of YouTube videos whose links are kept in the DB as http://kept.example/<id>.
	static int keptFolder(String... ids) {
		Video[] videos = new Video[ids.length];
		for (int i = 0; i < ids.length; i++) {
			videos[i] = video(ids[i], YT);
			// The link is stored by video id before the folder exists, so the player finds it
			// without any lookup; that is why these tests never call TestUtil.sites().
			DB.getInstance().updateVideoLink(ids[i], kept(ids[i]));
		}
		return folder(videos);
	}

	static String kept(String id) {
		// The link differs for every id, so an assertion on the VideoView's URI shows which video
		// is playing.
		return "http://kept.example/" + id;
	}

	// Starts the player with the intent the folder screen sends through BaseActivity.displayVideo.
	static ActivityController<YouTubePlayerActivity> play(String videoID, int folderID) {
		// A bare BaseActivity exists only to call displayVideo; setup() runs it through create,
		// start and resume first.
		BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
		caller.displayVideo(videoID, folderID);
		// Passing the captured intent means the player gets exactly the extras the real caller
		// sends.
		return Robolectric.buildActivity(YouTubePlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
	}

	static ShadowVideoView videoView(YouTubePlayerActivity a) {
		return shadowOf((VideoView) a.findViewById(R.id.video));
	}

	static String text(YouTubePlayerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int image(YouTubePlayerActivity a, int id) {
		// getCreatedFromResId gives the drawable's resource id, so icons can be compared with
		// R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void tap(YouTubePlayerActivity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void playsAYouTubeVideoFromItsWatchPageInTheQualitySettingAndKeepsTheLink() {
		TestUtil.sites();
		// The quality is set before the player starts, and the expected URI ends in itag=18, so
		// the setting reaches the watch-page request.
		App.getInstance().getConfig().setVideoQuality(18);
		YouTubePlayerActivity a = play("gT7x2LqP9aE", folder(video("gT7x2LqP9aE", YT))).get();
		final ShadowVideoView video = videoView(a);
		// The link arrives asynchronously, so the test polls until the VideoView has been given a
		// URI.
		TestUtil.waitFor(() -> video.getVideoURIString() != null);
		assertTrue(video.getVideoURIString().endsWith("/r1.googlevideo.com/videoplayback?id=gT7x2LqP9aE&itag=18"));
		// The looked-up link is stored in the DB under the video id for later plays.
		assertEquals(video.getVideoURIString(), DB.getInstance().getVideoLink("gT7x2LqP9aE"));
		assertEquals("Title gT7x2LqP9aE", text(a, R.id.tv_video_name));
		assertEquals(View.GONE, a.findViewById(R.id.loading_icon).getVisibility());
	}

	@Test
	public void playsVimeoAndDailymotionVideosThroughTheirTwoStepsInTheQualitySettings() {
		TestUtil.sites();
		Config config = App.getInstance().getConfig();
		config.setVMVideoQuality(1);
		config.setDMVideoQuality(1);
		// The folder holds one Vimeo and one Dailymotion video, and each one's link comes from its
		// own site's two requests.
		int f = folder(video("61234501", Constants.VIDEO_TYPE.VIMEO), video("x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION));
		YouTubePlayerActivity a = play("61234501", f).get();
		final ShadowVideoView video = videoView(a);
		TestUtil.waitFor(() -> video.getVideoURIString() != null);
		assertTrue(video.getVideoURIString().contains("/pdl.vimeocdn.com/61234501_sd.mp4?token="));
		assertEquals(video.getVideoURIString(), DB.getInstance().getVideoLink("61234501"));

		tap(a, R.id.imv_next);
		// The VideoView still holds the Vimeo URI at this point, so the wait is for a URI naming
		// the other site.
		TestUtil.waitFor(() -> video.getVideoURIString().contains("dailymotion"));
		assertTrue(video.getVideoURIString().contains("/proxy-23.dailymotion.com/video/x2k9f3a_hq.mp4?auth="));
		assertEquals(video.getVideoURIString(), DB.getInstance().getVideoLink("x2k9f3a"));
	}

	@Test
	public void aDownloadedFileComesBeforeTheKeptLink() throws Exception {
		int f = keptFolder("a1", "a2");
		File file = new File(Utils.getVideoDir(), "a1.mp4");
		// An empty <id>.mp4 in the video dir is enough for the player to take its absolute path
		// over the stored link; a2 has no file, so its stored link plays.
		file.createNewFile();
		YouTubePlayerActivity a = play("a1", f).get();
		assertEquals(file.getAbsolutePath(), videoView(a).getVideoURIString());
		tap(a, R.id.imv_next);
		assertEquals(kept("a2"), videoView(a).getVideoURIString());
	}

	@Test
	public void aVideoWithoutALinkShowsTheFailureOnceAndAPlayerErrorDropsTheKeptLink() {
		TestUtil.sites();
		DB.getInstance().updateVideoLink("b2", kept("b2"));
		// This video has no stored link and no file, so the player asks the sites and gets no
		// playable link back.
		YouTubePlayerActivity a = play("gone0000000", folder(video("gone0000000", YT), video("b2", YT))).get();
		TestUtil.waitFor(() -> ShadowToast.shownToastCount() > 0);
		// Exactly one toast confirms that the failure is reported once, with the title still shown
		// and nothing stored.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.cannot_play_video), ShadowToast.getTextOfLatestToast());
		assertEquals("Title gone0000000", text(a, R.id.tv_video_name));
		assertNull(videoView(a).getVideoURIString());
		assertNull(DB.getInstance().getVideoLink("gone0000000"));

		tap(a, R.id.imv_next);
		assertEquals(kept("b2"), videoView(a).getVideoURIString());
		// Calling the error listener by hand acts as a player failure: a second toast appears and
		// b2's stored link is removed, so its next play looks the link up again.
		videoView(a).getOnErrorListener().onError(null, 1, 0);
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(DB.getInstance().getVideoLink("b2"));
	}

	@Test
	public void nextPreviousAndTheGalleryPlayTheirVideoAndBackCloses() {
		// Starting at c2, the middle of c1, c2, c3.
		YouTubePlayerActivity a = play("c2", keptFolder("c1", "c2", "c3")).get();
		ShadowVideoView video = videoView(a);
		assertEquals(kept("c2"), video.getVideoURIString());
		tap(a, R.id.imv_next);
		assertEquals(kept("c3"), video.getVideoURIString());
		assertEquals("Title c3", text(a, R.id.tv_video_name));
		// Next from the last video wraps to the first: c3 then c1.
		tap(a, R.id.imv_next);
		assertEquals(kept("c1"), video.getVideoURIString());
		// Previous on the first video does not wrap; c1 stays.
		tap(a, R.id.imv_pre);
		assertEquals(kept("c1"), video.getVideoURIString());

		// Advances the main looper 800 ms so tasks posted with a delay run before the gallery is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		// A click on position 1 plays c2, shows its title and selects it in the gallery.
		gallery.performItemClick(null, 1, 1);
		assertEquals(kept("c2"), video.getVideoURIString());
		assertEquals("Title c2", text(a, R.id.tv_video_name));
		assertEquals(1, gallery.getSelectedItemPosition());

		tap(a, R.id.imv_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theLoopModeIsKeptAndDecidesWhatFollowsTheEndOfAVideo() {
		Config config = App.getInstance().getConfig();
		YouTubePlayerActivity a = play("e2", keptFolder("e1", "e2")).get();
		ShadowVideoView video = videoView(a);
		// In the mode the test starts with, finishing the last video e2 keeps e2 loaded, stops
		// playback and shows the play icon.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(kept("e2"), video.getVideoURIString());
		assertFalse(((VideoView) a.findViewById(R.id.video)).isPlaying());
		assertEquals(R.drawable.btn_control_play, image(a, R.id.imv_play));

		tap(a, R.id.btn_loop);
		assertEquals(Constants.LOOP_MODE.LOOP_ONE, config.getLoopMode());
		assertEquals(R.drawable.audio_repeat_track, image(a, R.id.btn_loop));
		// In LOOP_ONE mode the same video starts again and keeps playing.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(kept("e2"), video.getVideoURIString());
		assertTrue(((VideoView) a.findViewById(R.id.video)).isPlaying());

		tap(a, R.id.btn_loop);
		assertEquals(Constants.LOOP_MODE.LOOP_ALL, config.getLoopMode());
		// In LOOP_ALL mode the end of the last video wraps to the first, e2 then e1.
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(kept("e1"), video.getVideoURIString());

		// A second player, built while Config holds LOOP_ALL, shows the repeat-all icon, so the
		// icon is read from Config when the player starts.
		assertEquals(R.drawable.audio_repeat_all, image(play("e1", keptFolder("e3")).get(), R.id.btn_loop));
		tap(a, R.id.btn_loop);
		// A third tap brings the cycle back to LOOP_NONE: NONE, ONE, ALL, NONE.
		assertEquals(Constants.LOOP_MODE.LOOP_NONE, config.getLoopMode());
	}

	@Test
	public void shuffleIsKeptAndKeepsThePlayingVideoThroughAReturnToThePlayer() {
		Config config = App.getInstance().getConfig();
		ActivityController<YouTubePlayerActivity> c = play("d1", keptFolder("d1", "d2"));
		YouTubePlayerActivity a = c.get();
		// Lets the delayed setup tasks run before shuffle is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		tap(a, R.id.btn_shuffle);
		assertTrue(config.getShuffleMode());
		assertEquals(R.drawable.audio_shuffle_on, image(a, R.id.btn_shuffle));
		assertEquals("Title d1", text(a, R.id.tv_video_name));
		// Each return reshuffles the list; the playing video stays, wherever it lands.
		for (int i = 0; i < 20; i++) {
			// Each pause and resume reshuffles the list; after 20 rounds d1 must still be the
			// loaded video wherever it lands.
			c.pause().resume();
			assertEquals(kept("d1"), videoView(a).getVideoURIString());
		}

		tap(a, R.id.btn_shuffle);
		assertFalse(config.getShuffleMode());
		assertEquals(R.drawable.audio_shuffle_off, image(a, R.id.btn_shuffle));
		// With shuffle off the folder order is back, so next from d1 gives d2.
		tap(a, R.id.imv_next);
		assertEquals(kept("d2"), videoView(a).getVideoURIString());
	}

	@Test
	public void seekBarPlayPauseVolumeAndFullScreen() {
		ActivityController<YouTubePlayerActivity> c = play("f1", keptFolder("f1"));
		YouTubePlayerActivity a = c.get();
		ShadowVideoView video = videoView(a);
		VideoView view = (VideoView) a.findViewById(R.id.video);
		// The shadow has no real media, so the duration is set by hand and the prepared listener
		// is called directly; 200000 ms shows as 03:20.
		video.setDuration(200000);
		video.getOnPreparedListener().onPrepared(null);
		assertEquals("03:20", text(a, R.id.tv_progressbar_durationtime));
		assertTrue(view.isPlaying());
		assertEquals(R.drawable.btn_control_pause, image(a, R.id.imv_play));

		SeekBar bar = (SeekBar) a.findViewById(R.id.progress_bar);
		// A touch at half the bar's width seeks to half of 200000 ms, which is 100000 ms.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
		assertEquals(100000, view.getCurrentPosition());
		assertEquals("01:39", text(a, R.id.tv_progressbar_curtime));

		tap(a, R.id.imv_play);
		assertFalse(view.isPlaying());
		assertEquals(R.drawable.btn_control_play, image(a, R.id.imv_play));
		tap(a, R.id.imv_play);
		assertTrue(view.isPlaying());

		AudioManager audio = a.getSystemService(AudioManager.class);
		SeekBar volume = (SeekBar) a.findViewById(R.id.volumn_bar);
		// Setting the volume bar's progress writes STREAM_MUSIC directly, 3 here.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		c.windowFocusChanged(true);
		// After the window gains focus, a volume-up key raises the stream by one, and the bar
		// follows it from 3 to 4.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, volume.getProgress());

		// The full-screen tap only requests landscape; the layout changes when the configuration
		// change arrives, which the test then delivers by hand.
		tap(a, R.id.imv_full);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		assertEquals(View.GONE, a.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals(R.drawable.btn_control_shrink, image(a, R.id.imv_full));
		tap(a, R.id.imv_full);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		// Runs the rest of the lifecycle so the player is torn down at the end of the test.
		c.pause().stop().destroy();
	}

	// Taps the menu button, then an action of the menu; the activity that action started, if any.
	static Intent menu(YouTubePlayerActivity a, int action) {
		// The popup is found through the application shadow's latest popup window; clicking an
		// action must also close it, and the result is null when nothing was started.
		tap(a, R.id.imv_menu);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(action).performClick();
		assertFalse(popup.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void theMenuOpensTheSiteScreensOfThePlayingVideo() {
		// The Vimeo video gets an author id because its related action sends that id as Feed_ID,
		// where the YouTube one sends the video id.
		Video yt = video("g1", YT), vm = video("61234504", Constants.VIDEO_TYPE.VIMEO);
		vm.setAuthorID("2203981");
		int f = folder(yt, vm, video("x2k9f3a", Constants.VIDEO_TYPE.DAILYMOTION));
		for (String id : new String[] { "g1", "61234504", "x2k9f3a" })
			DB.getInstance().updateVideoLink(id, kept(id));
		YouTubePlayerActivity a = play("g1", f).get();
		Intent add = menu(a, R.id.action_add);
		assertEquals(YouTubeActivity.class.getName(), started(add));
		// Add opens the playing site's search screen with the folder id, so a new video joins the
		// same folder.
		assertEquals(f, add.getIntExtra("Folder_ID", -1));
		Intent detail = menu(a, R.id.action_detail);
		assertEquals(VideoDetailActivity.class.getName(), started(detail));
		assertEquals("g1", detail.getStringExtra("Video_ID"));
		assertEquals("Title g1", detail.getStringExtra("Video_Title"));
		assertEquals(YT.ordinal(), detail.getIntExtra("Video_Type", -1));
		Intent related = menu(a, R.id.action_related);
		assertEquals(YTFeedContentActivity.class.getName(), started(related));
		assertEquals("g1", related.getStringExtra("Feed_ID"));
		// Related and the upload action both open YTFeedContentActivity; they differ by Feed_Type,
		// 2 and 9, and the upload action also carries the folder id.
		assertEquals(2, related.getIntExtra("Feed_Type", 0));
		Intent comments = menu(a, R.id.action_upload);
		assertEquals(YTFeedContentActivity.class.getName(), started(comments));
		assertEquals(9, comments.getIntExtra("Feed_Type", 0));
		assertEquals(f, comments.getIntExtra("Folder_ID", -1));

		// Next moves to the Vimeo video, and from then on the menu actions open that site's
		// screens.
		tap(a, R.id.imv_next);
		assertEquals(VimeoActivity.class.getName(), started(menu(a, R.id.action_add)));
		related = menu(a, R.id.action_related);
		assertEquals(VimeoFeedContentActivity.class.getName(), started(related));
		assertEquals("2203981", related.getStringExtra("Feed_ID"));
		tap(a, R.id.imv_next);
		assertEquals(DailymotionActivity.class.getName(), started(menu(a, R.id.action_add)));
		assertEquals(DailymotionFeedContentActivity.class.getName(), started(menu(a, R.id.action_upload)));
	}

	@Test
	public void theMenuOpensTheVideoElsewhereSharesItAndRotates() throws Exception {
		YouTubePlayerActivity a = play("g1", keptFolder("g1")).get();
		// No app takes the video or the e-mail yet.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(menu(a, R.id.action_opening));
		assertEquals(a.getString(R.string.no_video_app), dialogMessage());
		assertNull(menu(a, R.id.action_email));
		assertEquals(a.getString(R.string.no_email_app), dialogMessage());
		// With checking off, every start is recorded, whether or not an app would take it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		Intent open = menu(a, R.id.action_opening);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(Utils.getVideoDir(), "g1.mp4").getAbsolutePath(), open.getData().toString());
		assertEquals("video/*", open.getType());
		Intent mail = menu(a, R.id.action_email);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Title g1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The e-mail carries the title as subject, and its body contains the watch-page link for
		// the id.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://youtube.com/watch?v=g1"));

		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.Composer";
		// A resolver is registered for ACTION_SEND of image/png, so the share targets that package
		// and attaches the thumbnail <id>.png from the thumb dir.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), twitter);
		Intent tweet = menu(a, R.id.action_twitter);
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(Uri.fromFile(new File(Utils.getThumbDir(), "g1.png")), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
		// No app is registered for this action, so nothing starts and the install message is
		// shown.
		assertNull(menu(a, R.id.action_facebook));
		assertEquals(a.getString(R.string.install_facebook), dialogMessage());


		menu(a, R.id.action_rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}

	static String dialogMessage() {
		// Reads the message TextView of the most recent dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
	}

	// A folder with no videos: the player closes, as for a missing folder.
	@Test
	public void aFolderWithNoVideosClosesThePlayer() {
		// With no videos there is nothing to play, so the player finishes during setup.
		assertTrue(play("gone", folder()).get().isFinishing());
	}
}
