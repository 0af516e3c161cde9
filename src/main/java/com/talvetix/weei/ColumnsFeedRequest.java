/*
 * Requests a news feed using the default tags plus an "author" element, with Volley's response
 * cache switched off so each fetch goes to the network.
 */
package com.talvetix.weei;

import com.android.volley.Response;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.xml.ValueIdentifier;

import java.util.List;

public class ColumnsFeedRequest extends NewsFeedItem.NewsFeedRequest {
   public ColumnsFeedRequest(String url, Response.Listener<List<NewsFeedItem>> listener,
                             Response.ErrorListener errorListener) {
      super(url, new ColumnTags(), listener, errorListener);
      setShouldCache(false);
   }

   public static class ColumnTags extends NewsFeedItem.Tags {
      public ColumnTags() {
         super();
         authorIdentifier = new ValueIdentifier("author");
      }
   }
}
