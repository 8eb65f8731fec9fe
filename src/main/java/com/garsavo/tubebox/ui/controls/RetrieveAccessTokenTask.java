package com.garsavo.tubebox.ui.controls;

import android.net.Uri;
import android.os.AsyncTask;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VimeoService;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Exchanges the OAuth verifier for a Vimeo access token off the UI thread, stores it in Config,
 * then requests user info.
 */
public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, String> {
	final String TAG = getClass().getName();

	private OAuthConsumer consumer;
	private OAuthProvider provider;
	
	private FeedCallback callBack;

	/**
	 * We pass the OAuth consumer and provider.
	 * 
	 * @param consumer
	 *            The OAuth consumer.
	 * @param provider
	 *            The OAuth provider.
	 * @param cb
	 *            Callback passed on to the Vimeo user info request, or told of a failed exchange.
	 */
	public RetrieveAccessTokenTask(OAuthConsumer consumer, OAuthProvider provider, FeedCallback cb) {
		this.consumer = consumer;
		this.provider = provider;
		this.callBack = cb;
	}

	/**
	 * Retrieve the OAuth Access Token
	 */
	@Override
	protected String doInBackground(Uri... params) {
		// Only the first URI is used; the verifier is null if the query parameter is missing.
		final Uri uri = params[0];
		final String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		try {
			provider.retrieveAccessToken(consumer, oauth_verifier);
			final String token = consumer.getToken();
			final String tokenSecret = consumer.getTokenSecret();
			// Token and secret are stored only when both are non-empty. Otherwise, or on any
			// exception, the result is null.
			if(token.length() > 0 && tokenSecret.length() > 0){
				Config config = App.getInstance().getConfig();
				config.setVimeoAccessToken(token);
				config.setVimeoAccessTokenSecret(tokenSecret);
				
				consumer.setTokenWithSecret(token, tokenSecret);

				return token;
			}
		} catch (Exception e) {
		}
		return null;
	}
	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Without a token the user info is not asked for; the callback is told of the failure.
		if (result != null)
			new VimeoService().getVimeoUserInfo(callBack);
		else if (callBack != null)
			callBack.onFailure(new MBError(MBError.MB_FAIL, "No access token"));
	}
}
