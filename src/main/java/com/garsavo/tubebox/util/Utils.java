/*
 * Gathers the app's static helpers around three flows. Custom dialogs are built by newDialog,
 * titled by setTitle and wired through closing, so each button dismisses its dialog before the
 * caller's listener runs. The folder and sign-in dialogs write to DB or Config and then report
 * through the caller's callback. Parsers turn JSON, dates, sizes and site pages into values; the
 * page readers share find, which returns a regex's first group, and they read the quality settings
 * from Config to pick a stream. The directory helpers create their folders under external files
 * storage, falling back to internal storage when that is absent.
 */
package com.garsavo.tubebox.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.ui.controls.ListViewAdapterTextView;
import com.garsavo.tubebox.ui.controls.ListViewAdapterTextViewIcon;
import com.garsavo.tubebox.ui.controls.VimeoWebViewClient;
import com.garsavo.tubebox.ui.controls.YouTubeWebViewClient;
import com.welvalix.instatube.google.free.R;

import billing.StoreBilling;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers: the app's dialogs, adding videos to folders, JSON reading, dates, sizes, the
 * app's folders and the sites' link readers.
 */
public class Utils {
	/**
	 * Selects which of three modes showDialogForPlaylist runs; the mode changes the title, which
	 * fields show, and what OK writes or checks.
	 */
	public enum PLAYLIST_ACTION { CREATE, UPDATE, AUTHENTICATE }

	/**
	 * Every dialog here starts from this: the custom theme, no platform title bar, and the given
	 * layout, so views looked up by id afterwards come from that layout. requestWindowFeature has
	 * to come before setContentView, or the platform throws once content is added.
	 */
	private static Dialog newDialog(Context context, int layout) {
		Dialog dialog = new Dialog(context, R.style.ThemeDialogCustom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	// A title of null hides the title row.
	private static void setTitle(Dialog dialog, String title) {
		TextView tv = (TextView) dialog.findViewById(R.id.title);
		if (title == null)
			tv.setVisibility(View.GONE);
		else
			tv.setText(title);
	}

	// Runs the listener, if any, after closing the dialog.
	private static View.OnClickListener closing(final Dialog dialog, final View.OnClickListener listener) {
		// Dismissing before the listener runs means a listener that opens another dialog finds
		// this one already closed. A null listener makes the button a plain close.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		};
	}

	/**
	 * A single OK button: the yes and no buttons of the shared dialog_message layout are hidden,
	 * and onOk, which may be null, runs after the dialog closes.
	 */
	public static void showDialogMessage(Context context, String title, String message, View.OnClickListener onOk) {
		Dialog dialog = newDialog(context, R.layout.dialog_message);
		setTitle(dialog, title);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
		dialog.findViewById(R.id.btn_yes).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_ok).setOnClickListener(closing(dialog, onOk));
		dialog.show();
	}

	// onOk runs only when the user confirms.
	public static void showDialogConfirm(Context context, String title, String content, View.OnClickListener onOk) {
		// Hides OK and shows the layout's yes and no pair; no dismisses without calling anything.
		Dialog dialog = newDialog(context, R.layout.dialog_message);
		setTitle(dialog, title);
		((TextView) dialog.findViewById(R.id.tv_message)).setText(content);
		dialog.findViewById(R.id.btn_ok).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_yes).setOnClickListener(closing(dialog, onOk));
		dialog.findViewById(R.id.btn_no).setOnClickListener(closing(dialog, null));
		dialog.show();
	}

	/**
	 * A list to pick one row from; selectedIndex -1 marks none. The clicked row's tag carries its
	 * index.
	 */
	public static void showDialogListView(Context context, String title, String[] items, int selectedIndex,
			View.OnClickListener listener) {
		// Passes withIcons false, so rows are plain text and the null region type is never handed
		// to an adapter.
		showDialogListView(context, title, items, selectedIndex, listener, true, true, null, false);
	}

	/**
	 * As above; dismissOnSelect closes the dialog when a row is picked, cancelable lets a touch
	 * outside close it, and a region type shows that site's region flags.
	 */
	public static void showDialogListView(Context context, String title, String[] items, int selectedIndex,
			View.OnClickListener listener, boolean dismissOnSelect, boolean cancelable, Constants.VIDEO_TYPE regionType) {
		// Always takes the icon adapter, whatever regionType is.
		showDialogListView(context, title, items, selectedIndex, listener, dismissOnSelect, cancelable, regionType, true);
	}

