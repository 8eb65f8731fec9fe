package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.DMGroup;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class DMGroupCallback {
	public void onSuccess(List<DMGroup> list) {
	}

	public void onFailure(MBError error) {
	}
}
