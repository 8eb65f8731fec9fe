package sites;

import static sites.SitesServer.enc;
import static sites.SitesServer.html;
import static sites.SitesServer.json;
import static sites.SitesServer.md5;
import static sites.SitesServer.obj;
import static sites.SitesServer.text;
import static sites.SitesServer.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sites.SitesData.Coll;
import sites.SitesData.Comment;
import sites.SitesData.User;
import sites.SitesData.Video;
import sites.SitesServer.Req;
import sites.SitesServer.Token;

/** Dailymotion: the JSON API with OAuth 2 (password and refresh grants), video pages and their cdn links. */
final class DailymotionSite {
	/** flashvars key, quality in the media file name, cdn format. */
	static final String[][] FORMATS = { { "stream_h264_ld_url", "ld", "H264-320x240" }, { "stream_h264_url", "sd", "H264-512x384" },
			{ "stream_h264_hq_url", "hq", "H264-848x480" }, { "stream_h264_hd_url", "hd", "H264-1280x720" } };
	static final Pattern CDN = Pattern.compile("/cdn/(H264-\\d+x\\d+)/video/(\\w+)\\.mp4");
	static final String VIDEO_FIELDS = "id,title,channel,owner";

	/* ---- api.dailymotion.com ---- */

	static void api(SitesServer s, Req r) throws IOException {
		SitesData d = s.data;
		if (r.path.equals("/oauth/token")) {
			token(s, r);
			return;
		}
		String[] seg = r.path.substring(1).split("/");
		String sub = seg.length == 3 ? seg[2] : seg.length == 2 ? "" : null;
		Video v;
		Coll c;
		User u;
		switch (seg[0]) {
		case "me": // /me and /me/<type> need the access token
			if (seg.length <= 2 && (u = account(s, r)) != null) {
				if (seg.length == 1)
					one(r, user(r, d, u), "id,screenname");
				else
					me(r, d, u, seg[1]);
			} else if (seg.length > 2) {
				notFound(r);
			}
			return;
		case "videos":
			if (seg.length == 1) {
				List<Video> l = d.search("dm", r.arg("search"));
				if (!r.arg("channel", "").isEmpty())
					l.retainAll(d.inCat("dm", r.arg("channel")));
				list(r, SitesData.sort(l, sort(r.arg("sort", "relevance"))), x -> video(r, x), VIDEO_FIELDS);
				return;
			}
			break;
		case "video":
			if (sub == null || (v = d.video("dm", seg[1])) == null)
				break;
			if (sub.isEmpty())
				one(r, video(r, v), VIDEO_FIELDS);
			else if (sub.equals("related"))
				list(r, d.related(v), x -> video(r, x), VIDEO_FIELDS);
			else if (sub.equals("comments"))
				list(r, v.comments, x -> comment(r, x), "id,message");
			else
				break;
			return;
		case "channels":
			if (seg.length == 1) {
				list(r, d.catIds("dm"), x -> channel(d, x), "id,name,description");
				return;
			}
			break;
		case "channel":
			String cat = sub == null ? null : d.cat("dm", seg[1]);
			if (cat == null)
				break;
			if (sub.isEmpty())
				one(r, channel(d, cat), "id,name,description");
			else if (sub.equals("videos"))
				list(r, SitesData.sort(d.inCat("dm", cat), sort(r.arg("sort", "recent"))), x -> video(r, x), VIDEO_FIELDS);
			else
				break;
			return;
		case "user":
			if (sub == null || (u = d.user("dm", seg[1])) == null)
				break;
			if (sub.isEmpty())
				one(r, user(r, d, u), "id,screenname");
			else if (sub.equals("videos"))
				list(r, d.uploads(u), x -> video(r, x), VIDEO_FIELDS);
			else if (sub.equals("playlists"))
				list(r, d.colls(u, "playlist", null), x -> playlist(r, x), "id,name,owner");
			else
				break;
			return;
		case "playlist":
		case "group":
			if (sub == null || (c = d.coll("dm", seg[0], seg[1])) == null)
				break;
			if (sub.isEmpty())
				one(r, seg[0].equals("group") ? group(r, d, c) : playlist(r, c), seg[0].equals("group") ? "id,name" : "id,name,owner");
			else if (sub.equals("videos"))
				list(r, d.videos("dm", c.ids), x -> video(r, x), VIDEO_FIELDS);
			else
				break;
			return;
		}
		notFound(r);
	}

