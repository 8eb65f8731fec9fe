/*
 * Request whose reply body is handed over as a String with no JSON parsing; DailymotionRequest
 * uses it for the token refresh, with method overridden to POST.
 */
package com.garsavo.tubebox.net;

import org.apache.http.client.methods.HttpUriRequest;

public class HtmlRequest extends BaseRequest {
	public HtmlRequest() {
		super();
	}
	
	public HtmlRequest(OrderedArgList args) {
		super(args);
	}
	
	@Override
	protected HttpUriRequest generateRequest() {
		return super.generateRequest();
	}
	
	@Override
	public String method() {
		return "GET";
	}
	
    public void onSuccess(String html) {
    	// override for custom success processing
    }
    
    public void onFailure(MBError error) {
    	// override for custom failure processing
    }

	@Override
	public void onResponse(int statusCode, byte[] bodyStream) {
		// The status code is not checked, so any non-empty body, an error page included, goes to
		// onSuccess, decoded with the platform default charset.
		if (bodyStream != null && bodyStream.length > 0)
			onSuccess(new String(bodyStream));
		else
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
	}
}
