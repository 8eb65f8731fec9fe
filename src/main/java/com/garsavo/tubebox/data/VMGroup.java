/*
 * Holds a Vimeo group read from one JSON object: its id, name as the title, video and member
 * counts, thumbnail URL, description and a code cut from the group URL. The constructor swallows
 * any exception, so fields read before a failure keep their values.
 * JSONDataParser.parseVimeoGroups builds one instance per group entry.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMGroup {
    private int groupID;
    private String groupCode;
    private String groupTitle;
    private int videoCount;
    private int memberCount;
    private String thumbLink;
    private String description;

    /**
     * A null object returns at once, leaving the id and counts zero and the strings null.
     */
    public VMGroup(JSONObject jGroup) {
        if (jGroup == null)
            return;

        try {
            groupID = Utils.getIntFromJson(jGroup, "id");

            groupTitle = Utils.getStringFromJson(jGroup, "name");
            videoCount = Utils.getIntFromJson(jGroup, "total_videos");
            memberCount = Utils.getIntFromJson(jGroup, "total_members");

            // The thumbnail comes straight from thumbnail_url, unlike VMAlbum and VMFollowing,
            // which take the last entry of a nested array.
            thumbLink = Utils.getStringFromJson(jGroup, "thumbnail_url");

            description = Utils.getStringFromJson(jGroup, "description");

            // This is read last, so a missing url array leaves groupCode null while the fields
            // above are kept. The code is the last slash-separated part of the first entry, so
            // x/groups/abc gives abc, and a trailing slash is dropped by split.
            JSONArray arrURL = jGroup.getJSONArray("url");
            if (arrURL != null && arrURL.length() > 0) {
                String[] strArr = arrURL.get(0).toString().split("/");
                if (strArr != null && strArr.length > 0) {
                    groupCode = strArr[strArr.length - 1];
                }
            }
        } catch (Exception e) {
        }
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public void setThumbLink(String thumbLink) {
        this.thumbLink = thumbLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
