// Stand-in for the video sites, which cannot be reached here (see SitesServer): Dailymotion's part.
package sites;

import static sites.SitesServer.*;

import java.io.IOException;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

import sites.SitesData.*;
import sites.SitesServer.Req;
import sites.SitesServer.Token;

/** Dailymotion: the JSON API with OAuth 2 (password and refresh grants), video pages and their cdn links. */
final class DailymotionSite {
	/** flashvars key, quality in the media file name, cdn format. */
	static final String[][] FORMATS = { { "stream_h264_ld_url", "ld", "H264-320x240" }, { "stream_h264_url", "sd", "H264-512x384" },
			{ "stream_h264_hq_url", "hq", "H264-848x480" }, { "stream_h264_hd_url", "hd", "H264-1280x720" } };
	static final Pattern CDN = Pattern.compile("/cdn/(H264-\\d+x\\d+)/video/(\\w+)\\.mp4");
	static final Map<String, String> SORTS = Map.of("recent", "date", "visited", "views", "rated", "rating", "commented", "comments", "alpha", "title");
	static final String VIDEO = "id,title,channel,owner", USER = "id,screenname", GROUP = "id,name", PLAYLIST = "id,name,owner"; // default fields

	/* ---- api.dailymotion.com ---- */

	/**
	 * /oauth/token; /me and /me/<type> (need the access token); /videos (search, channel, sort); /video/<id>[/related|/comments];
	 * /channels; /channel/<id>/videos; /user/<id or name>[/videos]; /playlist/<id>/videos; /group/<id>/videos.
	 */
	static void api(SitesServer s, Req r) throws IOException {
		SitesData d = s.data;
		String[] seg = r.path.substring(1).split("/");
		String a = seg[0], b = seg.length > 1 ? seg[1] : null, c = seg.length > 2 ? seg[2] : "";
		Video v = a.equals("video") ? d.video("dm", b) : null;
		User u = a.equals("user") ? d.user("dm", b) : null;
		Coll coll = a.equals("playlist") || a.equals("group") ? d.coll("dm", a, b) : null;
		List<String> cat = a.equals("channel") ? d.catIds("dm", b) : List.of();
		if (seg.length > 3) {
			notFound(r);
		} else if (r.path.equals("/oauth/token")) {
			token(s, r);
		} else if (a.equals("me") && seg.length <= 2) {
			if ((u = account(s, r)) != null && b == null)
				one(r, user(r, d, u), USER);
			else if (u != null)
				me(r, d, u, b);
		} else if (a.equals("videos") && b == null) {
			List<Video> l = d.search("dm", r.arg("search"));
			if (!r.arg("channel", "").isEmpty())
				l.retainAll(d.inCat("dm", r.arg("channel")));
			// sort=relevance, the default, is not a key of SORTS, so here the results keep the
			// data's order, whereas Dailymotion ranks them by relevance.
			videos(r, SitesData.sort(l, SORTS.get(r.arg("sort", "relevance").replaceAll("-.*", ""))));
		} else if (v != null && seg.length == 2) {
			one(r, video(r, v), VIDEO);
		} else if (v != null && c.equals("related")) {
			videos(r, d.related(v));
		} else if (v != null && c.equals("comments")) {
			list(r, v.comments, x -> obj("id", x.id, "message", x.text, "created_time", SitesData.epoch(x.date), "video", v.id, "owner", x.author.id,
					"owner.id", x.author.id, "owner.username", x.author.name, "owner.screenname", x.author.display,
					"owner.avatar_large_url", img(r, "/avatar/" + x.author.id + "/160x160")), "id,message");
		} else if (a.equals("channels") && b == null) {
			list(r, d.catIds("dm", null), x -> obj("id", x, "name", d.catName("dm", x), "description", d.catName("dm", x) + " videos on Dailymotion"),
					"id,name,description");
		} else if (!cat.isEmpty() && c.equals("videos")) {
			videos(r, SitesData.sort(d.inCat("dm", cat.get(0)), SORTS.get(r.arg("sort", "recent"))));
		} else if (u != null && seg.length == 2) {
			one(r, user(r, d, u), USER);
		} else if (u != null && c.equals("videos")) {
			videos(r, d.uploads(u));
		} else if (coll != null && c.equals("videos")) {
			videos(r, d.videos("dm", coll.ids));
		} else {
			notFound(r);
		}
	}

