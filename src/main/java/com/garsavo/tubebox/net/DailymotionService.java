/*
 * Builds the Dailymotion API calls the app uses: logging in, refreshing the token, searching, and
 * listing channels, videos, comments, playlists, followed users and groups. Each method fills an
 * OrderedArgList, wraps it in an anonymous DailymotionRequest whose callbacks parse the reply with
 * JSONDataParser and forward the result to the caller's callback, then sets the URL and cache and
 * launches. Token state lives in Config and is shared with DailymotionRequest, which reads it on
 * every call. authorize chains into feedProfile, and findLink chains into getFinalLink, so each
 * reports to its callback only at the end of its chain.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.ChannelCallback;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.callback.DMFollowingCallback;
import com.garsavo.tubebox.callback.DMGroupCallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.callback.PlaylistCallback;
import com.garsavo.tubebox.data.Channel;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.data.DMGroup;
import com.garsavo.tubebox.data.DMUser;
import com.garsavo.tubebox.data.JSONDataParser;
import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

import org.json.JSONObject;

public class DailymotionService extends VideoService {
	/**
	 * Applies to the listing calls; the token endpoints, the profile fetch and the link lookups
	 * always turn caching off.
	 */
	final static boolean CACHE_ENABLED = true;
	/**
	 * Shared field list so every video listing asks for the same attributes before parseDMVideos
	 * builds Video objects.
	 */
	final static String VIDEO_FIELDS = "id,title,thumbnail_medium_url,duration,views_total,description,created_time,owner.username,owner.screenname,rating,owner.avatar_large_url,comments_total";
	
	/**
	 * Logs in with the OAuth password grant. Because this is a DailymotionRequest, a token already
	 * in Config is added to the arguments, and an expiring one is refreshed before this post is
	 * sent.
	 */
	public void authorize(String username, String password, final APICallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("grant_type", "password");
		args.put("client_id", "YOUR_DAILYMOTION_CLIENT_ID");
		args.put("client_secret", "YOUR_DAILYMOTION_CLIENT_SECRET");
		args.put("username", username);
		args.put("password", password);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public String method() {
				return "POST";
			}
			
			@Override
			public void onSuccess(Object responseBody) {
				if ( responseBody != null && responseBody instanceof JSONObject) {
					JSONObject auth = (JSONObject)responseBody;
					
					// A reply with status below 400 still reaches onSuccess, so an error field in
					// the body is checked here; a non-empty one fails the login.
					String errorString = Utils.getStringFromJson(auth, "error");
					if (errorString.length() > 0)
						cb.onFailure(new MBError(MBError.MB_FAIL));
					else {
						Config config = App.getInstance().getConfig();
						config.setDMAccessToken(Utils.getStringFromJson(auth, "access_token"));
						config.setDMRefreshToken(Utils.getStringFromJson(auth, "refresh_token"));
						
						int n = Utils.getIntFromJson(auth, "expires_in");
						// Stored as epoch seconds, now plus expires_in, which is the value
						// DailymotionRequest.launch compares against.
						long expireAt = (System.currentTimeMillis() / 1000) + n;
						config.setDMExpireAt(expireAt);
						
						// Login success is reported only through feedProfile, after it has parsed
						// the /me reply with the new token.
						feedProfile(cb);
					}
				}
				else 
					if (cb != null)
						cb.onFailure(new MBError(MBError.MB_FAIL));
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/oauth/token");
		req.setCacheEnabled(false);
		req.launch();
	}

	/**
	 * Fetches the signed-in user's profile and hands it to JSONDataParser; any failure reaches cb
	 * as a plain MB_FAIL, so the original error is not passed on.
	 */
	private void feedProfile(final APICallback cb) {
		DailymotionRequest req = new DailymotionRequest() {
			@Override
			public void onSuccess(Object responseBody) {
				JSONDataParser.parseDailymotionUserInfo(responseBody);
				if (cb != null)
					cb.onSuccess();
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(new MBError(MBError.MB_FAIL));
			}
		};
		req.setURL("https://api.dailymotion.com/me");
		req.setCacheEnabled(false);
		req.launch();
	}
	
	/**
	 * Runs the refresh grant on demand and stores the results in Config the same way
	 * DailymotionRequest.launch does; unlike that path, it reports the outcome to cb and sends
	 * nothing afterwards.
	 */
	public void refreshAccessToken(final APICallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("grant_type", "refresh_token");
		args.put("client_id", "YOUR_DAILYMOTION_CLIENT_ID");
		args.put("client_secret", "YOUR_DAILYMOTION_CLIENT_SECRET");
		args.put("refresh_token", App.getInstance().getConfig().getDMRefreshToken());
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public String method() {
				return "POST";
			}
			
			@Override
			public void onSuccess(Object responseBody) {
				if ( responseBody != null && responseBody instanceof JSONObject) {
					JSONObject auth = (JSONObject)responseBody;
					Config config = App.getInstance().getConfig();
					config.setDMAccessToken(Utils.getStringFromJson(auth, "access_token"));
					config.setDMRefreshToken(Utils.getStringFromJson(auth, "refresh_token"));
					
					int n = Utils.getIntFromJson(auth, "expires_in");
					long expireAt = (System.currentTimeMillis() / 1000) + n;
					config.setDMExpireAt(expireAt);
					
					if (cb != null)
						cb.onSuccess();
				}
				else 
					if (cb != null)
						cb.onFailure(new MBError(MBError.MB_FAIL));
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/oauth/token");
		req.setCacheEnabled(false);
		req.launch();
	}
	
	public void search(String keywords, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		Config config = App.getInstance().getConfig();
		// Region and sort come from the user's settings here, whereas feedChannelVideos uses fixed
		// values.
		args.put("localization", config.getDMRegionID());
		args.put("sort", config.getDMSortByID());
		args.put("search", keywords);
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		// Paging is by page number, so offset becomes a 1-based page through integer division:
		// limit 20 with offset 40 gives page 3, and offset 45 also gives page 3. limit must be
		// nonzero or this throws ArithmeticException.
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/videos");
		req.setCacheEnabled(CACHE_ENABLED);
		// Search results share the 3600 cache time of most video listings; comments and /me feeds
		// use 300.
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Lists channels with a fixed US localization and a single page of 25. No fields argument is
	 * sent, and there is no paging.
	 */
	public void feedChannels(final ChannelCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("localization", "US");
		args.put("limit", "25");
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Channel> list = JSONDataParser.parseDMChannels(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/channels");
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(86400);
		req.launch();
	}
	
	public void feedChannelVideos(String channelID, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		// Fixed English localization and rating order, independent of the settings that search
		// reads.
		args.put("localization", "en");
		args.put("sort", "rated");
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/channel/%s/videos", channelID));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}
	
	public void feedRelatedVideos(String videoID, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);

		// Same paging as search; the video id goes into the URL path, and no localization or sort
		// is sent.
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/video/%s/related", videoID));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}
	
	public void feedVideoComments(String videoID, int limit, int offset, final CommentCallback cb) {
		OrderedArgList args = new OrderedArgList();
		// Comments request their own field list rather than VIDEO_FIELDS, matching what
		// parseDMComments is given.
		args.put("fields", "id,created_time,message,owner.username,owner.screenname,owner.avatar_large_url");
		args.put("limit", limit);
		args.put("page", offset / limit + 1);

		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Comment> list = JSONDataParser.parseDMComments(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/video/%s/comments", videoID));
		req.setCacheEnabled(CACHE_ENABLED);
		// A shorter cache time than video listings (300 against 3600).
		req.setCacheTime(300);
		req.launch();
	}
	
	/**
	 * type is placed directly after /me/, so it chooses which of the signed-in user's lists is
	 * read; the stored token added by DailymotionRequest identifies that user.
	 */
	public void feedMe(String type, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/me/%s", type));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(300);
		req.launch();
	}

	public void feedUserVideos(String userID, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/user/%s/videos", userID));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Reads a single page of up to 100 playlists; with no offset, anything beyond the first 100 is
	 * not fetched.
	 */
	public void feedMePlaylists(final PlaylistCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", "id,thumbnail_large_url,name,description,videos_total");
		args.put("limit", 100);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Playlist> list = JSONDataParser.parseDMPlaylists(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/me/playlists");
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same single page of up to 100, parsed into DMUser objects and cached for 600.
	 */
	public void feedMeFollowing(final DMFollowingCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", "id,screenname,avatar_large_url");
		args.put("limit", 100);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<DMUser> list = JSONDataParser.parseDMUsers(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/me/following");
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(600);
		req.launch();
	}
	
	/**
	 * Same single page of up to 100 groups, cached for 1800.
	 */
	public void feedMeGroups(final DMGroupCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", "id,owner.avatar_large_url,name");
		args.put("limit", 100);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<DMGroup> list = JSONDataParser.parseDMGroups(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://api.dailymotion.com/me/groups");
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(1800);
		req.launch();
	}
	
	public void feedPlaylistVideos(String playlistID, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/playlist/%s/videos", playlistID));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}

	public void feedGroupVideos(String groupID, int limit, int offset, final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("fields", VIDEO_FIELDS);
		args.put("limit", limit);
		args.put("page", offset / limit + 1);
		
		DailymotionRequest req = new DailymotionRequest(args) {
			@Override
			public void onSuccess(Object json) {
				final List<Video> list = JSONDataParser.parseDMVideos(json);
				if (cb != null) {
					cb.onSuccess(list);
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL(String.format("https://api.dailymotion.com/group/%s/videos", groupID));
		req.setCacheEnabled(CACHE_ENABLED);
		req.setCacheTime(3600);
		req.launch();
	}

	@Override
	public void findLink(String videoID, final LinkCallback cb) {
		LinkRequest req = new LinkRequest(Constants.VIDEO_TYPE.DAILYMOTION) {
			@Override
			public void onSuccess(String html) {
				String link = Utils.getDailymotionLink(html);
				if (link != null)
					getFinalLink(link, cb);
				else
					cb.onFailure(new MBError(MBError.MB_FAIL));
			}
			
			@Override
			public void onFailure(MBError error) {
				// LinkRequest's own failure handling runs first, then the caller is told.
				super.onFailure(error);
				
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("https://www.dailymotion.com/video/" + videoID);
		req.setCacheEnabled(false);
		req.launch();
	}

	/**
	 * Second step of findLink. The string LinkRequest passes to onSuccess shadows the link
	 * argument. Only a value containing ".mp4?" is passed on as the stream address; anything else,
	 * null included, fails with MB_FAIL.
	 */
	private void getFinalLink(String link, final LinkCallback cb) {
		LinkRequest req = new LinkRequest(Constants.VIDEO_TYPE.DAILYMOTION) {
			@Override
			public void onSuccess(String link) {
				if (cb != null) {
					if (link != null && link.contains(".mp4?"))
						cb.onSuccess(link);
					else
						cb.onFailure(new MBError(MBError.MB_FAIL));
				}
			}
			
			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL(link);
		req.setCacheEnabled(false);
		req.launch();
	}
}
