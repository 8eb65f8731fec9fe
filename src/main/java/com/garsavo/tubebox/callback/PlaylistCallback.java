package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Playlist;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class PlaylistCallback {
	public void onSuccess(List<Playlist> list) {
	}

	public void onFailure(MBError error) {
	}
}
