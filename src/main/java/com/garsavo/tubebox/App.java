package com.garsavo.tubebox;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dm.DownloadManager;
import com.garsavo.tubebox.net.RequestClient;

import billing.StoreBilling;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * The application: holds the settings, the HTTP client and Vimeo's OAuth pair, and at start opens
 * the database and loads the download queue.
 */
public class App extends Application {
	private static App sInstance;

	// The product that lifts the five-download limit.
	public static final String PRO_SKU = "tubebox_pro";

	private Config mConfig;
	private RequestClient mClient;
	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mConfig = new Config(this);
		mClient = new RequestClient();
		DB.getInstance().createDB(this);
		DownloadManager.getInstance().load();
	}

	public static App getInstance() {
		return sInstance;
	}

	public Config getConfig() {
		return mConfig;
	}

	public RequestClient getClient() {
		return mClient;
	}

	// Signs Vimeo's sign-in steps with the same consumer key as VimeoRequest.
	public OAuthConsumer getConsumer() {
		if (mConsumer == null)
			mConsumer = new CommonsHttpOAuthConsumer("YOUR_VIMEO_CONSUMER_KEY", "YOUR_VIMEO_CONSUMER_SECRET");
		return mConsumer;
	}

	public OAuthProvider getProvider() {
		if (mProvider == null)
			mProvider = new CommonsHttpOAuthProvider(RequestClient.route("https://vimeo.com/oauth/request_token"),
					RequestClient.route("https://vimeo.com/oauth/access_token"),
					RequestClient.route("https://vimeo.com/oauth/authorize"));
		return mProvider;
	}

	public static boolean isPro() {
		return StoreBilling.isPurchased(PRO_SKU);
	}

	// Phones are narrower than 600 dp on their shorter side.
	public static boolean isSmartphone(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	// The Kindle Fire HD 8.9" models.
	public static boolean isKindle9() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("KFJW");
	}

	// AsyncTask.executeOnExecutor exists from Honeycomb on.
	public static boolean isNewAPI() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static int screenWidthDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density);
	}

	public static int screenHeightDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.heightPixels / dm.density);
	}
}
