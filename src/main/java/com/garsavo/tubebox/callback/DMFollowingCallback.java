package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.DMUser;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class DMFollowingCallback {
	public void onSuccess(List<DMUser> list) {
	}

	public void onFailure(MBError error) {
	}
}
