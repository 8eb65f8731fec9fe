/*
 * Wraps Vimeo endpoints for search, feeds, user data and comments. Each public method fills an
 * OrderedArgList with the API method name, format json and id or paging arguments, builds an
 * anonymous VimeoRequest against the v2 REST URL, sets caching and launches it. The anonymous
 * request parses the JSON with JSONDataParser and passes the result to the caller's callback, or
 * forwards the MBError. Results arrive only through callbacks; no method returns data. findLink
 * instead scrapes the video page with LinkRequest and follows the extracted link through
 * getFinalLink.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.CommentCallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.callback.VimeoCallback;
import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.data.JSONDataParser;
import com.garsavo.tubebox.data.VMAlbum;
import com.garsavo.tubebox.data.VMChannel;
import com.garsavo.tubebox.data.VMFollowing;
import com.garsavo.tubebox.data.VMGroup;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.util.Utils;

import java.util.List;

public class VimeoService extends VideoService {
	static final String TAG = "VimeoService";

	/**
	 * Runs a keyword search in the sort order read from config at call time, with caching off so
	 * every search reaches the server.
	 */
	public void search(String keywords, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.videos.search");
		args.put("format", "json");
		args.put("query", keywords);
		args.put("full_response", "true");
		args.put("sort", App.getInstance().getConfig().getVMSortByID());
		// Turns the offset into a 1-based page: limit 20 and offset 40 give 40 / 20 + 1 = 3, and
		// offset 30 rounds down to page 2. limit must be non-zero, or the division throws
		// ArithmeticException.
		args.put("page", offset / limit + 1);
		args.put("per_page", limit);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				// The parsed list is passed on unchecked; with a null cb the result is dropped.
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				// super.onFailure is the empty hook in VimeoRequest, so forwarding to cb is the
				// only effect.
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(false);
		req.launch();
	}
	
	/**
	 * Fetches the videos related to a category, using the same page calculation as search.
	 */
	public void feedVimeoCategory(String catID, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.categories.getRelatedVideos");
		args.put("format", "json");
		args.put("category", catID);
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		// Unlike search, caching is enabled here, with a cache time of 3600.
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}

	/**
	 * Resolves a playable link in two requests: first the video page HTML, from which
	 * Utils.getVimeoLink extracts a link, then getFinalLink fetches that link. cb must be non-null
	 * when no link is found, since that branch calls it without a null check.
	 */
	@Override
	public void findLink(String videoID, final LinkCallback cb) {
		// The VIMEO provider makes LinkRequest send the vimeo.com Referer with the desktop
		// User-Agent.
		LinkRequest req = new LinkRequest(Constants.VIDEO_TYPE.VIMEO) {
			@Override
			public void onSuccess(String html) {
				String link = Utils.getVimeoLink(html);
				if (link != null)
					VimeoService.this.getFinalLink(link, cb);
				else
					cb.onFailure(new MBError(MBError.MB_FAIL));
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};

		// The page URL is the site root followed by the video ID.
		req.setURL("http://vimeo.com/" + videoID);
		req.setCacheEnabled(false);
		req.launch();
	}

	/**
	 * Fetches the extracted link and treats the returned body text itself as the playable URL.
	 */
	private void getFinalLink(String link, final LinkCallback cb) {
		LinkRequest req = new LinkRequest(Constants.VIDEO_TYPE.VIMEO) {
			@Override
			public void onSuccess(String link) {
				if (cb != null) {
					// Only text containing ".mp4?" counts as a video link; anything else fails
					// with MB_FAIL and no message, which getMessage reports as "null".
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
		// The link taken from the page is used as the URL unchanged.
		req.setURL(link);
		req.setCacheEnabled(false);
		req.launch();
	}

	/**
	 * Checks the stored OAuth access token through the API; cb.onSuccess receives no data, so only
	 * parseVimeoUserInfo sees the response. Caching is off, so each call reaches the server.
	 */
	public void getVimeoUserInfo(final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.oauth.checkAccessToken");
		args.put("format", "json");
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				JSONDataParser.parseVimeoUserInfo(jsonObj);
				if (cb != null)
					cb.onSuccess();
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(false);
		req.launch();
	}

	/**
	 * Lists all videos of one user, paged like search and cached with a cache time of 3600.
	 */
	public void getUserVideos(String userID, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.videos.getAll");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same paging and caching as getUserVideos, for the videos the user liked.
	 */
	public void getUserLikeVideos(String userID, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.videos.getLikes");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same paging and caching, for the user's watch later album.
	 */
	public void getUserWatchLaterVideos(String userID, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.albums.getWatchLater");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}

	/**
	 * Fetches only page 1 with 50 entries per page, so a user with more than 50 channels gets only
	 * the first 50; the list goes to onChannelSuccess.
	 */
	public void getUserChannels(String userID,
			final VimeoCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.channels.getAll");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", 50);
		args.put("page", 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<VMChannel> arrDatas = JSONDataParser.parseVimeoChannels(jsonObj);
				if (cb != null)
					cb.onChannelSuccess(arrDatas);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same fixed first page of 50, for groups, delivered to onGroupSuccess.
	 */
	public void getUserGroups(String userID,
			final VimeoCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.groups.getAll");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", 50);
		args.put("page", 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<VMGroup> arrDatas = JSONDataParser.parseVimeoGroups(jsonObj);
				if (cb != null)
					cb.onGroupSuccess(arrDatas);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same fixed first page of 50, for contacts, delivered to onFollowingSuccess.
	 */
	public void getUserFollowings(String userID,
			final VimeoCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.contacts.getAll");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", 50);
		args.put("page", 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<VMFollowing> arrDatas = JSONDataParser.parseVimeoFollowings(jsonObj);
				if (cb != null)
					cb.onFollowingSuccess(arrDatas);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Same fixed first page of 50, for albums, delivered to onAlbumSuccess.
	 */
	public void getUserAlbums(String userID,
			final VimeoCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.albums.getAll");
		args.put("user_id", userID);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", 50);
		args.put("page", 1);
		VimeoRequest req = new VimeoRequest(args) {
			@Override
			public void onSuccess(Object jsonObj) {
				List<VMAlbum> arrDatas = JSONDataParser.parseVimeoAlbums(jsonObj);
				if (cb != null)
					cb.onAlbumSuccess(arrDatas);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}

	/**
	 * Lists the videos of one channel, paged as in search, so limit must be non-zero.
	 */
	public void feedChannelVideos(String channel_id, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.channels.getVideos");
		args.put("channel_id", channel_id);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Lists the videos of one group, paged and cached like feedChannelVideos.
	 */
	public void feedGroupVideos(String group_id, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.groups.getVideos");
		args.put("group_id", group_id);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}
	
	/**
	 * Lists the videos of one album, paged and cached like feedChannelVideos.
	 */
	public void getAlbumVideos(String album_id, int limit, int offset,
			final FeedCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.albums.getVideos");
		args.put("album_id", album_id);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				List<Video> arrVideos = JSONDataParser.parseVimeoVideos(jsonObj);
				if (cb != null)
					cb.onSuccess(arrVideos);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}

	/**
	 * Lists the comments on one video, paged as in search, and parses them into Comment objects
	 * for the CommentCallback.
	 */
	public void feedVideoComments(String video_id, int limit, int offset,
			final CommentCallback cb) {
		OrderedArgList args = new OrderedArgList();
		args.put("method", "vimeo.videos.comments.getList");
		args.put("video_id", video_id);
		args.put("format", "json");
		args.put("full_response", "true");
		args.put("per_page", limit);
		args.put("page", offset / limit + 1);
		VimeoRequest req = new VimeoRequest(args) {

			@Override
			public void onSuccess(Object jsonObj) {
				List<Comment> arrDatas = JSONDataParser
						.parseVimeoComments(jsonObj);
				if (cb != null)
					cb.onSuccess(arrDatas);
			}

			@Override
			public void onFailure(MBError error) {
				super.onFailure(error);
				if (cb != null)
					cb.onFailure(error);
			}
		};
		req.setURL("http://vimeo.com/api/rest/v2");
		req.setCacheEnabled(true);
		req.setCacheTime(3600);
		req.launch();
	}

}
