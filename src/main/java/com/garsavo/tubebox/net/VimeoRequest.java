/*
 * Builds Vimeo API GET requests signed with OAuth through signpost and turns JSON responses into
 * callbacks. generateRequest builds the base request and then signs it. onResponse checks the
 * status, parses the body with Utils.getObjFromJson and calls onSuccess or onFailure, which
 * anonymous subclasses override.
 */
package com.garsavo.tubebox.net;

import android.util.Log;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.util.Utils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpUriRequest;

public class VimeoRequest extends BaseRequest {

	public VimeoRequest() {
		super();
	}
	
	public VimeoRequest(OrderedArgList args) {
		super(args);
	}

	public void sign(HttpUriRequest req) {
		try {
			String client_id = "YOUR_VIMEO_CONSUMER_KEY";
			String client_secret = "YOUR_VIMEO_CONSUMER_SECRET";
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(client_id,
					client_secret);
			String access_token = App.getInstance().getConfig()
					.getVimeoAccessToken();
			// Without a stored access token the request is signed with the consumer key and secret
			// alone; the token secret is read only when a token exists.
			if (access_token != null && access_token.length() > 0) {
				String secret_token = App.getInstance().getConfig()
						.getVimeoAccessTokenSecret();
				consumer.setTokenWithSecret(access_token, secret_token);
			}

			// Any exception while signing is only logged, so generateRequest still returns the
			// request.
			consumer.sign(req);
		} catch (Exception e) {
			Log.e("", e.toString());
		}

	}
	
	@Override
	protected HttpUriRequest generateRequest() {
		HttpUriRequest req = null;
		try {
			req = super.generateRequest();
			sign(req);
		} catch (Exception e) {
			// An exception from building the base request makes this return null instead of
			// propagating.
			req = null;
		}
		
		return req;
	}

	@Override
	public String method() {
		return "GET";
	}
	
	public void onSuccess(Object jsonObj) {
		// require extends
	}
	
	public void onFailure(MBError error) {
		// require extends
	}
	
	/**
	 * Routes lost connectivity into onFailure as MB_NETWORK_ERROR, so a subclass that overrides
	 * only onFailure still hears about it.
	 */
	public void onNetworkError() {
		// optional extends
		onFailure(new MBError(MBError.MB_NETWORK_ERROR, "No Internet connection"));
	}
	
	@Override
	public void onResponse(int code, byte[] bytes) {
		// An error status carries an error document, not the data asked for.
		if (code >= 400)
			onFailure(new MBError(MBError.MB_FAIL, "Server answered " + code));
		else if (bytes != null && bytes.length > 0) {
			Object jsonObj = Utils.getObjFromJson(bytes);
			if (jsonObj != null)
				onSuccess(jsonObj);
			else
				onFailure(new MBError(MBError.MB_FAIL, "Invalid JSON data."));
		} else {
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
		}			
	}
}
