/*
 * A JSON request type for the v3 API that keeps JSONRequest's constructors and request generation
 * unchanged.
 */
package com.garsavo.tubebox.net;

import org.apache.http.client.methods.HttpUriRequest;

public class YouTubeV3Request extends JSONRequest {
    public YouTubeV3Request() {
        super();
    }

    public YouTubeV3Request(OrderedArgList args) {
        super(args);
    }

    @Override
    protected HttpUriRequest generateRequest() {
        return super.generateRequest();
    }

}
