/*
 * Turns raw responses from Vimeo, Dailymotion and the YouTube Data API v3 into lists of the model
 * classes, handing each array entry to that model's JSON constructor or loader. The Vimeo video
 * and comment parsers and the Dailymotion video and comment parsers also append blank placeholder
 * entries when the response reports further pages. The two user-info parsers return nothing and
 * instead write names from the response into the Config obtained from App.getInstance().
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static parsers that turn Vimeo, Dailymotion and YouTube v3 responses into model lists. Each
 * list parser always returns a non-null list. A non-JSONObject input gives an empty list. Any
 * exception is swallowed, and items added before it are kept. A missing key makes get throw, so it
 * ends parsing rather than failing the null check.
 */
public class JSONDataParser {

	/*==================== Vimeo ====================*/
    public static List<Video> parseVimeoVideos(Object obj) {
        // Walks videos.video and builds each entry with Video's one-argument constructor. page and
        // total are then read from the same videos object, not from the top level.
        List<Video> lResults = new ArrayList<Video>();
        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("videos") != null) {
                    JSONObject jVideos = (JSONObject) jInfo.get("videos");
                    if (jVideos.get("video") != null) {

                        JSONArray arrVideo = (JSONArray) jVideos.get("video");
                        int nCount = arrVideo.length();
                        for (int i = 0; i < nCount; i++) {
                            Video video = new Video(arrVideo.getJSONObject(i));
                            lResults.add(video);
                        }
                    }

                    // Fixed page size that the placeholder count below is measured against.
                    int nMaxResults = 25;

                    //append placeholder items when more pages remain
                    int nSize = lResults.size();

                    // An empty page never gets placeholders, even when total is positive.
                    if (nSize > 0) {
                        int nPage = Utils.getIntFromJson(jVideos, "page");
                        int nTotal = Utils.getIntFromJson(jVideos, "total");
                        // For example, page 1 of a total of 60 with 25 items gives 25 < 60, so
                        // nLoadMore = 25 - 25 + 1 = 1 placeholder, and with 20 items it gives 6.
                        // On page 3 of 60, 75 is not below 60, so none are added. 26 or more items
                        // make nLoadMore zero or less, and the loop adds nothing.
                        if (nPage * nMaxResults < nTotal) {
                            int nLoadMore = nMaxResults - nSize + 1;
                            for (int ii = 0; ii < nLoadMore; ii++) {
                                // Each placeholder is an otherwise empty Video tagged VIMEO.
                                Video video = new Video();
                                video.setType(Constants.VIDEO_TYPE.VIMEO);
                                lResults.add(video);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * Same channels.channel walk as the video parser but with no placeholders, so the list holds
     * only channels built from the response.
     */
    public static List<VMChannel> parseVimeoChannels(Object obj) {
        List<VMChannel> lResults = new ArrayList<VMChannel>();
        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("channels") != null) {
                    JSONObject jChannels = (JSONObject) jInfo.get("channels");
                    if (jChannels.get("channel") != null) {

                        JSONArray arrChannel = (JSONArray) jChannels.get("channel");
                        int nCount = arrChannel.length();
                        for (int i = 0; i < nCount; i++) {
                            VMChannel channel = new VMChannel(arrChannel.getJSONObject(i));
                            lResults.add(channel);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * groups.group entries become VMGroup objects. VMGroup swallows its own parse errors, so only
     * an entry that is not an object ends the loop early.
     */
    public static List<VMGroup> parseVimeoGroups(Object obj) {
        List<VMGroup> lResults = new ArrayList<VMGroup>();
        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("groups") != null) {
                    JSONObject jGroups = (JSONObject) jInfo.get("groups");
                    if (jGroups.get("group") != null) {

                        JSONArray arrGroup = (JSONArray) jGroups.get("group");
                        int nCount = arrGroup.length();
                        for (int i = 0; i < nCount; i++) {
                            VMGroup group = new VMGroup(arrGroup.getJSONObject(i));
                            lResults.add(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * contacts.contact entries become VMFollowing objects. A bad field inside one contact is
     * caught by VMFollowing and does not stop the loop.
     */
    public static List<VMFollowing> parseVimeoFollowings(Object obj) {
        List<VMFollowing> lResults = new ArrayList<VMFollowing>();
        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("contacts") != null) {
                    JSONObject jContacts = (JSONObject) jInfo.get("contacts");
                    if (jContacts.get("contact") != null) {

                        JSONArray arrContact = (JSONArray) jContacts.get("contact");
                        int nCount = arrContact.length();
                        for (int i = 0; i < nCount; i++) {
                            VMFollowing following = new VMFollowing(arrContact.getJSONObject(i));
                            lResults.add(following);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * albums.album entries become VMAlbum objects, with the same no-placeholder shape as the
     * channel and group parsers.
     */
    public static List<VMAlbum> parseVimeoAlbums(Object obj) {
        List<VMAlbum> lResults = new ArrayList<VMAlbum>();
        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("albums") != null) {
                    JSONObject jAlbums = (JSONObject) jInfo.get("albums");
                    if (jAlbums.get("album") != null) {

                        JSONArray arrAlbum = (JSONArray) jAlbums.get("album");
                        int nCount = arrAlbum.length();
                        for (int i = 0; i < nCount; i++) {
                            VMAlbum album = new VMAlbum(arrAlbum.getJSONObject(i));
                            lResults.add(album);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * Mirrors parseVimeoVideos, building each entry with Comment's one-argument Vimeo constructor.
     * That constructor catches its own errors, so only a non-object entry or a missing page or
     * total cuts the list short.
     */
    public static List<Comment> parseVimeoComments(Object obj) {
        List<Comment> lResults = new ArrayList<Comment>();

        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("comments") != null) {
                    JSONObject jComments = (JSONObject) jInfo.get("comments");
                    if (jComments.get("comment") != null) {

                        JSONArray arrComment = jComments.getJSONArray("comment");
                        int nCount = arrComment.length();
                        for (int i = 0; i < nCount; i++) {
                            Comment comment = new Comment(arrComment.getJSONObject(i));
                            lResults.add(comment);
                        }
                    }

                    int nMaxResults = 25;

                    //append placeholder items when more pages remain
                    int nSize = lResults.size();

                    if (nSize > 0) {
                        int nPage = Utils.getIntFromJson(jComments, "page");
                        int nTotal = Utils.getIntFromJson(jComments, "total");
                        if (nPage * nMaxResults < nTotal) {
                            int nLoadMore = nMaxResults - nSize + 1;
                            for (int ii = 0; ii < nLoadMore; ii++) {
                                // The no-argument constructor tags YOUTUBE, so the type is reset
                                // to VIMEO here.
                                Comment comment = new Comment();
                                comment.setType(Constants.VIDEO_TYPE.VIMEO);
                                lResults.add(comment);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * Reads oauth.user and stores the trimmed username, id and display name into Config in that
     * order. Only JSONException is caught, so any other exception thrown inside reaches the
     * caller, and setters that already ran stay applied.
     */
    public static void parseVimeoUserInfo(Object obj) {
        try {
            if (obj instanceof JSONObject) {
                JSONObject jOauth = ((JSONObject) obj).getJSONObject("oauth");
                JSONObject jUser = jOauth.getJSONObject("user");

                Config config = App.getInstance().getConfig();
                config.setVimeoUsername(Utils.getStringFromJson(jUser, "username").trim());
                config.setVimeoUserID(Utils.getStringFromJson(jUser, "id").trim());

                config.setVimeoUserDisplayName(Utils.getStringFromJson(jUser, "display_name").trim());
            }
        } catch (JSONException e) {
        }
    }

	/*==================== Dailymotion ====================*/

    public static void parseDailymotionUserInfo(Object obj) {
        // Stores the trimmed top-level screenname as the Dailymotion username in Config. Every
        // exception is swallowed.
        try {
            if (obj instanceof JSONObject) {
                Config config = App.getInstance().getConfig();
                config.setDMUsername(Utils.getStringFromJson((JSONObject) obj, "screenname").trim());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Casts without an instanceof check. A non-JSONObject throws ClassCastException and null
     * throws on get, and both are caught, so the result is an empty list as with the other
     * parsers.
     */
    public static List<Channel> parseDMChannels(Object obj) {
        List<Channel> lResults = new ArrayList<Channel>();
        try {
            JSONObject jInfo = (JSONObject) obj;

            if (jInfo.get("list") != null) {
                JSONArray arrChannel = jInfo.getJSONArray("list");
                int nCount = arrChannel.length();
                for (int i = 0; i < nCount; i++) {
                    // Channel has no JSON constructor, so each entry is loaded into a fresh
                    // instance through loadDailymotionChannel.
                    Channel channel = new Channel();
                    channel.loadDailymotionChannel(arrChannel.getJSONObject(i));
                    lResults.add(channel);
                }

            }
        } catch (Exception e) {
        }

        return lResults;

    }

    /**
     * Reads the top-level list array through Video's two-argument Dailymotion constructor. limit
     * and has_more come from the same top-level object.
     */
    public static List<Video> parseDMVideos(Object obj) {
        List<Video> lResults = new ArrayList<Video>();

        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("list") != null) {
                    JSONArray arrVideo = jInfo.getJSONArray("list");
                    int nCount = arrVideo.length();
                    for (int i = 0; i < nCount; i++) {
                        Video video = new Video(arrVideo.getJSONObject(i), true);
                        lResults.add(video);
                    }

                    int nSize = lResults.size();

                    if (nSize > 0) {
                        int nLimit = Utils.getIntFromJson(jInfo, "limit");

                        String strHasMore = Utils.getStringFromJson(jInfo, "has_more");
                        // Boolean.parseBoolean is true only for the text true in any letter case.
                        // Any other string, or null, reads as false, and then no placeholder is
                        // added.
                        boolean bHasMore = Boolean.parseBoolean(strHasMore);

                        // For example, limit 20 with 20 parsed items and has_more true appends one
                        // DAILYMOTION placeholder, while 15 items or has_more false append none.
                        // Unlike the Vimeo parsers, at most one placeholder is ever added.
                        if (bHasMore && nLimit == nSize) {
                            Video video = new Video();
                            video.setType(Constants.VIDEO_TYPE.DAILYMOTION);
                            lResults.add(video);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;
    }

    public static List<Comment> parseDMComments(Object obj) {
        List<Comment> lResults = new ArrayList<Comment>();

        try {
            if (obj instanceof JSONObject) {
                JSONObject jInfo = (JSONObject) obj;

                if (jInfo.get("list") != null) {
                    JSONArray arrComment = jInfo.getJSONArray("list");
                    int nCount = arrComment.length();
                    for (int i = 0; i < nCount; i++) {
                        // Each entry goes through Comment's Dailymotion constructor, which
                        // swallows its own errors.
                        Comment comment = new Comment(arrComment.getJSONObject(i), true);
                        lResults.add(comment);
                    }

                    int nSize = lResults.size();

                    if (nSize > 0) {
                        int nLimit = Utils.getIntFromJson(jInfo, "limit");

                        String strHasMore = Utils.getStringFromJson(jInfo, "has_more");
                        boolean bHasMore = Boolean.parseBoolean(strHasMore);

                        if (bHasMore && nLimit == nSize) {
                            // This placeholder keeps the YOUTUBE type set by the no-argument
                            // constructor, since no setType follows.
                            Comment comment = new Comment();
                            lResults.add(comment);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;
    }

    public static List<Playlist> parseDMPlaylists(Object obj) {
        List<Playlist> lResults = new ArrayList<Playlist>();

        try {
            if (obj instanceof JSONObject) {
                // getJSONArray throws when list is missing, which yields an empty list. Each entry
                // is passed to Playlist's JSON constructor.
                JSONArray arrPlaylist = ((JSONObject) obj).getJSONArray("list");
                if (arrPlaylist != null) {
                    for (int i = 0; i < arrPlaylist.length(); i++) {
                        Playlist playlist = new Playlist(arrPlaylist.getJSONObject(i));
                        lResults.add(playlist);
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;
    }

    public static List<DMUser> parseDMUsers(Object obj) {
        List<DMUser> lResults = new ArrayList<DMUser>();

        try {
            if (obj instanceof JSONObject) {
                // Same shape as parseDMPlaylists. DMUser catches its own parse errors, so only an
                // entry that is not an object ends the loop, and earlier users are kept.
                JSONArray arrUser = ((JSONObject) obj).getJSONArray("list");
                if (arrUser != null) {
                    for (int i = 0; i < arrUser.length(); i++) {
                        DMUser dmUser = new DMUser(arrUser.getJSONObject(i));
                        lResults.add(dmUser);
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;
    }

    public static List<DMGroup> parseDMGroups(Object obj) {
        List<DMGroup> lResults = new ArrayList<DMGroup>();

        try {
            if (obj instanceof JSONObject) {
                // Same shape again, building each entry with DMGroup's JSON constructor.
                JSONArray arrGroup = ((JSONObject) obj).getJSONArray("list");
                if (arrGroup != null) {
                    for (int i = 0; i < arrGroup.length(); i++) {
                        DMGroup dmGroup = new DMGroup(arrGroup.getJSONObject(i));
                        lResults.add(dmGroup);
                    }
                }
            }
        } catch (Exception e) {
        }

        return lResults;
    }

	/*==================== YouTube Data API v3 ====================*/
    /**
     * Parses a v3 search answer: each item's id.videoId, and from its snippet the title,
     * description, medium thumbnail, channel and published date.
     */
    public static List<Video> parseYouTubeV3Videos(Object obj) {
        // There is no instanceof check and no placeholder. A non-JSONObject or a missing items
        // array ends in the catch with an empty list.
        List<Video> lResults = new ArrayList<Video>();
        try {
            JSONArray arrItems = ((JSONObject) obj).getJSONArray("items");
            for (int i = 0; i < arrItems.length(); i++) {
                JSONObject jItem = arrItems.getJSONObject(i);
                // A missing snippet or id object throws here and stops the loop, keeping the
                // videos added before it.
                JSONObject jSnippet = jItem.getJSONObject("snippet");
                Video video = new Video();
                video.setVideoID(Utils.getStringFromJson(jItem.getJSONObject("id"), "videoId"));
                video.setTitle(Utils.getStringFromJson(jSnippet, "title"));
                video.setDescription(Utils.getStringFromJson(jSnippet, "description"));
                // thumbnails.medium is fetched with getJSONObject, so an item without a medium
                // thumbnail throws and ends parsing at that item.
                video.setThumbURL(Utils.getStringFromJson(jSnippet.getJSONObject("thumbnails").getJSONObject("medium"), "url"));
                video.setAuthorID(Utils.getStringFromJson(jSnippet, "channelId"));
                video.setAuthorName(Utils.getStringFromJson(jSnippet, "channelTitle"));
                // publishedAt is read as a string and converted with Utils.parseDate, rather than
                // with getDateFromJson as the comment constructors do.
                video.setCreatedAt(Utils.parseDate(Utils.getStringFromJson(jSnippet, "publishedAt")));
                lResults.add(video);
            }
        } catch (Exception e) {
        }

        return lResults;
    }
}
