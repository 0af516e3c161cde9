/*
 * Models YouTube videos read from a cached XML feed and derives each video's id from its link.
 * YouTubeFeedItemLoader first builds an XML handler in the background, taking tag names from a
 * node-name string fetched from a server or falling back to default Tags, and stores them in
 * _tags. createFromXmlHandler then reads every item through that same _tags, so handler creation
 * has to run first. Each item extracts its id from the link and fills in a thumbnail address when
 * the feed gave none.
 */
package com.talvetix.datatype;

import android.content.Context;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class YouTubeFeedItem extends VideoFeedItem {

    private static final String TAG = YouTubeFeedItem.class.getSimpleName();
    private String _youTubeId;

    protected YouTubeFeedItem(String title, String rawDateString, String description,
                              String thumbnailLink, String link) {
        super(title, rawDateString, description, thumbnailLink, link);
        _youTubeId = extractYouTubeIdFromLink(link);

        // set thumbnail if not set already
        if (_youTubeId != null && (_thumbnailLink == null || _thumbnailLink.length() == 0)) {
            _thumbnailLink = String.format("http://i.ytimg.com/vi/%s/default.jpg", _youTubeId);
        }
    }

    // loads YouTube Id from link by looking for query parameter "v=", then path segment "/v/"
    private static String extractYouTubeIdFromLink(String link) {
        String youTubeId = null;
        try {
            URL url = new URL(link);
            String query = url.getQuery();
            if (query != null) {
                // Only the first "v" pair counts, so "a=1&v=abc&v=def" yields "abc". The value is
                // taken as is, without URL decoding; an empty value leaves the path to decide.
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=");
                    if ("v".equals(keyValue[0])) {
                        youTubeId = keyValue.length > 1 ? keyValue[1] : null;
                        break;
                    }
                }
            }
            if (youTubeId == null) {
                // Reached when the query gave no id: a path "/v/abc123" splits into "" and
                // "abc123", giving "abc123", while a path without "/v/" splits into one part and
                // leaves the id null.
                String[] paths = url.getPath().split("/v/");
                if (paths.length == 2) {
                    youTubeId = paths[1];
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException trying to extract YouTube ID: " + link, e);
        }

        return youTubeId;
    }

    public static class Tags extends VideoFeedItem.Tags {

        public Tags() {
        }

        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier,
                    ValueIdentifier descriptionIdentifier, ValueIdentifier linkIdentifier) {
            super(itemTag, titleIdentifier, dateIdentifier, descriptionIdentifier, linkIdentifier);
        }
    }

    public static class YouTubeFeedItemLoader extends CachedXmlLoader<List<YouTubeFeedItem>> {

        private final NavigationItem _navigationItem;
        private Tags _tags;

        public YouTubeFeedItemLoader(Context context, NavigationItem navigationItem) {
            // The cache key is "youtube" plus the navigation item id, so each navigation item is
            // cached separately.
            super(context, "youtube" + navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<XmlItemHandler>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground() {
            // Cleared first so tags from an earlier run are never reused when the fetch below
            // fails.
            _tags = null;

            int nodeId = _navigationItem.getXmlNodeNamesId();
            if (nodeId != 0) {
                // load nodes string from server
                String nodeNamesString = StringLoader
                    .loadString("http://feeds.example/app/getnodes.php?table=video&nid=" + nodeId);
                if (nodeNamesString != null) {
                    // get individual nodes from nodes string
                    String[] nodes = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesString);
                    // A string that splits into anything other than exactly seven parts is
                    // ignored. Index 0 is not read; 1 is the item tag, 2 the title, 3 the date, 4
                    // the link node, 5 the description and 6 the link attribute.
                    if (nodes.length == 7) {
                        String linkNode = nodes[4], linkAttr = null;
                        // The attribute in nodes[6] is consulted only when the link node is not
                        // "link", and passed on only if non-empty; otherwise the identifier is
                        // built from the node name alone.
                        if (!"link".equals(linkNode)) {
                            linkAttr = nodes[6];
                        }
                        _tags = new Tags(nodes[1], new ValueIdentifier(nodes[2]),
                            new ValueIdentifier(nodes[3]), new ValueIdentifier(nodes[5]),
                            (linkAttr != null && linkAttr.length() > 0) ? new ValueIdentifier(linkNode, linkAttr) : new ValueIdentifier(linkNode));
                    }
                }
            }

            if (_tags == null) {
                _tags = new Tags();
            }

            return _tags.createXmlItemHandler();
        }

        @Override
        protected List<YouTubeFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Relies on _tags set by createXmlItemHandlerInBackground. The thumbnail identifier is
            // never taken from the node string, so it comes from the Tags defaults.
            List<YouTubeFeedItem> itemList = new ArrayList<YouTubeFeedItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                itemList.add(new YouTubeFeedItem(
                    xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                    xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier),
                    xmlItemHandler.getValueForIndex(i, _tags.descriptionIdentifier),
                    xmlItemHandler.getValueForIndex(i, _tags.thumbnailIdentifier),
                    xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier)));
            }
            return itemList;
        }
    }

}
