package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.DMUser;
import com.garsavo.tubebox.net.MBError;

public class UserCallback {
	public void onSuccess(DMUser user) {
	}

	public void onFailure(MBError error) {
	}
}
