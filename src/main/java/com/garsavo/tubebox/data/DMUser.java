/*
 * Holds a Dailymotion user built from a JSON object, plus counts, a subscription ID and three
 * links that only the setters fill. The JSON constructor reads id, screenname and avatar_large_url
 * and swallows any exception, so a malformed object gives a partly filled user. The no-argument
 * constructor leaves every string null.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

public class DMUser {
    private String userID;
    private String username;
    private String userDisplayName;
    private String userThumbLink;
    private String subscriptionID;
    private int subsciberCount;
    private int videoCount;

    private String linkActivity;
    private String linkUploads;
    private String linkPlaylists;

    /**
     * Counts start at zero here. The JSON constructor leaves them at Java's default, which is also
     * zero.
     */
    public DMUser() {
        subsciberCount = 0;
        videoCount = 0;
    }

    /**
     * A null object returns at once, so every string stays null and both counts are zero.
     */
    public DMUser(JSONObject jUser) {
        if (jUser == null)
            return;

        try {
            userID = Utils.getStringFromJson(jUser, "id");

            userDisplayName = Utils.getStringFromJson(jUser, "screenname");
            // A missing or empty screenname falls back to the id. For example, screenname null
            // with id "abc" gives a display name of "abc".
            if (userDisplayName == null || userDisplayName.length() == 0) {
                userDisplayName = userID;
            }
            // username is copied from the display name after the fallback, so both fields hold the
            // same value. No separate username key is read.
            username = userDisplayName;
            userThumbLink = Utils.getStringFromJson(jUser, "avatar_large_url");

        } catch (Exception e) {
        }
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserThumbLink() {
        return userThumbLink;
    }

    public void setUserThumbLink(String userThumbLink) {
        this.userThumbLink = userThumbLink;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(String subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public int getSubsciberCount() {
        return subsciberCount;
    }

    public void setSubsciberCount(int subsciberCount) {
        this.subsciberCount = subsciberCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public String getLinkActivity() {
        return linkActivity;
    }

    public void setLinkActivity(String linkActivity) {
        this.linkActivity = linkActivity;
    }

    public String getLinkUploads() {
        return linkUploads;
    }

    public void setLinkUploads(String linkUploads) {
        this.linkUploads = linkUploads;
    }

    public String getLinkPlaylists() {
        return linkPlaylists;
    }

    public void setLinkPlaylists(String linkPlaylists) {
        this.linkPlaylists = linkPlaylists;
    }
}
