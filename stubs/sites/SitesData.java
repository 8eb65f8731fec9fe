// Stand-in for the video sites, which cannot be reached here (see SitesServer): its data.
package sites;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * The three sites' data, read from sites.txt (record formats are described at the top of that file),
 * and the queries the site handlers run on it. Site keys: yt, vm, dm. Immutable once loaded.
 */
class SitesData {
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Map<String, Integer> FIELDS = Map.of("user", 8, "cat", 4, "video", 12, "comment", 6, "feed", 5, "list", 5, "coll", 9);

	static class User {
		String site, name, id, password, display, joined;
		boolean isDefault;
	}

	static class Video {
		String site, id, cat, date, title, desc;
		int duration, views, likes, dislikes;
		User user;
		final List<Comment> comments = new ArrayList<>();

		double rating() { // 0 to 5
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
	final Map<String, String> cats = new LinkedHashMap<>(); // site|id -> name
	final List<Coll> colls = new ArrayList<>();
	final Map<String, List<String>> lists = new HashMap<>(); // site|username|name -> ids or names
	final Map<String, String[]> feeds = new HashMap<>(); // site|id -> {order, arg}

	/** Reads sites.txt from the class path, else from stubs/sites/sites.txt. */
	static SitesData load() throws IOException {
		InputStream in = SitesServer.class.getResourceAsStream("sites.txt");
		try (InputStream is = in != null ? in : new FileInputStream("stubs/sites/sites.txt")) {
			return parse(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static SitesData parse(String text) {
		SitesData d = new SitesData();
		List<String[]> later = new ArrayList<>(); // comments, colls and lists, resolved once users and videos are in
		String[] lines = text.split("\r?\n");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (!Objects.equals(FIELDS.get(f[0]), f.length))
				throw new IllegalArgumentException("sites.txt line " + (n + 1) + ": bad record: " + line);
			if (f[0].equals("user")) {
				User u = new User();
				u.site = f[1]; u.name = f[2]; u.id = f[3]; u.password = f[4]; u.display = f[5]; u.joined = check(f[6]);
				u.isDefault = f[7].equals("default");
				d.users.add(u);
			} else if (f[0].equals("video")) {
				Video v = new Video();
				v.site = f[1]; v.id = f[2]; v.cat = f[4]; v.date = check(f[5]); v.title = f[10]; v.desc = f[11];
				v.duration = Integer.parseInt(f[6]); v.views = Integer.parseInt(f[7]); v.likes = Integer.parseInt(f[8]); v.dislikes = Integer.parseInt(f[9]);
				v.user = need(d.user(v.site, f[3]), "user " + f[3]);
				d.videos.add(v);
			} else if (f[0].equals("cat")) {
				d.cats.put(f[1] + "|" + f[2], f[3]);
			} else if (f[0].equals("feed")) {
				d.feeds.put(f[1] + "|" + f[2], new String[] { f[3], f[4] });
			} else {
				later.add(f);
			}
		}
		for (Video v : d.videos)
			need(d.catName(v.site, v.cat), "category " + v.cat);
		int n = 0;
		for (String[] f : later) {
			if (f[0].equals("comment")) {
				Comment c = new Comment();
				c.video = need(d.video(f[1], f[2]), "video " + f[2]);
				c.author = need(d.user(f[1], f[3]), "user " + f[3]);
				c.date = check(f[4]);
				c.text = f[5];
				n++;
				c.id = f[1].equals("vm") ? String.valueOf(10400000 + n) : f[1].equals("dm") ? "x" + Integer.toString(46656 + n * 37, 36)
						: "z12" + Integer.toHexString(0x4a3f0000 + n * 977);
				c.video.comments.add(c);
			} else if (f[0].equals("coll")) {
				Coll c = new Coll();
				c.site = f[1]; c.type = f[2]; c.id = f[3]; c.slug = f[4].equals("-") ? f[3] : f[4]; c.name = f[6]; c.desc = f[7];
				c.owner = need(d.user(f[1], f[5]), "user " + f[5]);
				c.ids = words(f[8]);
				for (String id : c.ids)
					need(d.video(c.site, id), "video " + id);
				d.colls.add(c);
			}
		}
		for (String[] f : later)
			if (f[0].equals("list")) {
				for (String id : words(f[4]))
					if (d.video(f[1], id) == null && d.user(f[1], id) == null && d.coll(f[1], null, id) == null)
						throw new IllegalArgumentException("sites.txt: list " + f[2] + "/" + f[3] + ": unknown " + id);
				d.lists.put(f[1] + "|" + need(d.user(f[1], f[2]), "user " + f[2]).name + "|" + f[3], words(f[4]));
			}
		for (Map.Entry<String, String[]> e : d.feeds.entrySet())
			if (e.getValue()[0].equals("ids"))
				for (String id : words(e.getValue()[1]))
					need(d.video(e.getKey().substring(0, 2), id), "video " + id);
		return d;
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
		return s.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.trim().split("\\s+")));
	}

	static long epoch(String date) {
		return LocalDateTime.parse(date, DATE).toEpochSecond(ZoneOffset.UTC);
	}

	static String iso(String date) { // 2013-01-15T10:20:30.000Z
		return date.replace(' ', 'T') + ".000Z";
	}

	/* ---- Look-ups ---- */

	/** A user by id or by user name (case-insensitive). */
	User user(String site, String key) {
		for (User u : users)
			if (u.site.equals(site) && (u.id.equals(key) || u.name.equalsIgnoreCase(key)))
				return u;
		return null;
	}

	User defaultUser(String site) {
		for (User u : users)
			if (u.site.equals(site) && u.isDefault)
				return u;
		return null;
	}

	Video video(String site, String id) {
		for (Video v : videos)
			if (v.site.equals(site) && v.id.equals(id))
				return v;
		return null;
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

	/** Category ids of a site; with key, just the one matching it case-insensitively (or none). */
	List<String> catIds(String site, String key) {
		List<String> l = new ArrayList<>();
		for (String k : cats.keySet())
			if (k.startsWith(site + "|") && (key == null || k.substring(site.length() + 1).equalsIgnoreCase(key)))
				l.add(k.substring(site.length() + 1));
		return l;
	}

	/** A user's named list, or null when the data gives none. */
	List<String> list(User u, String name) {
		return lists.get(u.site + "|" + u.name + "|" + name);
	}

	/* ---- Video queries ---- */

	/** Videos whose title or description holds every word of q (case-insensitive); all for an empty q. */
	List<Video> search(String site, String q) {
		List<String> ws = words(q == null ? "" : q.toLowerCase(Locale.ROOT).replaceAll("[\"+,]", " "));
		List<Video> l = new ArrayList<>();
		for (Video v : videos) {
			String text = (v.title + " " + v.desc).toLowerCase(Locale.ROOT);
			// Each word need only occur as a plain substring of title plus description, and there
			// is no ranking, unlike the sites' own searches.
			if (v.site.equals(site) && ws.stream().allMatch(text::contains))
				l.add(v);
		}
		return l;
	}

	List<Video> inCat(String site, String cat) {
		List<Video> l = new ArrayList<>();
		for (Video v : videos)
			if (v.site.equals(site) && v.cat.equalsIgnoreCase(cat))
				l.add(v);
		return l;
	}

	/** The uploads of some users, newest first. */
	List<Video> uploads(List<User> us) {
		List<Video> l = new ArrayList<>();
		for (Video v : videos)
			if (us.contains(v.user))
				l.add(v);
		return sort(l, "date");
	}

	List<Video> uploads(User u) {
		return uploads(List.of(u));
	}

	/** Other videos of the site sharing the category or the owner: both first, then by views. */
	List<Video> related(Video v) {
		List<Video> l = new ArrayList<>();
		for (Video o : videos)
			if (o != v && o.site.equals(v.site) && (o.cat.equals(v.cat) || o.user == v.user))
				l.add(o);
		l.sort(Comparator.comparingInt((Video o) -> -(o.cat.equals(v.cat) ? 2 : 0) - (o.user == v.user ? 1 : 0)).thenComparingInt(o -> -o.views));
		return l;
	}

	List<Video> videos(String site, List<String> ids) {
		List<Video> l = new ArrayList<>();
		for (String id : ids == null ? List.<String>of() : ids)
			if (video(site, id) != null)
				l.add(video(site, id));
		return l;
	}

	List<User> users(String site, List<String> keys) {
		List<User> l = new ArrayList<>();
		for (String k : keys == null ? List.<String>of() : keys)
			if (user(site, k) != null)
				l.add(user(site, k));
		return l;
	}

	/** A YouTube standard feed, or null for an unknown feed id. */
	List<Video> feed(String site, String id) {
		String[] f = feeds.get(site + "|" + id);
		if (f == null || f[0].equals("ids"))
			return f == null ? null : videos(site, words(f[1]));
		List<Video> l = sort(search(site, ""), f[0]);
		return new ArrayList<>(l.subList(0, Math.min(l.size(), Integer.parseInt(f[1]))));
	}

	/** Collections of a type the user owns, then those of that type named in the user's list. */
	List<Coll> colls(User u, String type, String listName) {
		Set<Coll> s = new LinkedHashSet<>();
		for (Coll c : colls)
			if (c.owner == u && c.type.equals(type))
				s.add(c);
		for (String id : listName == null || list(u, listName) == null ? List.<String>of() : list(u, listName))
			if (coll(u.site, type, id) != null)
				s.add(coll(u.site, type, id));
		return new ArrayList<>(s);
	}

	/** How many users of the site name this user or collection id in their list. */
	int followers(String site, String idOrName, String listName) {
		int n = 0;
		for (User u : users)
			if (u.site.equals(site) && list(u, listName) != null)
				for (String k : list(u, listName))
					if (k.equals(idOrName) || user(site, k) != null && user(site, k) == user(site, idOrName))
						n++;
		return n;
	}

	/** A stable sort by date (newest first), oldest, views, likes, rating, comments or title; any other key keeps the order. */
	static List<Video> sort(List<Video> in, String key) {
		Map<String, Comparator<Video>> by = Map.of("date", Comparator.comparing((Video v) -> v.date).reversed(), "oldest", Comparator.comparing(v -> v.date),
				"views", Comparator.comparingInt(v -> -v.views), "likes", Comparator.comparingInt(v -> -v.likes),
				"rating", Comparator.comparingDouble(v -> -v.rating()), "comments", Comparator.comparingInt(v -> -v.comments.size()),
				"title", Comparator.comparing(v -> v.title.toLowerCase(Locale.ROOT)));
		List<Video> l = new ArrayList<>(in);
		if (key != null && by.containsKey(key))
			l.sort(by.get(key));
		return l;
	}

	/** At most count items from index from (0-based). */
	static <T> List<T> page(List<T> all, int from, int count) {
		return from >= all.size() || count <= 0 ? List.of() : all.subList(Math.max(0, from), Math.min(all.size(), from + count));
	}
}
