/*
 * Starts a local HTTP server before each test and points RequestClient at it through a system
 * property, so the real service classes send their requests to it. The server answers each path
 * with the body stored for it in bodies, or with an empty 404 when none is stored. Result collects
 * whichever of the list or the error the service hands back, and await polls until one of them
 * arrives. hits counts every request the server receives, which lets the cache test show that a
 * repeated search never reached it.
 */
package com.garsavo.tubebox.net;

import static org.junit.Assert.assertEquals;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.TestUtil;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Video;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The services against a local server reached through the tubebox.server setting: bodies that
 * the parsers reject, and the request cache; error statuses from the sites' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * A one-entry feed that the YouTubeService search parses into a single video; the cache test
	 * checks only its video ID.
	 */
	static final String ATOM = "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'><entry>"
			+ "<published>2013-01-15T10:20:30.000Z</published><author><name>alice</name><yt:userId>UCa</yt:userId></author>"
			+ "<media:group><media:title>Cat piano</media:title><media:description>d</media:description>"
			+ "<media:content url='http://x/v' duration='125'/><media:thumbnail url='http://x/1.jpg'/>"
			+ "<media:thumbnail url='http://x/2.jpg'/><yt:videoid>yt1</yt:videoid></media:group>"
			+ "<yt:statistics viewCount='1000'/></entry></feed>";

	/**
	 * Created anew for each test on a free port and stopped afterwards.
	 */
	private HttpServer server;
	/**
	 * JUnit builds a fresh instance per test, so the map starts empty each time; tests key each
	 * body by the path a service's request is expected to reach.
	 */
	private final Map<String, String> bodies = new HashMap<String, String>();
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence atomic.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose any free port, and a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at the root catches every path, known or not.
		server.createContext("/", (HttpExchange ex) -> {
			hits.incrementAndGet();
			String body = bodies.get(ex.getRequestURI().getPath());
			// A missing body becomes zero bytes; for a stored "not xml" the length is 7 and the
			// status 200.
			byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
			// A length of -1 tells HttpExchange that no body follows, used for the 404 and for an
			// empty stored body alike.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			// Closing the response stream completes the exchange.
			out.close();
		});
		server.start();
		// Set only after start, because getAddress then gives the port actually bound.
		System.setProperty(RequestClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// Cleared before stopping, so that later test classes don't send requests to a server that
		// is gone.
		System.clearProperty(RequestClient.SERVER_PROPERTY);
		server.stop(0);
	}

	/**
	 * A FeedCallback that keeps whichever outcome arrives, so a test can read either the list or
	 * the error after await.
	 */
	static class Result extends FeedCallback {
		List<Video> videos;
		MBError error;

		@Override
		public void onSuccess(List<Video> list) {
			videos = list;
		}

		@Override
		public void onFailure(MBError e) {
			error = e;
		}

		/**
		 * Blocks through TestUtil.waitFor until either field is set, and returns this so a call
		 * chain can read the result straight away.
		 */
		Result await() {
			TestUtil.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return videos != null || error != null;
				}
			});
			return this;
		}
	}

	@Test
	public void aBodyTheParserRejectsReachesOnFailure() {
		// Every service's path gets a body that its parser can't read.
		bodies.put("/gdata.youtube.com/feeds/api/videos", "not xml");
		bodies.put("/vimeo.com/api/rest/v2", "not json");
		bodies.put("/www.googleapis.com/youtube/v3/search", "not json");
		Result yt = new Result(), vm = new Result(), v3 = new Result();
		new YouTubeService().search("cat", 26, 1, yt);
		new VimeoService().search("cat", 25, 1, vm);
		new YouTubeV3Service().search("cat", 25, 1, v3);
		// The three services report a parse failure with different codes: YouTube and Vimeo with
		// MB_FAIL, the v3 service with 1.
		assertEquals(MBError.MB_FAIL, yt.await().error.getCode());
		assertEquals(MBError.MB_FAIL, vm.await().error.getCode());
		assertEquals(1, v3.await().error.getCode());
	}

	@Test
	public void aCachedRequestIsAnsweredAgainWithoutTheServer() {
		bodies.put("/gdata.youtube.com/feeds/api/videos", ATOM);
		Result first = new Result(), second = new Result();
		new YouTubeService().search("cached", 26, 1, first);
		// The first search must finish before the map is cleared; otherwise its request could find
		// no body and fail.
		first.await();
		// With no bodies left, any request that reached the server would get a 404, so a video in
		// the second result can only come from the cache.
		bodies.clear();
		new YouTubeService().search("cached", 26, 1, second);
		assertEquals("yt1", second.await().videos.get(0).getVideoID());
		// One hit means only the first search reached the server.
		assertEquals(1, hits.get());
	}

	@Test
	public void anErrorStatusReachesOnFailure() {
		// The sites' stand-in refuses account lists for a token it never gave, and
		// Vimeo a user it doesn't know, with an error body.
		TestUtil.sites();
		Config config = App.getInstance().getConfig();
		config.setYouTubeAccessToken("ya29.unknown");
		// Expiry values are in seconds, one hour past the current clock: the millisecond time
		// divided by 1000, plus 3600.
		config.setYouTubeExpiredTime(System.currentTimeMillis() / 1000 + 3600);
		config.setDMAccessToken("unknown");
		config.setDMExpireAt(System.currentTimeMillis() / 1000 + 3600);
		Result yt = new Result(), dm = new Result(), vm = new Result();
		// All three requests start before any result is awaited.
		new YouTubeService().getFavourite(26, 1, yt);
		new DailymotionService().feedMe("favorites", 25, 1, dm);
		new VimeoService().getUserVideos("nobody.here", 25, 0, vm);
		assertEquals(MBError.MB_FAIL, yt.await().error.getCode());
		// Dailymotion reports the refusal with code 1, while the other two report MB_FAIL.
		assertEquals(1, dm.await().error.getCode());
		assertEquals(MBError.MB_FAIL, vm.await().error.getCode());
	}
}
