/*
 * Wraps the YouTube GData v2 feeds and the OAuth 2.0 token exchange behind callback-style methods.
 * Most methods build an OrderedArgList of query arguments and create an anonymous YouTubeRequest.
 * Its onSuccess passes the returned XML Document to XMLDataParser and hands the parsed list to the
 * caller's callback. The method then sets the URL and cache policy and calls launch last. Sort
 * order and region are read from the App config on every call, and the same config stores the
 * tokens and username. findLink instead fetches a watch page through LinkRequest, and
 * getAccessToken chains a token POST with a profile request.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.callback.SubscriptionCallback;
import com.garsavo.tubebox.callback.UserCallback;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.data.DMUser;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.data.XMLDataParser;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Most methods share one shape and differ only in URL, parser and cache time. findLink is the only
 * method here marked as overriding VideoService.
 */
public class YouTubeService extends VideoService {
    static final String TAG = "YouTubeService";
    /**
     * Shared cache switch for the feed requests. findLink, the token exchange and the username
     * lookup pass false directly, so this flag does not affect them.
     */
    static final boolean CACHE_ENABLED = true;

    /**
     * Keyword search over all videos, cached for an hour, with orderby taken from the configured
     * sort ID. The offset goes straight into start-index and the limit into max-results. With
     * limit 20 and offset 21, the request asks for items 21 to 40 of a feed indexed from 1.
     */
    public void search(String keywords, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("q", keywords);
        args.put("v", "2");			// Define version of API used
        // The sort is read here at call time, so a change in settings applies to the next search.
        String sortBy = App.getInstance().getConfig().getSortByID();
        args.put("orderby", sortBy);
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                // A null callback is allowed: the request still runs and its result is dropped.
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("http://gdata.youtube.com/feeds/api/videos");
        req.setCacheEnabled(CACHE_ENABLED);		// Cache request within 1 hour
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Fetches one fixed page of playlists, the first 50 from start-index 1, for the user the feed
     * path names as default. It takes no paging arguments, so a caller can never see playlists
     * beyond the fiftieth.
     */
    public void getUserPlaylists(final PlaylistCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", 1);
        args.put("max-results", 50);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                // parsePlayList turns the feed entries into Playlist objects, not Video objects as
                // the video feeds do.
                List<Playlist> list = XMLDataParser.parsePlayList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/playlists");
        req.setCacheEnabled(CACHE_ENABLED);
        // Personal feeds use a 600 cache time. In the unit where 3600 is one hour, that is ten
        // minutes, so account changes appear sooner than in the public feeds.
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Pages through one playlist's videos. pID is the playlist identifier, and offset and limit
     * map to start-index and max-results as in search.
     */
    public void getSinglePlayListContent(int limit, int offset, String pID, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        // pID is placed as given into the last path segment, so it must already be in the form the
        // feed expects.
        req.setURL(String.format("https://gdata.youtube.com/feeds/api/playlists/%s", pID));
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Pages through the account's watch-later list and parses entries as videos, with the
     * ten-minute cache used for personal feeds.
     */
    public void getWatchLater(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/watch_later");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Same request shape as getWatchLater, aimed at the account's watch history feed.
     */
    public void getWatchedHistory(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/watch_history");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Same request shape, aimed at the account's recommendations feed.
     */
    public void getRecommendVideo(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/recommendations");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }


    /**
     * Like getUserPlaylists, fetches only the first 50 subscriptions. parseSubcription yields
     * Subcription items, not videos.
     */
    public void getSubcriptions(final SubscriptionCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", 1);
        args.put("max-results", 50);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Subcription> list = XMLDataParser.parseSubcription(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/subscriptions");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Lists the uploads of the channel named by userName over plain HTTP with a ten-minute cache.
     * feedUserUploads requests the same path over HTTPS and caches it for an hour, so the two
     * entries are cached apart.
     */
    public void getSubcriptionsContent(String userName, int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL(String.format("http://gdata.youtube.com/feeds/api/users/%s/uploads", userName));
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Pages through new videos from the account's subscriptions. On failure, super.onFailure runs
     * before the caller is told.
     */
    public void getNewSubcriptionsVideo(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                // The parent handler runs first, so whatever YouTubeRequest does on failure has
                // already happened when the callback sees the error.
                super.onFailure(error);
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/newsubscriptionvideos");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Same pattern for the account's favorites, with the parent failure handler run first.
     */
    public void getFavourite(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/favorites");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Same pattern for the signed-in account's own uploads.
     */
    public void getUploadVideo(int limit, int offset, final FeedCallback pcb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document dom) {
                List<Video> list = XMLDataParser.parseVideoList(dom);
                if (pcb != null) {
                    pcb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (pcb != null) {
                    pcb.onFailure(error);
                }
            }
        };

        req.setURL("https://gdata.youtube.com/feeds/api/users/default/uploads");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(600);
        req.launch();
    }

    /**
     * Loads a standard feed such as a most-popular list, where type is the feed name. Optionally a
     * region path segment goes before it, and the result is cached for an hour.
     */
    public void feed(String type, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        String region = App.getInstance().getConfig().getRegionID();
        String url;
        // A null or empty region, or the special value "www", gives the path with no region. Any
        // other value is inserted before type. Region "JP" with type "top_rated" gives
        // standardfeeds/JP/top_rated, while "www" gives standardfeeds/top_rated.
        if (region == null || region.length() <= 0) {
            url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s", type);
        } else {
            if ("www".equals(region)) {	// Path has no region
                url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s", type);
            } else {
                url = String.format("http://gdata.youtube.com/feeds/api/standardfeeds/%s/%s", region, type);
            }
        }
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL(url);
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Lists videos in one category through the general videos feed. Sort and region go in as query
     * arguments, not path segments.
     */
    public void feedCategory(String catID, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("category", catID);
        args.put("v", "2");
        String sortBy = App.getInstance().getConfig().getSortByID();
        // With the sort set to "relevance", no orderby is sent and the feed's default order is
        // used. Any other sort ID is passed through.
        if (!"relevance".equals(sortBy)) {
            args.put("orderby", sortBy);
        }
        String region = App.getInstance().getConfig().getRegionID();
        // Unlike feed, the region here becomes a region query argument, under the same rule:
        // skipped when null, empty or "www".
        if (region != null && region.length() > 0 && !"www".equals(region)) {
            args.put("region", region);
        }
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/videos");
        req.setCacheEnabled(CACHE_ENABLED);		// Cache request within 1 hour
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Pages through videos related to videoID, which is joined into the path before "/related".
     */
    public void feedRelated(String videoID, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/videos/" + videoID + "/related");
        req.setCacheEnabled(CACHE_ENABLED);		// Cache request within 1 hour
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Pages through the uploads of userID over HTTPS with a one-hour cache. Compare
     * getSubcriptionsContent, which requests the same path with a shorter cache.
     */
    public void feedUserUploads(String userID, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Video> list = XMLDataParser.parseVideoList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/users/" + userID + "/uploads");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Pages through the comments on a video. parseCommentList produces Comment objects, which are
     * delivered through a CommentCallback.
     */
    public void feedComments(String videoID, int limit, int offset, final CommentCallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("start-index", offset);
        args.put("max-results", limit);
        args.put("v", "2");
        final YouTubeRequest req = new YouTubeRequest(args) {
            @Override
            public void onSuccess(Document doc) {
                List<Comment> list = XMLDataParser.parseCommentList(doc);
                if (cb != null) {
                    cb.onSuccess(list);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/videos/" + videoID + "/comments");
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(3600);
        req.launch();
    }

    /**
     * Finds a playable link by loading the video's watch page as HTML and scraping it with
     * Utils.getYouTubeLink.
     */
    @Override
    public void findLink(String videoID, final LinkCallback cb) {
        LinkRequest req = new LinkRequest(Constants.VIDEO_TYPE.YOUTUBE) {
            @Override
            public void onSuccess(String html) {
                // A page with no extractable link is still reported as a failure with MB_FAIL,
                // even though the HTTP request itself succeeded.
                String link = Utils.getYouTubeLink(html);
                if (link != null) {
                    cb.onSuccess(link);
                } else {
                    cb.onFailure(new MBError(MBError.MB_FAIL));
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL(String.format("http://youtube.com/watch?v=%s", videoID));
        // The cache is off, so every lookup reads the page fresh.
        req.setCacheEnabled(false);
        req.launch();
    }

    /**
     * Exchanges an authorization code for tokens, stores them in config, then fetches the default
     * profile to store the username. The caller's onSuccess fires only after that second request
     * finishes, whether it succeeds or not.
     */
    public void getAccessToken(String authCode, final APICallback cb) {
        OrderedArgList args = new OrderedArgList();
        args.put("client_id", "YOUR_CLIENT_ID");
        args.put("client_secret", "YOUR_CLIENT_SECRET");
        // The out-of-band redirect value has to match the one used when the authorization code was
        // issued, or the exchange is rejected.
        args.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
        args.put("code", authCode);
        args.put("grant_type", "authorization_code");
        HtmlRequest req = new HtmlRequest(args) {
            @Override
            public String method() {
                return "POST";
            }

            @Override
            public void onFailure(MBError error) {
                cb.onFailure(error);
            }

            @Override
            public void onSuccess(String html) {
                try {
                    // The reply is parsed as JSON. Only a JSONObject body reaches the token
                    // handling.
                    Object responseBody = Utils.getObjFromJson(html);
                    if (responseBody != null && responseBody instanceof JSONObject) {
                        JSONObject json = (JSONObject)responseBody;
                        String accessToken = Utils.getStringFromJson(json, "access_token");
                        String refreshToken = Utils.getStringFromJson(json, "refresh_token");
                        int expiresIn = Utils.getIntFromJson(json, "expires_in");
                        // The expiry is stored as an absolute time in seconds. With now at
                        // 1,000,000 and expires_in at 3600, the saved value is 1,003,600.
                        long now = System.currentTimeMillis()/1000;

                        // Save in settings
                        if(accessToken != null && accessToken.length() > 0) {
                            App.getInstance().getConfig().setYouTubeAccessToken(accessToken.trim());
                            App.getInstance().getConfig().setYouTubeExpiredTime(expiresIn + now);
                            // A refresh token is written only when the reply has one, so a reply
                            // without it leaves any stored refresh token in place.
                            if(refreshToken != null)
                                App.getInstance().getConfig().setYouTubeRefreshToken(refreshToken.trim());
                            // The second request runs only after the tokens are saved, which lets
                            // it act as the newly signed-in account.
                            YouTubeRequest req = new YouTubeRequest() {
                                @Override
                                public void onSuccess(Document doc) {
                                    String username = null;
                                    try {
                                        NodeList entries = doc.getElementsByTagName("entry");
                                        if (entries != null) {
                                            int c = entries.getLength();
                                            // Every entry is scanned. If more than one has a
                                            // yt:username, the last one wins.
                                            for (int i = 0; i < c; i++) {
                                                NodeList nl = ((Element) entries.item(i)).getElementsByTagName("yt:username");
                                                if (nl != null && nl.getLength() > 0) {
                                                    Element usernameElement = (Element) nl.item(0);
                                                    username = usernameElement.getTextContent();
                                                }
                                            }
                                        }
                                    } catch (Exception e){

                                    }
                                    // An empty or missing username leaves any stored username
                                    // unchanged.
                                    if(username != null && username.length() > 0)
                                        App.getInstance().getConfig().setYouTubeUsername(username.trim());
                                    cb.onSuccess();
                                }
                                @Override
                                public void onFailure(MBError error) {
                                    cb.onSuccess();	// Token is saved even if the username lookup fails
                                }
                            };
                            req.setURL("https://gdata.youtube.com/feeds/api/users/default");
                            req.setCacheEnabled(false);
                            req.launch();
                        } else {
                            cb.onFailure(new MBError(MBError.MB_FAIL));
                        }
                    }
                } catch (Exception e) {
                    cb.onFailure(new MBError(MBError.MB_FAIL));
                }
            }
        };
        req.setURL("https://accounts.google.com/o/oauth2/token");
        req.setCacheEnabled(false);
        req.launch();
    }

    /**
     * Loads one user's profile and parses it into a DMUser. It is cached for 86400 × 7 = 604,800,
     * one week in the unit where 3600 is an hour.
     */
    public void getUserProfile(String userID, final UserCallback cb) {
        YouTubeRequest req = new YouTubeRequest() {
            @Override
            public void onSuccess(Document doc) {
                DMUser user = XMLDataParser.parseUserProfile(doc);
                if (cb != null) {
                    cb.onSuccess(user);
                }
            }

            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://gdata.youtube.com/feeds/api/users/" + userID);
        req.setCacheEnabled(CACHE_ENABLED);
        req.setCacheTime(86400 * 7);
        req.launch();
    }


}