	/**
	 * /me/<type>: videos (uploads), subscriptions (uploads of followed users, newest first), following (users), groups,
	 * playlists, and the video lists favorites, watchlater, history, recommended, likes (or any other list the data gives).
	 */
	static void me(Req r, SitesData d, User u, String type) throws IOException {
		if (type.equals("videos"))
			videos(r, d.uploads(u));
		else if (type.equals("subscriptions"))
			videos(r, d.uploads(d.users("dm", d.list(u, "following"))));
		else if (type.equals("following"))
			list(r, d.users("dm", d.list(u, "following")), x -> user(r, d, x), USER);
		else if (type.equals("groups"))
			list(r, d.colls(u, "group", "groups"), x -> obj("id", x.id, "name", x.name, "description", x.desc, "owner", x.owner.id,
					"owner.username", x.owner.name, "owner.screenname", x.owner.display, "owner.avatar_large_url", img(r, "/avatar/" + x.owner.id + "/160x160"),
					"videos_total", x.ids.size(), "members_total", d.followers("dm", x.id, "groups"), "url", r.url("www.dailymotion.com", "/group/" + x.slug)), GROUP);
		else if (type.equals("playlists"))
			list(r, d.colls(u, "playlist", null), x -> obj("id", x.id, "name", x.name, "description", x.desc, "owner", x.owner.id,
					"owner.username", x.owner.name, "owner.screenname", x.owner.display, "videos_total", x.ids.size(),
					"thumbnail_medium_url", img(r, "/playlist/" + x.id + "/160x120"), "thumbnail_large_url", img(r, "/playlist/" + x.id + "/320x240")), PLAYLIST);
		else if (Set.of("favorites", "watchlater", "history", "recommended", "likes").contains(type) || d.list(u, type) != null)
			videos(r, d.videos("dm", d.list(u, type)));
		else
			notFound(r);
	}

	/** The user of the access_token argument (or an Authorization: Bearer header), or null after answering 401. */
	static User account(SitesServer s, Req r) throws IOException {
		String value = r.arg("access_token", ""), h = r.header("Authorization");
		if (value.isEmpty() && h != null && (h.regionMatches(true, 0, "Bearer ", 0, 7) || h.regionMatches(true, 0, "OAuth ", 0, 6)))
			value = h.substring(h.indexOf(' ') + 1);
		Token t = s.token("dmaccess", value);
		if (t == null) {
			r.ex.getResponseHeaders().set("WWW-Authenticate", "OAuth realm=\"Dailymotion\", error=\"invalid_token\"");
			error(r, 401, "invalid_token", "Invalid or expired access token, or none given.");
		}
		return t == null ? null : s.data.user("dm", t.user);
	}

	/** grant_type=password (username, password) or refresh_token; each answer issues a new access token and revokes the one before. */
	static void token(SitesServer s, Req r) throws IOException {
		String grant = r.arg("grant_type", "");
		User u = grant.equals("password") ? s.data.user("dm", r.arg("username", "")) : null;
		Token refresh = grant.equals("refresh_token") ? s.token("dmrefresh", r.arg("refresh_token")) : null;
		if (r.arg("client_id", "").isEmpty())
			json(r, 400, obj("error", "invalid_client", "error_description", "Missing client_id."));
		else if (!grant.equals("password") && !grant.equals("refresh_token"))
			json(r, 400, obj("error", "unsupported_grant_type", "error_description", "Unsupported grant_type: " + grant));
		else if (grant.equals("password") && (u == null || !u.password.equals(r.arg("password"))))
			json(r, 400, obj("error", "invalid_grant", "error_description", "Invalid username or password."));
		else if (grant.equals("refresh_token") && refresh == null)
			json(r, 400, obj("error", "invalid_grant", "error_description", "Invalid refresh token."));
		else {
			refresh = refresh != null ? refresh : s.issue("dmrefresh", "", u.name, 0);
			Token access = s.refresh(refresh, "dmaccess", "", 36000);
			json(r, 200, obj("access_token", access.value, "refresh_token", refresh.value, "expires_in", 36000, "scope", r.arg("scope", ""),
					"uid", s.data.user("dm", refresh.user).id));
		}
	}

	static void error(Req r, int status, String type, String message) throws IOException {
		json(r, status, obj("error", obj("code", status, "message", message, "type", type)));
	}

	static void notFound(Req r) throws IOException {
		error(r, 404, "not_found", "This object does not exist or has been deleted: " + r.path);
	}

