// Stand-in for the video sites, which cannot be reached here (see SitesServer): YouTube's and Google sign-in's part.
package sites;

import static sites.SitesServer.*;

import java.io.IOException;
import java.time.Instant;
import java.util.*;
import java.util.function.BiConsumer;

import sites.SitesData.*;
import sites.SitesServer.Req;
import sites.SitesServer.Token;

/** YouTube: GData v2 Atom feeds, Data API v3 search, watch pages and Google sign-in (OAuth 2 for installed apps). */
final class YouTubeSite {
	static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?>", SCHEMA = "http://gdata.youtube.com/schemas/2007";
	static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='" + SCHEMA + "'";
	/** Lists only their owner may read. users/<user>/<list> works for these and any other list the data gives. */
	static final Set<String> PRIVATE = Set.of("watch_later", "watch_history", "recommendations", "newsubscriptionvideos");
	static final Set<String> VIDEO_LISTS = Set.of("favorites", "watch_later", "watch_history", "recommendations", "liked");

	/* ---- gdata.youtube.com ---- */

	static void gdata(SitesServer s, Req r) throws IOException {
		SitesData d = s.data;
		String[] seg = r.path.startsWith("/feeds/api/") ? r.path.substring(11).split("/") : new String[] { "" };
		Video v = seg[0].equals("videos") && seg.length > 1 ? d.video("yt", seg[1]) : null;
		if (seg[0].equals("videos") && seg.length == 1) {
			search(s, r);
		} else if (seg[0].equals("videos") && v == null && seg.length <= 3) {
			error(r, 404, "ResourceNotFoundException", "Video not found");
		} else if (v != null && seg.length == 2) {
			atom(r, entry(new StringBuilder(HEAD), r, v, NS).toString());
		} else if (v != null && seg.length == 3 && seg[2].equals("related")) {
			videoFeed(r, "Videos related to '" + v.title + "'", d.related(v));
		} else if (v != null && seg.length == 3 && seg[2].equals("comments")) {
			comments(r, v);
		} else if (seg[0].equals("standardfeeds") && (seg.length == 2 || seg.length == 3) && d.feed("yt", seg[seg.length - 1]) != null) {
			videoFeed(r, seg[seg.length - 1].replace('_', ' '), d.feed("yt", seg[seg.length - 1])); // any region gives the same feed
		} else if (seg[0].equals("playlists") && seg.length == 2 && d.coll("yt", "playlist", seg[1]) != null) {
			Coll c = d.coll("yt", "playlist", seg[1]);
			videoFeed(r, c.name, d.videos("yt", c.ids));
		} else if (seg[0].equals("users") && (seg.length == 2 || seg.length == 3)) {
			users(s, r, seg);
		} else {
			error(r, 404, "ResourceNotFoundException", "Not found: " + r.path);
		}
	}

	/** videos?q=..&category=A|B&orderby=relevance|published|viewCount|rating: the videos matching all words of q, in a category. */
	static void search(SitesServer s, Req r) throws IOException {
		List<Video> l = s.data.search("yt", r.arg("q"));
		List<String> cats = Arrays.asList(r.arg("category", "").toLowerCase().split("[|,]"));
		if (!r.arg("category", "").isEmpty())
			l.removeIf(v -> !cats.contains(v.cat.toLowerCase()));
		String order = r.arg("orderby", "relevance");
		videoFeed(r, "Videos matching: " + r.arg("q", ""), SitesData.sort(l, Map.of("published", "date", "viewCount", "views", "rating", "rating").get(order)));
	}

	/** users/<name, id or default>[/<list>]. "default" is the signed-in account and needs its bearer token. */
	static void users(SitesServer s, Req r, String[] seg) throws IOException {
		SitesData d = s.data;
		boolean me = seg[1].equals("default");
		User u = me ? account(s, r, true) : d.user("yt", seg[1]);
		String list = seg.length == 3 ? seg[2] : "";
		if (u == null && !me)
			error(r, 404, "ResourceNotFoundException", "User not found");
		if (u == null)
			return;
		if (PRIVATE.contains(list) && !me && account(s, r, false) != u)
			error(r, 403, "ServiceForbiddenException", "This feed is private");
		else if (list.isEmpty())
			profile(r, d, u);
		else if (list.equals("uploads"))
			videoFeed(r, "Uploads by " + u.name, d.uploads(u));
		else if (list.equals("newsubscriptionvideos"))
			videoFeed(r, "New subscription videos of " + u.name, d.uploads(d.users("yt", d.list(u, "subscriptions"))));
		else if (list.equals("playlists"))
			playlists(r, d, u);
		else if (list.equals("subscriptions"))
			subscriptions(r, d, u);
		else if (VIDEO_LISTS.contains(list) || d.list(u, list) != null)
			videoFeed(r, list.replace('_', ' ') + " of " + u.name, d.videos("yt", d.list(u, list)));
		else
			error(r, 404, "ResourceNotFoundException", "Not found: " + r.path);
	}

