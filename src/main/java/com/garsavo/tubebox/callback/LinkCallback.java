package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.net.MBError;

public class LinkCallback {
	public void onSuccess(String link) {
	}

	public void onFailure(MBError error) {
	}
}
