/*
 * SitesServer: a stand-in for the YouTube (GData v2 feeds, Data API v3 search, watch pages), Google
 * sign-in, Vimeo (REST API v2, OAuth 1.0a, video pages, player) and Dailymotion (JSON API, OAuth 2,
 * video pages) servers, for running and testing the app on this machine, where none of them can be
 * reached.
 *
 * With -Dtubebox.server=http://127.0.0.1:8089 the app sends https://gdata.youtube.com/feeds/api/videos?q=x
 * here as GET /gdata.youtube.com/feeds/api/videos?q=x: the original host is the first path segment.
 * Every link handed out points back here in that same form, built from the request's Host header.
 * Answers come from sites.txt. Site handlers: YouTubeSite, VimeoSite, DailymotionSite; data: SitesData.
 * Run: mvn -B -q compile && java -cp target/classes sites.SitesServer 8089
 */
package sites;

import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.imageio.ImageIO;

public class SitesServer {
	static final String SECRET = "tubebox-sites-stand-in";

	final SitesData data;
	final Map<String, Token> tokens = new ConcurrentHashMap<>();
	final Map<String, byte[]> images = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();
	HttpServer server;
	ExecutorService pool;

	SitesServer(SitesData data) {
		this.data = data;
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free one. */
	public static SitesServer start(int port) {
		try {
			SitesServer s = new SitesServer(SitesData.load());
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
			s.pool = Executors.newFixedThreadPool(8);
			s.server.setExecutor(s.pool);
			s.server.createContext("/", s::handle);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getBaseUrl());
	}

	/* ---- Requests ---- */

	/** One request: the original host and path, the query and form arguments, and this server's own URL (self). */
	static class Req {
		HttpExchange ex;
		String method, host, path, query, self;
		final Map<String, String> args = new LinkedHashMap<>();

		String arg(String k) {
			return args.get(k);
		}

		String arg(String k, String def) {
			String v = args.get(k);
			return v == null || v.isEmpty() ? def : v;
		}

		/** An integer argument: def when absent, null when not a number. */
		Integer num(String k, int def) {
			String v = args.get(k);
			try {
				return v == null || v.isBlank() ? def : Integer.valueOf(v.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		String header(String k) {
			return ex.getRequestHeaders().getFirst(k);
		}

		/** An absolute URL on this server for a path of a stood-in host. */
		String url(String host, String pathAndQuery) {
			return self + "/" + host + pathAndQuery;
		}
	}

	void handle(HttpExchange ex) {
		Req r = new Req();
		r.ex = ex;
		try {
			r.method = ex.getRequestMethod().toUpperCase();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.self = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
			String p = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			int i = p.indexOf('/');
			r.host = (i < 0 ? p : p.substring(0, i)).toLowerCase().replaceFirst(":\\d+$", "");
			r.path = i < 0 ? "/" : p.substring(i);
			r.query = ex.getRequestURI().getRawQuery();
			parseArgs(r.args, r.query);
			if (r.method.equals("POST"))
				parseArgs(r.args, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
			route(r);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				text(r, 500, "Internal error: " + e);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	void route(Req r) throws IOException {
		switch (r.host) {
		case "gdata.youtube.com": YouTubeSite.gdata(this, r); break;
		case "www.googleapis.com": YouTubeSite.v3(this, r); break;
		case "accounts.google.com": YouTubeSite.google(this, r); break;
		case "youtube.com": case "www.youtube.com": case "m.youtube.com": YouTubeSite.watch(this, r); break;
		case "vimeo.com": case "www.vimeo.com": VimeoSite.vimeo(this, r); break;
		case "player.vimeo.com": VimeoSite.player(this, r); break;
		case "api.dailymotion.com": DailymotionSite.api(this, r); break;
		case "www.dailymotion.com": case "dailymotion.com": DailymotionSite.page(this, r); break;
		case "r1.googlevideo.com": case "pdl.vimeocdn.com": case "proxy-23.dailymotion.com": media(r); break;
		case "i.ytimg.com": case "yt3.ggpht.com": case "i.vimeocdn.com": case "s1.dmcdn.net": image(r); break;
		case "":
			text(r, 200, "SitesServer: stand-in for gdata.youtube.com, www.googleapis.com, accounts.google.com, youtube.com, vimeo.com,"
					+ " player.vimeo.com, api.dailymotion.com and www.dailymotion.com.\nAsk " + r.self + "/<host>/<path>, e.g. "
					+ r.self + "/gdata.youtube.com/feeds/api/videos?q=guitar\n");
			break;
		default:
			text(r, 404, "Unknown host: " + r.host);
		}
	}

	static void parseArgs(Map<String, String> args, String s) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int eq = kv.indexOf('=');
			try {
				if (!kv.isEmpty())
					args.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
			} catch (IllegalArgumentException e) {
				// a malformed escape: skip that argument
			}
		}
	}

	/* ---- Responses ---- */

	static void send(Req r, int status, String type, byte[] body) throws IOException {
		Headers h = r.ex.getResponseHeaders();
		if (type != null)
			h.set("Content-Type", type);
		if (body.length == 0) {
			r.ex.sendResponseHeaders(status, -1);
		} else {
			r.ex.sendResponseHeaders(status, body.length);
			r.ex.getResponseBody().write(body);
		}
	}

	static void send(Req r, int status, String type, String body) throws IOException {
		send(r, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void json(Req r, int status, Object body) throws IOException {
		send(r, status, "application/json; charset=UTF-8", body instanceof String ? (String) body : json(body));
	}

	static void html(Req r, int status, String body) throws IOException {
		send(r, status, "text/html; charset=utf-8", body);
	}

	static void text(Req r, int status, String body) throws IOException {
		send(r, status, "text/plain; charset=utf-8", body);
	}

	static void redirect(Req r, String location) throws IOException {
		r.ex.getResponseHeaders().set("Location", location);
		html(r, 302, "<html><body><a href=\"" + xml(location) + "\">Moved</a></body></html>");
	}

	/* ---- JSON, XML and URL text ---- */

	/** An ordered JSON object from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON text of maps, collections, strings, numbers, booleans and null; < > & are escaped so it can sit in a script. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map || o instanceof Collection) {
			boolean map = o instanceof Map;
			String sep = "";
			b.append(map ? '{' : '[');
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				b.append(sep).append(map ? json(((Map.Entry<?, ?>) e).getKey().toString()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
				sep = ",";
			}
			return b.append(map ? '}' : ']').toString();
		}
		if (!(o instanceof String))
			return String.valueOf(o);
		for (char c : ((String) o).toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return "\"" + b + "\"";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ---- Tokens: sign-in codes, OAuth 2 access and refresh tokens, OAuth 1 request and access tokens ---- */

	static class Token {
		String value, kind, user, secret, extra, verifier;
		long expires; // ms since the epoch, 0 = never
		Token access; // of a refresh token: the access token it issued last
		volatile boolean revoked;
	}

	String randomId(int n) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		while (b.length() < n)
			b.append(abc.charAt(random.nextInt(abc.length())));
		return b.toString();
	}

	/** Issues a token of a kind (ytcode, ytaccess, ytrefresh, dmaccess, dmrefresh, vmrequest, vmaccess) for a user name. */
	Token issue(String kind, String prefix, String user, long ttlSeconds) {
		Token t = new Token();
		t.value = prefix + randomId(32);
		t.kind = kind;
		t.user = user;
		t.secret = randomId(24);
		t.expires = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000 : 0;
		tokens.put(t.value, t);
		return t;
	}

	/** The token of that kind if it was issued here, is not revoked and has not expired; else null. */
	Token token(String kind, String value) {
		Token t = value == null ? null : tokens.get(value.trim());
		return t != null && t.kind.equals(kind) && !t.revoked && (t.expires == 0 || System.currentTimeMillis() < t.expires) ? t : null;
	}

	/** Issues a new access token for a refresh token and revokes the one it issued before. */
	synchronized Token refresh(Token refresh, String kind, String prefix, long ttlSeconds) {
		// Revoking the previous access token on each refresh is stricter than Google's OAuth 2,
		// where earlier access tokens stay usable until they expire; a client holding two tokens
		// sees the older one rejected here.
		if (refresh.access != null)
			refresh.access.revoked = true;
		return refresh.access = issue(kind, prefix, refresh.user, ttlSeconds);
	}

	/* ---- Media files ---- */

	static final Pattern VIMEO_FILE = Pattern.compile("/(\\d+)_(hd|sd|mobile)\\.mp4"), DM_FILE = Pattern.compile("/video/(\\w+)_(hd|hq|sd|ld)\\.mp4");

	/**
	 * A video's mp4 at r1.googlevideo.com/videoplayback?id=ID&itag=22|18|36, pdl.vimeocdn.com/ID_hd|sd|mobile.mp4
	 * or proxy-23.dailymotion.com/video/ID_hd|hq|sd|ld.mp4. A range bytes=N- is answered 206.
	 */
	void media(Req r) throws IOException {
		String site = null, id = null, q = null;
		int rank = -1;
		Matcher m;
		if (r.host.equals("r1.googlevideo.com") && r.path.equals("/videoplayback")) {
			site = "yt";
			id = r.arg("id");
			rank = List.of("36", "18", "22").indexOf(q = r.arg("itag", ""));
		} else if (r.host.equals("pdl.vimeocdn.com") && (m = VIMEO_FILE.matcher(r.path)).matches()) {
			site = "vm";
			id = m.group(1);
			rank = List.of("mobile", "sd", "hd").indexOf(q = m.group(2));
		} else if (r.host.equals("proxy-23.dailymotion.com") && (m = DM_FILE.matcher(r.path)).matches()) {
			site = "dm";
			id = m.group(1);
			rank = List.of("ld", "sd", "hq", "hd").indexOf(q = m.group(2));
		}
		if (rank < 0 || data.video(site, id) == null) {
			text(r, 404, "Not found");
			return;
		}
		byte[] b = mediaBytes(site + "/" + id + "/" + q, rank);
		Headers h = r.ex.getResponseHeaders();
		h.set("Accept-Ranges", "bytes");
		h.set("Content-Type", "video/mp4");
		String range = r.header("Range");
		// Only an open-ended range, bytes=N-, gets a 206 here; a closed range such as bytes=0-99,
		// or a multi-part one, gets the whole file with 200, where a server following the HTTP
		// range rules answers 206 with just those bytes.
		m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		int from = m.matches() ? Integer.parseInt(m.group(1)) : -1;
		// A start at or past the end, such as bytes=900000- on a file of about 60 KB, also falls
		// back to the whole file with 200, where the HTTP range rules call for 416 Range Not
		// Satisfiable.
		if (from < 0 || from >= b.length) {
			send(r, 200, null, b);
			return;
		}
		h.set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
		send(r, 206, null, Arrays.copyOfRange(b, from, b.length));
	}

	/** Deterministic bytes per key, 48 KB to about 200 KB, larger for better qualities; it starts like an mp4. */
	static byte[] mediaBytes(String key, int rank) {
		long x = 0xcbf29ce484222325L;
		for (char c : key.toCharArray())
			x = (x ^ c) * 0x100000001b3L;
		byte[] b = new byte[48 * 1024 + (int) Long.remainderUnsigned(x, 40 * 1024) + rank * 36 * 1024];
		for (int i = 0; i < b.length; i++) {
			x ^= x << 13;
			x ^= x >>> 7;
			x ^= x << 17;
			b[i] = (byte) x;
		}
		byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm' };
		System.arraycopy(head, 0, b, 0, head.length);
		return b;
	}

	/* ---- Thumbnails and avatars ---- */

	static final Pattern SIZE = Pattern.compile("(\\d{2,3})x(\\d{2,3})");

	/**
	 * Any path on the image hosts answers a solid-colour PNG, cached. Its size comes from a WxH in the
	 * path (or YouTube's default, mqdefault, hqdefault, photo names; else 120x90), its colour from the
	 * rest of the path, so each video or user has its own.
	 */
	void image(Req r) throws IOException {
		// Every path on these hosts gets an image, even for a video or user id the data does not
		// know, so a broken thumbnail or avatar link never fails here as it would on a real image
		// host.
		byte[] png = images.get(r.host + r.path);
		if (png == null) {
			Matcher m = SIZE.matcher(r.path);
			boolean wh = m.find();
			int w = wh ? Math.min(640, Integer.parseInt(m.group(1))) : r.path.contains("mqdefault") ? 320 : r.path.contains("hqdefault") ? 480 : r.path.contains("photo") ? 88 : 120;
			int h = wh ? Math.min(640, Integer.parseInt(m.group(2))) : w == 320 ? 180 : w == 480 ? 360 : w == 88 ? 88 : 90;
			int c = r.path.replaceAll("(mq|hq)?default|photo|_?\\d{2,3}x\\d{2,3}", "").hashCode();
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(40 + (c & 0xbf), 40 + ((c >> 8) & 0xbf), 40 + ((c >> 16) & 0xbf)));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			images.put(r.host + r.path, png = out.toByteArray());
		}
		send(r, 200, "image/png", png);
	}
}
