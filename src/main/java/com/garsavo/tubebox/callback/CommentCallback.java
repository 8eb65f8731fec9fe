package com.garsavo.tubebox.callback;

import com.garsavo.tubebox.data.Comment;
import com.garsavo.tubebox.net.MBError;

import java.util.List;

public class CommentCallback {
	public void onSuccess(List<Comment> list) {
	}

	public void onFailure(MBError error) {
	}
}
