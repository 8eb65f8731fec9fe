package com.garsavo.tubebox.data;

import java.util.Date;

/**
 * A folder on the shelf. A folder with a non-empty passcode is locked.
 */
public class Folder {
	private int mID = -1;
	private String mTitle = "";
	private boolean mSecure = false;
	private String mPasscode = "";
	private int mIndex = 0;
	private int mCount = 0;
	// DB.addFolder stores this date, so a new folder has one from the start.
	private Date mCreatedAt = new Date();

	public int getID() {
		return mID;
	}

	public void setID(int id) {
		mID = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean isSecure() {
		return mSecure;
	}

	public void setSecure(boolean secure) {
		mSecure = secure;
	}

	public String getPasscode() {
		return mPasscode;
	}

	public void setPasscode(String passcode) {
		mPasscode = passcode;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(Date createdAt) {
		mCreatedAt = createdAt;
	}
}