	/**
	 * /me/<type>: videos (uploads), subscriptions (uploads of followed users, newest first),
	 * following (users), groups, playlists, and the video lists favorites, watchlater, history,
	 * recommended, likes (or any other list the data gives the user).
	 */
	static void me(Req r, SitesData d, User u, String type) throws IOException {
		switch (type) {
		case "videos":
			list(r, d.uploads(u), x -> video(r, x), VIDEO_FIELDS);
			return;
		case "subscriptions":
			list(r, d.uploads(d.users("dm", d.list(u, "following"))), x -> video(r, x), VIDEO_FIELDS);
			return;
		case "following":
			list(r, d.users("dm", d.list(u, "following")), x -> user(r, d, x), "id,screenname");
			return;
		case "groups":
			list(r, d.colls(u, "group", "groups"), x -> group(r, d, x), "id,name");
			return;
		case "playlists":
			list(r, d.colls(u, "playlist", null), x -> playlist(r, x), "id,name,owner");
			return;
		case "favorites":
		case "watchlater":
		case "history":
		case "recommended":
		case "likes":
			list(r, d.videos("dm", d.list(u, type)), x -> video(r, x), VIDEO_FIELDS);
			return;
		}
		if (d.list(u, type) != null)
			list(r, d.videos("dm", d.list(u, type)), x -> video(r, x), VIDEO_FIELDS);
		else
			notFound(r);
	}

	/** The user of the access_token argument (or Authorization: Bearer header), or null after answering 401. */
	static User account(SitesServer s, Req r) throws IOException {
		String value = r.arg("access_token"), h = r.header("Authorization");
		if ((value == null || value.isEmpty()) && h != null && (h.regionMatches(true, 0, "Bearer ", 0, 7) || h.regionMatches(true, 0, "OAuth ", 0, 6)))
			value = h.substring(h.indexOf(' ') + 1);
		Token t = s.token("dmaccess", value);
		if (t == null) {
			r.ex.getResponseHeaders().set("WWW-Authenticate", "OAuth realm=\"Dailymotion\", error=\"invalid_token\"");
			error(r, 401, "invalid_token", "Invalid or expired access token, or none given.");
			return null;
		}
		return s.data.user("dm", t.user);
	}

	/** grant_type=password (username, password) or refresh_token; each answer issues a new access token and revokes the previous one. */
	static void token(SitesServer s, Req r) throws IOException {
		String grant = r.arg("grant_type", "");
		User u;
		Token refresh;
		if (r.arg("client_id", "").isEmpty()) {
			json(r, 400, obj("error", "invalid_client", "error_description", "Missing client_id."));
			return;
		}
		if (grant.equals("password")) {
			u = s.data.user("dm", r.arg("username"));
			if (u == null || !u.password.equals(r.arg("password"))) {
				json(r, 400, obj("error", "invalid_grant", "error_description", "Invalid username or password."));
				return;
			}
			refresh = s.issue("dmrefresh", "", u.name, 0);
		} else if (grant.equals("refresh_token")) {
			refresh = s.token("dmrefresh", r.arg("refresh_token"));
			if (refresh == null) {
				json(r, 400, obj("error", "invalid_grant", "error_description", "Invalid refresh token."));
				return;
			}
			u = s.data.user("dm", refresh.user);
		} else {
			json(r, 400, obj("error", "unsupported_grant_type", "error_description", "Unsupported grant_type: " + grant));
			return;
		}
		Token access = s.refresh(refresh, "dmaccess", "", 36000);
		json(r, 200, obj("access_token", access.value, "refresh_token", refresh.value, "expires_in", 36000, "scope", r.arg("scope", ""), "uid", u.id));
	}

