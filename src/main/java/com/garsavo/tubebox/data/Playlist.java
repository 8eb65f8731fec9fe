package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

/**
 * A YouTube or Dailymotion playlist.
 */
public class Playlist {
	private String mPlaylistID;
	private String mTitle;
	private String mPlaylistThumbLink;

	public Playlist() {
	}

	// From a Dailymotion list item with the fields id, name and thumbnail_large_url.
	public Playlist(JSONObject jPlaylist) {
		mPlaylistID = Utils.getStringFromJson(jPlaylist, "id");
		mTitle = Utils.getStringFromJson(jPlaylist, "name");
		mPlaylistThumbLink = Utils.getStringFromJson(jPlaylist, "thumbnail_large_url");
	}

	public String getPlaylistID() {
		return mPlaylistID;
	}

	public void setPlaylistID(String playlistID) {
		mPlaylistID = playlistID;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPlaylistThumbLink() {
		return mPlaylistThumbLink;
	}
}
