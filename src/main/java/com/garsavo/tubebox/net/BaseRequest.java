package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * One HTTP request, sent by App's RequestClient. A GET carries the arguments in its query string,
 * a POST as a form. onResponse gets the body of every status on the main thread;
 * onNetworkError is called when no connection could be made.
 */
public class BaseRequest {
	protected OrderedArgList mArgs;
	protected String mURL;
	protected boolean mCacheEnabled = false;
	// Seconds a cached response stays valid.
	protected int mCacheTime = 0;

	public BaseRequest() {
		this(new OrderedArgList());
	}

	public BaseRequest(OrderedArgList args) {
		mArgs = args != null ? args : new OrderedArgList();
	}

	public void setURL(String url) {
		mURL = url;
	}

	public void setCacheEnabled(boolean enabled) {
		mCacheEnabled = enabled;
	}

	public void setCacheTime(int seconds) {
		mCacheTime = seconds;
	}

	boolean isCached() {
		return mCacheEnabled && mCacheTime > 0;
	}

	public String method() {
		return "GET";
	}

	private List<NameValuePair> pairs() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : mArgs.entrySet())
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		return pairs;
	}

	// The URL with the arguments in its query; a URL without arguments stays as it is.
	String fullURL() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : mArgs.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		if (sb.length() == 0)
			return mURL;
		return mURL + (mURL.contains("?") ? "&" : "?") + sb;
	}

	protected HttpUriRequest generateRequest() {
		if ("POST".equals(method())) {
			HttpPost post = new HttpPost(mURL);
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			return post;
		}
		return new HttpGet(fullURL());
	}

	public void launch() {
		App.getInstance().getClient().makeRequest(this);
	}

	public void onResponse(int statusCode, byte[] body) {
	}

	// Without a subclass's own handling, a failed connection is an empty response.
	public void onNetworkError() {
		onResponse(0, null);
	}
}
