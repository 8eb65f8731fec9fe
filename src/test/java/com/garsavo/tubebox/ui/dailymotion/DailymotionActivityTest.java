/*
 * Exercises the Dailymotion screens through Robolectric. The main activity holds three pages
 * (channels, my account and search), and they start the feed screen with intents carrying Feed_ID,
 * Feed_Type and Feed_Name. Helpers read lists through their adapters, tap a row's ll_block_item
 * and open the activity that tap started, waiting until its loading view is gone. Requests go
 * where RequestClient's server property points. Tests point it at a closed local port to force
 * failures, TestUtil.sites() sets it back, and @After clears it. Sign-in goes through
 * DailymotionService.authorize and is kept in the shared Config.
 */
package com.garsavo.tubebox.ui.dailymotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.BaseDB;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.RequestClient;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Dailymotion screens against the sites' stand-in, run as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class DailymotionActivityTest {
	/**
	 * The signed-in account's own videos in listed order, expected by both the sign-in test and
	 * the token refresh test.
	 */
	static final List<String> CAMILLES_VIDEOS = Arrays.asList("A weekend in Marseille: street food and the old port",
			"Provence lavender fields timelapse");

	// Requests of later test classes go where their URLs say.
	@After
	public void leaveTheStandIn() {
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	// As the video menu opens it: a Folder_ID only for a folder.
	static DailymotionActivity start(int folderId) {
		TestUtil.sites();
		Intent intent = new Intent();
		// Only a positive id is put in the intent, so start(-1) opens the screen with no folder.
		if (folderId > 0)
			intent.putExtra("Folder_ID", folderId);
		return Robolectric.buildActivity(DailymotionActivity.class, intent).setup().get();
	}

	// Page 0 channels, 1 my account, 2 search.
	static View page(DailymotionActivity activity, int i) {
		// The workspace's first child holds the pages in order, so index i picks a page whichever
		// tab is shown.
		ViewGroup work = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ll_workspace)).getChildAt(0);
		return work.getChildAt(i);
	}

	// The rows the list shows, header and footer included.
	static List<View> rows(ListView lv) {
		List<View> rows = new ArrayList<View>();
		ListAdapter a = lv.getAdapter();
		// A null adapter gives an empty list, so a list that has not loaded yet can still be read.
		for (int i = 0; a != null && i < a.getCount(); i++)
			rows.add(a.getView(i, null, lv));
		return rows;
	}

	// The titles of the list's rows, videos or entries.
	static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(lv)) {
			TextView tv = (TextView) row.findViewById(R.id.tv_video_name);
			// Video rows and entry rows (channels, groups, playlists) use different title views.
			// Header and footer rows have neither, so a page with a header, 25 videos and a footer
			// yields 25 titles.
			tv = tv != null ? tv : (TextView) row.findViewById(R.id.tv_title_album);
			if (tv != null)
				titles.add(tv.getText().toString());
		}
		return titles;
	}

	static void waitShown(final View view) {
		TestUtil.waitFor(() -> view.getVisibility() == View.VISIBLE);
	}

	// Opens the feed screen with the intent a list sent and waits until it has loaded.
	static DailymotionFeedContentActivity open(Intent intent) {
		final DailymotionFeedContentActivity feed = Robolectric.buildActivity(DailymotionFeedContentActivity.class, intent)
				.setup().get();
		// Idling the main looper first lets posted startup work run, so the loading view is polled
		// only after loading has begun.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		TestUtil.waitFor(() -> feed.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		return feed;
	}

	static ListView feedList(DailymotionFeedContentActivity feed) {
		return (ListView) feed.findViewById(R.id.lv_feeds);
	}

	// Taps a row's entry (row 0 of a feed is its header) and opens the screen it starts.
	static DailymotionFeedContentActivity tap(Activity activity, ListView lv, int row) {
		rows(lv).get(row).findViewById(R.id.ll_block_item).performClick();
		// The activity started by this click is the next one recorded on the calling activity.
		return open(shadowOf(activity).getNextStartedActivity());
	}

	static void signIn() {
		TestUtil.sites();
		// A bare APICallback is passed; completion is detected by Config's username turning
		// non-empty.
		new DailymotionService().authorize("camille", "camille-pass", new APICallback());
		TestUtil.waitFor(() -> App.getInstance().getConfig().getDMUsername().length() > 0);
	}

	static Intent account(String id) {
		// Type 4 is used for every account feed below, with the id naming which list.
		return new Intent().putExtra("Feed_Name", id).putExtra("Feed_ID", id).putExtra("Feed_Type", 4);
	}

	@Test
	public void browsesTheChannelsAndAChannelsVideosWithLoadMore() {
		DailymotionActivity activity = start(-1);
		ListView channels = (ListView) page(activity, 0).findViewById(R.id.yt_category_view);
		TestUtil.waitFor(() -> channels.getAdapter() != null);
		assertEquals(Arrays.asList("Music", "Sport", "Funny", "Tech", "Travel", "Animals", "News", "Lifestyle", "Art"),
				titles(channels));

		// Row 8 is Art, the last of the nine channels.
		DailymotionFeedContentActivity feed = tap(activity, channels, 8);
		ListView lv = feedList(feed);
		assertEquals("Art", ((TextView) feed.findViewById(R.id.tv_feed_title)).getText().toString());
		// A page holds 25 videos after the header row, and one load-more footer follows at row 26.
		assertEquals(25, titles(lv).size());
		assertEquals("Daily sketch 26: snowy village", titles(lv).get(0));
		assertEquals(1, lv.getFooterViewsCount());

		// Tapping the footer loads the next page. The footer is removed when no more remain, and
		// 26 distinct titles show that no page was added twice.
		rows(lv).get(26).performClick();
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(26, new HashSet<String>(titles(lv)).size());
		assertEquals("Daily sketch 1: lighthouse", titles(lv).get(25));
	}

	@Test
	public void searchesWithTheRegionAndSortSettingsAndLoadsTheNextPage() {
		Config config = App.getInstance().getConfig();
		config.setDMRegionID("fr");
		config.setDMSortByID("visited");
		DailymotionActivity activity = start(-1);
		// The right tab shows the search page.
		activity.findViewById(R.id.imv_tab_right).performClick();
		View search = page(activity, 2);
		ListView lv = search(search, "sketch");
		TestUtil.waitFor(() -> lv.getAdapter() != null);
		// Most viewed first.
		assertEquals("Daily sketch 26: snowy village", titles(lv).get(0));
		assertEquals(25, titles(lv).size());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(BaseDB.DBNAME).getPath(), null, 0);
		Cursor sent = db.rawQuery("SELECT z_key FROM caches WHERE z_key LIKE ?",
				new String[] { "GET https://api.dailymotion.com/videos?localization=fr&sort=visited&search=sketch&%" });
		// Exactly one cached request with region and sort shows that the search was sent once,
		// carrying both.
		assertEquals(1, sent.getCount());
		sent.close();
		db.close();

		rows(lv).get(26).performClick();
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(26, new HashSet<String>(titles(lv)).size());
		assertEquals("Daily sketch 1: lighthouse", titles(lv).get(25));

		// A blank search sends nothing and keeps the list.
		search(search, "   ");
		assertEquals(View.GONE, search.findViewById(R.id.rl_loading).getVisibility());
		assertEquals(26, titles(lv).size());
	}

	@Test
	public void addsAListedVideoToTheFolderTheScreenWasOpenedFor() {
		Folder folder = new Folder();
		folder.setTitle("Sketches");
		int id = DB.getInstance().addFolder(folder);
		// The folder's id goes into the intent, so adding from a list saves into this folder.
		DailymotionActivity activity = start(id);
		activity.findViewById(R.id.imv_tab_right).performClick();
		View search = page(activity, 2);
		// The guide text names the folder the screen was opened for.
		assertTrue(((TextView) search.findViewById(R.id.tv_guide)).getText().toString().contains("Sketches"));
		ListView lv = search(search, "lavender");
		TestUtil.waitFor(() -> lv.getAdapter() != null);

		// Row 1 is the first result after the header; its status icon adds the video.
		rows(lv).get(1).findViewById(R.id.imv_status).performClick();
		List<Video> saved = DB.getInstance().getVideoListByFolderID(id);
		assertEquals(1, saved.size());
		assertEquals("x2k9f3m", saved.get(0).getVideoID());
		assertEquals("Provence lavender fields timelapse", saved.get(0).getTitle());
		assertEquals(Constants.VIDEO_TYPE.DAILYMOTION, saved.get(0).getType());
		// The icon's tag turns "checked" once the video is saved.
		assertEquals("checked", rows(lv).get(1).findViewById(R.id.imv_status).getTag());
	}

	@Test
	public void myAccountSignsInFirstAndAWrongPasswordKeepsNothing() {
		DailymotionActivity activity = start(-1);
		activity.findViewById(R.id.imv_tab_middle).performClick();
		ListView lv = (ListView) page(activity, 1).findViewById(R.id.yt_category_view);
		assertEquals("My videos", titles(lv).get(1));
		// Without a sign-in, this tap opens the login dialog before the feed.
		rows(lv).get(1).findViewById(R.id.ll_block_item).performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_1)).setText("camille");
		((EditText) dialog.findViewById(R.id.et_2)).setText("wrong");
		dialog.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		Config config = App.getInstance().getConfig();
		// A failed login stores neither a token nor a name, and the dialog stays open for another
		// try.
		assertEquals("", config.getDMAccessToken());
		assertEquals("", config.getDMUsername());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.et_2)).setText("camille-pass");
		dialog.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(() -> !dialog.isShowing());
		// The stored name is the account's display name, not the typed login. The expiry, in
		// seconds, ends up more than an hour ahead.
		assertEquals("Camille R.", config.getDMUsername());
		assertNotEquals("", config.getDMRefreshToken());
		assertTrue(config.getDMExpireAt() > System.currentTimeMillis() / 1000 + 3600);

		// The feed is started once the login succeeds.
		DailymotionFeedContentActivity feed = open(shadowOf(activity).getNextStartedActivity());
		assertEquals(CAMILLES_VIDEOS, titles(feedList(feed)));
	}

	@Test
	public void myAccountListsAndTheVideosOfEachFollowingGroupAndPlaylist() {
		signIn();
		assertEquals(Arrays.asList("Funny cat compilation", "Guitar cover: acoustic summer hits",
				"Parrot sings along to the radio", "Smartphone camera tricks tutorial", "Surfing in Biarritz"),
				titles(feedList(open(account("favorites")))));
		assertEquals(Arrays.asList("Build a drone from scratch", "Stand-up comedy night highlights",
				"Guitar cover: acoustic summer hits", "Parrot sings along to the radio", "Unboxing a retro game console",
				"Funny cat compilation", "Piano tutorial: Clair de Lune", "Smartphone camera tricks tutorial",
				"Live at the jazz café"), titles(feedList(open(account("subscriptions")))));

		DailymotionFeedContentActivity following = open(account("following"));
		assertEquals(Arrays.asList("Ines Music", "Zoe Fun", "Noah Tech"), titles(feedList(following)));
		// Tapping a followed user's entry opens that user's videos.
		assertEquals(Arrays.asList("Stand-up comedy night highlights", "Parrot sings along to the radio",
				"Funny cat compilation"), titles(feedList(tap(following, feedList(following), 2))));

		DailymotionFeedContentActivity groups = open(account("groups"));
		assertEquals(Arrays.asList("Music makers"), titles(feedList(groups)));
		assertEquals(Arrays.asList("Guitar cover: acoustic summer hits", "Live at the jazz café",
				"Piano tutorial: Clair de Lune"), titles(feedList(tap(groups, feedList(groups), 1))));

		DailymotionFeedContentActivity playlists = open(account("playlists"));
		assertEquals(Arrays.asList("Road trip", "Chill music"), titles(feedList(playlists)));
		assertEquals(Arrays.asList("Provence lavender fields timelapse",
				"A weekend in Marseille: street food and the old port", "Surfing in Biarritz"),
				titles(feedList(tap(playlists, feedList(playlists), 1))));
	}

	@Test
	public void anExpiringTokenIsRefreshedAndTheRequestCarriesTheNewOne() {
		signIn();
		Config config = App.getInstance().getConfig();
		String old = config.getDMAccessToken();
		assertEquals(CAMILLES_VIDEOS, titles(feedList(open(account("videos")))));
		// With an unexpired token, loading a feed leaves the token unchanged.
		assertEquals(old, config.getDMAccessToken());

		// Expiring within five minutes: refreshed first.
		config.setDMExpireAt(System.currentTimeMillis() / 1000 + 60);
		assertEquals(5, titles(feedList(open(account("favorites")))).size());
		// A new token and an expiry more than an hour ahead show that the refresh ran.
		assertNotEquals(old, config.getDMAccessToken());
		assertTrue(config.getDMExpireAt() > System.currentTimeMillis() / 1000 + 3600);
	}

	@Test
	public void aFailedRequestShowsTheFailureStateAndIsTriedAgainLater() {
		TestUtil.sites();
		// Nothing listens on port 1.
		System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
		// Built after the property points at the closed port, so the channels request fails.
		DailymotionActivity activity = Robolectric.buildActivity(DailymotionActivity.class).setup().get();
		ListView channels = (ListView) page(activity, 0).findViewById(R.id.yt_category_view);
		waitShown(page(activity, 0).findViewById(R.id.tv_no_items));
		// A failure shows tv_no_items and hides the list.
		assertEquals(View.GONE, channels.getVisibility());

		View search = page(activity, 2);
		search(search, "sketch");
		waitShown(search.findViewById(R.id.tv_no_items));
		assertEquals(View.GONE, search.findViewById(R.id.lv_display).getVisibility());

		// Type 1 with the art id opens that channel's feed, as tapping the channel would.
		Intent art = new Intent().putExtra("Feed_ID", "art").putExtra("Feed_Type", 1);
		DailymotionFeedContentActivity failed = open(art);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_no_items).getVisibility());
		assertEquals(View.GONE, feedList(failed).getVisibility());

		// Back on line: opening the channels page again loads them.
		TestUtil.sites();
		// Leaving the channels tab and coming back asks for the channels again.
		activity.findViewById(R.id.imv_tab_middle).performClick();
		activity.findViewById(R.id.imv_tab_left).performClick();
		waitShown(channels);
		assertEquals(9, titles(channels).size());

		// A later page that fails keeps the list and its load more.
		ListView lv = feedList(open(art));
		// The property is switched only after the first page loaded, so only the load-more request
		// fails.
		System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
		View footer = rows(lv).get(26);
		footer.performClick();
		waitShown(footer.findViewById(R.id.tv_load_more));
		// The 25 titles stay and the footer is kept for another try.
		assertEquals(25, titles(lv).size());
		assertEquals(1, lv.getFooterViewsCount());
	}

	// Types a word into the search page and submits it; the page's list.
	static ListView search(View page, String word) {
		EditText et = (EditText) page.findViewById(R.id.et_search);
		et.setText(word);
		// The search key's editor action submits; the same ListView is returned across searches,
		// so callers may keep it.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return (ListView) page.findViewById(R.id.lv_display);
	}

	// The art channel's feed and a search for "sketch" after their second page failed once.
	@Test
	public void aLaterPageThatFailedIsAskedForAgainByTheNextTap() {
		DailymotionActivity activity = start(-1);
		ListView found = search(page(activity, 2), "sketch");
		TestUtil.waitFor(() -> found.getAdapter() != null);
		ListView feed = feedList(open(new Intent().putExtra("Feed_ID", "art").putExtra("Feed_Type", 1)));
		// Both the search list and the feed go through the same steps: fail page 2, switch back,
		// tap again.
		for (ListView lv : Arrays.asList(found, feed)) {
			System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
			View footer = rows(lv).get(26);
			footer.performClick();
			waitShown(footer.findViewById(R.id.tv_load_more));
			TestUtil.sites();
			// The second tap reaches the server. 26 distinct titles show that the failed attempt
			// left nothing behind.
			footer.performClick();
			TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
			assertEquals(26, new HashSet<String>(titles(lv)).size());
		}
	}

	// A new search while the next page of the last one is pending shows only its own results.
	@Test
	public void aNewSearchWhileAPageIsPendingShowsOnlyItsOwnResults() {
		DailymotionActivity activity = start(-1);
		View search = page(activity, 2);
		ListView lv = search(search, "sketch");
		TestUtil.waitFor(() -> lv.getAdapter() != null);
		rows(lv).get(26).performClick();
		// The second search starts while page 2 of the first is still pending.
		search(search, "clip");
		TestUtil.waitFor(() -> search.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		// Only the new search's first page is listed, with its footer ready to load more.
		assertEquals(25, titles(lv).size());
		View footer = rows(lv).get(26);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_load_more).getVisibility());
		footer.performClick();
		TestUtil.waitFor(() -> lv.getFooterViewsCount() == 0);
		// Its own second page brings 27 distinct titles, more than the first search has.
		assertEquals(27, new HashSet<String>(titles(lv)).size());
	}
}
