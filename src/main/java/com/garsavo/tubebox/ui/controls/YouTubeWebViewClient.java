/*
 * Finishes YouTube sign-in in a WebView by reading the authorization code from the title of the
 * page that has finished loading. Once the title contains "Success", it shows a waiting page,
 * takes the code out of the title and asks YouTubeService to trade it for an access token. Success
 * or failure is passed to the constructor's callback, if there is one.
 */
package com.garsavo.tubebox.ui.controls;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.YouTubeService;

/**
 * A Android WebViewClient that reads the YouTube authorization code from the page title.
 * 
 */
public class YouTubeWebViewClient extends WebViewClient {

	private WebView wv_webview;
	private FeedCallback callback;
	
	public YouTubeWebViewClient(WebView wv, FeedCallback cb){
		wv_webview = wv;		
		callback = cb;
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		String title = view.getTitle();
		if (title != null && title.contains("Success")) {

			String htmlString = "<html><body bgcolor=white><br/><div align=center>Waiting for verification...</div></body></html>";
			wv_webview.loadData(htmlString, "text/html", null);

			// The code is the text after the first "=" in the second space-separated word, e.g.
			// "Success code=ab12" gives ["Success","code=ab12"], then ["code","ab12"], so authCode
			// is "ab12".
			String value_arr[] = title.split(" ");
			String code_arr[] = value_arr[1].split("=");
			String authCode = code_arr[1];

			if(authCode != null){
				YouTubeService youtubeSrv = new YouTubeService();
				youtubeSrv.getAccessToken(authCode, new APICallback(){
					@Override
					public void onSuccess() {
						super.onSuccess();	
						
						if(YouTubeWebViewClient.this.callback != null){
							YouTubeWebViewClient.this.callback.onSuccess();
						}
					}

					@Override
					public void onFailure(MBError err) {
						// String.valueOf lets a null message log as "null" instead of throwing.
						Log.d("DEBUG", String.valueOf(err.getMessage()));
						if(YouTubeWebViewClient.this.callback != null){
							YouTubeWebViewClient.this.callback.onFailure(err);
						}
						
					}
					
				});
			}
		}

	}
}