	private static void showDialogListView(Context context, String title, String[] items, int selectedIndex,
			View.OnClickListener listener, boolean dismissOnSelect, boolean cancelable, Constants.VIDEO_TYPE regionType,
			boolean withIcons) {
		Dialog dialog = newDialog(context, R.layout.dialog_listview);
		dialog.setCanceledOnTouchOutside(cancelable);
		setTitle(dialog, title);
		// With dismissOnSelect false the dialog stays open after a pick, so the listener must
		// close it or the user must cancel it; with cancelable also false, a touch outside cannot.
		View.OnClickListener onRow = dismissOnSelect ? closing(dialog, listener) : listener;
		BaseAdapter adapter = withIcons
				? new ListViewAdapterTextViewIcon(context, items, selectedIndex, onRow, regionType)
				: new ListViewAdapterTextView(context, items, selectedIndex, onRow);
		((ListView) dialog.findViewById(R.id.lv_content)).setAdapter(adapter);
		dialog.show();
	}

	/**
	 * CREATE asks for a new folder's name and optional passcode and saves it; UPDATE edits the
	 * folder's name and passcode (an empty passcode unlocks it); AUTHENTICATE asks for the folder's
	 * passcode. cb.onSuccess runs once the folder is saved or the passcode is right.
	 */
	public static void showDialogForPlaylist(final Activity activity, final APICallback cb, final PLAYLIST_ACTION action,
			final Folder folder) {
		// The dialog_textview layout supplies et_1 for the folder name and et_2 for the passcode.
		final Dialog dialog = newDialog(activity, R.layout.dialog_textview);
		final EditText etName = (EditText) dialog.findViewById(R.id.et_1);
		final EditText etPass = (EditText) dialog.findViewById(R.id.et_2);
		CheckBox showPass = (CheckBox) dialog.findViewById(R.id.check_show_pass);
		// The check box changes only how the passcode field is drawn; the text read on OK is the
		// same either way.
		showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				etPass.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
						: PasswordTransformationMethod.getInstance());
			}
		});
		// AUTHENTICATE reads the folder's title and passcode, and UPDATE prefills from it, so both
		// need a non-null folder; CREATE never touches folder.
		if (action == PLAYLIST_ACTION.AUTHENTICATE) {
			setTitle(dialog, folder.getTitle());
			etName.setVisibility(View.GONE);
		} else if (action == PLAYLIST_ACTION.UPDATE) {
			setTitle(dialog, activity.getString(R.string.edit_playlist));
			etName.setText(folder.getTitle());
			// An UPDATE starts from the stored passcode, so leaving the field alone keeps a locked
			// folder locked.
			etPass.setText(folder.getPasscode());
		} else {
			setTitle(dialog, activity.getString(R.string.create_playlist));
		}
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(closing(dialog, null));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so an all-space name counts as empty; the passcode is not
				// trimmed, so spaces in it count both when saving and in the AUTHENTICATE
				// comparison.
				String name = etName.getText().toString().trim(), pass = etPass.getText().toString();
				if (action == PLAYLIST_ACTION.AUTHENTICATE) {
					// A wrong passcode leaves the dialog open for another try, and nothing is
					// written or reported.
					if (!pass.equals(folder.getPasscode())) {
						Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (name.length() == 0) {
					Toast.makeText(activity, R.string.please_enter_playlist_name, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Folder f = action == PLAYLIST_ACTION.UPDATE ? folder : new Folder();
					f.setTitle(name);
					f.setPasscode(pass);
					// A folder is secure exactly when its passcode is non-empty: clearing "1234"
					// to "" on UPDATE saves it unlocked.
					f.setSecure(pass.length() > 0);
					if (action == PLAYLIST_ACTION.UPDATE)
						DB.getInstance().updateFolder(f);
					else
						DB.getInstance().addFolder(f);
					// Raised only after a DB write; AUTHENTICATE reaches the dismiss below without
					// setting it.
					Constants.NEED_REFRESH_DASHBOARD = true;
				}
				dialog.dismiss();
				if (cb != null)
					cb.onSuccess();
			}
		});
		dialog.show();
	}

	/**
	 * Saves the video into the folder; in auto cache mode its download is queued too.
	 */
	public static void addVideoToFolder(Activity activity, Video video, int folderID) {
		// Set before the DB call, so the same Video handed to the download manager below already
		// carries its folder.
		video.setFolderID(folderID);
		DB.getInstance().actionAddVideo(video, folderID);
		// addConnection can open the purchase dialog on activity instead of queueing, as the
		// sixth-download test shows, so a live screen should be passed.
		if (App.getInstance().getConfig().getAutoDownload())
			DownloadManager.getInstance().addConnection(activity, video);
	}

	/**
	 * Signs in to YouTube or Vimeo in a web page; cb.onSuccess runs once the tokens and the user
	 * name are kept in Config.
	 */
	public static void showDialoglogin(Context context, final FeedCallback cb, Constants.VIDEO_TYPE type) {
		final Dialog dialog = newDialog(context, R.layout.dialog_login);
		final WebView webView = (WebView) dialog.findViewById(R.id.webView);
		// The sign-in pages need scripts. Both sites' WebViewClients report through done, which
		// closes the dialog on success and, on failure, keeps it open with the failure text.
		webView.getSettings().setJavaScriptEnabled(true);
		FeedCallback done = new FeedCallback() {
			@Override
			public void onSuccess() {
				dialog.dismiss();
				if (cb != null)
					cb.onSuccess();
			}

			@Override
			public void onFailure(MBError error) {
				// The sign-in page says it failed in place of the waiting message.
				webView.loadData("<html><body>" + webView.getContext().getString(R.string.login_fail)
						+ "</body></html>", "text/html", null);
			}
		};
		if (type == Constants.VIDEO_TYPE.VIMEO) {
			setTitle(dialog, context.getString(R.string.vimeo_login));
			webView.setWebViewClient(new VimeoWebViewClient(webView, done));
			// Fetching the request token is network I/O, so it runs off the main thread on the
			// shared pool rather than behind other tasks on the serial executor; onPostExecute
			// loads the result on the main thread. Any exception becomes null and shows the
			// failure text.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						return App.getInstance().getProvider().retrieveRequestToken(App.getInstance().getConsumer(),
								"http://callback.example/vimeo");
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				protected void onPostExecute(String authorizeUrl) {
					if (authorizeUrl != null)
						webView.loadUrl(authorizeUrl);
					else
						webView.loadData("<html><body>" + webView.getContext().getString(R.string.login_fail)
								+ "</body></html>", "text/html", null);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			setTitle(dialog, context.getString(R.string.youtube_login));
			webView.setWebViewClient(new YouTubeWebViewClient(webView, done));
			// access_type=offline asks for a refresh token along with the code, and the
			// urn:ietf:wg:oauth:2.0:oob redirect shows the code in the page instead of
			// redirecting, where YouTubeWebViewClient can read it.
			webView.loadUrl(RequestClient.route("https://accounts.google.com/o/oauth2/auth"
					+ "?client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&redirect_uri=urn:ietf:wg:oauth:2.0:oob"
					+ "&scope=https://gdata.youtube.com&response_type=code&access_type=offline"));
		}
		dialog.show();
	}

	/**
	 * Signs in to Dailymotion with a user name and password; a refused sign-in shows login_fail.
	 */
	public static void showDialogloginDailymotion(final Context context, final APICallback cb) {
		final Dialog dialog = newDialog(context, R.layout.dialog_login_dailymotion);
		setTitle(dialog, context.getString(R.string.dailymotion_login));
		final EditText etUser = (EditText) dialog.findViewById(R.id.et_1);
		final EditText etPass = (EditText) dialog.findViewById(R.id.et_2);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(closing(dialog, null));
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each OK tap starts a new sign-in. A refusal only toasts, leaving the dialog and
				// its fields for another try; the user name is trimmed, the password is not.
				new DailymotionService().authorize(etUser.getText().toString().trim(), etPass.getText().toString(),
						new APICallback() {
							@Override
							public void onSuccess() {
								dialog.dismiss();
								if (cb != null)
									cb.onSuccess();
							}

							@Override
							public void onFailure(MBError error) {
								Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
		dialog.show();
	}

	/**
	 * Offers Pro, which lifts the five-download limit, through the store's billing.
	 */
	public static void doGooglePurchase(Activity activity) {
		// Reuses dialog_message: OK and yes are hidden, the purchase button is shown, and the no
		// button is relabelled.
		final Dialog dialog = newDialog(activity, R.layout.dialog_message);
		setTitle(dialog, activity.getString(R.string.purchase_title));
		((TextView) dialog.findViewById(R.id.tv_message)).setText(R.string.purchase_question);
		dialog.findViewById(R.id.btn_ok).setVisibility(View.GONE);
		dialog.findViewById(R.id.btn_yes).setVisibility(View.GONE);
		View purchase = dialog.findViewById(R.id.btn_purchase);
		purchase.setVisibility(View.VISIBLE);
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes before billing starts; no purchase result is awaited here.
				StoreBilling.purchase(App.PRO_SKU);
			}
		});
		TextView noThanks = (TextView) dialog.findViewById(R.id.btn_no);
		noThanks.setText(R.string.no_thanks);
		noThanks.setOnClickListener(closing(dialog, null));
		dialog.show();
	}

	// A JSONObject or JSONArray, or null for anything else or invalid JSON.
	public static Object getObjFromJson(String text) {
		try {
			// nextValue reads only the first value, so text after it is not checked. The
			// instanceof test refuses bare strings and numbers, e.g. "42" gives null, and any
			// exception, null text included, also gives null.
			Object obj = new JSONTokener(text).nextValue();
			if (obj instanceof JSONObject || obj instanceof org.json.JSONArray)
				return obj;
		} catch (Exception e) {
		}
		return null;
	}

	public static Object getObjFromJson(byte[] bytes) {
		// The bytes decode with the platform default charset, which is UTF-8 on Android.
		return bytes == null ? null : getObjFromJson(new String(bytes));
	}

	// "" for a missing key; a JSON null reads as "null".
	public static String getStringFromJson(JSONObject obj, String key) {
		// optString also turns numbers into text, e.g. 123 reads as "123".
		return obj == null ? "" : obj.optString(key);
	}

	// Numbers sent as strings, as Vimeo does, are read too; 0 when missing.
	public static int getIntFromJson(JSONObject obj, String key) {
		// A fractional value is cut toward zero, e.g. 4.9 gives 4.
		return obj == null ? 0 : obj.optInt(key);
	}

	public static float getFloatFromJson(JSONObject obj, String key) {
		// A missing or non-numeric value takes the 0 default.
		return obj == null ? 0 : (float) obj.optDouble(key, 0);
	}

	/**
	 * Reads Dailymotion's epoch seconds and Vimeo's "yyyy-MM-dd HH:mm:ss" text; null when the key
	 * is missing or holds neither.
	 */
	public static Date getDateFromJson(JSONObject obj, String key) {
		String value = getStringFromJson(obj, key);
		try {
			// A plain number is taken as seconds since the epoch, e.g. "60" becomes 60000 ms; only
			// when it is not a long does the text form get its turn.
			return new Date(Long.parseLong(value) * 1000);
		} catch (NumberFormatException e) {
		}
		try {
			// No zone is set on this formatter, unlike parseDate, so the text is read in the
			// device's time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
		} catch (Exception e) {
			return null;
		}
	}

	// Atom dates such as 2013-01-15T10:20:30.000Z, in UTC; null when unreadable.
	public static Date parseDate(String text) {
		try {
			// The pattern stops at seconds, and parse reads from the start without requiring the
			// whole text, so fractional seconds and the trailing Z are skipped rather than
			// refused. Null text throws and gives null.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	// A missing or malformed number, such as an absent XML attribute's "", is 0.
	public static int parseInt(String text) {
		try {
			// Trimmed, so " 12 " reads as 12; null text throws and gives 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int dp2px(float dp, Context context) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
		// 1.5 is 4.5, plus 0.5 gives 5; 10 dp gives 15.5, cast to 15.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Steps by powers of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 1073741824 gives "1.00
	 * GB". Locale.US keeps the decimal point a dot on every device.
	 */
	public static String getSizeString(long size) {
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", size / 1024f);
		if (size < 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1f MB", size / (1024f * 1024));
		return String.format(Locale.US, "%.2f GB", size / (1024f * 1024 * 1024));
	}

	/**
	 * getExternalFilesDir returns null when shared storage is unavailable. mkdirs returns false
	 * both on failure and when the directory already exists, so isDirectory separates the two and
	 * only a failed creation throws.
	 */
	private static File appDir(String name) throws IOException {
		File root = App.getInstance().getExternalFilesDir(null);
		if (root == null)
			root = App.getInstance().getFilesDir();
		File dir = new File(root, name);
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new IOException("Cannot create " + dir);
		return dir;
	}

	// Finished downloads: <id>.mp4
	public static File getVideoDir() throws IOException {
		return appDir("videos");
	}

	// Thumbnails <id>.png and folder covers <folderId>_cover.png
	public static File getThumbDir() throws IOException {
		return appDir("thumbs");
	}

	// Downloads in progress: <id>.mp4
	public static File getCachedDir() {
		// Unlike the other two, this never throws: if the folder cannot be made, the platform
		// cache dir is used, so partial files may land there.
		try {
			return appDir("caches");
		} catch (IOException e) {
			return App.getInstance().getCacheDir();
		}
	}

	// 0 when there is no drawable of that name.
	public static int getResourceIDbyName(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static String getVersionName(Context context) {
		try {
			// Any lookup failure gives "" rather than an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// Vimeo's qualities by the vm_quality_video setting.
	private static final String[] VIMEO_QUALITIES = { "hd", "sd", "mobile" };
	// Dailymotion's stream keys by the dm_quality_video setting.
	private static final String[] DAILYMOTION_QUALITIES = { "stream_h264_hd_url", "stream_h264_hq_url",
			"stream_h264_url", "stream_h264_ld_url" };

	/**
	 * Compiles the pattern on every call and returns group 1 of the first match, so each regex
	 * passed in needs exactly that capturing group.
	 */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Reads the stream of the YouTube quality setting (an itag) out of a watch page's
	 * url_encoded_fmt_stream_map, else its first stream; null when the page has none.
	 */
	public static String getYouTubeLink(String html) {
		// The map is a comma-separated list of streams, each a set of name=value fields joined by
		// & or by its JSON escape.
		String map = html == null ? null : find(html, "\"url_encoded_fmt_stream_map\":\\s*\"([^\"]*)\"");
		if (map == null || map.length() == 0)
			return null;
		// The quality setting is compared as text with each stream's itag, e.g. a setting of 22
		// matches itag=22.
		String wanted = String.valueOf(App.getInstance().getConfig().getVideoQuality()), first = null;
		try {
			for (String entry : map.split(",")) {
				String itag = null, url = null;
				// The pattern matches the six-character escape backslash-u0026 as well as a plain
				// &, because the map is cut from the page as raw JSON text with no unescaping.
				for (String field : entry.split("\\\\u0026|&")) {
					int eq = field.indexOf('=');
					if (eq < 0)
						continue;
					// Each value is URL-decoded, so %3A in a url field becomes a colon before it
					// is returned.
					String name = field.substring(0, eq), value = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
					if (name.equals("itag"))
						itag = value;
					else if (name.equals("url"))
						url = value;
				}
				if (url == null)
					continue;
				// A matching itag returns at once; otherwise the first stream that has a url is
				// kept as the fallback. An entry with no url is skipped, even if its itag matches.
				if (wanted.equals(itag))
					return url;
				if (first == null)
					first = url;
			}
		} catch (Exception e) {
		}
		// A decoding exception ends the scan but still returns any fallback found before it.
		return first;
	}

	/**
	 * Builds the play_redirect link of a Vimeo video page's player config, for the quality setting
	 * when the page offers it, else its first; null when the page carries no config.
	 */
	public static String getVimeoLink(String html) {
		if (html == null)
			return null;
		// All four pieces come from the player config in the page; the h264 group is captured as
		// the bracketed list of quoted quality names, e.g. "sd","mobile".
		String sig = find(html, "\"signature\":\"([^\"]+)\""), time = find(html, "\"timestamp\":(\\d+)"),
				id = find(html, "\"video\":\\{\"id\":(\\d+)"), files = find(html, "\"h264\":\\[([^\\]]*)\\]");
		if (sig == null || time == null || id == null || files == null || files.length() == 0)
			return null;
		// The default is the list's first name with quotes removed: "sd","mobile" gives sd.
		String quality = files.split(",")[0].replace("\"", "");
		int wanted = App.getInstance().getConfig().getVMVideoQuality();
		// The setting indexes VIMEO_QUALITIES; an index out of range, or a quality the list lacks,
		// keeps the default. Setting 0 with "sd","mobile" stays sd, setting 2 picks mobile.
		if (wanted >= 0 && wanted < VIMEO_QUALITIES.length && files.contains("\"" + VIMEO_QUALITIES[wanted] + "\""))
			quality = VIMEO_QUALITIES[wanted];
		return "http://player.vimeo.com/play_redirect?clip_id=" + id + "&sig=" + sig + "&time=" + time + "&quality="
				+ quality + "&codecs=H264,VP8,VP6&type=moogaloop_local&embed_location=";
	}

	/**
	 * Reads the stream of the Dailymotion quality setting out of a video page's flashvars, else the
	 * best one it has; null when it has none.
	 */
	public static String getDailymotionLink(String html) {
		if (html == null)
			return null;
		int wanted = App.getInstance().getConfig().getDMVideoQuality();
		String link = null;
		// The preferred key is tried first; if the setting is out of range or its key is absent,
		// the loop takes the first key present in array order.
		if (wanted >= 0 && wanted < DAILYMOTION_QUALITIES.length)
			link = find(html, "\"" + DAILYMOTION_QUALITIES[wanted] + "\":\"([^\"]+)\"");
		for (int i = 0; link == null && i < DAILYMOTION_QUALITIES.length; i++)
			link = find(html, "\"" + DAILYMOTION_QUALITIES[i] + "\":\"([^\"]+)\"");
		// The page escapes slashes as \/, which are undone here; no other escapes are touched.
		return link == null ? null : link.replace("\\/", "/");
	}
}
