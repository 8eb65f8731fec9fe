/*
 * Builds plain GET requests that fetch a web page as text, sent with a desktop browser User-Agent
 * and a Referer that matches the chosen video provider. Callers subclass it anonymously and
 * override onSuccess and onFailure, and onResponse routes the raw body to one of them.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.Constants;

import org.apache.http.client.methods.HttpUriRequest;

public class LinkRequest extends BaseRequest {
	
	/**
	 * The no-argument and OrderedArgList constructors leave this at YOUTUBE, and providers outside
	 * the switch get no Referer.
	 */
	protected Constants.VIDEO_TYPE mProvider = Constants.VIDEO_TYPE.YOUTUBE;

	public LinkRequest() {
		super();
	}
	
	public LinkRequest(Constants.VIDEO_TYPE provider) {
		super();
		mProvider = provider;
	}
	
	public LinkRequest(OrderedArgList args) {
		super(args);
	}

	@Override
	protected HttpUriRequest generateRequest() {
		HttpUriRequest req = super.generateRequest();
		req.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:17.0) Gecko/20100101 Firefox/17.0");
		switch (mProvider) {
		case YOUTUBE:
			req.addHeader("Referer", "http://www.youtube.com/");
			break;
		case VIMEO:
			req.addHeader("Referer", "http://vimeo.com/");
			break;
		case DAILYMOTION:
			req.addHeader("Referer", "http://www.dailymotion.com/");
			break;
		default:
			break;
		}
		req.addHeader("Cookie", "");
		return req;
	}
	
	@Override
	public String method() {
		return "GET";
	}
	
	public void onSuccess(String html) {
		// require extends
	}

	public void onFailure(MBError error) {
		// require extends
	}

	@Override
	public void onResponse(int code, byte[] bytes) {
		// Any non-empty body goes to onSuccess whatever the status code; only a null or empty body
		// becomes an MB_SERVER_ERROR failure.
		if (bytes != null && bytes.length > 0)
			onSuccess(new String(bytes));
		else
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
	}
}
