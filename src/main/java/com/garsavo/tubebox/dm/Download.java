/*
 * Holds the state of one video download, namely its source video, type, byte counts, speed, status
 * code and timestamps. DownloadManager changes the status as downloads are queued, paused and
 * resumed, and DownloadItemView reads these fields to draw progress and text.
 */
package com.garsavo.tubebox.dm;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Video;

import java.util.Date;

public class Download {
	/**
	 * Status values are plain ints compared with ==. STATUS_WAITING marks a download queued until
	 * DownloadManager frees a slot, while PENDING and DOWNLOADING count as taking a slot.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_ERROR = 4;
	public static final int STATUS_WAITING = 5;

	private int mID;
	private String mVideoID;
	private String mVideoTitle;
	private String mVideoThumb;
	private Constants.VIDEO_TYPE mType;
	/**
	 * mSize and mOffset are formatted as sizes and used as the progress max and value, so
	 * offset/size gives the fraction done.
	 */
	private int mSize = 0;
	private int mSpeed = 0;
	private int mStatus = STATUS_PENDING;
	private int mOffset = 0;
	private Date mCreatedAt;
	private Date mFinishedAt;
	
	/**
	 * Not set by either constructor; stays null until setDirectLink is called.
	 */
	private String mDirectLink;

	/**
	 * Copies the id, title, thumbnail and type from the video and stamps the creation time; mID
	 * stays 0 until setID.
	 */
	public Download(Video video) {
		mVideoID = video.getVideoID();
		mVideoTitle = video.getTitle();
		mVideoThumb = video.getThumbURL();
		mType = video.getType();
		mCreatedAt = new Date();
		mStatus = STATUS_PENDING;
	}

	/**
	 * Used when the fields are filled in later, for example from stored rows; the type defaults to
	 * YOUTUBE.
	 */
	public Download() {
		mType = Constants.VIDEO_TYPE.YOUTUBE;
		mStatus = STATUS_PENDING;
		mCreatedAt = new Date();
	}

	public int getID() {
		return mID;
	}

	public void setID(int mID) {
		this.mID = mID;
	}

	public String getVideoID() {
		return mVideoID;
	}

	public void setVideoID(String mVideoID) {
		this.mVideoID = mVideoID;
	}

	public String getVideoTitle() {
		return mVideoTitle;
	}

	public void setVideoTitle(String mVideoTitle) {
		this.mVideoTitle = mVideoTitle;
	}

	public String getVideoThumb() {
		return mVideoThumb;
	}

	public void setVideoThumb(String mVideoThumb) {
		this.mVideoThumb = mVideoThumb;
	}

	public Constants.VIDEO_TYPE getType() {
		return mType;
	}

	public void setType(Constants.VIDEO_TYPE mType) {
		this.mType = mType;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int mSize) {
		this.mSize = mSize;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int mSpeed) {
		this.mSpeed = mSpeed;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int mOffset) {
		this.mOffset = mOffset;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}

	public Date getFinishedAt() {
		return mFinishedAt;
	}

	public void setFinishedAt(Date mFinishedAt) {
		this.mFinishedAt = mFinishedAt;
	}

	public String getDirectLink() {
		return mDirectLink;
	}

	public void setDirectLink(String link) {
		this.mDirectLink = link;
	}

	/**
	 * isPaused, isFinished and isError each test for exactly one status code.
	 */
	public boolean isPaused() {
		return mStatus == STATUS_PAUSED;
	}

	public boolean isFinished() {
		return mStatus == STATUS_FINISHED;
	}

	public boolean isError() {
		return mStatus == STATUS_ERROR;
	}
}
