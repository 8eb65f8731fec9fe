/*
 * Sends Dailymotion API calls that carry the stored OAuth access token and turns their JSON
 * replies into success or failure callbacks. Both constructors copy the token from Config into the
 * arguments. Before sending, launch checks the token's expiry. When the token is close to
 * expiring, it posts a refresh-token grant, saves the new tokens and expiry to Config, replaces
 * this request's token argument, and only then hands the request to the shared client. Subclasses
 * override onSuccess and onFailure, and POST calls override method.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.util.Utils;

import org.json.JSONObject;

public class DailymotionRequest extends BaseRequest {
	public DailymotionRequest() {
		super();
		
		// A missing or empty token leaves access_token out, so the call goes unauthenticated.
		String token = App.getInstance().getConfig().getDMAccessToken();
		if (token != null && token.length() > 0)
			mArgs.put("access_token", token);
	}

	public DailymotionRequest(OrderedArgList args) {
		super(args);
		
		String token = App.getInstance().getConfig().getDMAccessToken();
		if (token != null && token.length() > 0)
			mArgs.put("access_token", token);
	}
	
	/**
	 * Sends without any expiry check; the refresh callbacks call this rather than launch, so a
	 * refresh that goes badly cannot start another refresh.
	 */
	private void _launch() {
		App.getInstance().getClient().makeRequest(this);
	}

	@Override
	public void launch() {
		String token = App.getInstance().getConfig().getDMAccessToken();
		if (token == null || token.length() == 0)
			_launch();
		else {
			long expiredAt = App.getInstance().getConfig().getDMExpireAt();
			// Seconds since the epoch, the same unit the expiry is stored in. Example: with an
			// expiry of 10000, now 9699 sends at once (9699 < 9700), while now 9700 or later
			// refreshes first.
			long now = (System.currentTimeMillis() / 1000);
			
			// refresh the access token when it expires within five minutes
			if (now < expiredAt - 5 * 60)
				_launch();
			else {
				OrderedArgList args = new OrderedArgList();
				args.put("grant_type", "refresh_token");
				args.put("client_id", "YOUR_DAILYMOTION_CLIENT_ID");
				args.put("client_secret", "YOUR_DAILYMOTION_CLIENT_SECRET");
				args.put("refresh_token", App.getInstance().getConfig().getDMRefreshToken());
				
				HtmlRequest req = new HtmlRequest(args){
					@Override
					public String method() {
						return "POST";
					}
					
					@Override
					public void onSuccess(String html) {
						try {
							// Any exception while parsing or storing is swallowed; the original
							// request is still sent once afterwards, with whatever token it then
							// holds.
							Object responseBody = Utils.getObjFromJson(html);
							
							if ( responseBody != null && responseBody instanceof JSONObject) {
								JSONObject auth = (JSONObject)responseBody;
								Config config = App.getInstance().getConfig();
								config.setDMAccessToken(Utils.getStringFromJson(auth, "access_token"));
								config.setDMRefreshToken(Utils.getStringFromJson(auth, "refresh_token"));
								// The constructor already put the old token in the arguments, so
								// it must be overwritten here or the retry would carry the expired
								// value.
								DailymotionRequest.this.mArgs.put("access_token", config.getDMAccessToken());
								
								// expires_in is a lifetime, so the absolute expiry is now plus it;
								// e.g. now 1000 and expires_in 3600 store 4600.
								int n = Utils.getIntFromJson(auth, "expires_in");
								long expireAt = (System.currentTimeMillis() / 1000) + n;
								config.setDMExpireAt(expireAt);
							}
						}
						catch (Exception e) {}

						// try to relaunch request after refreshing access token
						DailymotionRequest.this._launch();
					}
					
					@Override
					public void onFailure(MBError error) {
						// A failed refresh still sends the request, carrying the old token.
						DailymotionRequest.this._launch();
					}
				};
				req.setURL("https://api.dailymotion.com/oauth/token");
				req.setCacheEnabled(false);
				req.launch();
			}
		}
	}
	
	@Override
	public String method() {
		return "GET";
	}
	
    public void onSuccess(Object responseBody) {
    	// override for custom success processing
    }
    
    public void onFailure(MBError error) {
    	// override for custom failure processing
    }
	
	public void onNetworkError() {
		// Routes a missing connection through onFailure so subclasses handle it on the same path
		// as server errors.
		onFailure(new MBError(MBError.MB_NETWORK_ERROR, "No Internet connection"));
	}

	@Override
	public void onResponse(int statusCode, byte[] bodyStream) {
		// An error status, an empty body (reported as a connection failure, 1003) or a body that
		// does not parse fails.
		if (statusCode >= 400)
			onFailure(new MBError(MBError.MB_FAIL, "Server answered " + statusCode));
		else if (bodyStream != null && bodyStream.length > 0) {
			// Only a status below 400 with a non-empty body reaches here; a null parse result is
			// what marks the body as invalid JSON.
			Object responseBody = Utils.getObjFromJson(bodyStream);
			if (responseBody != null)
				onSuccess(responseBody);
			else
				onFailure(new MBError(MBError.MB_FAIL, "Invalid JSON data."));
		}
		else
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
	}
}
