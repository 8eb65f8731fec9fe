package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.net.MBError;

public class APICallback {
	public void onSuccess() {
	}

	public void onFailure(MBError error) {
	}
}
