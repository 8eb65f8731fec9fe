package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

/**
 * A Vimeo channel, from an item of the "channels" then "channel" envelope.
 */
public class VMChannel {
	private String mChannelID;
	private String mChannelTitle;
	private String mThumbLink;

	public VMChannel(JSONObject jChannel) {
		mChannelID = Utils.getStringFromJson(jChannel, "id");
		mChannelTitle = Utils.getStringFromJson(jChannel, "name");
		mThumbLink = Utils.getStringFromJson(jChannel, "logo_url");
	}

	public String getChannelID() {
		return mChannelID;
	}

	public String getChannelTitle() {
		return mChannelTitle;
	}

	public String getThumbLink() {
		return mThumbLink;
	}
}
