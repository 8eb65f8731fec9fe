package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Subcription;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class SubscriptionCallback {
	public void onSuccess(List<Subcription> list) {
	}

	public void onFailure(MBError error) {
	}
}
