/*
 * Base for the provider services; this findLink does nothing and never calls cb, and VimeoService
 * overrides it.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.callback.LinkCallback;

public class VideoService {

	public void findLink(String videoID, LinkCallback cb) {
		// should be extend
	}

}
