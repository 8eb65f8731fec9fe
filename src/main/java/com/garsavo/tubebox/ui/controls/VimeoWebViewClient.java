/*
 * Watches a Vimeo sign-in WebView for the redirect to the callback URL, then swaps in a waiting
 * page and runs RetrieveAccessTokenTask on the redirect Uri. The task's outcome comes back through
 * an inner FeedCallback, which passes success or failure on to the callback given to the
 * constructor, if there is one.
 */
package com.garsavo.tubebox.ui.controls;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavo.tubebox.App;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.net.MBError;

public class VimeoWebViewClient extends WebViewClient {
	private WebView wv_webview;
	private FeedCallback callback;

	public VimeoWebViewClient(WebView wv, FeedCallback cb) {
		wv_webview = wv;
		callback = cb;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		String wv_url = view.getUrl();
		// Only a page whose current URL starts with the callback prefix starts the exchange. The
		// waiting page loaded below has a different URL, so its own finish does not run the task
		// again.
		if(wv_url != null && wv_url.startsWith("http://callback.example")){
			// It parses the url argument, not wv_url, and the task reads oauth_verifier from its
			// query.
			final Uri uri = Uri.parse(url);
			if (uri != null) {

				String htmlString = "<html><body bgcolor=white><br/><div align=center>Waiting for verification...</div></body></html>";
				wv_webview.loadData(htmlString, "text/html", null);
				// Instantiate a new RetrieveAccessTokenTask.
				final RetrieveAccessTokenTask task = new RetrieveAccessTokenTask(App.getInstance().getConsumer(), App.getInstance().getProvider(), new FeedCallback() {

					@Override
					public void onSuccess() {
						super.onSuccess();

						if(VimeoWebViewClient.this.callback != null){
							VimeoWebViewClient.this.callback.onSuccess();
						}
					}

					@Override
					public void onFailure(MBError error) {
						if(VimeoWebViewClient.this.callback != null){
							VimeoWebViewClient.this.callback.onFailure(error);
						}
					}
				});

				// The thread pool is used on newer APIs, and the plain serial execute() on older
				// ones.
				if(App.isNewAPI()){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
				}else{
					task.execute(uri);
				}
			}
		}
	}

}
