package sites;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The three sites' data, read from sites.txt (the record formats are described at the top of that
 * file), and the queries the site handlers run on it. Immutable once loaded.
 */
class SitesData {
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class User {
		String site, name, id, password, display, joined;
		boolean isDefault;
	}

	static class Video {
		String site, id, owner, cat, date, title, desc;
		int duration, views, likes, dislikes;
		User user;
		final List<Comment> comments = new ArrayList<>();

		/** 0 to 5, from likes and dislikes. */
		double rating() {
			return likes + dislikes == 0 ? 0 : 5.0 * likes / (likes + dislikes);
		}
	}

	static class Comment {
		String id, date, text;
		Video video;
		User author;
	}

	/** A YouTube playlist, Vimeo channel, group or album, or a Dailymotion playlist or group. */
	static class Coll {
		String site, type, id, slug, name, desc;
		User owner;
		List<String> ids;
	}

	final List<User> users = new ArrayList<>();
	final List<Video> videos = new ArrayList<>();
	final Map<String, Video> videoById = new HashMap<>(); // site|id
	final Map<String, String> cats = new LinkedHashMap<>(); // site|id -> name
	final List<Coll> colls = new ArrayList<>();
	final Map<String, List<String>> lists = new HashMap<>(); // site|username|name -> words
	final Map<String, String[]> feeds = new HashMap<>(); // site|id -> {order, arg}