	/** The account of the "Authorization: Bearer" token (or access_token argument); null when there is no live one, after answering 401 if answer is set. */
	static User account(SitesServer s, Req r, boolean answer) throws IOException {
		String h = r.header("Authorization");
		Token t = s.token("ytaccess", h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7) : r.arg("access_token"));
		if (t == null && answer) {
			r.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
			error(r, 401, "Token invalid", "Token invalid");
		}
		return t == null ? null : s.data.user("yt", t.user);
	}

	static void error(Req r, int status, String code, String reason) throws IOException {
		send(r, status, "application/vnd.google.gdata.error+xml; charset=UTF-8", HEAD + "<errors xmlns='http://schemas.google.com/g/2005'><error>"
				+ "<domain>GData</domain><code>" + xml(code) + "</code><internalReason>" + xml(reason) + "</internalReason></error></errors>");
	}

	static void atom(Req r, String body) throws IOException {
		send(r, 200, "application/atom+xml; charset=UTF-8", body);
	}

	/* ---- Feeds ---- */

	static String api(Req r, String rest) {
		return r.url("gdata.youtube.com", "/feeds/api" + rest);
	}

	/** This feed's URL with another start-index. */
	static String pageUrl(Req r, int start) {
		Map<String, String> a = new LinkedHashMap<>(r.args);
		a.remove("access_token");
		a.put("start-index", String.valueOf(start));
		StringJoiner q = new StringJoiner("&", "?", "");
		a.forEach((k, v) -> q.add(enc(k) + "=" + enc(v)));
		return r.url("gdata.youtube.com", r.path + q);
	}

	/** Pages a feed by start-index (1-based) and max-results (0 to 50; else 400): the feed element with its links and openSearch counts, then each item. */
	static <T> void feed(Req r, String title, List<T> all, BiConsumer<StringBuilder, T> item) throws IOException {
		Integer start = r.num("start-index", 1), max = r.num("max-results", 25);
		if (start == null || start < 1 || max == null || max < 0 || max > 50) {
			error(r, 400, "InvalidRequestUriException", "Invalid value for start-index or max-results");
			return;
		}
		StringBuilder b = new StringBuilder(HEAD + "<feed" + NS + "><id>" + xml(r.url("gdata.youtube.com", r.path)) + "</id><updated>" + Instant.now()
				+ "</updated><title>" + xml(title) + "</title><logo>" + xml(r.url("i.ytimg.com", "/img/youtube_logo_100x40.png")) + "</logo>"
				+ "<link rel='self' type='application/atom+xml' href='" + xml(pageUrl(r, start)) + "'/>");
		if (start > 1)
			b.append("<link rel='previous' type='application/atom+xml' href='" + xml(pageUrl(r, Math.max(1, start - max))) + "'/>");
		if (start - 1 + max < all.size())
			b.append("<link rel='next' type='application/atom+xml' href='" + xml(pageUrl(r, start + max)) + "'/>");
		b.append("<author><name>YouTube</name><uri>" + xml(r.url("youtube.com", "/")) + "</uri></author>"
				+ "<generator version='2.1' uri='" + xml(r.url("gdata.youtube.com", "/")) + "'>YouTube data API</generator>"
				+ "<openSearch:totalResults>" + all.size() + "</openSearch:totalResults><openSearch:startIndex>" + start
				+ "</openSearch:startIndex><openSearch:itemsPerPage>" + max + "</openSearch:itemsPerPage>");
		for (T t : SitesData.page(all, start - 1, max))
			item.accept(b, t);
		atom(r, b.append("</feed>").toString());
	}

	static void videoFeed(Req r, String title, List<Video> all) throws IOException {
		feed(r, title, all, (b, v) -> entry(b, r, v, ""));
	}

	static String thumb(Req r, String id, String name) {
		return r.url("i.ytimg.com", "/vi/" + id + "/" + name + ".png");
	}

	static String avatar(Req r, User u) {
		return r.url("yt3.ggpht.com", "/" + u.id + "/photo.png");
	}

	static String author(Req r, User u) {
		return "<author><name>" + xml(u.display) + "</name><uri>" + xml(api(r, "/users/" + u.name)) + "</uri><yt:userId>" + u.id + "</yt:userId></author>";
	}

	/** Begins an entry: id, published and updated, kind category. */
	static StringBuilder begin(StringBuilder b, String ns, String id, String date, String kind) {
		String d = SitesData.iso(date);
		return b.append("<entry" + ns + "><id>" + xml(id) + "</id><published>" + d + "</published><updated>" + d + "</updated>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='" + SCHEMA + "#" + kind + "'/>");
	}

	/** A video entry: media:group with yt:videoid, two media:thumbnail (default, then mqdefault), media:content@duration; yt:rating, yt:statistics. */
	static StringBuilder entry(StringBuilder b, Req r, Video v, String ns) {
		String watch = xml(r.url("youtube.com", "/watch?v=" + v.id)), pub = SitesData.iso(v.date);
		int raters = v.likes + v.dislikes;
		// favoriteCount is not counted from favorites lists here but is a quarter of the likes,
		// rounded down: 10 likes give 2.
		return begin(b, ns, "tag:youtube.com,2008:video:" + v.id, v.date, "video")
				.append("<category scheme='" + SCHEMA + "/categories.cat' term='" + xml(v.cat) + "'/><title>" + xml(v.title) + "</title>"
						+ "<content type='application/x-shockwave-flash' src='" + watch + "'/><link rel='alternate' type='text/html' href='" + watch + "'/>"
						+ "<link rel='" + SCHEMA + "#video.related' type='application/atom+xml' href='" + xml(api(r, "/videos/" + v.id + "/related?v=2")) + "'/>"
						+ "<link rel='self' type='application/atom+xml' href='" + xml(api(r, "/videos/" + v.id + "?v=2")) + "'/>" + author(r, v.user)
						+ "<gd:comments><gd:feedLink rel='" + SCHEMA + "#comments' href='" + xml(api(r, "/videos/" + v.id + "/comments?v=2"))
						+ "' countHint='" + v.comments.size() + "'/></gd:comments><media:group>"
						+ "<media:category scheme='" + SCHEMA + "/categories.cat'>" + xml(v.cat) + "</media:category>"
						+ "<media:content url='" + watch + "' type='application/x-shockwave-flash' medium='video' isDefault='true' expression='full' duration='"
						+ v.duration + "' yt:format='5'/><media:credit role='uploader' scheme='urn:youtube' yt:display='" + xml(v.user.display) + "'>"
						+ xml(v.user.name) + "</media:credit><media:description type='plain'>" + xml(v.desc) + "</media:description>"
						+ "<media:player url='" + watch + "&amp;feature=youtube_gdata_player'/>"
						+ "<media:thumbnail url='" + xml(thumb(r, v.id, "default")) + "' height='90' width='120' yt:name='default'/>"
						+ "<media:thumbnail url='" + xml(thumb(r, v.id, "mqdefault")) + "' height='180' width='320' yt:name='mqdefault'/>"
						+ "<media:title type='plain'>" + xml(v.title) + "</media:title><yt:duration seconds='" + v.duration + "'/><yt:uploaded>" + pub
						+ "</yt:uploaded><yt:uploaderId>" + v.user.id + "</yt:uploaderId><yt:videoid>" + v.id + "</yt:videoid></media:group>"
						+ "<gd:rating average='" + (raters == 0 ? "0" : String.format("%.6f", 1 + 4.0 * v.likes / raters)) + "' max='5' min='1' numRaters='"
						+ raters + "' rel='http://schemas.google.com/g/2005#overall'/><yt:statistics favoriteCount='" + v.likes / 4 + "' viewCount='" + v.views
						+ "'/><yt:rating numDislikes='" + v.dislikes + "' numLikes='" + v.likes + "'/></entry>");
	}

	static void comments(Req r, Video v) throws IOException {
		feed(r, "Comments on '" + v.title + "'", v.comments, (b, c) -> begin(b, "", "tag:youtube.com,2008:video:" + v.id + ":comment:" + c.id, c.date, "comment")
				.append("<title>" + xml(c.text.length() > 40 ? c.text.substring(0, 37) + "..." : c.text) + "</title><content>" + xml(c.text) + "</content>"
						+ "<link rel='related' type='application/atom+xml' href='" + xml(api(r, "/videos/" + v.id + "?v=2")) + "'/>" + author(r, c.author)
						+ "<yt:channelId>" + c.author.id + "</yt:channelId><yt:videoid>" + v.id + "</yt:videoid></entry>"));
	}

	/** Playlist entries: title, yt:playlistId. */
	static void playlists(Req r, SitesData d, User u) throws IOException {
		feed(r, "Playlists of " + u.name, d.colls(u, "playlist", null), (b, c) -> {
			List<Video> vs = SitesData.sort(d.videos("yt", c.ids), "date");
			begin(b, "", "tag:youtube.com,2008:user:" + u.name + ":playlist:" + c.id, vs.isEmpty() ? u.joined : vs.get(0).date, "playlistLink")
					.append("<title>" + xml(c.name) + "</title><summary>" + xml(c.desc) + "</summary><content type='application/atom+xml;type=feed' src='"
							+ xml(api(r, "/playlists/" + c.id + "?v=2")) + "'/>" + author(r, u) + "<yt:countHint>" + vs.size() + "</yt:countHint>"
							+ "<media:group><media:thumbnail url='" + xml(thumb(r, vs.isEmpty() ? c.id : c.ids.get(0), "default"))
							+ "' height='90' width='120' yt:name='default'/></media:group><yt:playlistId>" + c.id + "</yt:playlistId></entry>");
		});
	}

	/** Subscription entries: id ending ":<subscription id>", yt:username (the name uploads are listed by), media:thumbnail. */
	static void subscriptions(Req r, SitesData d, User u) throws IOException {
		feed(r, "Subscriptions of " + u.name, d.users("yt", d.list(u, "subscriptions")), (b, x) -> begin(b, "", "tag:youtube.com,2008:user:" + u.name
				+ ":subscription:" + md5(u.id + "/" + x.id).substring(0, 22).toUpperCase(), u.joined.compareTo(x.joined) > 0 ? u.joined : x.joined, "subscription")
				.append("<category scheme='" + SCHEMA + "/subscriptiontypes.cat' term='channel'/><title>Activity of: " + xml(x.display) + "</title>"
						+ "<content type='application/atom+xml;type=feed' src='" + xml(api(r, "/users/" + x.name + "/uploads?v=2")) + "'/>" + author(r, u)
						+ "<yt:channelId>" + x.id + "</yt:channelId><yt:countHint>" + d.uploads(x).size() + "</yt:countHint><media:thumbnail url='"
						+ xml(avatar(r, x)) + "'/><yt:username display='" + xml(x.display) + "'>" + xml(x.name) + "</yt:username></entry>"));
	}

	/** The profile, a root entry: id ending /<name>, yt:username, media:thumbnail, gd:feedLink with countHint, yt:statistics@subscriberCount. */
	static void profile(Req r, SitesData d, User u) throws IOException {
		long views = d.uploads(u).stream().mapToLong(v -> v.views).sum();
		StringBuilder b = begin(new StringBuilder(HEAD), NS, api(r, "/users/" + u.name), u.joined, "userProfile")
				.append("<title>" + xml(u.display) + " Channel</title><link rel='self' type='application/atom+xml' href='" + xml(api(r, "/users/" + u.name))
						+ "'/>" + author(r, u) + "<media:thumbnail url='" + xml(avatar(r, u)) + "'/><yt:username display='" + xml(u.display) + "'>"
						+ xml(u.name) + "</yt:username><yt:userId>" + u.id + "</yt:userId>");
		Map<String, Integer> counts = new LinkedHashMap<>();
		counts.put("favorites", d.videos("yt", d.list(u, "favorites")).size());
		counts.put("playlists", d.colls(u, "playlist", null).size());
		counts.put("subscriptions", d.users("yt", d.list(u, "subscriptions")).size());
		counts.put("uploads", d.uploads(u).size());
		counts.forEach((list, n) -> b.append("<gd:feedLink rel='" + SCHEMA + "#user." + list + "' href='" + xml(api(r, "/users/" + u.name + "/" + list))
				+ "' countHint='" + n + "'/>"));
		// videoWatchCount and viewCount are always 0 and lastWebAccess is the time of this
		// request, not values kept per user as the GData profile gave them.
		atom(r, b.append("<yt:statistics lastWebAccess='" + Instant.now() + "' subscriberCount='" + d.followers("yt", u.name, "subscriptions")
				+ "' videoWatchCount='0' viewCount='0' totalUploadViews='" + views + "'/></entry>").toString());
	}

	/* ---- www.googleapis.com/youtube/v3/search ---- */

	/** part (any) is required; q, type, order (relevance, date, viewCount, rating, title), maxResults (0-50, default 5), pageToken. No key needed. */
	static void v3(SitesServer s, Req r) throws IOException {
		Integer max = r.num("maxResults", 5);
		String token = r.arg("pageToken", "P0"), order = r.arg("order", "relevance");
		if (!r.path.equals("/youtube/v3/search")) {
			json(r, 404, v3error(404, "notFound", "Not Found"));
			return;
		}
		if (r.arg("part", "").isEmpty() || max == null || max < 0 || max > 50 || !token.matches("P\\d{1,6}")) {
			json(r, 400, v3error(400, "invalidParameter", r.arg("part", "").isEmpty() ? "Required parameter: part" : "Invalid maxResults or pageToken"));
			return;
		}
		int start = Integer.parseInt(token.substring(1));
		// Any type without video in it, such as channel or playlist, gives an empty result here,
		// where the v3 search API returns channels or playlists for those types.
		List<Video> all = r.arg("type", "video").contains("video") ? s.data.search("yt", r.arg("q")) : List.of();
		all = SitesData.sort(all, Map.of("date", "date", "viewCount", "views", "rating", "rating", "title", "title").get(order));
		List<Object> items = new ArrayList<>();
		for (Video v : SitesData.page(all, start, max))
			items.add(obj("kind", "youtube#searchResult", "etag", "\"" + md5(v.id).substring(0, 16) + "\"", "id", obj("kind", "youtube#video", "videoId", v.id),
					"snippet", obj("publishedAt", SitesData.iso(v.date), "channelId", v.user.id, "title", v.title, "description", v.desc,
							"thumbnails", obj("default", obj("url", thumb(r, v.id, "default"), "width", 120, "height", 90),
									"medium", obj("url", thumb(r, v.id, "mqdefault"), "width", 320, "height", 180),
									"high", obj("url", thumb(r, v.id, "hqdefault"), "width", 480, "height", 360)),
							"channelTitle", v.user.display, "liveBroadcastContent", "none")));
		Map<String, Object> res = obj("kind", "youtube#searchListResponse", "etag", "\"" + md5(String.valueOf(r.query)).substring(0, 16) + "\"");
		if (start + max < all.size())
			res.put("nextPageToken", "P" + (start + max));
		if (start > 0)
			res.put("prevPageToken", "P" + Math.max(0, start - max));
		res.put("pageInfo", obj("totalResults", all.size(), "resultsPerPage", max));
		res.put("items", items);
		json(r, 200, res);
	}

	static Object v3error(int code, String reason, String message) {
		return obj("error", obj("errors", List.of(obj("domain", "global", "reason", reason, "message", message)), "code", code, "message", message));
	}

	/* ---- accounts.google.com ---- */

	static void google(SitesServer s, Req r) throws IOException {
		if (r.path.equals("/o/oauth2/auth"))
			auth(s, r);
		else if (r.path.equals("/o/oauth2/token"))
			token(s, r);
		else
			html(r, 404, "<!DOCTYPE html><html><head><title>Error 404 (Not Found)</title></head><body>Not found</body></html>");
	}

	/**
	 * The consent step, already approved for the default YouTube account (or the login_hint user): for an
	 * oob redirect_uri, an HTML page titled "Success code=CODE"; for a URL, a 302 there with ?code=CODE.
	 */
	static void auth(SitesServer s, Req r) throws IOException {
		String redirectUri = r.arg("redirect_uri", ""), state = r.arg("state");
		// Any non-empty client_id is accepted and scope is never read, where Google rejects an
		// unregistered client and a request without a scope.
		if (r.arg("client_id", "").isEmpty() || redirectUri.isEmpty() || !"code".equals(r.arg("response_type"))) {
			html(r, 400, "<!DOCTYPE html><html><head><title>Error: invalid_request</title></head><body>"
					+ "<p>Required parameter is missing or invalid: client_id, redirect_uri, response_type=code</p></body></html>");
			return;
		}
		User u = Objects.requireNonNullElse(s.data.user("yt", r.arg("login_hint", "")), s.data.defaultUser("yt"));
		Token code = s.issue("ytcode", "4/", u.name, 600);
		code.extra = redirectUri;
		if (redirectUri.startsWith("urn:ietf:wg:oauth:2.0:oob"))
			html(r, 200, "<!DOCTYPE html><html><head><title>Success code=" + code.value + "</title></head><body><p>Signed in as " + xml(u.display)
					+ " (" + xml(u.name) + ").</p><p>Please copy this code, switch to your application and paste it there:</p>"
					+ "<input id=\"code\" type=\"text\" readonly=\"readonly\" value=\"" + code.value + "\"></body></html>");
		else
			redirect(r, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code.value) + (state == null ? "" : "&state=" + enc(state)));
	}

	/** grant_type=authorization_code (code, redirect_uri) or refresh_token; a refresh revokes the access token issued before it. */
	static void token(SitesServer s, Req r) throws IOException {
		String grant = r.arg("grant_type", "");
		Token code = grant.equals("authorization_code") ? s.token("ytcode", r.arg("code")) : null;
		Token refresh = grant.equals("refresh_token") ? s.token("ytrefresh", r.arg("refresh_token")) : null;
		// client_secret is never read, so a token request without one, or with a wrong one,
		// succeeds here, where Google answers invalid_client.
		if (r.arg("client_id", "").isEmpty()) {
			json(r, 400, obj("error", "invalid_request", "error_description", "Missing required parameter: client_id"));
		} else if (!grant.equals("authorization_code") && !grant.equals("refresh_token")) {
			json(r, 400, obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grant));
		} else if (grant.equals("authorization_code") ? code == null : refresh == null) {
			json(r, 400, obj("error", "invalid_grant", "error_description", grant.equals("authorization_code") ? "Invalid code." : "Token has been revoked or is invalid."));
		} else if (code != null && !code.extra.equals(r.arg("redirect_uri"))) {
			json(r, 400, obj("error", "redirect_uri_mismatch"));
		} else if (code != null) {
			code.revoked = true;
			refresh = s.issue("ytrefresh", "1/", code.user, 0);
			Token access = s.refresh(refresh, "ytaccess", "ya29.", 3600);
			json(r, 200, obj("access_token", access.value, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh.value));
		} else {
			json(r, 200, obj("access_token", s.refresh(refresh, "ytaccess", "ya29.", 3600).value, "token_type", "Bearer", "expires_in", 3600));
		}
	}

	/* ---- youtube.com/watch ---- */

	/**
	 * The watch page: a script var ytplayer = {"args": {"video_id": ..., "url_encoded_fmt_stream_map": ...}} whose map offers
	 * itags 22 (hd720), 18 (medium) and 36 (small), fields joined by a literal \u0026, each url at r1.googlevideo.com/videoplayback.
	 */
	static void watch(SitesServer s, Req r) throws IOException {
		Video v = r.path.equals("/watch") ? s.data.video("yt", r.arg("v")) : null;
		if (v == null) {
			html(r, 404, "<!DOCTYPE html><html><head><title>YouTube</title></head><body><h1>This video is unavailable.</h1></body></html>");
			return;
		}
		StringJoiner map = new StringJoiner(",");
		for (String[] f : new String[][] { { "22", "hd720" }, { "18", "medium" }, { "36", "small" } })
			map.add("itag=" + f[0] + "\\u0026quality=" + f[1] + "\\u0026type=video%2Fmp4\\u0026url="
					+ enc(r.url("r1.googlevideo.com", "/videoplayback?id=" + v.id + "&itag=" + f[0])));
		html(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(v.title) + " - YouTube</title></head><body><div id=\"player\"></div>"
				+ "<h1 id=\"watch-headline-title\">" + xml(v.title) + "</h1><p id=\"watch-uploader\">" + xml(v.user.display) + "</p><p id=\"eow-description\">"
				+ xml(v.desc) + "</p><script>var ytplayer = {\"args\": {\"video_id\": \"" + v.id + "\", \"url_encoded_fmt_stream_map\": \"" + map + "\"}};</script>"
				+ "</body></html>");
	}
}
