package com.garsavo.tubebox.data;

/**
 * A YouTube subscription. XMLDataParser writes the fields directly.
 */
public class Subcription {
	String mId;
	String mTitle;
	String mUserName;
	String mLink;

	public String getmId() {
		return mId;
	}

	public String getmUserName() {
		return mUserName;
	}

	public String getmLink() {
		return mLink;
	}
}
