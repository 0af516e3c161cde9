/*
 * Fetches an XML feed over GET with Volley caching switched off and turns each parsed item into a
 * NewsFeedItem. BlogTags adds an "author" identifier to the default tags and builds a handler that
 * reads title, date, author, description and link as UTF-8. The same tags object both builds the
 * handler and supplies the identifiers used to read values back, so parsing and lookup stay in
 * step.
 */
package com.talvetix.weei;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlogFeedRequest extends XmlBasedDataRequest<List<NewsFeedItem>> {
   /**
    * The tags that built this request's handler, kept so createFromXmlHandler looks up exactly the
    * identifiers the handler collected.
    */
   private final BlogTags _tags;

   public BlogFeedRequest(String url, Response.Listener<List<NewsFeedItem>> listener,
                          Response.ErrorListener errorListener) {
      this(url, new BlogTags(), listener, errorListener);
   }

   /**
    * Subclasses can pass other tags; the handler must come from the same tags that are stored
    * below.
    */
   protected BlogFeedRequest(String url, BlogTags tags, Response.Listener<List<NewsFeedItem>> listener,
                             Response.ErrorListener errorListener) {
      super(Request.Method.GET, url, null, tags.createXmlItemHandler(),
            listener, errorListener);
      _tags = tags;
      setShouldCache(false);
   }

   @Override
   protected List<NewsFeedItem> createFromXmlHandler(XmlItemHandler handler) {
      // One NewsFeedItem per parsed item, in handler order, with the final constructor argument
      // always null.
      ArrayList<NewsFeedItem> items = new ArrayList<>(handler.size());
      for (int i = 0; i < handler.size(); i++) {
         items.add(new NewsFeedItem(
               handler.getValueForIndex(i, _tags.titleIdentifier),
               handler.getValueForIndex(i, _tags.dateIdentifier),
               handler.getValueForIndex(i, _tags.authorIdentifier),
               handler.getValueForIndex(i, _tags.descriptionIdentifier),
               handler.getValueForIndex(i, _tags.linkIdentifier),
               null));
      }
      return items;
   }

   public static class BlogTags extends NewsFeedItem.Tags {
      public BlogTags() {
         super();
         authorIdentifier = new ValueIdentifier("author");
      }

      @Override
      public XmlItemHandler createXmlItemHandler() {
         return new GenericXmlItemHandler(itemTag, Arrays.asList(
               titleIdentifier, dateIdentifier, authorIdentifier, descriptionIdentifier, linkIdentifier
         ), "UTF-8");
      }
   }
}
