/*
 * Drives VimeoActivity and VimeoFeedContentActivity under Robolectric the way a user would. open
 * builds the main screen, with or without a Folder_ID. page and tap find a workspace list, click a
 * view in one of its rows and return the Intent that click started. feed builds the feed screen
 * from that Intent and waits until its loading view is gone. texts reads row text back through the
 * adapter, and loadMore clicks the footer and waits for a given row count. Tests share App's
 * Config, the DB and the RequestClient.SERVER_PROPERTY system property, which the failure tests
 * point at an unreachable address.
 */
package com.garsavo.tubebox.ui.vimeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.RequestClient;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The Vimeo screens run as a user would against the sites' stand-in: categories, search, adding to
 * a folder, sign-in and the account lists, and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class VimeoActivityTest {

	// Later test classes reach their own servers directly.
	@After
	public void unsetTheServer() {
		// Runs after every test, even one that failed, so an unreachable server address set in the
		// middle of a test does not carry into later classes.
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	// As QuickActionVideo opens it: Folder_ID only for a real folder.
	static VimeoActivity open(int folderId) {
		// Called before the screen is built so its first requests reach the test sites; the
		// failure tests call it again to come back online.
		TestUtil.sites();
		Intent it = new Intent(App.getInstance(), VimeoActivity.class);
		// A folderId of zero or less leaves the extra out, which the tests use (-1) for the case
		// with no folder, where the add button opens a folder chooser instead of adding at once.
		if (folderId > 0)
			it.putExtra("Folder_ID", folderId);
		// setup() runs the activity through create, start and resume, so the workspace pages and
		// their lists exist when the helpers look them up.
		return Robolectric.buildActivity(VimeoActivity.class, it).setup().get();
	}

	// The list of a workspace page: 0 categories, 1 my account, 2 search.
	static ListView page(VimeoActivity a, int index, int listId) {
		// ll_workspace holds one child, the paged view, whose children are the pages in order;
		// each page is searched on its own because the same list id appears on more than one page.
		ViewGroup work = (ViewGroup) ((ViewGroup) a.findViewById(R.id.ll_workspace)).getChildAt(0);
		return (ListView) work.getChildAt(index).findViewById(listId);
	}

	// Taps the view of a list row (positions count the header) and returns the activity it started.
	static Intent tap(Activity a, ListView lv, int position, int viewId) {
		// The row is built afresh from the adapter, so it can be clicked whether or not it is laid
		// out; getNextStartedActivity returns null when the click started nothing, which the
		// sign-in test relies on.
		lv.getAdapter().getView(position, null, lv).findViewById(viewId).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	// Opens a feed with the intent its caller sent and waits for its list or its no-items state.
	static VimeoFeedContentActivity feed(Intent it) {
		final VimeoFeedContentActivity f = Robolectric.buildActivity(VimeoFeedContentActivity.class, it).setup().get();
		// Advancing the main looper by 200 ms runs work the screen posted with a delay at startup
		// before the wait begins; the wait ends once rl_loading is GONE, which happens both for a
		// filled list and for the no-items state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		TestUtil.waitFor(() -> f.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		return f;
	}

	// The texts of a list's rows that have the given view: video titles, view counts or list names.
	static List<String> texts(ListView lv, int id) {
		List<String> l = new ArrayList<String>();
		// The adapter null check makes a list that never got an adapter yield an empty result;
		// rows without the view, such as a header or the load-more footer, are skipped by the null
		// test below.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			TextView t = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(id);
			if (t != null)
				l.add(t.getText().toString());
		}
		return l;
	}

	/**
	 * Clicks the footer's rl_load_more and blocks until exactly count rows carry a video title;
	 * for example, the travel category's 25-row first page plus its second page gives 27.
	 */
	static void loadMore(ListView lv, int count) {
		lv.findViewById(R.id.rl_load_more).performClick();
		TestUtil.waitFor(() -> texts(lv, R.id.tv_video_name).size() == count);
	}

	@Test
	public void aCategoryRowListsItsVideosPageByPage() {
		VimeoActivity a = open(-1);
		ListView categories = page(a, 0, R.id.yt_category_view);
		Intent staffPicks = tap(a, categories, 0, R.id.ll_block_item);
		// Feed_Type tells the feed screen which request to make; the first category row sends 5
		// and the travel row sends 1, so a change to the mapping from row to type is caught here.
		assertEquals(5, staffPicks.getIntExtra("Feed_Type", 0));
		assertEquals(Arrays.asList("The Last Ferryman", "Paper Boats: a hand-drawn animated short", "Faroe Islands from above",
				"Ambient piano improvisation", "Lisbon street photography walk"),
				texts((ListView) feed(staffPicks).findViewById(R.id.lv_feeds), R.id.tv_video_name));

		Intent travel = tap(a, categories, 3, R.id.ll_block_item);
		assertEquals(1, travel.getIntExtra("Feed_Type", 0));
		ListView lv = (ListView) feed(travel).findViewById(R.id.lv_feeds);
		// The first page holds 25 videos; after loading more there are 27, and the HashSet size
		// proves no row of the second page repeats one of the first.
		assertEquals(25, texts(lv, R.id.tv_video_name).size());
		loadMore(lv, 27);
		assertEquals(27, new HashSet<String>(texts(lv, R.id.tv_video_name)).size());
		// No footer left means the feed has reached its end and no further load-more is offered.
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void aSearchListsTheMatchesInTheSortSettingWithLoadMore() {
		// The sort setting is stored before the screen opens so the search uses it; the loop below
		// checks that view counts never increase down the list.
		App.getInstance().getConfig().setVMSortByID("most_played");
		VimeoActivity a = open(-1);
		EditText et = (EditText) a.findViewById(R.id.et_search);
		ListView lv = (ListView) a.findViewById(R.id.lv_display);
		View loading = ((View) lv.getParent()).findViewById(R.id.rl_loading);
		// A query of only spaces starts no request: the loading view and the list both stay GONE.
		et.setText("  ");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.GONE, lv.getVisibility());

		et.setText("night");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestUtil.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		assertEquals(25, texts(lv, R.id.tv_video_name).size());
		loadMore(lv, 26);
		List<String> views = texts(lv, R.id.tv_num_view);
		assertEquals(26, new HashSet<String>(texts(lv, R.id.tv_video_name)).size());
		// Each view-count text is reduced to its digits by count, so "2,201 views" compares as
		// 2201; every adjacent pair must be in non-increasing order.
		for (int i = 1; i < views.size(); i++)
			assertTrue(count(views.get(i - 1)) >= count(views.get(i)));
		assertEquals("Desert night sky timelapse", texts(lv, R.id.tv_video_name).get(0));
	}

	/**
	 * Strips every non-digit, so thousands separators and the word after the number drop out; a
	 * text with no digits at all would throw NumberFormatException.
	 */
	static int count(String views) {
		return Integer.parseInt(views.replaceAll("\\D", ""));
	}

	@Test
	public void aListedVideoGoesIntoTheGivenFolderOrTheChosenOne() {
		Folder trips = TestUtil.folder("Trips"), music = TestUtil.folder("Music");
		// Opened on Trips, so the add button of a listed video stores it in that folder directly,
		// without a chooser.
		VimeoActivity a = open(trips.getID());
		Intent animation = tap(a, page(a, 0, R.id.yt_category_view), 1, R.id.ll_block_item);
		ListView lv = (ListView) feed(animation).findViewById(R.id.lv_feeds);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.imv_status).performClick();
		assertEquals("61234513", DB.getInstance().getVideoListByFolderID(trips.getID()).get(0).getVideoID());

		a = open(-1);
		EditText et = (EditText) a.findViewById(R.id.et_search);
		et.setText("jazz trio");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = (ListView) a.findViewById(R.id.lv_display);
		TestUtil.waitFor(() -> found.getVisibility() == View.VISIBLE);
		// With no folder given, the add button opens a dialog that lists folders; position 1 is
		// Music, the second folder created, and clicking its text adds the video and closes the
		// dialog.
		found.getAdapter().getView(1, null, found).findViewById(R.id.imv_status).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) chooser.findViewById(R.id.lv_content);
		folders.getAdapter().getView(1, null, folders).findViewById(R.id.tv_text).performClick();
		assertEquals("61234511", DB.getInstance().getVideoListByFolderID(music.getID()).get(0).getVideoID());
		assertFalse(chooser.isShowing());
	}

	/**
	 * Runs the authorize step of the latest sign-in dialog against the stand-in, as the WebView
	 * would, and hands the callback page to the app's VimeoWebViewClient. Returns the dialog.
	 */
	public static Dialog signIn() throws Exception {
		// The Robolectric WebView fetches nothing, so the authorize URL it was asked to load is
		// requested directly with redirects turned off, and the Location header of that answer is
		// the callback URL that carries the sign-in result.
		Dialog login = ShadowDialog.getLatestDialog();
		WebView web = (WebView) login.findViewById(R.id.webView);
		TestUtil.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		String callback = authorize.getHeaderField("Location");
		web.loadUrl(callback);
		// onPageFinished is called by hand because the shadow WebView only records loadUrl; the
		// app's client reacts to the callback URL and completes the sign-in.
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		return login;
	}

	@Test
	public void myAccountSignsInThenListsTheAccountsVideosAndLists() throws Exception {
		VimeoActivity a = open(-1);
		ListView account = page(a, 1, R.id.yt_category_view);
		// Before sign-in, the account's first row starts no screen; it opens the sign-in dialog
		// instead, which signIn then finds as the latest dialog.
		assertNull(tap(a, account, 0, R.id.ll_block_item));
		Dialog login = signIn();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the Intent it found; after sign-in, with the
		// user id and name saved, the app starts the first account list.
		TestUtil.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		Config config = App.getInstance().getConfig();
		assertEquals("7712345", config.getVimeoUserID());
		assertEquals("Mira Lind", config.getVimeoUserDisplayName());
		assertFalse(login.isShowing());
		assertEquals(Arrays.asList("Watercolour animation test", "Lisbon street photography walk"),
				texts((ListView) feed(next[0]).findViewById(R.id.lv_feeds), R.id.tv_video_name));

		// Likes and watch later answer only requests signed with the user's token.
		String[][] lists = { { "Paper Boats: a hand-drawn animated short", "Faroe Islands from above", "Ambient piano improvisation",
				"The Last Ferryman", "Desert night sky timelapse" },
				{ "Jazz trio live at the Blue Room", "Fishermen of the north: documentary trailer", "Field recording: rain in the forest" } };
		for (int i = 0; i < 2; i++)
			assertEquals(Arrays.asList(lists[i]), texts((ListView) feed(tap(a, account, i + 1, R.id.ll_block_item)).findViewById(R.id.lv_feeds),
					R.id.tv_video_name));

		// Channels, groups, followings and albums, each opening its first entry's videos.
		String[][] groups = { { "Staff Picks", "Short Animations", "Aerial Cinema" }, { "Timelapse Lovers", "Documentary Makers" },
				{ "K. Park Animation", "Tomas Aerials", "Lena Sound" }, { "Favourite shorts", "Travel inspiration" } };
		String[] firstVideos = { "The Last Ferryman", "Alpine winter timelapse", "Making of Paper Boats: the animation process", "Paper Boats: a hand-drawn animated short" };
		// Rows 3 to 6 each list named entries in tv_title_album; tapping position 1 opens that
		// entry as Feed_Type 8, and its first video is checked against firstVideos[i].
		for (int i = 0; i < 4; i++) {
			VimeoFeedContentActivity list = feed(tap(a, account, i + 3, R.id.ll_block_item));
			ListView lv = (ListView) list.findViewById(R.id.lv_feeds);
			assertEquals(Arrays.asList(groups[i]), texts(lv, R.id.tv_title_album));
			Intent first = tap(list, lv, 1, R.id.ll_block_item);
			assertEquals(8, first.getIntExtra("Feed_Type", 0));
			assertEquals(firstVideos[i], texts((ListView) feed(first).findViewById(R.id.lv_feeds), R.id.tv_video_name).get(0));
		}
	}

	@Test
	public void aFailedRequestShowsTheFailureStateInsteadOfAList() {
		VimeoActivity a = open(-1);
		ListView categories = page(a, 0, R.id.yt_category_view);
		// The travel feed is opened while requests still succeed, so its first 25 rows are in
		// place before the server is made unreachable.
		ListView travel = (ListView) feed(tap(a, categories, 3, R.id.ll_block_item)).findViewById(R.id.lv_feeds);
		// A stale token: the account list's request is refused.
		App.getInstance().getConfig().setVimeoAccessToken("stale");
		VimeoFeedContentActivity channels = feed(tap(a, page(a, 1, R.id.yt_category_view), 3, R.id.ll_block_item));
		assertEquals(View.VISIBLE, channels.findViewById(R.id.tv_no_items).getVisibility());
		App.getInstance().getConfig().setVimeoAccessToken("");
		// With the token cleared and the server set to port 1 on the loopback address, every
		// request the test makes is expected to fail.
		System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
		// A later page that fails keeps the list shown, ready to load again.
		travel.findViewById(R.id.rl_load_more).performClick();
		// A later page that fails shows tv_load_more again instead of removing the footer, and
		// keeps the 25 rows already loaded.
		TestUtil.waitFor(() -> travel.findViewById(R.id.tv_load_more).getVisibility() == View.VISIBLE);
		assertEquals(25, texts(travel, R.id.tv_video_name).size());
		assertEquals(View.VISIBLE, travel.getVisibility());

		// When a first page fails, as for the second category row here, the list is hidden and
		// tv_no_items is shown in its place.
		VimeoFeedContentActivity f = feed(tap(a, categories, 1, R.id.ll_block_item));
		assertEquals(View.VISIBLE, f.findViewById(R.id.tv_no_items).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.lv_feeds).getVisibility());

		EditText et = (EditText) a.findViewById(R.id.et_search);
		et.setText("night");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search list's parent also holds its loading and no-items views.
		View search = (View) a.findViewById(R.id.lv_display).getParent();
		TestUtil.waitFor(() -> search.findViewById(R.id.tv_no_items).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.lv_display).getVisibility());

		// Without the request token the sign-in page says so.
		tap(a, page(a, 1, R.id.yt_category_view), 0, R.id.ll_block_item);
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		// When the sign-in cannot start, the dialog loads inline HTML (getLastLoadData) rather
		// than a URL, and that text contains login_fail.
		TestUtil.waitFor(() -> shadowOf(web).getLastLoadData() != null);
		assertTrue(shadowOf(web).getLastLoadData().data.contains(a.getString(R.string.login_fail)));

		// Back online, the next tap asks for the page that failed.
		TestUtil.sites();
		// After TestUtil.sites() the same footer asks again for the page that failed, so the total
		// reaches 27 with no row repeated.
		loadMore(travel, 27);
		assertEquals(27, new HashSet<String>(texts(travel, R.id.tv_video_name)).size());
	}

	@Test
	public void aSignInWhoseTokenExchangeFailsSaysSo() throws Exception {
		VimeoActivity a = open(-1);
		tap(a, page(a, 1, R.id.yt_category_view), 0, R.id.ll_block_item);
		Dialog login = ShadowDialog.getLatestDialog();
		WebView web = (WebView) login.findViewById(R.id.webView);
		TestUtil.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Back at the callback without a verifier: no access token is given.
		String callback = "http://callback.example/vimeo";
		web.loadUrl(callback);
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		// The wait ends when the dialog closes or the failure text appears, so a wrong outcome is
		// reported by the assertions below rather than by a timeout; the dialog must stay open and
		// no screen may start.
		TestUtil.waitFor(() -> !login.isShowing() || shadowOf(web).getLastLoadData().data.contains(a.getString(R.string.login_fail)));
		assertTrue(login.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// Searching "night" again while its next page is pending shows the new results alone; a next
	// page that failed is asked for again by the next tap.
	@Test
	public void aNewSearchDropsAPendingPageAndAFailedPageIsAskedForAgain() {
		VimeoActivity a = open(-1);
		EditText et = (EditText) a.findViewById(R.id.et_search);
		ListView lv = (ListView) a.findViewById(R.id.lv_display);
		et.setText("night");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestUtil.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		// The same search is sent again while the load-more request for page two is still pending;
		// only the new search's 25 rows may show afterwards, so the late page must not be
		// appended.
		lv.findViewById(R.id.rl_load_more).performClick();
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestUtil.waitFor(() -> ((View) lv.getParent()).findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		assertEquals(25, texts(lv, R.id.tv_video_name).size());

		// The next-page request now fails; after TestUtil.sites() the same footer asks again and
		// reaches 26 distinct rows, with the footer gone at the end.
		System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
		lv.findViewById(R.id.rl_load_more).performClick();
		TestUtil.waitFor(() -> lv.findViewById(R.id.tv_load_more).getVisibility() == View.VISIBLE);
		TestUtil.sites();
		loadMore(lv, 26);
		assertEquals(26, new HashSet<String>(texts(lv, R.id.tv_video_name)).size());
		assertEquals(0, lv.getFooterViewsCount());
	}
}
