// Stand-in for the video sites, which cannot be reached here (see SitesServer): Vimeo's part.
package sites;

import static sites.SitesServer.*;

import java.io.IOException;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

import sites.SitesData.*;
import sites.SitesServer.Req;
import sites.SitesServer.Token;

/** Vimeo: the REST API v2 (JSON), OAuth 1.0a, video pages and the player's play_redirect. */
final class VimeoSite {
	static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	static final List<String> QUALITIES = List.of("hd", "sd", "mobile");
	static final Map<String, String> SORTS = Map.of("newest", "date", "oldest", "oldest", "most_played", "views", "most_commented", "comments", "most_liked", "likes");

	static void vimeo(SitesServer s, Req r) throws IOException {
		// Only numeric video pages exist here: the profile (vimeo.com/<name>), group
		// (vimeo.com/groups/<slug>) and album (vimeo.com/album/<id>) links this class hands out
		// all get the 404 page, though Vimeo serves those pages.
		Video v = r.path.matches("/\\d+/?") ? s.data.video("vm", r.path.replace("/", "")) : null;
		if (r.path.matches("/api/rest/v2/?"))
			api(s, r);
		else if (r.path.startsWith("/oauth/"))
			oauth(s, r, r.path.substring(7));
		else if (v == null)
			html(r, 404, "<!DOCTYPE html><html><head><title>Page not found on Vimeo</title></head><body><h1>Sorry, we couldn't find that page</h1></body></html>");
		else
			page(r, v);
	}

	/** The video page holds the player config: "request":{"signature":..,"timestamp":..} and "video":{"id":..,...,"files":{"h264":["hd","sd","mobile"]}}. */
	static void page(Req r, Video v) throws IOException {
		long ts = System.currentTimeMillis() / 1000;
		Map<String, Object> config = obj("cdn_url", r.url("f.vimeocdn.com", ""), "vimeo_url", "vimeo.com", "player_url", "player.vimeo.com",
				"request", obj("signature", sig(v.id, ts), "timestamp", ts, "expires", 3600, "session", md5(v.id + ts).substring(0, 20)),
				"video", obj("id", Long.parseLong(v.id), "title", v.title, "duration", v.duration, "width", 1280, "height", 720,
						"owner", obj("id", Long.parseLong(v.user.id), "name", v.user.display, "url", r.url("vimeo.com", "/" + v.user.name)),
						"thumbs", obj("640", r.url("i.vimeocdn.com", "/video/" + v.id + "_640x360.png")), "files", obj("h264", QUALITIES)));
		html(r, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(v.title) + " on Vimeo</title></head><body><h1>" + xml(v.title)
				+ "</h1><p class=\"byline\">from " + xml(v.user.display) + "</p><div class=\"player\"></div><script type=\"text/javascript\">var config = "
				+ json(config) + ";</script><p class=\"description\">" + xml(v.desc) + "</p></body></html>");
	}

	static String sig(String id, long ts) {
		return md5(SECRET + "|vimeo|" + id + "|" + ts);
	}

	/**
	 * player.vimeo.com/play_redirect?clip_id=..&sig=..&time=..&quality=hd|sd|mobile answers 200 with the media URL as its
	 * whole body: pdl.vimeocdn.com/<id>_<quality>.mp4?token=<sig>. A wrong sig or time is 403.
	 */
	static void player(SitesServer s, Req r) throws IOException {
		Video v = r.path.equals("/play_redirect") ? s.data.video("vm", r.arg("clip_id")) : null;
		String q = r.arg("quality", "sd"), time = r.arg("time", "");
		if (v == null || !QUALITIES.contains(q))
			text(r, 404, "Not found");
		else if (!time.matches("\\d{1,12}") || !sig(v.id, Long.parseLong(time)).equals(r.arg("sig")))
			text(r, 403, "Forbidden: invalid signature");
		else
			text(r, 200, r.url("pdl.vimeocdn.com", "/" + v.id + "_" + q + ".mp4?token=" + r.arg("sig")));
	}

