package com.garsavo.tubebox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted settings and sign-in tokens. A null or empty token means signed out; expiry times
 * are absolute epoch seconds. Defaults are the first entries of the settings arrays.
 */
public class Config {
	private static final String PREFS_NAME = "tubebox_config";

	private SharedPreferences mPrefs;

	public Config(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	private void putString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	private int getInt(String key, int def) {
		return mPrefs.getInt(key, def);
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	private long getLong(String key) {
		return mPrefs.getLong(key, 0);
	}

	private void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	private boolean getBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}

	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	// YouTube settings (tb_nation_list, tb_arrange_video_by, tb_quality_video)
	public String getRegionID() { return getString("region_id", "www"); }
	public void setRegionID(String id) { putString("region_id", id); }
	public String getRegionName() { return getString("region_name", "Worldwide"); }
	public void setRegionName(String name) { putString("region_name", name); }
	public String getSortByID() { return getString("sort_id", "relevance"); }
	public void setSortByID(String id) { putString("sort_id", id); }
	public String getSortByName() { return getString("sort_name", "Relevance"); }
	public void setSortByName(String name) { putString("sort_name", name); }
	public int getVideoQuality() { return getInt("quality", 22); }
	public void setVideoQuality(int quality) { putInt("quality", quality); }
	public void setVideoQualityName(String name) { putString("quality_name", name); }
	public String getShortVideoQualityName() { return shortName(getString("quality_name", "HD (720p)")); }

	// Vimeo settings (vm_arrange_video_by, vm_quality_video)
	public String getVMSortByID() { return getString("vm_sort_id", "relevant"); }
	public void setVMSortByID(String id) { putString("vm_sort_id", id); }
	public String getVMSortByName() { return getString("vm_sort_name", "Relevance"); }
	public void setVMSortByName(String name) { putString("vm_sort_name", name); }
	public int getVMVideoQuality() { return getInt("vm_quality", 0); }
	public void setVMVideoQuality(int quality) { putInt("vm_quality", quality); }
	public void setVMVideoQualityName(String name) { putString("vm_quality_name", name); }
	public String getShortVMVideoQualityName() { return shortName(getString("vm_quality_name", "HD (720p)")); }

	// Dailymotion settings (dm_nation_list, dm_arrange_video_by, dm_quality_video)
	public String getDMRegionID() { return getString("dm_region_id", "en"); }
	public void setDMRegionID(String id) { putString("dm_region_id", id); }
	public String getDMRegionName() { return getString("dm_region_name", "English"); }
	public void setDMRegionName(String name) { putString("dm_region_name", name); }
	public String getDMSortByID() { return getString("dm_sort_id", "relevance"); }
	public void setDMSortByID(String id) { putString("dm_sort_id", id); }
	public String getDMSortByName() { return getString("dm_sort_name", "Relevance"); }
	public void setDMSortByName(String name) { putString("dm_sort_name", name); }
	public int getDMVideoQuality() { return getInt("dm_quality", 0); }
	public void setDMVideoQuality(int quality) { putInt("dm_quality", quality); }
	public void setDMVideoQualityName(String name) { putString("dm_quality_name", name); }
	public String getShortDMVideoQualityName() { return shortName(getString("dm_quality_name", "HD (720p)")); }

	// "HD (720p)" is shown as "HD".
	private static String shortName(String name) {
		int i = name.indexOf(" (");
		return i > 0 ? name.substring(0, i) : name;
	}

	// Downloads and playback
	public boolean getAutoDownload() { return getBoolean("auto_download"); }
	public void setAutoDownload(boolean auto) { putBoolean("auto_download", auto); }
	public int getMaxConnections() { return getInt("max_connections", 2); }
	public void setMaxConnections(int max) { putInt("max_connections", max); }
	public int getDownloadCount() { return getInt("download_count", 0); }
	public void increaseDownloadCount() { putInt("download_count", getDownloadCount() + 1); }
	public boolean getShuffleMode() { return getBoolean("shuffle"); }
	public void setShuffleMode(boolean shuffle) { putBoolean("shuffle", shuffle); }

	public Constants.LOOP_MODE getLoopMode() {
		return Constants.LOOP_MODE.values()[getInt("loop_mode", 0)];
	}

	public void setLoopMode(Constants.LOOP_MODE mode) { putInt("loop_mode", mode.ordinal()); }

	public Constants.ORDER_TYPE getVideoOrderType() {
		return Constants.ORDER_TYPE.values()[getInt("order_type", 0)];
	}

	public void setVideoOrderType(Constants.ORDER_TYPE order) { putInt("order_type", order.ordinal()); }

	// YouTube account
	public String getYouTubeAccessToken() { return getString("yt_access_token", ""); }
	public void setYouTubeAccessToken(String token) { putString("yt_access_token", token); }
	public String getYouTubeRefreshToken() { return getString("yt_refresh_token", ""); }
	public void setYouTubeRefreshToken(String token) { putString("yt_refresh_token", token); }
	public long getYouTubeExpiredTime() { return getLong("yt_expired_time"); }
	public void setYouTubeExpiredTime(long time) { putLong("yt_expired_time", time); }
	public String getYouTubeUsername() { return getString("yt_username", ""); }
	public void setYouTubeUsername(String name) { putString("yt_username", name); }

	// Vimeo account
	public String getVimeoAccessToken() { return getString("vm_access_token", ""); }
	public void setVimeoAccessToken(String token) { putString("vm_access_token", token); }
	public String getVimeoAccessTokenSecret() { return getString("vm_access_token_secret", ""); }
	public void setVimeoAccessTokenSecret(String secret) { putString("vm_access_token_secret", secret); }
	public String getVimeoUserID() { return getString("vm_user_id", ""); }
	public void setVimeoUserID(String id) { putString("vm_user_id", id); }
	public void setVimeoUsername(String name) { putString("vm_username", name); }
	public String getVimeoUserDisplayName() { return getString("vm_display_name", ""); }
	public void setVimeoUserDisplayName(String name) { putString("vm_display_name", name); }

	// Dailymotion account
	public String getDMAccessToken() { return getString("dm_access_token", ""); }
	public void setDMAccessToken(String token) { putString("dm_access_token", token); }
	public String getDMRefreshToken() { return getString("dm_refresh_token", ""); }
	public void setDMRefreshToken(String token) { putString("dm_refresh_token", token); }
	public long getDMExpireAt() { return getLong("dm_expire_at"); }
	public void setDMExpireAt(long time) { putLong("dm_expire_at", time); }
	public String getDMUsername() { return getString("dm_username", ""); }
	public void setDMUsername(String name) { putString("dm_username", name); }
}
