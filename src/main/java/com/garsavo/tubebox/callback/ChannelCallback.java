package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Channel;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class ChannelCallback {
	public void onSuccess(List<Channel> list) {
	}

	public void onFailure(MBError error) {
	}
}
