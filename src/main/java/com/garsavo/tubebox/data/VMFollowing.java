/*
 * Holds one Vimeo contact read from a JSON object: a numeric id, the username kept as followCode,
 * a display name, a profile URL, the liked-on date and a portrait link. The constructor swallows
 * any exception, so a failure keeps the fields set before it and leaves later ones null or zero.
 * JSONDataParser.parseVimeoFollowings builds one instance per contact entry.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMFollowing {
    private int followID;
    private String followCode;
    private String displayName;
    private String thumbLink;
    private String profileURL;
    private Date dateLike;

    /**
     * A null object returns at once, leaving followID zero and every other field null.
     */
    public VMFollowing(JSONObject jFollow) {
        if (jFollow == null)
            return;

        try {
            followID = Utils.getIntFromJson(jFollow, "id");
            followCode = Utils.getStringFromJson(jFollow, "username");
            displayName = Utils.getStringFromJson(jFollow, "display_name");

            // A missing or empty display_name falls back to the username. For example,
            // display_name null with username "abc" gives "abc".
            if (displayName == null || displayName.length() == 0) {
                displayName = followCode;
            }

            profileURL = Utils.getStringFromJson(jFollow, "profileurl");

            dateLike = Utils.getDateFromJson(jFollow, "liked_on");

            // Portraits are read last, so a missing portraits key throws from getJSONObject and
            // leaves thumbLink null while every field above is already set.
            JSONObject jPortraits = jFollow.getJSONObject("portraits");
            if (jPortraits != null) {
                JSONArray arrPortrail = jPortraits.getJSONArray("portrait");
                if (arrPortrail != null && arrPortrail.length() > 0) {
                    // Each portrait overwrites thumbLink, so the last one in the array is kept.
                    for (int i = 0; i < arrPortrail.length(); i++) {
                        JSONObject jPortrait = arrPortrail.getJSONObject(i);
                        thumbLink = Utils.getStringFromJson(jPortrait, "_content");
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    public int getFollowID() {
        return followID;
    }

    public void setFollowID(int followID) {
        this.followID = followID;
    }

    public String getFollowCode() {
        return followCode;
    }

    public void setFollowCode(String followCode) {
        this.followCode = followCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public void setThumbLink(String thumbLink) {
        this.thumbLink = thumbLink;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public Date getDateLike() {
        return dateLike;
    }

    public void setDateLike(Date dateLike) {
        this.dateLike = dateLike;
    }
}
