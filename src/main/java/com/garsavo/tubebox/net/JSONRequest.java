package com.garsavo.tubebox.net;

import com.garsavo.tubebox.util.Utils;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Request that parses the body as JSON and passes the parsed object to onSuccess.
 */
public class JSONRequest extends BaseRequest {
	
	public JSONRequest() {
		super();
	}
	
	public JSONRequest(OrderedArgList args) {
		super(args);
	}
	
	@Override
	protected HttpUriRequest generateRequest() {
		HttpUriRequest req = super.generateRequest();
		// add custom headers
		req.addHeader("Accept", "application/json");
		
		return req;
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
		// Code 1001 marks lost connectivity, apart from server failures (1003) and bad JSON (1).
		onFailure(new MBError(MBError.MB_NETWORK_ERROR, "No Internet connection"));
	}

	@Override
	public void onResponse(int statusCode, byte[] bodyStream) {
		// An error status and a body that does not parse are reported as code 1; an empty body as
		// code 1003.
		if (statusCode >= 400)
			onFailure(new MBError(MBError.MB_FAIL, "Server answered " + statusCode));
		else if (bodyStream != null && bodyStream.length > 0) {
			Object responseBody = Utils.getObjFromJson(bodyStream);
			if (responseBody != null)
				onSuccess(responseBody);
			else
				onFailure(new MBError(MBError.MB_FAIL, "Invalid JSON data."));
		}
		else
			onFailure(new MBError(MBError.MB_SERVER_ERROR, "Cannot connect to server. Please try again later."));
	}
	
	private final static String CONTENT_TYPE = "application/json";
}
