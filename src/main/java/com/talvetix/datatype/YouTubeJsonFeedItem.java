/*
 * Turns a JSON video search response into YouTubeJsonFeedItem objects, each given a watch link
 * built from its video id. YouTubeJsonRequest fetches the feed with GET and, for each element of
 * "items", reads the title, publish date, description and default thumbnail from "snippet" and the
 * id from "id.videoId".
 */
package com.talvetix.datatype;

import com.android.volley.Response;
import com.quavaren.volley.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeJsonFeedItem extends VideoFeedItem {

    private String _youTubeId;

    protected YouTubeJsonFeedItem(String title, String rawDateString, String description,
                                  String thumbnailLink, String youTubeId) {
        super(title, rawDateString, description, thumbnailLink,
                "https://www.youtube.com/watch?v=" + youTubeId);
        _youTubeId = youTubeId;
    }

    public static class YouTubeJsonRequest extends JsonObjectRequest<List<YouTubeJsonFeedItem>> {
        public YouTubeJsonRequest(String feed, Response.Listener<List<YouTubeJsonFeedItem>> listener,
                                  Response.ErrorListener errorListener) {
            super(Method.GET, feed, null, listener, errorListener);
        }

        @Override
        protected List<YouTubeJsonFeedItem> createFromJsonObject(JSONObject jsonObject)
                throws JSONException {
            // Any missing key throws JSONException, which abandons the whole list rather than
            // skipping one item.
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            int length = jsonArray.length();
            List<YouTubeJsonFeedItem> itemList = new ArrayList<YouTubeJsonFeedItem>(length);
            for (int i = 0; i < length; i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                JSONObject snippetObject = itemObject.getJSONObject("snippet");
                // A trailing "Z" on the publish date is rewritten as the numeric offset "+0000";
                // strings with any other ending pass unchanged.
                itemList.add(new YouTubeJsonFeedItem(
                    snippetObject.getString("title"),
                    snippetObject.getString("publishedAt").replaceAll("Z$", "+0000"),
                    snippetObject.getString("description"),
                    snippetObject.getJSONObject("thumbnails").getJSONObject("default")
                        .getString("url"),
                    itemObject.getJSONObject("id").getString("videoId")));
            }
            return itemList;
        }
    }

}