	static String sort(String dmSort) {
		return dmSort.equals("recent") ? "date" : dmSort.startsWith("visited") ? "views" : dmSort.equals("rated") ? "rating"
				: dmSort.equals("commented") ? "comments" : dmSort.equals("alpha") ? "title" : "";
	}

	static void error(Req r, int status, String type, String message) throws IOException {
		json(r, status, obj("error", obj("code", status, "message", message, "type", type)));
	}

	static void notFound(Req r) throws IOException {
		error(r, 404, "not_found", "This object does not exist or has been deleted: " + r.path);
	}

	/** The keys of fields (or the defaults) that the object has, in that order. */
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

	/** {"page","limit","explicit","total","has_more","list"} for page (1 to 100) and limit (1 to 100, default 10). */
	static <T> void list(Req r, List<T> all, Function<T, Map<String, Object>> f, String defaults) throws IOException {
		Integer page = r.num("page", 1), limit = r.num("limit", 10);
		if (page == null || page < 1 || page > 100 || limit == null || limit < 1 || limit > 100) {
			error(r, 400, "invalid_parameter", "Invalid value for `page' or `limit' parameter.");
			return;
		}
		String fields = r.arg("fields", defaults);
		List<Object> items = new ArrayList<>();
		for (T t : SitesData.page(all, (page - 1) * limit, limit))
			items.add(pick(f.apply(t), fields));
		json(r, 200, obj("page", page, "limit", limit, "explicit", false, "total", all.size(), "has_more", page * limit < all.size(), "list", items));
	}

	/* ---- Objects, with flat dotted keys ---- */

	static String img(Req r, String path) {
		return r.url("s1.dmcdn.net", path + ".png");
	}

	static Map<String, Object> video(Req r, Video v) {
		User u = v.user;
		return obj("id", v.id, "title", v.title, "description", v.desc, "channel", v.cat,
				"owner", u.id, "owner.id", u.id, "owner.username", u.name, "owner.screenname", u.display,
				"owner.avatar_medium_url", img(r, "/avatar/" + u.id + "/80x80"), "owner.avatar_large_url", img(r, "/avatar/" + u.id + "/160x160"),
				"created_time", SitesData.epoch(v.date), "duration", v.duration, "views_total", v.views, "comments_total", v.comments.size(),
				"rating", Math.round(v.rating() * 100) / 100.0, "ratings_total", v.likes + v.dislikes, "bookmarks_total", v.likes / 3,
				"thumbnail_url", img(r, "/" + v.id + "/480x360"), "thumbnail_small_url", img(r, "/" + v.id + "/80x60"),
				"thumbnail_medium_url", img(r, "/" + v.id + "/160x120"), "thumbnail_large_url", img(r, "/" + v.id + "/320x240"),
				"url", r.url("www.dailymotion.com", "/video/" + v.id), "embed_url", r.url("www.dailymotion.com", "/embed/video/" + v.id));
	}

	static Map<String, Object> user(Req r, SitesData d, User u) {
		return obj("id", u.id, "username", u.name, "screenname", u.display, "avatar_small_url", img(r, "/avatar/" + u.id + "/40x40"),
				"avatar_medium_url", img(r, "/avatar/" + u.id + "/80x80"), "avatar_large_url", img(r, "/avatar/" + u.id + "/160x160"),
				"url", r.url("www.dailymotion.com", "/" + u.name), "created_time", SitesData.epoch(u.joined),
				"videos_total", d.uploads(u).size(), "followers_total", d.followers(u, "following"));
	}

	static Map<String, Object> comment(Req r, Comment c) {
		User u = c.author;
		return obj("id", c.id, "message", c.text, "created_time", SitesData.epoch(c.date), "video", c.video.id,
				"owner", u.id, "owner.id", u.id, "owner.username", u.name, "owner.screenname", u.display,
				"owner.avatar_large_url", img(r, "/avatar/" + u.id + "/160x160"));
	}