	/* ---- OAuth 1.0a (signatures are not checked) ---- */

	/** oauth_* parameters from the "Authorization: OAuth ..." header (percent-decoded), then from the query or form. */
	static Map<String, String> oauthParams(Req r) {
		Map<String, String> m = new LinkedHashMap<>();
		String h = r.header("Authorization");
		Matcher x = OAUTH_PARAM.matcher(h != null && h.regionMatches(true, 0, "OAuth ", 0, 6) ? h : "");
		while (x.find())
			m.put(x.group(1), dec(x.group(2)));
		r.args.forEach((k, v) -> {
			if (k.startsWith("oauth_"))
				m.putIfAbsent(k, v);
		});
		return m;
	}

	/**
	 * request_token (remembers oauth_callback); authorize?oauth_token=.. approves for the default Vimeo account and
	 * redirects (302) to the callback with oauth_token and oauth_verifier; access_token (oauth_token, oauth_verifier).
	 */
	static void oauth(SitesServer s, Req r, String step) throws IOException {
		Map<String, String> o = oauthParams(r);
		Token t = s.token("vmrequest", step.equals("authorize") ? r.arg("oauth_token") : o.get("oauth_token"));
		String form = "application/x-www-form-urlencoded";
		// The consumer key is only checked for presence, never against a registered application,
		// so any value gets a request token, where Vimeo rejects an unknown key.
		if (step.equals("request_token") && o.get("oauth_consumer_key") == null) {
			send(r, 401, form, "oauth_problem=parameter_absent&oauth_parameters_absent=oauth_consumer_key");
		} else if (step.equals("request_token")) {
			t = s.issue("vmrequest", "", null, 3600);
			t.extra = o.getOrDefault("oauth_callback", "oob");
			send(r, 200, form, "oauth_token=" + t.value + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
		} else if (step.equals("authorize") && t == null) {
			html(r, 401, "<!DOCTYPE html><html><head><title>Vimeo / Invalid token</title></head><body><p>The oauth_token is invalid or has expired.</p></body></html>");
		} else if (step.equals("authorize")) {
			t.user = s.data.defaultUser("vm").name;
			t.verifier = s.randomId(20);
			if (t.extra.equals("oob"))
				html(r, 200, "<!DOCTYPE html><html><head><title>Vimeo / Authorized</title></head><body><p>Your verification code is <b id=\"verifier\">"
						+ t.verifier + "</b></p></body></html>");
			else
				redirect(r, t.extra + (t.extra.contains("?") ? "&" : "?") + "oauth_token=" + enc(t.value) + "&oauth_verifier=" + enc(t.verifier));
		} else if (step.equals("access_token")) {
			if (t == null || t.verifier == null || !t.verifier.equals(o.get("oauth_verifier"))) {
				send(r, 401, form, "oauth_problem=" + (t == null ? "token_rejected" : "verifier_invalid"));
				return;
			}
			t.revoked = true;
			Token a = s.issue("vmaccess", "", t.user, 0);
			send(r, 200, form, "oauth_token=" + a.value + "&oauth_token_secret=" + a.secret);
		} else {
			html(r, 404, "<!DOCTYPE html><html><head><title>Page not found on Vimeo</title></head><body></body></html>");
		}
	}

	/* ---- REST API v2 ---- */

	static void api(SitesServer s, Req r) throws IOException {
		SitesData d = s.data;
		Map<String, String> o = oauthParams(r);
		String method = r.arg("method", ""), type = method.replaceAll("^vimeo\\.(\\w+?)s?\\..*", "$1"); // channel, group, album, ...
		User u;
		Video v;
		Coll c;
		switch (method) {
		case "vimeo.oauth.checkAccessToken":
			if ((u = account(s, r, o)) != null)
				ok(r, obj("oauth", obj("token", o.get("oauth_token"), "permission", "write", "user", obj("id", u.id, "username", u.name, "display_name", u.display))));
			return;
		case "vimeo.videos.search":
			if (r.arg("query", "").isEmpty())
				fail(r, 400, "2", "Missing required parameter", "The query parameter is required.");
			else
				videos(r, SitesData.sort(d.search("vm", r.arg("query")), SORTS.get(r.arg("sort", "relevant"))));
			return;
		case "vimeo.videos.getAll": // public for a user_id; without one, the signed-in user's
			if ((u = user(s, r, o, false)) != null)
				videos(r, SitesData.sort(d.uploads(u), SORTS.get(r.arg("sort", "newest"))));
			return;
		case "vimeo.videos.getLikes":
			if ((u = user(s, r, o, true)) != null)
				videos(r, d.videos("vm", d.list(u, "likes")));
			return;
		case "vimeo.albums.getWatchLater": // only the signed-in user's own
			if ((u = account(s, r, o)) != null && !r.arg("user_id", "").isEmpty() && d.user("vm", r.arg("user_id")) != u)
				fail(r, 403, "2", "Permission denied", "The watch later album is only visible to its owner.");
			else if (u != null)
				videos(r, d.videos("vm", d.list(u, "watchlater")));
			return;
		case "vimeo.channels.getAll":
		case "vimeo.groups.getAll":
			if ((u = user(s, r, o, true)) != null)
				page(r, type + "s", type, d.colls(u, type, type + "s"), x -> type.equals("group") ? group(r, d, x) : channel(r, x));
			return;
		case "vimeo.contacts.getAll":
			if ((u = user(s, r, o, true)) != null)
				page(r, "contacts", "contact", d.users("vm", d.list(u, "contacts")), x -> person(r, x, true));
			return;
		case "vimeo.albums.getAll":
			if ((u = user(s, r, o, true)) != null)
				page(r, "albums", "album", d.colls(u, "album", null), x -> album(r, d, x));
			return;
		case "vimeo.channels.getVideos":
		case "vimeo.groups.getVideos":
		case "vimeo.albums.getVideos":
			if ((c = d.coll("vm", type, r.arg(type + "_id", ""))) == null)
				fail(r, 404, "1", "Not found", "The " + type + "_id was not valid.");
			else
				videos(r, d.videos("vm", c.ids));
			return;
		case "vimeo.categories.getRelatedVideos":
			List<String> cat = d.catIds("vm", r.arg("category", ""));
			if (cat.isEmpty())
				fail(r, 404, "1", "Category not found", "The category was not valid.");
			else
				videos(r, SitesData.sort(d.inCat("vm", cat.get(0)), SORTS.get(r.arg("sort", "newest"))));
			return;
		case "vimeo.videos.comments.getList":
			if ((v = d.video("vm", r.arg("video_id"))) == null)
				fail(r, 404, "1", "Video not found", "The video id was not valid.");
			else
				page(r, "comments", "comment", v.comments, x -> obj("id", x.id, "type", "comment", "text", x.text, "datecreate", x.date,
						"permalink", r.url("vimeo.com", "/" + v.id + "#comment_" + x.id), "author", person(r, x.author, false)));
			return;
		}
		fail(r, 400, "3", "Method not found", "The method \"" + method + "\" does not exist.");
	}

	/** The access token's user, or null after answering 401. */
	static User account(SitesServer s, Req r, Map<String, String> o) throws IOException {
		Token t = s.token("vmaccess", o.get("oauth_token"));
		if (t == null)
			fail(r, 401, "401", "Invalid token", "The oauth_token passed was either not valid or has expired.");
		return t == null ? null : s.data.user("vm", t.user);
	}

	/** The user named by user_id (id or user name), else the signed-in user; null after answering an error. */
	static User user(SitesServer s, Req r, Map<String, String> o, boolean tokenNeeded) throws IOException {
		String key = r.arg("user_id", "");
		User me = tokenNeeded || key.isEmpty() ? account(s, r, o) : null;
		if (key.isEmpty() || me == null && tokenNeeded)
			return me;
		User u = s.data.user("vm", key);
		if (u == null)
			fail(r, 404, "1", "User not found", "The user id or name was either not valid or not provided.");
		return u;
	}

	static void ok(Req r, Map<String, Object> body) throws IOException {
		Map<String, Object> m = obj("stat", "ok");
		m.putAll(body);
		json(r, 200, m);
	}

	static void fail(Req r, int status, String code, String msg, String expl) throws IOException {
		json(r, status, obj("stat", "fail", "err", obj("code", code, "expl", expl, "msg", msg)));
	}

	/** {"<plural>":{"page","total","<singular>":[...]}} for page and per_page (1 to 50, default 50). */
	static <T> void page(Req r, String plural, String singular, List<T> all, Function<T, Object> f) throws IOException {
		Integer page = r.num("page", 1), per = r.num("per_page", 50);
		if (page == null || per == null) {
			fail(r, 400, "2", "Invalid argument", "page and per_page must be numbers.");
			return;
		}
		page = Math.max(1, page);
		per = Math.max(1, Math.min(50, per));
		List<Object> items = new ArrayList<>();
		for (T t : SitesData.page(all, (page - 1) * per, per))
			items.add(f.apply(t));
		ok(r, obj(plural, obj("page", "" + page, "total", "" + all.size(), singular, items)));
	}

	static void videos(Req r, List<Video> all) throws IOException {
		page(r, "videos", "video", all, v -> obj("id", v.id, "title", v.title, "description", v.desc, "upload_date", v.date,
				"number_of_likes", "" + v.likes, "number_of_plays", "" + v.views, "number_of_comments", "" + v.comments.size(),
				"duration", "" + v.duration, "owner", person(r, v.user, false), "thumbnails", thumbs(r, v)));
	}

	/* ---- Objects, numbers as strings like the real API ---- */

	static Map<String, Object> thumbs(Req r, Video v) {
		List<Object> l = new ArrayList<>();
		for (int[] wh : new int[][] { { 100, 75 }, { 200, 150 }, { 640, 360 } })
			l.add(obj("width", "" + wh[0], "_content", r.url("i.vimeocdn.com", "/video/" + v.id + "_" + wh[0] + "x" + wh[1] + ".png")));
		return obj("thumbnail", l);
	}

	/** A video owner, comment author or (contact) a contact, with a 300 px portrait (the parsers take the last one). */
	static Map<String, Object> person(Req r, User u, boolean contact) {
		Map<String, Object> m = obj("display_name", u.display, "id", u.id, "profileurl", r.url("vimeo.com", "/" + u.name), "username", u.name,
				"portraits", obj("portrait", List.of(obj("_content", r.url("i.vimeocdn.com", "/portrait/" + u.id + "_300x300.png")))));
		if (contact)
			m.put("liked_on", u.joined);
		return m;
	}

	static Object channel(Req r, Coll c) {
		return obj("id", c.id, "name", c.name, "logo_url", r.url("i.vimeocdn.com", "/channel/" + c.id + "_logo_200x60.png"));
	}

	static Object group(Req r, SitesData d, Coll c) {
		return obj("id", c.id, "name", c.name, "description", c.desc, "total_videos", "" + c.ids.size(), "total_members", "" + d.followers("vm", c.id, "groups"),
				"thumbnail_url", r.url("i.vimeocdn.com", "/group/" + c.id + "_200x150.png"), "url", List.of(r.url("vimeo.com", "/groups/" + c.slug)));
	}

	static Object album(Req r, SitesData d, Coll c) {
		Map<String, Object> m = obj("id", c.id, "title", c.name, "total_videos", "" + c.ids.size(), "url", List.of(r.url("vimeo.com", "/album/" + c.id)));
		Video v = c.ids.isEmpty() ? null : d.video("vm", c.ids.get(0));
		if (v != null)
			m.put("thumbnail_video", obj("thumbnails", thumbs(r, v)));
		return m;
	}
}
