package sites;

import static sites.SitesServer.enc;
import static sites.SitesServer.html;
import static sites.SitesServer.json;
import static sites.SitesServer.obj;
import static sites.SitesServer.redirect;
import static sites.SitesServer.send;
import static sites.SitesServer.xml;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import sites.SitesData.Coll;
import sites.SitesData.Comment;
import sites.SitesData.User;
import sites.SitesData.Video;
import sites.SitesServer.Req;
import sites.SitesServer.Token;

/** YouTube: GData v2 Atom feeds, Data API v3 search, watch pages and Google sign-in (OAuth 2). */
final class YouTubeSite {
	static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?>";
	static final String NS = " xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/' xmlns:gd='http://schemas.google.com/g/2005'"
			+ " xmlns:yt='http://gdata.youtube.com/schemas/2007'";
	static final String SCHEMA = "http://gdata.youtube.com/schemas/2007";
	/** Lists only their owner may read; users/default/<list> works for any list in the data. */
	static final Set<String> PRIVATE = new TreeSet<>(Arrays.asList("watch_later", "watch_history", "recommendations", "newsubscriptionvideos"));
	static final Set<String> VIDEO_LISTS = new TreeSet<>(Arrays.asList("favorites", "watch_later", "watch_history", "recommendations", "liked"));

	/* ---- gdata.youtube.com ---- */

	static void gdata(SitesServer s, Req r) throws IOException {
		SitesData d = s.data;
		if (r.path.equals("/schemas/2007/categories.cat")) {
			StringBuilder b = new StringBuilder(HEAD).append("<app:categories xmlns:app='http://www.w3.org/2007/app'"
					+ " xmlns:atom='http://www.w3.org/2005/Atom' xmlns:yt='" + SCHEMA + "' fixed='yes' scheme='" + SCHEMA + "/categories.cat'>");
			for (String c : d.catIds("yt"))
				b.append("<atom:category term='").append(xml(c)).append("' label='").append(xml(d.catName("yt", c)))
						.append("' xml:lang='en-US'><yt:assignable/><yt:browsable regions='US GB'/></atom:category>");
			send(r, 200, "application/atomcat+xml; charset=UTF-8", b.append("</app:categories>").toString());
			return;
		}
		String[] seg = r.path.startsWith("/feeds/api/") ? r.path.substring(11).split("/") : new String[] { "" };
		switch (seg[0]) {
		case "videos":
			if (seg.length == 1) {
				search(s, r);
				return;
			}
			Video v = d.video("yt", seg[1]);
			if (v == null) {
				error(r, 404, "ResourceNotFoundException", "Video not found");
				return;
			}
			if (seg.length == 2) {
				StringBuilder b = new StringBuilder(HEAD);
				entry(b, r, v, NS);
				atom(r, 200, b.toString());
				return;
			}
			if (seg.length == 3 && seg[2].equals("related")) {
				videoFeed(r, "Videos related to '" + v.title + "'", d.related(v));
				return;
			}
			if (seg.length == 3 && seg[2].equals("comments")) {
				comments(r, v);
				return;
			}
			break;
		case "standardfeeds": // standardfeeds/<feed> or standardfeeds/<region>/<feed>; regions all give the same feed
			List<Video> feed = seg.length == 2 || seg.length == 3 ? d.feed("yt", seg[seg.length - 1]) : null;
			if (feed != null) {
				videoFeed(r, seg[seg.length - 1].replace('_', ' '), feed);
				return;
			}
			break;
		case "playlists":
			Coll c = seg.length == 2 ? d.coll("yt", "playlist", seg[1]) : null;
			if (c != null) {
				videoFeed(r, c.name, d.videos("yt", c.ids));
				return;
			}
			break;
		case "users":
			if (seg.length == 2 || seg.length == 3) {
				users(s, r, seg);
				return;
			}
			break;
		}
		error(r, 404, "ResourceNotFoundException", "Not found: " + r.path);
	}

