package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

/**
 * A Dailymotion group, from a list item with the fields id, name and owner.avatar_large_url.
 */
public class DMGroup {
	private String mGroupID;
	private String mGroupName;
	private String mGroupThumbLink;

	public DMGroup(JSONObject jGroup) {
		mGroupID = Utils.getStringFromJson(jGroup, "id");
		mGroupName = Utils.getStringFromJson(jGroup, "name");
		mGroupThumbLink = Utils.getStringFromJson(jGroup, "owner.avatar_large_url");
	}

	public String getGroupID() {
		return mGroupID;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public String getGroupThumbLink() {
		return mGroupThumbLink;
	}
}
