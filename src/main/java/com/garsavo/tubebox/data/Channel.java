/*
 * Holds a Dailymotion channel's id and name, filled through the setters or read from one JSON
 * object by loadDailymotionChannel.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

public class Channel {

	private String mChannelID;
	private String mName;
	
	public String getChannelID() {
		return mChannelID;
	}
	public void setChannelID(String mChannelID) {
		this.mChannelID = mChannelID;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	
	/**
	 * Used by JSONDataParser.parseDMChannels on a freshly built instance; a null object returns
	 * early and keeps the current id and name.
	 */
	public void loadDailymotionChannel(JSONObject jChannel) {
		if (jChannel == null)
			return;
		
		mChannelID = Utils.getStringFromJson(jChannel, "id");
		mName = Utils.getStringFromJson(jChannel, "name");
	}
}