	/** videos?q=..&category=..&orderby=..: every site video matching q (all words) and the category. */
	static void search(SitesServer s, Req r) throws IOException {
		List<Video> l = s.data.search("yt", r.arg("q"));
		String cat = r.arg("category");
		if (cat != null && !cat.isEmpty()) {
			List<Video> in = new ArrayList<>();
			for (Video v : l)
				for (String c : cat.split("[|,]"))
					if (v.cat.equalsIgnoreCase(c.trim()) && !in.contains(v))
						in.add(v);
			l = in;
		}
		String order = r.arg("orderby", "relevance");
		l = SitesData.sort(l, order.equals("published") ? "date" : order.equals("viewCount") ? "views" : order.equals("rating") ? "rating" : "");
		videoFeed(r, "Videos matching: " + r.arg("q", ""), l);
	}

	/** users/<name or id or default>[/<list>]. "default" is the signed-in account and needs the bearer token. */
	static void users(SitesServer s, Req r, String[] seg) throws IOException {
		SitesData d = s.data;
		User u = seg[1].equals("default") ? account(s, r, true) : d.user("yt", seg[1]);
		if (u == null) {
			if (!seg[1].equals("default"))
				error(r, 404, "ResourceNotFoundException", "User not found");
			return;
		}
		if (seg.length == 2) {
			profile(r, d, u);
			return;
		}
		String name = seg[2];
		if (PRIVATE.contains(name) && !seg[1].equals("default") && account(s, r, false) != u) {
			error(r, 403, "ServiceForbiddenException", "This feed is private");
			return;
		}
		switch (name) {
		case "uploads":
			videoFeed(r, "Uploads by " + u.name, d.uploads(u));
			return;
		case "newsubscriptionvideos":
			videoFeed(r, "New subscription videos of " + u.name, d.uploads(d.users("yt", d.list(u, "subscriptions"))));
			return;
		case "playlists":
			playlists(r, d, u);
			return;
		case "subscriptions":
			subscriptions(r, d, u);
			return;
		}
		if (VIDEO_LISTS.contains(name) || d.list(u, name) != null)
			videoFeed(r, name.replace('_', ' ') + " of " + u.name, d.videos("yt", d.list(u, name)));
		else
			error(r, 404, "ResourceNotFoundException", "Not found: " + r.path);
	}

