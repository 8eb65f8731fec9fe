/*
 * Holds a Vimeo album read from one JSON object: its id, title, video count, a code cut from the
 * album URL and a thumbnail link. The constructor swallows any exception, so fields read before a
 * failure keep their values and later ones stay null or zero. Only the JSON constructor exists,
 * and JSONDataParser.parseVimeoAlbums calls it once per entry.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VMAlbum {
    private int albumID;
    private String albumCode;
    private String albumTitle;
    private int videoCount;
    private String thumbLink;

    /**
     * A null object returns at once, leaving the id and count zero and the strings null.
     */
    public VMAlbum(JSONObject jAlbum) {
        if (jAlbum == null)
            return;

        try {
            albumID = Utils.getIntFromJson(jAlbum, "id");
            albumTitle = Utils.getStringFromJson(jAlbum, "title");
            videoCount = Utils.getIntFromJson(jAlbum, "total_videos");

            JSONArray arrURL = jAlbum.getJSONArray("url");
            if (arrURL != null && arrURL.length() > 0) {
                // The code is the last slash-separated part of the first url entry, so x/album/77
                // gives 77. split drops trailing empty parts, so x/album/77/ also gives 77.
                String[] strArr = arrURL.get(0).toString().split("/");
                if (strArr != null && strArr.length > 0) {
                    albumCode = strArr[strArr.length - 1];
                }
            }

            // This is read after the code, so an album without thumbnail_video keeps its code.
            // getJSONObject throws on a missing key and ends parsing here with thumbLink null.
            JSONObject jVideoThumb = jAlbum.getJSONObject("thumbnail_video");
            if (jVideoThumb != null) {
                JSONObject jThumbs = jVideoThumb.getJSONObject("thumbnails");
                if (jThumbs != null) {
                    JSONArray arrThumb = jThumbs.getJSONArray("thumbnail");
                    if (arrThumb != null && arrThumb.length() > 0) {
                        // Every thumbnail overwrites thumbLink, so the last entry's _content is
                        // kept.
                        for (int i = 0; i < arrThumb.length(); i++) {
                            JSONObject jThumb = arrThumb.getJSONObject(i);
                            thumbLink = Utils.getStringFromJson(jThumb, "_content");
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    public int getAlbumID() {
        return albumID;
    }

    public void setAlbumID(int albumID) {
        this.albumID = albumID;
    }

    public String getAlbumCode() {
        return albumCode;
    }

    public void setAlbumCode(String albumCode) {
        this.albumCode = albumCode;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public String getThumbLink() {
        return thumbLink;
    }

    public void setThumbLink(String thumbLink) {
        this.thumbLink = thumbLink;
    }
}
