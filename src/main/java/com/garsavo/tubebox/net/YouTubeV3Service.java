package com.garsavo.tubebox.net;

import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.data.JSONDataParser;

public class YouTubeV3Service {
    static final String TAG = "YouTubeV3Service";

    /**
     * Searches videos only, ordered by relevance, with keywords as q and limit as maxResults. The
     * API pages by token, so offset is not part of the query.
     */
    public void search(String keywords, int limit, int offset, final FeedCallback cb) {
        OrderedArgList args = new OrderedArgList();
        // part names the resource sections requested for each result.
        args.put("part", "id,snippet,contentDetails,contentRating,statistics,fileDetails");
        args.put("q", keywords);
        args.put("type", "video");
        args.put("order", "relevance");
        args.put("maxResults", limit);
        YouTubeV3Request req = new YouTubeV3Request(args) {
            @Override
            public void onSuccess(Object responseBody) {
                if (cb != null) {
                    cb.onSuccess(JSONDataParser.parseYouTubeV3Videos(responseBody));
                }
            }
            @Override
            public void onFailure(MBError error) {
                super.onFailure(error);
                if (cb != null) {
                    cb.onFailure(error);
                }
            }
        };
        req.setURL("https://www.googleapis.com/youtube/v3/search");
        req.launch();
    }
}
