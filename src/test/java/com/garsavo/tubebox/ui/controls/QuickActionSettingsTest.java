/*
 * Drives the dashboard's settings popup through Robolectric the way a user would. Each test builds
 * the activity, clicks the settings button and works on the popup window's content view. Tapping a
 * row opens a list dialog, and a second tap picks an entry in it. Every choice is checked three
 * ways: by the popup's text, by the shared Config, and by what the services then do. That last
 * check reads the request cache table in the app database, the link a lookup finds, or the order
 * of search results.
 */
package com.garsavo.tubebox.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.BaseDB;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.Download;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.dm.VideoConnection;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.net.VideoService;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.DashboardActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoActivityTest;
import com.garsavo.tubebox.ui.youtube.YouTubeActivityTest;
import com.garsavo.tubebox.util.Utils;
import com.welvalix.instatube.google.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings popup opened from the dashboard's settings button, run as a user would against the
 * sites' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionSettingsTest {
	/**
	 * Set by open(), so a test that opens the popup twice replaces it; later calls such as
	 * Utils.addVideoToFolder use the latest one.
	 */
	private DashboardActivity activity;
	/**
	 * The app-wide Config: tests preset it before opening the popup and assert on it after
	 * choosing.
	 */
	private Config config;

	@Before
	public void setUp() {
		config = App.getInstance().getConfig();
		// The download manager is a singleton shared across tests, so its queue is emptied here;
		// otherwise the queue sizes asserted in the cache-mode test would count earlier tests'
		// downloads.
		DownloadManager.getInstance().getConnectionList().clear();
		// Runs before any activity is built, so the dashboard's first requests already go where
		// this setup points them.
		TestUtil.sites();
	}

	// Later test classes reach their own servers directly.
	@After
	public void leaveTheStandIn() {
		System.clearProperty(RequestClient.SERVER_PROPERTY);
	}

	// Opens the popup from the dashboard's settings button and answers its content.
	View open() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the button is clicked.
		activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		activity.findViewById(R.id.tb_btn_setting).performClick();
		// The settings open in a popup window, not a dialog, so the application's latest popup
		// window is taken; all later row lookups run on its content view.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static String text(View v, int id) {
		// The cast is unchecked, so the id must name a TextView inside v.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// The sub view's three rows as shown: top, centre (when visible) and bottom.
	static String shown(View p) {
		// Vimeo hides the centre row, so it is left out instead of reading its text. Vimeo's
		// defaults therefore give two fields, "Relevance|HD", where YouTube's give three.
		boolean center = p.findViewById(R.id.rl_settings_center).getVisibility() == View.VISIBLE;
		return text(p, R.id.tv_content_top) + "|" + (center ? text(p, R.id.tv_content_center) + "|" : "")
				+ text(p, R.id.tv_content_bottom);
	}

	static ListView list() {
		// Every popup row shows its choices in a dialog and the newest dialog is taken, so call
		// this right after the tap that opened it.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
	}

	// Taps a row of the popup, then the row of its list at the index.
	static void choose(View p, int row, int index) {
		p.findViewById(row).performClick();
		ListView lv = list();
		// The row view is built from the adapter rather than taken from the ListView's children,
		// which need not be laid out. The click goes to its tv_text view, where the choice is
		// taken.
		lv.getAdapter().getView(index, null, lv).findViewById(R.id.tv_text).performClick();
	}

	// The link the site's next lookup finds for the video.
	static String link(VideoService service, String id) {
		// A one-element array lets the anonymous callback hand back a result, because captured
		// locals must be effectively final.
		final String[] found = { null };
		service.findLink(id, new LinkCallback() {
			@Override
			public void onSuccess(String link) {
				found[0] = link;
			}
		});
		// The lookup answers asynchronously. Only onSuccess is overridden, so a lookup that never
		// succeeds leaves this waiting.
		TestUtil.waitFor(() -> found[0] != null);
		return found[0];
	}

	// Whether the request cache holds a request that starts so.
	static boolean sent(String request) {
		// Opens the app's own database file directly; flag 0 opens it read-write.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(App.getInstance().getDatabasePath(BaseDB.DBNAME).getPath(), null, 0);
		// Cache keys start with the method and URL, so this prefix match shows that a request went
		// out with exactly these leading parameters, whatever follows them.
		Cursor c = db.rawQuery("SELECT z_key FROM caches WHERE z_key LIKE ?", new String[] { request + "%" });
		boolean found = c.getCount() > 0;
		c.close();
		// The cursor and database are closed on every call because waitFor polls this repeatedly.
		db.close();
		return found;
	}

	@Test
	public void youTubeRegionSortAndQualityAreKeptShownAndSent() {
		View p = open();
		p.findViewById(R.id.title_youtube).performClick();
		// The defaults, shown before any choice.
		assertEquals("Worldwide|Relevance|HD", shown(p));
		// Indexes count from the top of each list: region entry 7, sort entry 2 and quality entry
		// 1 give the labels asserted next.
		choose(p, R.id.title_top, 7);
		choose(p, R.id.title_center, 2);
		choose(p, R.id.title_bottom, 1);
		assertEquals("Japan|View count|Medium", shown(p));
		// Config keeps ids rather than labels. The quality is kept as 18, which the link lookup
		// below carries as its itag parameter.
		assertEquals("jp", config.getRegionID());
		assertEquals("viewCount", config.getSortByID());
		assertEquals(18, config.getVideoQuality());

		// The request cache keeps what was sent.
		new YouTubeService().feed("most_viewed", 26, 1, null);
		// No callback is given: the feed runs only so that its request, with the region in the
		// path, reaches the cache for polling.
		TestUtil.waitFor(() -> sent("GET http://gdata.youtube.com/feeds/api/standardfeeds/jp/most_viewed?start-index=1&max-results=26&v=2"));
		new YouTubeService().search("guitar", 26, 1, null);
		// The search URL carries the kept sort as orderby, placed after the query.
		TestUtil.waitFor(() -> sent("GET http://gdata.youtube.com/feeds/api/videos?start-index=1&max-results=26&q=guitar&v=2&orderby=viewCount"));
		assertTrue(link(new YouTubeService(), "gT7x2LqP9aE").endsWith("itag=18"));
	}

	@Test
	public void vimeoSortAndQualityAreKeptShownAndSent() {
		View p = open();
		p.findViewById(R.id.title_vimeo).performClick();
		// Vimeo has no region: its top row is the sort order.
		assertEquals(activity.getString(R.string.sort_video_by), text(p, R.id.title_top));
		// Two fields only, because Vimeo has no region row.
		assertEquals("Relevance|HD", shown(p));
		// Sort entry 3 and quality entry 1, shown as the labels asserted next.
		choose(p, R.id.title_top, 3);
		choose(p, R.id.title_bottom, 1);
		assertEquals("Most played|SD", shown(p));
		assertEquals("most_played", config.getVMSortByID());
		assertEquals(1, config.getVMVideoQuality());

		final List<?>[] found = { null };
		new VimeoService().search("night", 25, 1, new FeedCallback() {
			@Override
			public void onSuccess(List<Video> videos) {
				found[0] = videos;
			}
		});
		// The sort is proved by the result order, not by the request cache: the most played title
		// comes first.
		TestUtil.waitFor(() -> found[0] != null);
		// The most played first.
		assertEquals("Desert night sky timelapse", ((Video) found[0].get(0)).getTitle());
		// The kept quality shows in the link's file name.
		assertTrue(link(new VimeoService(), "61234501").contains("_sd.mp4?"));
	}

	@Test
	public void dailymotionRegionSortAndQualityAreKeptShownAndSent() {
		View p = open();
		p.findViewById(R.id.title_dailymotion).performClick();
		assertEquals("English|Relevance|HD", shown(p));
		// Region entry 1, sort entry 2 and quality entry 3.
		choose(p, R.id.title_top, 1);
		choose(p, R.id.title_center, 2);
		choose(p, R.id.title_bottom, 3);
		assertEquals("French|Most viewed|LD", shown(p));
		assertEquals("fr", config.getDMRegionID());
		assertEquals("visited", config.getDMSortByID());
		assertEquals(3, config.getDMVideoQuality());

		new DailymotionService().search("sketch", 25, 1, null);
		// The prefix ends with "&" after the search word, so it matches only if localization and
		// sort come first and in that order.
		TestUtil.waitFor(() -> sent("GET https://api.dailymotion.com/videos?localization=fr&sort=visited&search=sketch&"));
		// Quality 3 shows as "_ld" in the found link.
		assertTrue(link(new DailymotionService(), "x2k9f3j").contains("_ld.mp4?"));
	}

	@Test
	public void cacheModeAndMaxConnectionsAreKeptShownAndFollowed() {
		View p = open();
		// Defaults: manual caching and two connections.
		assertEquals("Manual", text(p, R.id.tv_cache_mode));
		assertEquals("2", text(p, R.id.tv_max_connection));
		// Cache-mode entry 0 is Auto and connections entry 1 is one, as the texts below show.
		choose(p, R.id.title_cachemode, 0);
		choose(p, R.id.title_max_connections, 1);
		assertEquals("Auto", text(p, R.id.tv_cache_mode));
		assertEquals("1", text(p, R.id.tv_max_connection));
		assertTrue(config.getAutoDownload());
		assertEquals(1, config.getMaxConnections());

		// In auto mode an added video is queued too, and one downloads at a time.
		Folder folder = new Folder();
		folder.setTitle("Clips");
		int id = DB.getInstance().addFolder(folder);
		// In auto mode, adding a video to a folder also queues its download.
		Utils.addVideoToFolder(activity, video("61234502"), id);
		Utils.addVideoToFolder(activity, video("61234506"), id);
		final List<VideoConnection> queue = DownloadManager.getInstance().getConnectionList();
		// One queued connection per video, since setUp emptied the list.
		assertEquals(2, queue.size());
		// With one connection allowed, the second download waits behind the first.
		assertEquals(Download.STATUS_WAITING, queue.get(1).getData().getStatus());
		// Waits until both are finished before the popup is opened again.
		TestUtil.waitFor(() -> queue.get(0).getData().isFinished() && queue.get(1).getData().isFinished());

		// A new popup reads the settings back from Config, which proves they were kept and not
		// only shown.
		p = open();
		assertEquals("Auto", text(p, R.id.tv_cache_mode));
		assertEquals("1", text(p, R.id.tv_max_connection));
		// Back to Manual (entry 1) and entry 0 of connections, which shows as Unlimited.
		choose(p, R.id.title_cachemode, 1);
		choose(p, R.id.title_max_connections, 0);
		assertEquals("Unlimited", text(p, R.id.tv_max_connection));
		Utils.addVideoToFolder(activity, video("61234507"), id);
		// In manual mode the video is stored in the folder, three now, but the queue stays at two.
		assertEquals(2, queue.size());
		assertEquals(3, DB.getInstance().getVideoListByFolderID(id).size());
	}

	static Video video(String id) {
		// Only the id, title and type are set, enough for a folder entry and a Vimeo download.
		Video v = new Video();
		v.setVideoID(id);
		v.setTitle("Video " + id);
		v.setType(Constants.VIDEO_TYPE.VIMEO);
		return v;
	}

	// The sub view shows the user name and offers to sign out.
	static void assertSignedIn(View p, String name) {
		// The user row is shown only while signed in.
		assertEquals(View.VISIBLE, p.findViewById(R.id.rl_username).getVisibility());
		assertEquals(name, text(p, R.id.tv_user));
		assertEquals("Sign out", text(p, R.id.tv_signin));
	}

	// Goes back to the popup's home and opens a site's settings.
	static void site(View p, int title) {
		// The sub view covers the home rows, so back must be clicked before another site's title
		// can be.
		p.findViewById(R.id.imv_back).performClick();
		p.findViewById(title).performClick();
	}

	@Test
	public void signsInToEachSiteFromThePopup() throws Exception {
		View p = open();
		p.findViewById(R.id.title_youtube).performClick();
		p.findViewById(R.id.tv_signin).performClick();
		// YouTube's sign-in is completed by YouTubeActivityTest's helper; the popup is checked
		// only after it returns.
		YouTubeActivityTest.signIn();
		assertSignedIn(p, "alice");

		site(p, R.id.title_vimeo);
		assertEquals("Sign in", text(p, R.id.tv_signin));
		p.findViewById(R.id.tv_signin).performClick();
		// Vimeo's helper returns its login dialog, and the popup shows the name only once that
		// dialog has closed.
		Dialog login = VimeoActivityTest.signIn();
		TestUtil.waitFor(() -> !login.isShowing());
		assertSignedIn(p, "Mira Lind");

		site(p, R.id.title_dailymotion);
		p.findViewById(R.id.tv_signin).performClick();
		// Dailymotion asks for a name and password in a dialog. The same dialog stays open and is
		// used again after the failed try.
		Dialog dm = ShadowDialog.getLatestDialog();
		((EditText) dm.findViewById(R.id.et_1)).setText("camille");
		((EditText) dm.findViewById(R.id.et_2)).setText("wrong");
		dm.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(() -> activity.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves the row at Sign in.
		assertEquals("Sign in", text(p, R.id.tv_signin));
		((EditText) dm.findViewById(R.id.et_2)).setText("camille-pass");
		dm.findViewById(R.id.btn_ok).performClick();
		TestUtil.waitFor(() -> !dm.isShowing());
		assertSignedIn(p, "Camille R.");
	}

	@Test
	public void signingOutAfterConfirmingClearsThatSitesTokens() {
		// All three sites are preset as signed in, so the test can show that signing out of one
		// leaves the others' tokens alone.
		config.setYouTubeAccessToken("ya29.a");
		config.setYouTubeRefreshToken("1/r");
		config.setYouTubeUsername("alice");
		config.setVimeoAccessToken("vm-a");
		config.setVimeoAccessTokenSecret("vm-s");
		config.setVimeoUserDisplayName("Mira Lind");
		config.setDMAccessToken("dm-a");
		config.setDMRefreshToken("dm-r");
		config.setDMUsername("camille");
		View p = open();
		p.findViewById(R.id.title_dailymotion).performClick();
		assertSignedIn(p, "camille");
		p.findViewById(R.id.tv_signin).performClick();
		// Declining the confirmation keeps both the user row and the token.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertSignedIn(p, "camille");
		assertEquals("dm-a", config.getDMAccessToken());

		p.findViewById(R.id.tv_signin).performClick();
		// The confirmation's title lives in the dialog window's decor view, so the title id is
		// looked up there.
		assertEquals("Dailymotion Sign out", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals(View.GONE, p.findViewById(R.id.rl_username).getVisibility());
		assertEquals("Sign in", text(p, R.id.tv_signin));
		// The three fields joined give "" only if each is empty, so one assert covers all three.
		assertEquals("", config.getDMAccessToken() + config.getDMRefreshToken() + config.getDMUsername());
		assertEquals("ya29.a", config.getYouTubeAccessToken());
		assertEquals("vm-a", config.getVimeoAccessToken());

		site(p, R.id.title_youtube);
		p.findViewById(R.id.tv_signin).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals("", config.getYouTubeAccessToken() + config.getYouTubeRefreshToken() + config.getYouTubeUsername());
		// Vimeo's sign-out clears its token secret and display name too.
		site(p, R.id.title_vimeo);
		p.findViewById(R.id.tv_signin).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals("", config.getVimeoAccessToken() + config.getVimeoAccessTokenSecret() + config.getVimeoUserDisplayName());
	}

	@Test
	public void theLinksSendTheirIntentsAndTheAboutTextShowsTheVersion() {
		View p = open();
		// The credit line carries the version.
		assertEquals("TubeBox version 1.0\n© Examplesoft Co., Ltd.", text(p, R.id.tv_credit));
		p.findViewById(R.id.title_review).performClick();
		// Each link starts an activity and does not finish the popup; getNextStartedActivity pops
		// them in order.
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.examplesoft.videoapp", review.getDataString());
		p.findViewById(R.id.title_tellfriend).performClick();
		Intent tell = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		assertEquals("message/rfc822", tell.getType());
		assertEquals("A video app for you", tell.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Try TubeBox: market://details?id=com.examplesoft.videoapp", tell.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		p.findViewById(R.id.title_contact).performClick();
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, contact.getAction());
		assertEquals("mailto:support@examplesoft.example?subject=TubeBox%20feedback", contact.getDataString());
		p.findViewById(R.id.title_faq).performClick();
		assertEquals("http://s.examplesoft.example/faq/videoapp.html", shadowOf(activity).getNextStartedActivity().getDataString());

		// With no e-mail app to take them, the mail links say so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		p.findViewById(R.id.title_tellfriend).performClick();
		assertEquals(activity.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
		// The toast is reset between taps so the second assert cannot pass on the first tap's
		// toast.
		ShadowToast.reset();
		p.findViewById(R.id.title_contact).performClick();
		assertEquals(activity.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
		// Neither mail link started an activity once none could take it.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	// The rows of the latest list that carry the check mark.
	static List<Integer> marked() {
		// A row counts as marked when its tv_check text is non-empty; no marked rows gives an
		// empty list.
		ListView lv = list();
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text(lv.getAdapter().getView(i, null, lv), R.id.tv_check).length() > 0)
				rows.add(i);
		return rows;
	}

	@Test
	public void theListsMarkTheKeptChoiceAndTheRowsFollowTheSite() {
		// Presets a region by id and name, and a Dailymotion sort that no list entry has.
		config.setRegionID("gb");
		config.setRegionName("United Kingdom");
		config.setDMSortByID("unknown");
		View p = open();
		p.findViewById(R.id.title_max_connections).performClick();
		// The connections list marks row 2, the kept count.
		assertEquals(Arrays.asList(2), marked());
		p.findViewById(R.id.title_youtube).performClick();
		p.findViewById(R.id.title_top).performClick();
		// The region list marks the row of the kept region id.
		assertEquals(Arrays.asList(2), marked());
		// No region flag is drawn where there is none.
		assertNull(((ImageView) list().getAdapter().getView(2, null, list()).findViewById(R.id.imv_icon)).getDrawable());

		site(p, R.id.title_vimeo);
		// Vimeo hides the centre row, while Dailymotion shows it again with a region on top.
		assertEquals(View.GONE, p.findViewById(R.id.rl_settings_center).getVisibility());
		site(p, R.id.title_dailymotion);
		assertEquals(activity.getString(R.string.region), text(p, R.id.title_top));
		assertEquals(View.VISIBLE, p.findViewById(R.id.rl_settings_center).getVisibility());
		// A kept sort the list does not hold marks none.
		p.findViewById(R.id.title_center).performClick();
		assertEquals(Arrays.asList(), marked());
	}
}
