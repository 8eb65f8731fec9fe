package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class FeedCallback {
	// Called without a list where the call only signs in or stores account data.
	public void onSuccess() {
	}

	public void onSuccess(List<Video> videos) {
	}

	public void onFailure(MBError error) {
	}
}
