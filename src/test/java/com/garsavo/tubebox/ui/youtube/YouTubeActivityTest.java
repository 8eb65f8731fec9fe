/*
 * Drives YouTubeActivity and YTFeedContentActivity under Robolectric the way a user would. start
 * builds the main screen, optionally on a folder, and idles the looper. tapRow clicks a laid-out
 * row of the featured or account page, and openFeed builds the feed screen from the Intent that
 * click started and waits for its loading view to go. titles reads the wrapped adapter past the
 * header and footer, and loadMore clicks the single footer. Tests share App's Config, the DB and
 * the tubebox.server system property, which the failure tests point at a dead server and put back
 * by calling TestUtil.sites().
 */
package com.garsavo.tubebox.ui.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.ui.controls.WorkspaceView;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import sites.SitesServer;

/**
 * The YouTube screen and its feed screen, run as a user would against the sites' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

	// Opened as the dashboard's add button does (no folder) or a folder's add popup (its id).
	static YouTubeActivity start(int folderId) {
		TestUtil.sites();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class);
		if (folderId > 0)
			it.putExtra("Folder_ID", folderId);
		YouTubeActivity a = Robolectric.buildActivity(YouTubeActivity.class, it).setup().get();
		// Idling runs work posted during setup, so the pages' lists are laid out and have children
		// by the time tapRow calls getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static WorkspaceView workspace(YouTubeActivity a) {
		return (WorkspaceView) ((ViewGroup) a.findViewById(R.id.ll_workspace)).getChildAt(0);
	}

	static View page(YouTubeActivity a, int i) {
		return workspace(a).getChildAt(i);
	}

	// Taps a row of the featured (0) or my account (1) page.
	static void tapRow(YouTubeActivity a, int pageIndex, int row) {
		((ListView) page(a, pageIndex).findViewById(R.id.yt_category_view)).getChildAt(row).performClick();
	}

	// Starts the feed screen a screen asked for and waits for its first answer (its first load is
	// posted 100 ms after it starts).
	static YTFeedContentActivity openFeed(android.app.Activity from) {
		// getNextStartedActivity takes the Intent off the shadow's queue, so each started screen
		// is opened once and the next call sees the following one.
		Intent it = shadowOf(from).getNextStartedActivity();
		final YTFeedContentActivity f = Robolectric.buildActivity(YTFeedContentActivity.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestUtil.waitFor(() -> f.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		return f;
	}

	static ListView feedList(android.app.Activity f) {
		return (ListView) f.findViewById(R.id.lv_feeds);
	}

	// The titles the list holds (headers and footer left out), as its adapter binds them.
	static List<String> titles(ListView lv) {
		List<String> l = new ArrayList<String>();
		if (lv.getAdapter() == null)
			return l;
		// The cast needs the list to have a header or footer so its adapter is a
		// HeaderViewListAdapter; the wrapped adapter holds only the items. Album rows have no
		// tv_video_name, so tv_title_album is read for them instead.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			l.add(text(row, row.findViewById(R.id.tv_video_name) != null ? R.id.tv_video_name : R.id.tv_title_album));
		}
		return l;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void loadMore(ListView lv) {
		HeaderViewListAdapter ad = (HeaderViewListAdapter) lv.getAdapter();
		// Exactly one footer, the load-more row, must be present; it sits at the last position of
		// the wrapping adapter, and clicking it asks for the next page. The footer is removed once
		// the last page is in, which the tests wait for.
		assertEquals(1, lv.getFooterViewsCount());
		ad.getView(ad.getCount() - 1, null, lv).performClick();
	}

	static void swipe(View v, float from, float to) {
		// All events share a fixed time base; the ten moves 10 ms apart spread the drag evenly, so
		// 40 to 280 steps by 24 px, and the UP comes 110 ms after the DOWN, all at y=100.
		long t = 1000;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The page shown is the one scrolled into view once the snap has run.
	static void showsPage(WorkspaceView w, int page) {
		// One second of looper time lets the posted steps of the snap run; computeScroll then
		// applies the scroller's position, which must equal the left edge of the expected page.
		// The width check rules out a zero-width layout, where every page's left and the scroll
		// could all be 0 and the comparison would pass anyway.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		w.computeScroll();
		assertTrue(w.getWidth() > 0);
		assertEquals(w.getChildAt(page).getLeft(), w.getScrollX());
	}

	@Test
	public void switchesPagesByTabAndBySwipe() {
		YouTubeActivity a = start(-1);
		WorkspaceView w = workspace(a);
		View featured = a.findViewById(R.id.imv_tab_left), account = a.findViewById(R.id.imv_tab_middle),
				search = a.findViewById(R.id.imv_tab_right);
		assertTrue(featured.isSelected());
		// A tab click scrolls to its page and moves the selected state to that tab.
		search.performClick();
		showsPage(w, 2);
		assertTrue(search.isSelected());
		assertFalse(featured.isSelected());

		// Dragging right (40 to 280) goes back one page, from search to account; dragging left
		// goes forward again.
		swipe(w, 40, 280);
		showsPage(w, 1);
		assertTrue(account.isSelected());
		assertFalse(search.isSelected());
		swipe(w, 280, 40);
		showsPage(w, 2);
		assertTrue(search.isSelected());
	}

	@Test
	public void aFeaturedFeedListsItsVideosAndLoadsMoreInTheRegionSet() {
		// The region is set before start so the feed request is built with it.
		App.getInstance().getConfig().setRegionID("jp");
		YouTubeActivity a = start(-1);
		tapRow(a, 0, 2);
		YTFeedContentActivity f = openFeed(a);
		assertEquals("Most viewed", text(f.getWindow().getDecorView(), R.id.tv_feed_title));
		// The region is a path segment of the feed's URL (the request cache keeps it).
		assertTrue(DB.getInstance().getLastUpdated(
				"GET http://gdata.youtube.com/feeds/api/standardfeeds/jp/most_viewed?start-index=1&max-results=26&v=2") > 0);
		ListView lv = feedList(f);
		assertEquals(25, titles(lv).size());
		// The first child past the header count is the first video row as laid out.
		View row = lv.getChildAt(lv.getHeaderViewsCount());
		assertEquals("Cat tries to catch a laser pointer", text(row, R.id.tv_video_name));
		assertEquals("Pawsome Pets", text(row, R.id.tv_author));
		assertEquals("01:35", text(row, R.id.tv_duration));
		assertEquals("2,201,567 views", text(row, R.id.tv_num_view));
		// The thumbnail comes from the stand-in: its mqdefault images are 320 wide.
		TestUtil.waitFor(() -> ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imv_image)).getDrawable()).getBitmap().getWidth() == 320);

		// The second page brings the total to 30 and removes the footer, which marks the end of
		// the feed.
		loadMore(lv);
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(30, titles(lv).size());
	}

	@Test
	public void searchListsTheMatchingVideosAndLoadsMore() {
		YouTubeActivity a = start(-1);
		a.findViewById(R.id.imv_tab_right).performClick();
		View page = page(a, 2);
		EditText box = (EditText) page.findViewById(R.id.et_search);
		ListView lv = (ListView) page.findViewById(R.id.lv_display);
		// A query of only spaces starts no search: the loading view and the list both stay GONE.
		box.setText("   ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.GONE, page.findViewById(R.id.rl_loading).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());

		box.setText("the");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestUtil.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals("Results for 「the」", text(page, R.id.tv_text_header));
		List<String> titles = titles(lv);
		assertEquals(25, titles.size());
		assertEquals("Fingerstyle guitar lesson: Travis picking for beginners", titles.get(0));
		loadMore(lv);
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(26, titles(lv).size());
	}

	// Taps the add button of a video of a featured feed opened on the given folder.
	static YTFeedContentActivity addVideo(int folderId, int row) {
		// Opens featured row 0 and taps the add button of the given row; with no folder and none
		// created a toast is shown, and with a folder the video goes in directly.
		YouTubeActivity a = start(folderId);
		tapRow(a, 0, 0);
		YTFeedContentActivity f = openFeed(a);
		ListView lv = feedList(f);
		lv.getChildAt(lv.getHeaderViewsCount() + row).findViewById(R.id.imv_status).performClick();
		return f;
	}

	/**
	 * The button's tag holds its state as the string checked or unchecked.
	 */
	static String status(YTFeedContentActivity f, int row) {
		ListView lv = feedList(f);
		return (String) lv.getChildAt(lv.getHeaderViewsCount() + row).findViewById(R.id.imv_status).getTag();
	}

	@Test
	public void addsAListedVideoToAFolder() {
		addVideo(-1, 0);
		assertEquals("Create a folder first.", ShadowToast.getTextOfLatestToast());

		Folder music = TestUtil.folder("Music"), travel = TestUtil.folder("Travel");
		YTFeedContentActivity f = addVideo(music.getID(), 0);
		assertEquals("checked", status(f, 0));
		assertEquals(f.getIntent().getIntExtra("Folder_ID", 0), music.getID());
		// The guide names the folder that + adds to.
		assertEquals("Tap + to add a video to 「Music」.", text(f.getWindow().getDecorView(), R.id.tv_guide));
		assertTrue(f.findViewById(R.id.tv_guide).isShown());
		String first = DB.getInstance().getVideoListByFolderID(music.getID()).get(0).getVideoID();

		f = addVideo(-1, 1);
		assertEquals("unchecked", status(f, 1));
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("Select a folder", text(chooser.getWindow().getDecorView(), R.id.title));
		ListView folders = (ListView) chooser.findViewById(R.id.lv_content);
		// Position 1 in the chooser is Travel, the second folder created; picking it adds row 1's
		// video and marks it checked. Row 0 reads checked on this new screen too, because its
		// video was stored in Music earlier.
		folders.getAdapter().getView(1, null, folders).findViewById(R.id.tv_text).performClick();
		assertEquals("checked", status(f, 1));
		assertEquals("checked", status(f, 0));
		List<com.garsavo.tubebox.data.Video> inTravel = DB.getInstance().getVideoListByFolderID(travel.getID());
		assertEquals(1, inTravel.size());
		// Travel holds only the newly added video, not the one added to Music.
		assertFalse(first.equals(inTravel.get(0).getVideoID()));
	}

	// Signs in from the sign-in dialog: the WebView loads nothing here, so the page it was asked
	// for is fetched from the stand-in and its title handed to the dialog's WebViewClient.
	public static void signIn() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = (WebView) dialog.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		// The (?s) flag lets .* cross line breaks, so the whole page is replaced by the text
		// between the title tags; a page with no title would be passed on whole.
		final String title = new String(in.readAllBytes(), "UTF-8").replaceAll("(?s).*<title>(.*)</title>.*", "$1");
		in.close();
		// The dialog's client reads the result from the finished page's title, which a WebView
		// that loaded nothing cannot supply, so this subclass returns the fetched title.
		WebView page = new WebView(web.getContext()) {
			@Override
			public String getTitle() {
				return title;
			}
		};
		shadowOf(web).getWebViewClient().onPageFinished(page, url);
		// Sign-in is complete once the dialog closes.
		TestUtil.waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void myAccountSignsInFirstThenListsWhatTheStandInHoldsForTheUser() throws Exception {
		YouTubeActivity a = start(-1);
		tapRow(a, 1, 0);
		// Before sign-in, the account row starts no screen.
		assertEquals(null, shadowOf(a).peekNextStartedActivity());
		signIn();
		assertEquals("alice", App.getInstance().getConfig().getYouTubeUsername());
		String[][] lists = { { "Favourites", "6", "Tokyo at night timelapse" },
				{ "Watch later", "4", "Sourdough bread: the complete beginner guide" },
				{ "History", "7", "Fingerstyle guitar lesson: Travis picking for beginners" },
				{ "Recommended", "7", "Live acoustic session at the harbour" },
				{ "Uploads", "3", "Guitar and cat duet (unexpected)" }, { "Playlists", "3", "Learn guitar" },
				{ "Subscriptions", "3", "fretwork" }, { "New subscription videos", "12", "Street food tour of Bangkok" },
				// A playlist and a subscription, from rows 5 and 6, list their videos.
				{ "Learn guitar", "3", "Fingerstyle guitar lesson: Travis picking for beginners" },
				{ "fretwork", "4", "Piano vs guitar: which should you learn first?" } };
		YTFeedContentActivity[] opened = new YTFeedContentActivity[lists.length];
		// Entries 0 to 7 are account rows; entry 0's screen was started by signing in itself.
		// Entries 8 and 9 tap the first entry (child 1, after the header) of the Playlists and
		// Subscriptions screens, opened[5] and opened[6], hence i - 3.
		for (int i = 0; i < lists.length; i++) {
			if (i > 0 && i < 8)
				tapRow(a, 1, i);
			else if (i >= 8)
				feedList(opened[i - 3]).getChildAt(1).performClick();
			opened[i] = openFeed(i < 8 ? a : opened[i - 3]);
			List<String> titles = titles(feedList(opened[i]));
			assertEquals(lists[i][0], text(opened[i].getWindow().getDecorView(), R.id.tv_feed_title));
			// The list's name is the assertion message, so a count mismatch says which list
			// failed.
			assertEquals(lists[i][0], Integer.parseInt(lists[i][1]), titles.size());
			assertEquals(lists[i][2], titles.get(0));
		}
	}

	@Test
	public void anExpiredTokenIsRefreshedBeforeTheRequest() throws Exception {
		YouTubeActivity a = start(-1);
		tapRow(a, 1, 0);
		signIn();
		// Takes off the Intent that sign-in started, so openFeed below gets the Watch later
		// screen.
		shadowOf(a).getNextStartedActivity();
		App.getInstance().getConfig().setYouTubeAccessToken("ya29.expired");
		// An expiry only 60 s ahead is expected to count as due, so opening Watch later refreshes
		// first; the new token and an expiry more than 3000 s ahead prove it.
		App.getInstance().getConfig().setYouTubeExpiredTime(System.currentTimeMillis() / 1000 + 60);
		tapRow(a, 1, 1);
		assertEquals(4, titles(feedList(openFeed(a))).size());
		assertFalse("ya29.expired".equals(App.getInstance().getConfig().getYouTubeAccessToken()));
		assertTrue(App.getInstance().getConfig().getYouTubeExpiredTime() > System.currentTimeMillis() / 1000 + 3000);
	}

	static void assertFailed(View screen, int list) {
		assertEquals(View.GONE, screen.findViewById(R.id.rl_loading).getVisibility());
		assertEquals(View.GONE, screen.findViewById(list).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_items).getVisibility());
	}

	@Test
	public void aFailedRequestShowsTheFailureState() {
		YouTubeActivity a = start(-1);
		// A bad answer: the stand-in refuses a token it never gave.
		App.getInstance().getConfig().setYouTubeAccessToken("ya29.unknown");
		// The expiry is an hour ahead, so no refresh is tried and the unknown token is sent as it
		// is.
		App.getInstance().getConfig().setYouTubeExpiredTime(System.currentTimeMillis() / 1000 + 3600);
		tapRow(a, 1, 0);
		assertFailed(openFeed(a).getWindow().getDecorView(), R.id.lv_feeds);
		App.getInstance().getConfig().setYouTubeAccessToken("");

		tapRow(a, 0, 2);
		YTFeedContentActivity f = openFeed(a);
		ListView lv = feedList(f);
		// A server started and then stopped at once leaves a base URL that nothing answers, so
		// every request after this fails.
		SitesServer stopped = SitesServer.start(0);
		stopped.stop();
		System.setProperty("tubebox.server", stopped.getBaseUrl());
		try {
			// A later page that fails keeps the list and offers "load more" again.
			loadMore(lv);
			// The footer is rebuilt from the adapter to read its state; a failed page shows
			// tv_load_more again and hides the small progress bar.
			View footer = ((HeaderViewListAdapter) lv.getAdapter()).getView(lv.getAdapter().getCount() - 1, null, lv);
			TestUtil.waitFor(() -> footer.findViewById(R.id.tv_load_more).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, footer.findViewById(R.id.progressBarLoadingSmall).getVisibility());
			assertEquals(25, titles(lv).size());

			a.findViewById(R.id.imv_tab_right).performClick();
			View search = page(a, 2);
			EditText box = (EditText) search.findViewById(R.id.et_search);
			box.setText("tokyo");
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			TestUtil.waitFor(() -> search.findViewById(R.id.tv_no_items).getVisibility() == View.VISIBLE);
			assertFailed(search, R.id.lv_display);
		} finally {
			// Runs even when an assertion fails, so the working server is back for later tests.
			TestUtil.sites();
		}
	}

	@Test
	public void aReusedThumbnailWithACachedImageKeepsItOverAnEarlierDownload() throws Exception {
		YouTubeActivity a = start(-1);
		// A 7-pixel-wide image stored in the thumb directory under the second video's id lets that
		// thumbnail come from disk.
		ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "png", new File(Utils.getThumbDir(), "cached01.png"));
		VideoThumbView thumb = new VideoThumbView(a);
		// A row bound first to a video still downloading (320 wide), then to one already cached.
		thumb.load("https://i.ytimg.com/vi/earlier01/mqdefault.png", "earlier01");
		// The view is rebound before the first download ends; the wait gives that download up to
		// two seconds to store its file, and the view must still show the 7-wide cached image, not
		// the 320-wide download.
		thumb.load("https://i.ytimg.com/vi/cached01/mqdefault.png", "cached01");
		File earlier = new File(Utils.getThumbDir(), "earlier01.png");
		long end = System.currentTimeMillis() + 2000;
		TestUtil.waitFor(() -> earlier.exists() || System.currentTimeMillis() > end);
		assertEquals(7, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
	}

	// Searches from the search page; its list.
	static ListView search(YouTubeActivity a, String word) {
		// Switches to the search tab first; the list is returned while its search may still be
		// loading.
		a.findViewById(R.id.imv_tab_right).performClick();
		EditText box = (EditText) page(a, 2).findViewById(R.id.et_search);
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return (ListView) page(a, 2).findViewById(R.id.lv_display);
	}

	// A featured feed (30 videos) and a search for "the" (26) whose next page failed once.
	@Test
	public void aLaterPageThatFailedIsAskedForAgainByTheNextTap() {
		App.getInstance().getConfig().setRegionID("jp");
		YouTubeActivity a = start(-1);
		tapRow(a, 0, 2);
		ListView[] lists = { feedList(openFeed(a)), search(a, "the") };
		TestUtil.waitFor(() -> lists[1].getVisibility() == View.VISIBLE);
		int[] sizes = { 30, 26 };
		for (int i = 0; i < 2; i++) {
			ListView lv = lists[i];
			// Each list's next page is asked for while requests fail, then asked for again after
			// TestUtil.sites(); the final counts (30 for the feed, 26 for the search) show the
			// retry fetched the same page and appended it once.
			System.setProperty("tubebox.server", "http://127.0.0.1:1");
			loadMore(lv);
			View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
			TestUtil.waitFor(() -> footer.findViewById(R.id.tv_load_more).getVisibility() == View.VISIBLE);
			TestUtil.sites();
			loadMore(lv);
			TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
			assertEquals(sizes[i], titles(lv).size());
		}
	}

	// Searching again while the next page is pending shows the new results alone.
	@Test
	public void aNewSearchWhileAPageIsPendingShowsOnlyItsOwnResults() {
		YouTubeActivity a = start(-1);
		ListView lv = search(a, "the");
		TestUtil.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// The load-more request is left pending when the same search is sent again; only 25 rows
		// may remain, and a later load-more completes the list to 26.
		loadMore(lv);
		search(a, "the");
		TestUtil.waitFor(() -> page(a, 2).findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		assertEquals(25, titles(lv).size());
		loadMore(lv);
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(26, titles(lv).size());
	}
}