	/** The keys of fields (else the defaults) that the object has, in that order. */
	static Map<String, Object> pick(Map<String, Object> full, String fields) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String f : fields.split(","))
			if (full.containsKey(f.trim()))
				m.put(f.trim(), full.get(f.trim()));
		return m;
	}

	static void one(Req r, Map<String, Object> full, String defaults) throws IOException {
		json(r, 200, pick(full, r.arg("fields", defaults)));
	}

	/** {"page","limit","explicit","total","has_more","list"} for page (1 to 100) and limit (1 to 100, default 10); else 400. */
	static <T> void list(Req r, List<T> all, Function<T, Map<String, Object>> f, String defaults) throws IOException {
		Integer page = r.num("page", 1), limit = r.num("limit", 10);
		if (page == null || page < 1 || page > 100 || limit == null || limit < 1 || limit > 100) {
			error(r, 400, "invalid_parameter", "Invalid value for `page' or `limit' parameter.");
			return;
		}
		List<Object> items = new ArrayList<>();
		for (T t : SitesData.page(all, (page - 1) * limit, limit))
			items.add(pick(f.apply(t), r.arg("fields", defaults)));
		json(r, 200, obj("page", page, "limit", limit, "explicit", false, "total", all.size(), "has_more", page * limit < all.size(), "list", items));
	}

	static void videos(Req r, List<Video> all) throws IOException {
		list(r, all, v -> video(r, v), VIDEO);
	}

	/* ---- Objects, with flat dotted keys ---- */

	static String img(Req r, String path) {
		return r.url("s1.dmcdn.net", path + ".png");
	}

	static Map<String, Object> video(Req r, Video v) {
		User u = v.user;
		// bookmarks_total is a third of likes here, not a counted total as on Dailymotion.
		return obj("id", v.id, "title", v.title, "description", v.desc, "channel", v.cat, "owner", u.id, "owner.id", u.id, "owner.username", u.name,
				"owner.screenname", u.display, "owner.avatar_medium_url", img(r, "/avatar/" + u.id + "/80x80"), "owner.avatar_large_url", img(r, "/avatar/" + u.id + "/160x160"),
				"created_time", SitesData.epoch(v.date), "duration", v.duration, "views_total", v.views, "comments_total", v.comments.size(),
				"rating", Math.round(v.rating() * 100) / 100.0, "ratings_total", v.likes + v.dislikes, "bookmarks_total", v.likes / 3,
				"thumbnail_url", img(r, "/" + v.id + "/480x360"), "thumbnail_small_url", img(r, "/" + v.id + "/80x60"),
				"thumbnail_medium_url", img(r, "/" + v.id + "/160x120"), "thumbnail_large_url", img(r, "/" + v.id + "/320x240"),
				"url", r.url("www.dailymotion.com", "/video/" + v.id), "embed_url", r.url("www.dailymotion.com", "/embed/video/" + v.id));
	}

	static Map<String, Object> user(Req r, SitesData d, User u) {
		return obj("id", u.id, "username", u.name, "screenname", u.display, "avatar_small_url", img(r, "/avatar/" + u.id + "/40x40"),
				"avatar_medium_url", img(r, "/avatar/" + u.id + "/80x80"), "avatar_large_url", img(r, "/avatar/" + u.id + "/160x160"),
				"url", r.url("www.dailymotion.com", "/" + u.name), "created_time", SitesData.epoch(u.joined), "videos_total", d.uploads(u).size(),
				"followers_total", d.followers("dm", u.name, "following"));
	}

	/* ---- www.dailymotion.com: video pages and cdn links ---- */

	static String auth(String id, String format, long ts) {
		return ts + "-" + md5(SECRET + "|dm|" + id + "|" + format + "|" + ts).substring(0, 24);
	}

	/**
	 * /video/<id>[_slug]: a page with var flashvars = {..., "stream_h264_hd_url":"http:\/\/...", ...} for hd, hq, sd
	 * (stream_h264_url) and ld, each at /cdn/<format>/video/<id>.mp4?auth=..; that cdn URL answers 200 with the final
	 * media URL, proxy-23.dailymotion.com/video/<id>_<q>.mp4?auth=.., as its whole body (403 for a wrong auth).
	 */
	static void page(SitesServer s, Req r) throws IOException {
		Matcher m = CDN.matcher(r.path);
		String auth = r.arg("auth", ""), q = null;
		for (String[] f : FORMATS)
			if (m.matches() && f[2].equals(m.group(1)))
				q = f[1];
		Video v = m.matches() ? s.data.video("dm", m.group(2)) : r.path.startsWith("/video/") ? s.data.video("dm", r.path.substring(7).split("_")[0]) : null;
		if (v != null && m.matches() && q != null) {
			if (auth.matches("\\d{1,12}-\\w+") && auth.equals(auth(v.id, m.group(1), Long.parseLong(auth.substring(0, auth.indexOf('-'))))))
				text(r, 200, r.url("proxy-23.dailymotion.com", "/video/" + v.id + "_" + q + ".mp4?auth=" + enc(auth)));
			else
				text(r, 403, "Forbidden");
		} else if (v == null || m.matches()) {
			html(r, 404, "<!DOCTYPE html><html><head><title>Dailymotion - Page not found</title></head><body><h1>Page not found</h1></body></html>");
		} else {
			long ts = System.currentTimeMillis() / 1000;
			Map<String, Object> fv = obj("video_id", v.id, "video_title", v.title, "duration", v.duration, "autoplay", false, "thumbnail_url", img(r, "/" + v.id + "/480x360"));
			for (String[] f : FORMATS)
				fv.put(f[0], r.url("www.dailymotion.com", "/cdn/" + f[2] + "/video/" + v.id + ".mp4?auth=" + auth(v.id, f[2], ts)));
			html(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(v.title) + " - Video Dailymotion</title></head><body><h1>"
					+ xml(v.title) + "</h1><p class=\"owner\">" + xml(v.user.display) + "</p><div id=\"player\"></div><script type=\"text/javascript\">var flashvars = "
					+ json(fv).replace("/", "\\/") + ";</script><p class=\"description\">" + xml(v.desc) + "</p></body></html>");
		}
	}
}