	/** Reads sites.txt from the class path, else from stubs/sites/sites.txt. */
	static SitesData load() throws IOException {
		InputStream in = SitesServer.class.getResourceAsStream("sites.txt");
		if (in == null)
			in = new FileInputStream("stubs/sites/sites.txt");
		try {
			return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	static SitesData parse(String text) {
		SitesData d = new SitesData();
		List<String[]> comments = new ArrayList<>(), collRecs = new ArrayList<>(), listRecs = new ArrayList<>();
		String[] lines = text.split("\r?\n");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f.length != fieldCount(f[0]))
				throw new IllegalArgumentException("sites.txt line " + (n + 1) + ": bad record: " + line);
			try {
				switch (f[0]) {
				case "user":
					User u = new User();
					u.site = f[1]; u.name = f[2]; u.id = f[3]; u.password = f[4]; u.display = f[5];
					u.joined = check(f[6]); u.isDefault = f[7].equals("default");
					d.users.add(u);
					break;
				case "cat":
					d.cats.put(f[1] + "|" + f[2], f[3]);
					break;
				case "video":
					Video v = new Video();
					v.site = f[1]; v.id = f[2]; v.owner = f[3]; v.cat = f[4]; v.date = check(f[5]);
					v.duration = Integer.parseInt(f[6]); v.views = Integer.parseInt(f[7]);
					v.likes = Integer.parseInt(f[8]); v.dislikes = Integer.parseInt(f[9]);
					v.title = f[10]; v.desc = f[11];
					d.videos.add(v);
					d.videoById.put(v.site + "|" + v.id, v);
					break;
				case "feed":
					d.feeds.put(f[1] + "|" + f[2], new String[] { f[3], f[4] });
					break;
				case "comment":
					comments.add(f);
					break;
				case "coll":
					collRecs.add(f);
					break;
				case "list":
					listRecs.add(f);
					break;
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("sites.txt line " + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		// Resolve references, so a typo in the data fails at start-up rather than mid-test.
		for (Video v : d.videos) {
			v.user = need(d.user(v.site, v.owner), "owner " + v.owner);
			need(d.cats.get(v.site + "|" + v.cat), "category " + v.cat);
		}
		int n = 0;
		for (String[] f : comments) {
			Comment c = new Comment();
			c.video = need(d.video(f[1], f[2]), "video " + f[2]);
			c.author = need(d.user(f[1], f[3]), "user " + f[3]);
			c.date = check(f[4]);
			c.text = f[5];
			n++;
			c.id = f[1].equals("vm") ? String.valueOf(10400000 + n) : f[1].equals("dm") ? "x" + Integer.toString(46656 + n * 37, 36)
					: "z12" + Integer.toHexString(0x4a3f0000 + n * 977);
			c.video.comments.add(c);
		}
		for (String[] f : collRecs) {
			Coll c = new Coll();
			c.site = f[1]; c.type = f[2]; c.id = f[3]; c.slug = f[4].equals("-") ? f[3] : f[4];
			c.owner = need(d.user(f[1], f[5]), "user " + f[5]);
			c.name = f[6]; c.desc = f[7];
			c.ids = words(f[8]);
			for (String id : c.ids)
				need(d.video(c.site, id), "video " + id);
			d.colls.add(c);
		}
		for (String[] f : listRecs) {
			need(d.user(f[1], f[2]), "user " + f[2]);
			List<String> ids = words(f[4]);
			for (String id : ids)
				if (d.video(f[1], id) == null && d.user(f[1], id) == null && d.coll(f[1], null, id) == null)
					throw new IllegalArgumentException("sites.txt: list " + f[2] + "/" + f[3] + ": unknown " + id);
			d.lists.put(f[1] + "|" + f[2].toLowerCase(Locale.ROOT) + "|" + f[3], ids);
		}
		for (Map.Entry<String, String[]> e : d.feeds.entrySet())
			if (e.getValue()[0].equals("ids"))
				for (String id : words(e.getValue()[1]))
					need(d.video(e.getKey().substring(0, 2), id), "video " + id);
		return d;
	}

	static int fieldCount(String kind) {
		switch (kind) {
		case "user": return 8;
		case "cat": return 4;
		case "video": return 12;
		case "comment": return 6;
		case "feed": case "list": return 5;
		case "coll": return 9;
		default: return -1;
		}
	}

	static <T> T need(T t, String what) {
		if (t == null)
			throw new IllegalArgumentException("sites.txt: unknown " + what);
		return t;
	}

	static String check(String date) {
		LocalDateTime.parse(date, DATE);
		return date;
	}

	static List<String> words(String s) {
		s = s.trim();
		return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\\s+")));
	}

	/* ---- Dates ---- */

	static long epoch(String date) {
		return LocalDateTime.parse(date, DATE).toEpochSecond(ZoneOffset.UTC);
	}

	/** "2013-01-15T10:20:30.000Z" */
	static String iso(String date) {
		return date.replace(' ', 'T') + ".000Z";
	}

	/* ---- Look-ups ---- */

	/** A user by id or by user name (case-insensitive). */
	User user(String site, String key) {
		if (key == null)
			return null;
		for (User u : users)
			if (u.site.equals(site) && (u.id.equals(key) || u.name.equalsIgnoreCase(key)))
				return u;
		return null;
	}

	User defaultUser(String site) {
		for (User u : users)
			if (u.site.equals(site) && u.isDefault)
				return u;
		for (User u : users)
			if (u.site.equals(site))
				return u;
		return null;
	}

	Video video(String site, String id) {
		return id == null ? null : videoById.get(site + "|" + id);
	}

	/** A collection by id or slug; type null matches any type. */
	Coll coll(String site, String type, String key) {
		for (Coll c : colls)
			if (c.site.equals(site) && (type == null || c.type.equals(type)) && (c.id.equals(key) || c.slug.equalsIgnoreCase(key)))
				return c;
		return null;
	}

	String catName(String site, String id) {
		return cats.get(site + "|" + id);
	}

	/** The category id as written in the data, matched case-insensitively, or null. */
	String cat(String site, String key) {
		for (String k : cats.keySet())
			if (k.startsWith(site + "|") && k.substring(site.length() + 1).equalsIgnoreCase(key))
				return k.substring(site.length() + 1);
		return null;
	}

	List<String> catIds(String site) {
		List<String> l = new ArrayList<>();
		for (String k : cats.keySet())
			if (k.startsWith(site + "|"))
				l.add(k.substring(site.length() + 1));
		return l;
	}

	/** A named list of a user, or null when the data has none. */
	List<String> list(User u, String name) {
		return lists.get(u.site + "|" + u.name.toLowerCase(Locale.ROOT) + "|" + name);
	}

	/* ---- Video queries ---- */

	List<Video> siteVideos(String site) {
		List<Video> l = new ArrayList<>();
		for (Video v : videos)
			if (v.site.equals(site))
				l.add(v);
		return l;
	}

	/** Videos whose title or description holds every word of q (case-insensitive); all for an empty q. */
	List<Video> search(String site, String q) {
		List<String> ws = words(q == null ? "" : q.toLowerCase(Locale.ROOT).replaceAll("[\"+,]", " "));
		List<Video> l = new ArrayList<>();
		for (Video v : siteVideos(site)) {
			String text = (v.title + " " + v.desc).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : ws)
				all &= text.contains(w);
			if (all)
				l.add(v);
		}
		return l;
	}

	List<Video> inCat(String site, String cat) {
		List<Video> l = new ArrayList<>();
		for (Video v : siteVideos(site))
			if (v.cat.equalsIgnoreCase(cat))
				l.add(v);
		return l;
	}

	List<Video> uploads(User u) {
		List<Video> l = new ArrayList<>();
		for (Video v : videos)
			if (v.user == u)
				l.add(v);
		return sort(l, "date");
	}

	/** Uploads of several users, newest first. */
	List<Video> uploads(List<User> us) {
		List<Video> l = new ArrayList<>();
		for (User u : us)
			l.addAll(uploads(u));
		return sort(l, "date");
	}

	/** Other videos of the same site sharing the category or the owner, closest first. */
	List<Video> related(Video v) {
		List<Video> l = new ArrayList<>();
		for (Video o : siteVideos(v.site))
			if (o != v && (o.cat.equals(v.cat) || o.user == v.user))
				l.add(o);
		l.sort(Comparator.comparingInt((Video o) -> (o.cat.equals(v.cat) ? 2 : 0) + (o.user == v.user ? 1 : 0)).reversed()
				.thenComparing(Comparator.comparingInt((Video o) -> o.views).reversed()));
		return l;
	}

	List<Video> videos(String site, List<String> ids) {
		List<Video> l = new ArrayList<>();
		if (ids != null)
			for (String id : ids)
				if (video(site, id) != null)
					l.add(video(site, id));
		return l;
	}

	List<User> users(String site, List<String> keys) {
		List<User> l = new ArrayList<>();
		if (keys != null)
			for (String k : keys)
				if (user(site, k) != null)
					l.add(user(site, k));
		return l;
	}

	/** A YouTube standard feed, or null for an unknown feed id. */
	List<Video> feed(String site, String id) {
		String[] f = feeds.get(site + "|" + id);
		if (f == null)
			return null;
		if (f[0].equals("ids"))
			return videos(site, words(f[1]));
		List<Video> l = sort(siteVideos(site), f[0]);
		return new ArrayList<>(l.subList(0, Math.min(l.size(), Integer.parseInt(f[1]))));
	}

	/** Collections of a type the user owns, plus those of that type named in the user's list. */
	List<Coll> colls(User u, String type, String listName) {
		Set<Coll> s = new LinkedHashSet<>();
		for (Coll c : colls)
			if (c.owner == u && c.type.equals(type))
				s.add(c);
		List<String> ids = listName == null ? null : list(u, listName);
		if (ids != null)
			for (String id : ids)
				if (coll(u.site, type, id) != null)
					s.add(coll(u.site, type, id));
		return new ArrayList<>(s);
	}

	/** How many users name the collection in their list. */
	int members(Coll c, String listName) {
		int n = 0;
		for (User u : users)
			if (u.site.equals(c.site) && list(u, listName) != null && list(u, listName).contains(c.id))
				n++;
		return n;
	}

	/** How many users of the site name this user in the given list. */
	int followers(User x, String listName) {
		int n = 0;
		for (User u : users)
			if (u.site.equals(x.site) && list(u, listName) != null)
				for (String k : list(u, listName))
					if (user(x.site, k) == x)
						n++;
		return n;
	}

	/** Stable sort by date (newest first), oldest, views, likes, rating, comments or title; anything else keeps the order. */
	static List<Video> sort(List<Video> in, String key) {
		List<Video> l = new ArrayList<>(in);
		Comparator<Video> c = null;
		switch (key == null ? "" : key) {
		case "date": c = Comparator.comparing((Video v) -> v.date).reversed(); break;
		case "oldest": c = Comparator.comparing((Video v) -> v.date); break;
		case "views": c = Comparator.comparingInt((Video v) -> v.views).reversed(); break;
		case "likes": c = Comparator.comparingInt((Video v) -> v.likes).reversed(); break;
		case "rating": c = Comparator.comparingDouble((Video v) -> v.rating()).reversed(); break;
		case "comments": c = Comparator.comparingInt((Video v) -> v.comments.size()).reversed(); break;
		case "title": c = Comparator.comparing((Video v) -> v.title.toLowerCase(Locale.ROOT)); break;
		}
		if (c != null)
			l.sort(c);
		return l;
	}

	/** Items from index from (0-based), at most count of them. */
	static <T> List<T> page(List<T> all, int from, int count) {
		if (from >= all.size() || count <= 0)
			return Collections.emptyList();
		return all.subList(Math.max(0, from), Math.min(all.size(), from + count));
	}
}
