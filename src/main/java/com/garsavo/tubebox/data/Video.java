/*
 * Holds the metadata of one video from YouTube, Vimeo or Dailymotion, and derives where its
 * downloaded file lives. The no-argument constructor fills empty defaults, and the XML parser then
 * fills it through the setters. The one-argument constructor reads a Vimeo JSON object and the
 * two-argument one reads a Dailymotion JSON object. Fields are plain mutable values with no
 * validation. getVideoPath builds the local file name from the video ID.
 */
package com.garsavo.tubebox.data;

import android.text.Html;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video {
	private int mID;
	private String mVideoID;
	private String mTitle;
	private long mFileSize;
	private String mDescription;
	private int mDuration;
	private String mThumbURL;
	private int mFolderID;
	private Constants.VIDEO_TYPE mType;
	private int mIndex;
	private String mAuthorID;
	private String mAuthorName;
	private Date mCreatedAt;
	private int mViewCount;
	private int mLikeCount;
	private int mDislikeCount;
	private int mCommentCount;
	private String mAuthorThumb;

	/**
	 * Every string starts empty rather than null, except mCreatedAt, which stays null until a date
	 * is set. The type defaults to YOUTUBE.
	 */
	public Video() {
		mID = 0;
		mVideoID = "";
		mTitle = "";
		mDuration = 0;
		mThumbURL = "";
		mFolderID = 0;
		mType = Constants.VIDEO_TYPE.YOUTUBE;
		mIndex = 0;
		mAuthorID = "";
		mAuthorName = "";
		mCreatedAt = null;
		mViewCount = 0;
		mLikeCount = 0;
		mDislikeCount = 0;
		mFileSize = 0;
		mDescription = "";
		mCommentCount = 0;
		mAuthorThumb = "";
	}

	/**
	 * Fields this constructor never assigns (mID, mFolderID, mIndex, mDislikeCount, mFileSize,
	 * mAuthorThumb) keep Java defaults, so mAuthorThumb is null here rather than the empty string
	 * the no-arg constructor gives. A null argument leaves every field at its default, including a
	 * null mType.
	 */
	public Video(JSONObject jVideo) {
		if (jVideo != null) {
			try {
				// The type is assigned before any parsing, so it survives when a later step throws
				// and the empty catch below swallows the error; fields assigned after the failing
				// step stay at their defaults.
				mType = Constants.VIDEO_TYPE.VIMEO;
				mVideoID = Utils.getStringFromJson(jVideo, "id").trim();
				mTitle = Utils.getStringFromJson(jVideo, "title").trim();
				mDescription = Utils.getStringFromJson(jVideo, "description").trim();
				mLikeCount = Utils.getIntFromJson(jVideo, "number_of_likes");
				mCommentCount = Utils.getIntFromJson(jVideo, "number_of_comments");
				mDuration = Utils.getIntFromJson(jVideo, "duration");
				mViewCount = Utils.getIntFromJson(jVideo, "number_of_plays");
				// Picks the thumbnail whose width is 200, and otherwise the first one listed; an
				// empty array leaves mThumbURL unassigned.
				if (jVideo.get("thumbnails") != null) {
					JSONObject thumbs = jVideo.getJSONObject("thumbnails");
					if (thumbs.get("thumbnail") != null) {
						JSONArray thumbArray = thumbs.getJSONArray("thumbnail");
						String defaultThumb = null;
						int count = thumbArray.length();
						if (count > 0) {
							for (int i = 0; i < count; i++) {
								JSONObject tmp = thumbArray.getJSONObject(i);
								// Example: widths 100, 200 and 640 select the 200 entry's
								// _content; widths 100 and 640 fall back to index 0, the 100
								// entry.
								if (Utils.getIntFromJson(tmp, "width") == 200) {
									defaultThumb = tmp.getString("_content");
									break;
								}
							}
							if (defaultThumb == null) {
								defaultThumb = thumbArray.getJSONObject(0).getString("_content");
							}
						}
						if (defaultThumb != null)
							mThumbURL = defaultThumb.trim();
					}
				}
				if (jVideo.get("owner") != null) {
					JSONObject user = jVideo.getJSONObject("owner");
					mAuthorID = user.getString("id").trim();
					mAuthorName = user.getString("display_name").trim();
				}
				// The date is read last, so a failure anywhere above leaves mCreatedAt null.
				mCreatedAt = Utils.getDateFromJson(jVideo, "upload_date");
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Parses a Dailymotion JSON object. Dotted keys such as owner.username are passed to Utils as
	 * written. Errors are swallowed the same way, keeping whatever was assigned before the
	 * failure.
	 */
	public Video(JSONObject jVideo, boolean isDailymotion) {
		if (jVideo != null) {
			try {
				mType = Constants.VIDEO_TYPE.DAILYMOTION;
				mVideoID = Utils.getStringFromJson(jVideo, "id").trim();
				mTitle = Utils.getStringFromJson(jVideo, "title").trim();
				mThumbURL = Utils.getStringFromJson(jVideo, "thumbnail_medium_url").trim();
				mAuthorID = Utils.getStringFromJson(jVideo, "owner.username").trim();
				mAuthorName = Utils.getStringFromJson(jVideo, "owner.screenname").trim();
				// An empty screen name, or the literal text "null", falls back to the username.
				if (mAuthorName == null || mAuthorName.length() == 0 || mAuthorName.equals("null")) {
					mAuthorName = mAuthorID;
				}
				mAuthorThumb = Utils.getStringFromJson(jVideo, "owner.avatar_large_url").trim();
				if (mAuthorThumb == null || mAuthorThumb.equals("null")) {
					mAuthorThumb = "";
				}
				mDescription = Utils.getStringFromJson(jVideo, "description").trim();
				// Html.fromHtml turns the HTML description into plain text, dropping tags and
				// decoding entities.
				mDescription = Html.fromHtml(mDescription).toString();
				mDuration = Utils.getIntFromJson(jVideo, "duration");
				mViewCount = Utils.getIntFromJson(jVideo, "views_total");
				mCreatedAt = Utils.getDateFromJson(jVideo, "created_time");
				mCommentCount = Utils.getIntFromJson(jVideo, "comments_total");
				// The float rating is scaled by 10 and truncated into the like count: 4.57 gives
				// 45.7, stored as 45.
				mLikeCount = (int) (Utils.getFloatFromJson(jVideo, "rating") * 10f);
			} catch (Exception ex) {
			}
		}
	}

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		this.mID = id;
	}

	public String getVideoID() {
		return mVideoID;
	}

	public void setVideoID(String videoID) {
		this.mVideoID = videoID;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		this.mDuration = duration;
	}

	public String getThumbURL() {
		return mThumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.mThumbURL = thumbURL;
	}

	public int getFolderID() {
		return mFolderID;
	}

	public void setFolderID(int folderID) {
		this.mFolderID = folderID;
	}

	public Constants.VIDEO_TYPE getType() {
		return mType;
	}

	public void setType(Constants.VIDEO_TYPE type) {
		this.mType = type;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int playlistIndex) {
		this.mIndex = playlistIndex;
	}

	/**
	 * ID of the user who uploaded this video.
	 * 
	 * @return userID
	 */
	public String getAuthorID() {
		return mAuthorID;
	}

	/**
	 * ID of the user who uploaded this video.
	 * 
	 * @param mAuthor
	 *            userID
	 */
	public void setAuthorID(String mAuthor) {
		this.mAuthorID = mAuthor;
	}

	/**
	 * Name of the user who uploaded this video.
	 * 
	 * @return userName
	 */
	public String getAuthorName() {
		return mAuthorName;
	}

	/**
	 * Name of the user who uploaded this video.
	 * 
	 * @param mAuthorName
	 *            userName
	 */
	public void setAuthorName(String mAuthorName) {
		this.mAuthorName = mAuthorName;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}

	public int getViewCount() {
		return mViewCount;
	}

	public void setViewCount(int mViewCount) {
		this.mViewCount = mViewCount;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public void setLikeCount(int mLikeCount) {
		this.mLikeCount = mLikeCount;
	}

	public int getDislikeCount() {
		return mDislikeCount;
	}

	public void setDislikeCount(int mDislikeCount) {
		this.mDislikeCount = mDislikeCount;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public void setCommentCount(int mComment) {
		this.mCommentCount = mComment;
	}

	public String getAuthorThumb() {
		return mAuthorThumb;
	}

	public void setAuthorThumb(String mAuthorThumb) {
		this.mAuthorThumb = mAuthorThumb;
	}

	/**
	 * Returns null when the video directory lookup throws or yields null, so callers must check
	 * before opening the file.
	 */
	public String getVideoPath() {
		File d = null;
		try {
			d = Utils.getVideoDir();
		} catch (Exception ex) {

		}
		// Example: a directory of /d and an ID of abc give /d/abc.mp4; the name always ends in
		// .mp4 whatever the source type.
		return d != null ? d.getAbsolutePath() + File.separator + mVideoID
				+ ".mp4" : null;
	}
}
