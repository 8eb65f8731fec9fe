/*
 * Models a comment from one of three sources, tagged by type. The no-argument constructor marks it
 * YOUTUBE and leaves every other field null. The one-argument constructor reads a Vimeo comment
 * object, and the two-argument one reads a Dailymotion comment object. Both parsing constructors
 * swallow any exception, so a malformed object yields a partly filled comment rather than a
 * failure. mTitle is only ever set through its setter.
 */
package com.garsavo.tubebox.data;

import android.text.Html;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.util.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {

    private String mTitle;
    private String mContent;
    private String mAuthorID;
    private String mAuthorName;
    private Date mCreatedAt;
    private String mAuthorThumbLink;
    private Constants.VIDEO_TYPE type;

    /**
     * JSONDataParser appends instances built here as placeholder entries. They keep YOUTUBE unless
     * the caller changes the type.
     */
    public Comment() {
        type = Constants.VIDEO_TYPE.YOUTUBE;
    }

    /**
     * A null object returns before type is set, so every field, type included, stays null.
     */
    public Comment(JSONObject jComment) {
        if (jComment == null)
            return;

        try {
            // Type is set before any read, so a comment whose parsing throws later is still tagged
            // VIMEO and keeps the fields read up to that point.
            type = Constants.VIDEO_TYPE.VIMEO;

            mContent = Utils.getStringFromJson(jComment, "text").trim();

            JSONObject jAuthor = jComment.getJSONObject("author");
            mAuthorID = Utils.getStringFromJson(jAuthor, "id").trim();
            mAuthorName = Utils.getStringFromJson(jAuthor, "display_name").trim();

            // An empty display_name falls back to the trimmed username.
            if (mAuthorName.length() == 0) {
                mAuthorName = Utils.getStringFromJson(jAuthor, "username").trim();
            }

            JSONObject jPortraits = jAuthor.getJSONObject("portraits");
            JSONArray arrPortrait = jPortraits.getJSONArray("portrait");
            // Each portrait overwrites the link, so the last entry in the array is kept, and an
            // empty array leaves it null.
            for (int i = 0; i < arrPortrait.length(); i++) {
                JSONObject jPortrait = arrPortrait.getJSONObject(i);
                mAuthorThumbLink = Utils.getStringFromJson(jPortrait, "_content").trim();
            }

            mCreatedAt = Utils.getDateFromJson(jComment, "datecreate");

        } catch (Exception e) {
        }
    }

    public Comment(JSONObject jComment, boolean isDMComment) {
        if (jComment == null)
            return;

        try {
            type = Constants.VIDEO_TYPE.DAILYMOTION;

            mContent = Utils.getStringFromJson(jComment, "message").trim();
            // Html.fromHtml turns the message's markup and entities into styled text, and toString
            // keeps only its characters, so the content holds plain text rather than raw HTML.
            mContent = Html.fromHtml(mContent).toString();

            mAuthorID = Utils.getStringFromJson(jComment, "owner.username").trim();
            mAuthorName = Utils.getStringFromJson(jComment, "owner.screenname").trim();
            // An empty screenname falls back to the username read just above.
            if (mAuthorName.length() == 0) {
                mAuthorName = mAuthorID;
            }
            mAuthorThumbLink = Utils.getStringFromJson(jComment, "owner.avatar_large_url").trim();

            mCreatedAt = Utils.getDateFromJson(jComment, "created_time");

        } catch (Exception e) {
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public String getAuthorID() {
        return mAuthorID;
    }

    public void setAuthorID(String mAuthor) {
        this.mAuthorID = mAuthor;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String mAuthorName) {
        this.mAuthorName = mAuthorName;
    }


    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date mDate) {
        this.mCreatedAt = mDate;
    }

    public String getmAuthorThumbLink() {
        return mAuthorThumbLink;
    }

    public void setmAuthorThumbLink(String mAuthorThumbLink) {
        this.mAuthorThumbLink = mAuthorThumbLink;
    }

    public Constants.VIDEO_TYPE getType() {
        return type;
    }

    public void setType(Constants.VIDEO_TYPE type) {
        this.type = type;
    }
}
