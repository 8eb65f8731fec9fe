/*
 * Sends YouTube API GET requests with the developer key header and, when a token is stored, an
 * OAuth bearer token, and parses XML responses into a DOM Document. Before sending, launch checks
 * the token's expiry. If the token is past expiry or within five minutes of it, launch first
 * refreshes it with a POST to the Google token endpoint. The send itself happens in _launch
 * through the app client. onResponse sends status errors, unparseable XML and empty bodies to
 * onFailure and a parsed Document to onSuccess.
 */
package com.garsavo.tubebox.net;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.data.XMLDataParser;
import com.garsavo.tubebox.util.Utils;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class YouTubeRequest extends BaseRequest {

	public YouTubeRequest() {
		super();
	}
	
	public YouTubeRequest(OrderedArgList args) {
		super(args);
	}

	@Override
	protected HttpUriRequest generateRequest() {
		HttpUriRequest req = super.generateRequest();
		String devKey = "YOUR_YOUTUBE_DEVELOPER_KEY";
		req.addHeader("X-GData-Key", "key=" + devKey);
		// The token is read from config each time a request is built, not kept in the request.
		String token = App.getInstance().getConfig()
				.getYouTubeAccessToken();
		if (token != null && token.length() > 0) {
			// setHeader replaces any Authorization header the base request already set instead of
			// adding a second one.
			req.setHeader("Authorization",
					String.format("Bearer %s", token));
		}

		return req;
	}
	
	private void _launch() {
		App.getInstance().getClient().makeRequest(this);
	}

	@Override
	public void launch() {
		String token = App.getInstance().getConfig()
				.getYouTubeAccessToken();
		if (token != null && token.length() > 0) {
			long expiredTS = App.getInstance().getConfig()
					.getYouTubeExpiredTime();
			long nowTS = System.currentTimeMillis() / 1000;
			// Both times are seconds since the epoch. With an expiry of 10000, a clock of 9600
			// passes 9600 < 9700 and uses the token, while 9750 fails and triggers a refresh.
			if (nowTS < expiredTS - 5 * 60) { // Use token, no need to refresh
				_launch();
			} else { // Refresh token
				OrderedArgList args = new OrderedArgList();
				args.put("client_id",
						"YOUR_GOOGLE_CLIENT_ID");
				args.put("client_secret", "YOUR_GOOGLE_CLIENT_SECRET");
				args.put("refresh_token", App.getInstance().getConfig()
						.getYouTubeRefreshToken());
				args.put("grant_type", "refresh_token");
				// The refresh is an anonymous HtmlRequest whose method() returns POST; both of its
				// callbacks end by calling _launch on this request.
				HtmlRequest req = new HtmlRequest(args) {

					@Override
					public String method() {
						return "POST";
					}

					@Override
					public void onSuccess(String html) {
						try {
							Object jsonObj = Utils.getObjFromJson(html);
							if (jsonObj != null && jsonObj instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) jsonObj;
								String accessToken = Utils.getStringFromJson(
										jsonObject, "access_token");
								int expiredIn = Utils.getIntFromJson(
										jsonObject, "expires_in");
								long nowTS = System.currentTimeMillis() / 1000;
								if (accessToken != null) {
									App.getInstance().getConfig()
											.setYouTubeAccessToken(accessToken.trim());
									// Expiry is stored as an absolute time: expires_in 3600
									// received at 9000 stores 12600.
									App.getInstance().getConfig()
											.setYouTubeExpiredTime(expiredIn + nowTS);
									
								}
							}
						} catch (Exception ex) {
						}
						// Reached after a stored token, after a response without access_token and
						// after a parse exception alike, so the original request is always sent,
						// with whatever token config then holds.
						YouTubeRequest.this._launch();
					}

					@Override
					public void onFailure(MBError error) {
						// A failed refresh still sends the request, carrying the old token.
						YouTubeRequest.this._launch();
					}
				};
				req.setURL("https://accounts.google.com/o/oauth2/token");
				req.setCacheEnabled(false);
				req.launch();
			}
		} else { // No token, no need to refresh
			_launch();
		}
	}

	@Override
	public String method() {
		return "GET";
	}
	
	public void onSuccess(Document doc) {
		// require extends
	}
	
	public void onFailure(MBError error) {
		// require extends
	}
	
	@Override
	public void onResponse(int code, byte[] bytes) {
		// An error status carries an error document, not the data asked for.
		if (code >= 400)
			onFailure(new MBError(MBError.MB_FAIL, "Server answered " + code));
		else if (bytes != null && bytes.length > 0) {
			String xmlText = new String(bytes);
			Document doc = XMLDataParser.getDomElement(xmlText);
			if (doc != null)
				onSuccess(doc);
			else
				onFailure(new MBError(MBError.MB_FAIL, "Invalid data"));
		} else {
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
		}			
	}
}