	static Map<String, Object> channel(SitesData d, String id) {
		return obj("id", id, "name", d.catName("dm", id), "description", d.catName("dm", id) + " videos on Dailymotion");
	}

	static Map<String, Object> playlist(Req r, Coll c) {
		return obj("id", c.id, "name", c.name, "description", c.desc, "owner", c.owner.id, "owner.username", c.owner.name,
				"owner.screenname", c.owner.display, "videos_total", c.ids.size(),
				"thumbnail_medium_url", img(r, "/playlist/" + c.id + "/160x120"), "thumbnail_large_url", img(r, "/playlist/" + c.id + "/320x240"));
	}

	static Map<String, Object> group(Req r, SitesData d, Coll c) {
		return obj("id", c.id, "name", c.name, "description", c.desc, "owner", c.owner.id, "owner.username", c.owner.name,
				"owner.screenname", c.owner.display, "owner.avatar_large_url", img(r, "/avatar/" + c.owner.id + "/160x160"),
				"videos_total", c.ids.size(), "members_total", d.members(c, "groups"), "url", r.url("www.dailymotion.com", "/group/" + c.slug));
	}

	/* ---- www.dailymotion.com: video pages and cdn links ---- */

	static String auth(String id, String format, long ts) {
		return ts + "-" + md5(SitesServer.SECRET + "|dm|" + id + "|" + format + "|" + ts).substring(0, 24);
	}

	/**
	 * /video/<id>[_slug]: a page with var flashvars = {..., "stream_h264_hd_url":"http:\/\/...", ...} for
	 * hd, hq, sd (stream_h264_url) and ld, each at /cdn/<format>/video/<id>.mp4?auth=..; that cdn URL
	 * answers 200 with the final media URL (proxy-23.dailymotion.com/video/<id>_<q>.mp4?auth=..) as its body.
	 */
	static void page(SitesServer s, Req r) throws IOException {
		Matcher m = CDN.matcher(r.path);
		if (m.matches()) {
			cdn(s, r, m.group(1), m.group(2));
			return;
		}
		Video v = r.path.startsWith("/video/") ? s.data.video("dm", r.path.substring(7).split("_")[0]) : null;
		if (v == null) {
			html(r, 404, "<!DOCTYPE html><html><head><title>Dailymotion - Page not found</title></head><body><h1>Page not found</h1></body></html>");
			return;
		}
		long ts = System.currentTimeMillis() / 1000;
		Map<String, Object> fv = obj("video_id", v.id, "video_title", v.title, "duration", v.duration, "autoplay", false,
				"thumbnail_url", img(r, "/" + v.id + "/480x360"));
		for (String[] f : FORMATS)
			fv.put(f[0], r.url("www.dailymotion.com", "/cdn/" + f[2] + "/video/" + v.id + ".mp4?auth=" + auth(v.id, f[2], ts)));
		html(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(v.title) + " - Video Dailymotion</title></head><body>"
				+ "<h1>" + xml(v.title) + "</h1><p class=\"owner\">" + xml(v.user.display) + "</p><div id=\"player\"></div>"
				+ "<script type=\"text/javascript\">var flashvars = " + SitesServer.json(fv).replace("/", "\\/") + ";</script>"
				+ "<p class=\"description\">" + xml(v.desc) + "</p></body></html>");
	}

	static void cdn(SitesServer s, Req r, String format, String id) throws IOException {
		String q = null;
		for (String[] f : FORMATS)
			if (f[2].equals(format))
				q = f[1];
		if (q == null || s.data.video("dm", id) == null) {
			text(r, 404, "Not found");
			return;
		}
		String auth = r.arg("auth", "");
		if (!auth.matches("\\d{1,12}-\\w+") || !auth.equals(auth(id, format, Long.parseLong(auth.substring(0, auth.indexOf('-')))))) {
			text(r, 403, "Forbidden");
			return;
		}
		text(r, 200, r.url("proxy-23.dailymotion.com", "/video/" + id + "_" + q + ".mp4?auth=" + enc(auth)));
	}
}