	/**
	 * The account of the "Authorization: Bearer" token (or access_token argument). When the token is
	 * missing, unknown, expired or revoked: null, after answering 401 if answer is set.
	 */
	static User account(SitesServer s, Req r, boolean answer) throws IOException {
		String h = r.header("Authorization");
		String value = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7) : r.arg("access_token");
		Token t = s.token("ytaccess", value);
		if (t == null && answer) {
			r.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
			error(r, 401, "Token invalid", "Token invalid");
		}
		return t == null ? null : s.data.user("yt", t.user);
	}

	static void error(Req r, int status, String code, String reason) throws IOException {
		send(r, status, "application/vnd.google.gdata.error+xml; charset=UTF-8", HEAD + "<errors xmlns='http://schemas.google.com/g/2005'>"
				+ "<error><domain>GData</domain><code>" + xml(code) + "</code><internalReason>" + xml(reason) + "</internalReason></error></errors>");
	}

	static void atom(Req r, int status, String body) throws IOException {
		send(r, status, "application/atom+xml; charset=UTF-8", body);
	}

	/* ---- Feeds ---- */

	/** start-index (1-based) and max-results (1 to 50), or null after answering 400. */
	static int[] paging(Req r) throws IOException {
		Integer start = r.num("start-index", 1), max = r.num("max-results", 25);
		if (start == null || start < 1 || max == null || max < 0 || max > 50) {
			error(r, 400, "InvalidRequestUriException", "Invalid value for start-index or max-results");
			return null;
		}
		return new int[] { start, max };
	}

	static String api(Req r, String rest) {
		return r.url("gdata.youtube.com", "/feeds/api" + rest);
	}

	/** This feed's URL with another start-index. */
	static String pageUrl(Req r, int start) {
		Map<String, String> a = new LinkedHashMap<>(r.args);
		a.remove("access_token");
		a.put("start-index", String.valueOf(start));
		StringBuilder b = new StringBuilder(r.path);
		String sep = "?";
		for (Map.Entry<String, String> e : a.entrySet()) {
			b.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
			sep = "&";
		}
		return r.url("gdata.youtube.com", b.toString());
	}

	/** The feed element up to its first entry: ids, links, openSearch counts. */
	static StringBuilder feedHead(Req r, String title, int total, int start, int max) {
		String now = Instant.now().toString();
		StringBuilder b = new StringBuilder(HEAD).append("<feed").append(NS).append(">")
				.append("<id>").append(xml(r.url("gdata.youtube.com", r.path))).append("</id>")
				.append("<updated>").append(now).append("</updated>")
				.append("<title>").append(xml(title)).append("</title>")
				.append("<logo>").append(xml(r.url("i.ytimg.com", "/img/youtube_logo_100x40.png"))).append("</logo>")
				.append("<link rel='self' type='application/atom+xml' href='").append(xml(pageUrl(r, start))).append("'/>");
		if (start > 1)
			b.append("<link rel='previous' type='application/atom+xml' href='").append(xml(pageUrl(r, Math.max(1, start - max)))).append("'/>");
		if (start - 1 + max < total)
			b.append("<link rel='next' type='application/atom+xml' href='").append(xml(pageUrl(r, start + max))).append("'/>");
		return b.append("<author><name>YouTube</name><uri>").append(xml(r.url("youtube.com", "/"))).append("</uri></author>")
				.append("<generator version='2.1' uri='").append(xml(r.url("gdata.youtube.com", "/"))).append("'>YouTube data API</generator>")
				.append("<openSearch:totalResults>").append(total).append("</openSearch:totalResults>")
				.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>")
				.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
	}

	static void videoFeed(Req r, String title, List<Video> all) throws IOException {
		int[] p = paging(r);
		if (p == null)
			return;
		StringBuilder b = feedHead(r, title, all.size(), p[0], p[1]);
		for (Video v : SitesData.page(all, p[0] - 1, p[1]))
			entry(b, r, v, "");
		atom(r, 200, b.append("</feed>").toString());
	}

	static String thumb(Req r, String id, String name) {
		return r.url("i.ytimg.com", "/vi/" + id + "/" + name + ".png");
	}

	static String avatar(Req r, User u) {
		return r.url("yt3.ggpht.com", "/" + u.id + "/photo.png");
	}

	static void author(StringBuilder b, Req r, User u) {
		b.append("<author><name>").append(xml(u.display)).append("</name><uri>").append(xml(api(r, "/users/" + u.name)))
				.append("</uri><yt:userId>").append(u.id).append("</yt:userId></author>");
	}

	/** One video entry: two media:thumbnail (default, then mqdefault), media:content@duration, yt:rating, yt:statistics. */
	static void entry(StringBuilder b, Req r, Video v, String ns) {
		String pub = SitesData.iso(v.date), watch = r.url("youtube.com", "/watch?v=" + v.id);
		int raters = v.likes + v.dislikes;
		b.append("<entry").append(ns).append(">")
				.append("<id>tag:youtube.com,2008:video:").append(v.id).append("</id>")
				.append("<published>").append(pub).append("</published><updated>").append(pub).append("</updated>")
				.append("<category scheme='http://schemas.google.com/g/2005#kind' term='" + SCHEMA + "#video'/>")
				.append("<category scheme='" + SCHEMA + "/categories.cat' term='").append(xml(v.cat)).append("'/>")
				.append("<title>").append(xml(v.title)).append("</title>")
				.append("<content type='application/x-shockwave-flash' src='").append(xml(watch)).append("'/>")
				.append("<link rel='alternate' type='text/html' href='").append(xml(watch)).append("'/>")
				.append("<link rel='" + SCHEMA + "#video.related' type='application/atom+xml' href='")
				.append(xml(api(r, "/videos/" + v.id + "/related?v=2"))).append("'/>")
				.append("<link rel='self' type='application/atom+xml' href='").append(xml(api(r, "/videos/" + v.id + "?v=2"))).append("'/>");
		author(b, r, v.user);
		b.append("<gd:comments><gd:feedLink rel='" + SCHEMA + "#comments' href='").append(xml(api(r, "/videos/" + v.id + "/comments?v=2")))
				.append("' countHint='").append(v.comments.size()).append("'/></gd:comments>")
				.append("<media:group>")
				.append("<media:category scheme='" + SCHEMA + "/categories.cat'>").append(xml(v.cat)).append("</media:category>")
				.append("<media:content url='").append(xml(watch)).append("' type='application/x-shockwave-flash' medium='video'"
						+ " isDefault='true' expression='full' duration='").append(v.duration).append("' yt:format='5'/>")
				.append("<media:credit role='uploader' scheme='urn:youtube' yt:display='").append(xml(v.user.display)).append("'>")
				.append(xml(v.user.name)).append("</media:credit>")
				.append("<media:description type='plain'>").append(xml(v.desc)).append("</media:description>")
				.append("<media:player url='").append(xml(watch + "&feature=youtube_gdata_player")).append("'/>")
				.append("<media:thumbnail url='").append(xml(thumb(r, v.id, "default"))).append("' height='90' width='120' yt:name='default'/>")
				.append("<media:thumbnail url='").append(xml(thumb(r, v.id, "mqdefault"))).append("' height='180' width='320' yt:name='mqdefault'/>")
				.append("<media:title type='plain'>").append(xml(v.title)).append("</media:title>")
				.append("<yt:duration seconds='").append(v.duration).append("'/>")
				.append("<yt:uploaded>").append(pub).append("</yt:uploaded>")
				.append("<yt:uploaderId>").append(v.user.id).append("</yt:uploaderId>")
				.append("<yt:videoid>").append(v.id).append("</yt:videoid>")
				.append("</media:group>")
				.append("<gd:rating average='").append(raters == 0 ? "0" : String.format("%.6f", 1 + 4.0 * v.likes / raters))
				.append("' max='5' min='1' numRaters='").append(raters).append("' rel='http://schemas.google.com/g/2005#overall'/>")
				.append("<yt:statistics favoriteCount='").append(v.likes / 4).append("' viewCount='").append(v.views).append("'/>")
				.append("<yt:rating numDislikes='").append(v.dislikes).append("' numLikes='").append(v.likes).append("'/>")
				.append("</entry>");
	}

	static void comments(Req r, Video v) throws IOException {
		int[] p = paging(r);
		if (p == null)
			return;
		StringBuilder b = feedHead(r, "Comments on '" + v.title + "'", v.comments.size(), p[0], p[1]);
		for (Comment c : SitesData.page(v.comments, p[0] - 1, p[1])) {
			String pub = SitesData.iso(c.date);
			b.append("<entry><id>tag:youtube.com,2008:video:").append(v.id).append(":comment:").append(c.id).append("</id>")
					.append("<published>").append(pub).append("</published><updated>").append(pub).append("</updated>")
					.append("<category scheme='http://schemas.google.com/g/2005#kind' term='" + SCHEMA + "#comment'/>")
					.append("<title>").append(xml(c.text.length() > 40 ? c.text.substring(0, 37) + "..." : c.text)).append("</title>")
					.append("<content>").append(xml(c.text)).append("</content>")
					.append("<link rel='related' type='application/atom+xml' href='").append(xml(api(r, "/videos/" + v.id + "?v=2"))).append("'/>");
			author(b, r, c.author);
			b.append("<yt:channelId>").append(c.author.id).append("</yt:channelId><yt:videoid>").append(v.id).append("</yt:videoid></entry>");
		}
		atom(r, 200, b.append("</feed>").toString());
	}

	static void playlists(Req r, SitesData d, User u) throws IOException {
		int[] p = paging(r);
		if (p == null)
			return;
		List<Coll> all = d.colls(u, "playlist", null);
		StringBuilder b = feedHead(r, "Playlists of " + u.name, all.size(), p[0], p[1]);
		for (Coll c : SitesData.page(all, p[0] - 1, p[1])) {
			List<Video> vs = SitesData.sort(d.videos("yt", c.ids), "date");
			String pub = SitesData.iso(vs.isEmpty() ? u.joined : vs.get(0).date);
			b.append("<entry><id>tag:youtube.com,2008:user:").append(u.name).append(":playlist:").append(c.id).append("</id>")
					.append("<published>").append(pub).append("</published><updated>").append(pub).append("</updated>")
					.append("<category scheme='http://schemas.google.com/g/2005#kind' term='" + SCHEMA + "#playlistLink'/>")
					.append("<title>").append(xml(c.name)).append("</title><summary>").append(xml(c.desc)).append("</summary>")
					.append("<content type='application/atom+xml;type=feed' src='").append(xml(api(r, "/playlists/" + c.id + "?v=2"))).append("'/>");
			author(b, r, u);
			b.append("<yt:countHint>").append(vs.size()).append("</yt:countHint>")
					.append("<media:group><media:thumbnail url='").append(xml(thumb(r, vs.isEmpty() ? c.id : c.ids.get(0), "default")))
					.append("' height='90' width='120' yt:name='default'/></media:group>")
					.append("<yt:playlistId>").append(c.id).append("</yt:playlistId></entry>");
		}
		atom(r, 200, b.append("</feed>").toString());
	}

	/** Subscription entries: id ending ":<subscription id>", yt:username (the name uploads are listed by), media:thumbnail. */
	static void subscriptions(Req r, SitesData d, User u) throws IOException {
		int[] p = paging(r);
		if (p == null)
			return;
		List<User> all = d.users("yt", d.list(u, "subscriptions"));
		StringBuilder b = feedHead(r, "Subscriptions of " + u.name, all.size(), p[0], p[1]);
		for (User x : SitesData.page(all, p[0] - 1, p[1])) {
			String subId = SitesServer.md5(u.id + "/" + x.id).substring(0, 22).toUpperCase();
			String pub = SitesData.iso(u.joined.compareTo(x.joined) > 0 ? u.joined : x.joined);
			b.append("<entry><id>tag:youtube.com,2008:user:").append(u.name).append(":subscription:").append(subId).append("</id>")
					.append("<published>").append(pub).append("</published><updated>").append(pub).append("</updated>")
					.append("<category scheme='" + SCHEMA + "/subscriptiontypes.cat' term='channel'/>")
					.append("<title>Activity of: ").append(xml(x.display)).append("</title>")
					.append("<content type='application/atom+xml;type=feed' src='").append(xml(api(r, "/users/" + x.name + "/uploads?v=2"))).append("'/>");
			author(b, r, u);
			b.append("<yt:channelId>").append(x.id).append("</yt:channelId>")
					.append("<yt:countHint>").append(d.uploads(x).size()).append("</yt:countHint>")
					.append("<media:thumbnail url='").append(xml(avatar(r, x))).append("'/>")
					.append("<yt:username display='").append(xml(x.display)).append("'>").append(xml(x.name)).append("</yt:username></entry>");
		}
		atom(r, 200, b.append("</feed>").toString());
	}

	/** The profile entry (root element entry): yt:username, id ending /<name>, thumbnail, gd:feedLink with countHint, yt:statistics. */
	static void profile(Req r, SitesData d, User u) throws IOException {
		String pub = SitesData.iso(u.joined);
		long views = 0;
		for (Video v : d.uploads(u))
			views += v.views;
		StringBuilder b = new StringBuilder(HEAD).append("<entry").append(NS).append(">")
				.append("<id>").append(xml(api(r, "/users/" + u.name))).append("</id>")
				.append("<published>").append(pub).append("</published><updated>").append(pub).append("</updated>")
				.append("<category scheme='http://schemas.google.com/g/2005#kind' term='" + SCHEMA + "#userProfile'/>")
				.append("<title>").append(xml(u.display)).append(" Channel</title>")
				.append("<link rel='self' type='application/atom+xml' href='").append(xml(api(r, "/users/" + u.name))).append("'/>");
		author(b, r, u);
		b.append("<media:thumbnail url='").append(xml(avatar(r, u))).append("'/>")
				.append("<yt:username display='").append(xml(u.display)).append("'>").append(xml(u.name)).append("</yt:username>")
				.append("<yt:userId>").append(u.id).append("</yt:userId>");
		feedLink(b, r, u, "favorites", d.list(u, "favorites") == null ? 0 : d.list(u, "favorites").size());
		feedLink(b, r, u, "playlists", d.colls(u, "playlist", null).size());
		feedLink(b, r, u, "subscriptions", d.users("yt", d.list(u, "subscriptions")).size());
		feedLink(b, r, u, "uploads", d.uploads(u).size());
		b.append("<yt:statistics lastWebAccess='").append(Instant.now().toString()).append("' subscriberCount='")
				.append(d.followers(u, "subscriptions")).append("' videoWatchCount='0' viewCount='0' totalUploadViews='").append(views).append("'/>")
				.append("</entry>");
		atom(r, 200, b.toString());
	}

	static void feedLink(StringBuilder b, Req r, User u, String list, int count) {
		b.append("<gd:feedLink rel='" + SCHEMA + "#user.").append(list).append("' href='").append(xml(api(r, "/users/" + u.name + "/" + list)))
				.append("' countHint='").append(count).append("'/>");
	}

	/* ---- www.googleapis.com/youtube/v3/search ---- */

	static void v3(SitesServer s, Req r) throws IOException {
		if (!r.path.equals("/youtube/v3/search")) {
			json(r, 404, v3error(404, "notFound", "Not Found"));
			return;
		}
		Integer max = r.num("maxResults", 5);
		int start = 0;
		String token = r.arg("pageToken", "");
		if (token.matches("P\\d+"))
			start = Integer.parseInt(token.substring(1));
		else if (!token.isEmpty())
			max = null;
		if (r.arg("part", "").isEmpty() || max == null || max < 0 || max > 50) {
			json(r, 400, v3error(400, "invalidParameter", r.arg("part", "").isEmpty() ? "Required parameter: part" : "Invalid maxResults or pageToken"));
			return;
		}
		String type = r.arg("type", "video"), order = r.arg("order", "relevance");
		List<Video> all = type.contains("video") ? s.data.search("yt", r.arg("q")) : new ArrayList<>();
		all = SitesData.sort(all, order.equals("date") ? "date" : order.equals("viewCount") ? "views" : order.equals("rating") ? "rating"
				: order.equals("title") ? "title" : "");
		List<Object> items = new ArrayList<>();
		for (Video v : SitesData.page(all, start, max))
			items.add(obj("kind", "youtube#searchResult", "etag", "\"" + SitesServer.md5(v.id).substring(0, 16) + "\"",
					"id", obj("kind", "youtube#video", "videoId", v.id),
					"snippet", obj("publishedAt", SitesData.iso(v.date), "channelId", v.user.id, "title", v.title, "description", v.desc,
							"thumbnails", obj("default", obj("url", thumb(r, v.id, "default"), "width", 120, "height", 90),
									"medium", obj("url", thumb(r, v.id, "mqdefault"), "width", 320, "height", 180),
									"high", obj("url", thumb(r, v.id, "hqdefault"), "width", 480, "height", 360)),
							"channelTitle", v.user.display, "liveBroadcastContent", "none")));
		Map<String, Object> res = obj("kind", "youtube#searchListResponse", "etag", "\"" + SitesServer.md5(r.query == null ? "" : r.query).substring(0, 16) + "\"");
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

	/* ---- accounts.google.com: OAuth 2 for installed apps ---- */

	static void google(SitesServer s, Req r) throws IOException {
		switch (r.path) {
		case "/o/oauth2/auth":
			auth(s, r);
			return;
		case "/o/oauth2/token":
			token(s, r);
			return;
		case "/o/oauth2/revoke":
			Token t = s.tokens.get(r.arg("token", ""));
			if (t == null || !(t.kind.equals("ytaccess") || t.kind.equals("ytrefresh"))) {
				json(r, 400, obj("error", "invalid_token"));
				return;
			}
			t.revoked = true;
			if (t.access != null)
				t.access.revoked = true;
			json(r, 200, "{}");
			return;
		}
		html(r, 404, "<!DOCTYPE html><html><head><title>Error 404 (Not Found)</title></head><body>Not found</body></html>");
	}

	/**
	 * The consent step, already approved: for the oob redirect an HTML page titled "Success code=CODE"
	 * for the default YouTube account (or the login_hint user); for a URL redirect, 302 there with ?code=.
	 */
	static void auth(SitesServer s, Req r) throws IOException {
		String redirectUri = r.arg("redirect_uri");
		if (r.arg("client_id", "").isEmpty() || redirectUri == null || !"code".equals(r.arg("response_type"))) {
			html(r, 400, "<!DOCTYPE html><html><head><title>Error: invalid_request</title></head><body>"
					+ "<p>Required parameter is missing or invalid: client_id, redirect_uri, response_type=code</p></body></html>");
			return;
		}
		User u = s.data.user("yt", r.arg("login_hint"));
		if (u == null)
			u = s.data.defaultUser("yt");
		Token code = s.issue("ytcode", "4/", u.name, 600);
		code.extra = redirectUri;
		if (redirectUri.startsWith("urn:ietf:wg:oauth:2.0:oob")) {
			html(r, 200, "<!DOCTYPE html><html><head><title>Success code=" + code.value + "</title></head><body>"
					+ "<p>Signed in as " + xml(u.display) + " (" + xml(u.name) + ").</p>"
					+ "<p>Please copy this code, switch to your application and paste it there:</p>"
					+ "<input id=\"code\" type=\"text\" readonly=\"readonly\" value=\"" + code.value + "\"></body></html>");
		} else {
			String state = r.arg("state");
			redirect(r, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code.value) + (state == null ? "" : "&state=" + enc(state)));
		}
	}

	/** grant_type=authorization_code (code) or refresh_token; a refresh revokes the access token issued before. */
	static void token(SitesServer s, Req r) throws IOException {
		String grant = r.arg("grant_type", "");
		if (r.arg("client_id", "").isEmpty()) {
			json(r, 400, obj("error", "invalid_request", "error_description", "Missing required parameter: client_id"));
			return;
		}
		if (grant.equals("authorization_code")) {
			Token code = s.token("ytcode", r.arg("code"));
			if (code == null) {
				json(r, 400, obj("error", "invalid_grant", "error_description", "Invalid code."));
				return;
			}
			if (!code.extra.equals(r.arg("redirect_uri"))) {
				json(r, 400, obj("error", "redirect_uri_mismatch"));
				return;
			}
			code.revoked = true;
			Token refresh = s.issue("ytrefresh", "1/", code.user, 0);
			Token access = s.refresh(refresh, "ytaccess", "ya29.", 3600);
			json(r, 200, obj("access_token", access.value, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh.value));
		} else if (grant.equals("refresh_token")) {
			Token refresh = s.token("ytrefresh", r.arg("refresh_token"));
			if (refresh == null) {
				json(r, 400, obj("error", "invalid_grant", "error_description", "Token has been revoked or is invalid."));
				return;
			}
			Token access = s.refresh(refresh, "ytaccess", "ya29.", 3600);
			json(r, 200, obj("access_token", access.value, "token_type", "Bearer", "expires_in", 3600));
		} else {
			json(r, 400, obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grant));
		}
	}

	/* ---- youtube.com/watch ---- */

	/**
	 * The watch page: a script var ytplayer = {"args": {"video_id": ..., "url_encoded_fmt_stream_map": ...}}
	 * whose map offers itags 22 (hd720), 18 (medium) and 36 (small), fields joined by a literal \u0026,
	 * each url pointing at r1.googlevideo.com/videoplayback on this server.
	 */
	static void watch(SitesServer s, Req r) throws IOException {
		Video v = r.path.equals("/watch") ? s.data.video("yt", r.arg("v")) : null;
		if (v == null) {
			html(r, 404, "<!DOCTYPE html><html><head><title>YouTube</title></head><body><h1>This video is unavailable.</h1></body></html>");
			return;
		}
		StringBuilder map = new StringBuilder();
		String[][] formats = { { "22", "hd720" }, { "18", "medium" }, { "36", "small" } };
		for (String[] f : formats) {
			if (map.length() > 0)
				map.append(',');
			map.append("itag=").append(f[0]).append("\\u0026quality=").append(f[1]).append("\\u0026type=video%2Fmp4\\u0026url=")
					.append(enc(r.url("r1.googlevideo.com", "/videoplayback?id=" + v.id + "&itag=" + f[0])));
		}
		html(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(v.title) + " - YouTube</title></head><body>"
				+ "<div id=\"player\"></div><h1 id=\"watch-headline-title\">" + xml(v.title) + "</h1>"
				+ "<p id=\"watch-uploader\">" + xml(v.user.display) + "</p><p id=\"eow-description\">" + xml(v.desc) + "</p>"
				+ "<script>var ytplayer = {\"args\": {\"video_id\": \"" + v.id + "\", \"url_encoded_fmt_stream_map\": \"" + map + "\"}};</script>"
				+ "</body></html>");
	}
}
