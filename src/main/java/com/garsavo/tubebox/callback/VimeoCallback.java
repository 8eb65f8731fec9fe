package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.VMAlbum;
import com.garsavo.tubebox.data.VMChannel;
import com.garsavo.tubebox.data.VMFollowing;
import com.garsavo.tubebox.data.VMGroup;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

/**
 * Each Vimeo account list reports through one of the success methods.
 */
public class VimeoCallback {
	public void onChannelSuccess(List<VMChannel> list) {
	}

	public void onGroupSuccess(List<VMGroup> list) {
	}

	public void onFollowingSuccess(List<VMFollowing> list) {
	}

	public void onAlbumSuccess(List<VMAlbum> list) {
	}

	public void onFailure(MBError error) {
	}
}
