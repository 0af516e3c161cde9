/*
 * A feed request that parses items with OpinionsTags, which add an "author" value identifier to
 * the NewsFeedItem tags, and turns off response caching so each refresh fetches the feed again.
 */
package com.talvetix.weei;

import com.android.volley.Response;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.xml.ValueIdentifier;

import java.util.List;

/**
 * Opinions have an author, so we need a special Tag.
 */
public class OpinionsFeedRequest extends NewsFeedItem.NewsFeedRequest {
    public OpinionsFeedRequest(String feedUrl, Response.Listener<List<NewsFeedItem>> listener,
                               Response.ErrorListener errorListener) {
        super(feedUrl, new OpinionsTags(), listener, errorListener);
        setShouldCache(false);
    }

    public static class OpinionsTags extends NewsFeedItem.Tags {
        public OpinionsTags() {
            authorIdentifier = new ValueIdentifier("author");
        }
    }
}
