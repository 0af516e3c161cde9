/*
 * Loads video feeds into VideoFeedItem objects. Each holds a title, raw date and link in FeedItem,
 * plus a description and thumbnail link. VideoFeedItemLoader decides the node names before
 * parsing: with a non-zero node-names id it fetches a name list from the "video" table and builds
 * Tags from it. It falls back to the default Tags when the id is zero or the fetch returns nothing
 * or a wrongly sized list. The chosen Tags create the XML handler and are kept so
 * createFromXmlHandler can read the same identifiers back, so handler creation has to run first.
 */
package com.talvetix.datatype;

import android.content.Context;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents a video feed item.
 */
public class VideoFeedItem extends FeedItem {

    protected String _description;
    protected String _thumbnailLink;

    protected VideoFeedItem(String title, String rawDateString, String description, String thumbnailLink, String link) {
        super(title, rawDateString, link);
        this._description = description;
        this._thumbnailLink = thumbnailLink;
    }

    public String getThumbnailLink() {
        return _thumbnailLink;
    }

    /**
     * The defaults read "description" and a "media:thumbnail" identifier, and replace the
     * inherited link with ValueIdentifier("media:content", "url"). Title, date and item tag keep
     * the FeedItem.Tags defaults.
     */
    public static class Tags extends FeedItem.Tags {
        public ValueIdentifier descriptionIdentifier = new ValueIdentifier("description");
        public ValueIdentifier thumbnailIdentifier = new ValueIdentifier("media:thumbnail", "height", "90", "url");
        public Tags() {
            linkIdentifier = new ValueIdentifier("media:content", "url");
        }
        /**
         * The thumbnail identifier is not a parameter, so fetched node names always keep the
         * default thumbnail.
         */
        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier descriptionIdentifier, ValueIdentifier linkIdentifier) {
            super(itemTag, titleIdentifier, dateIdentifier, linkIdentifier);
            this.descriptionIdentifier = descriptionIdentifier;
        }
        @Override
        public XmlItemHandler createXmlItemHandler() {
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, descriptionIdentifier, thumbnailIdentifier, linkIdentifier));
        }
    }

    public static class VideoFeedItemLoader extends CachedXmlLoader<List<VideoFeedItem>> {
        private final NavigationItem _navigationItem;
        private Tags _tags;
        public VideoFeedItemLoader(Context context, NavigationItem navigationItem) {
            super(context, "video" + navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<XmlItemHandler>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground() {
            // Reset first so that a failed or skipped fetch falls back to the defaults instead of
            // reusing the previous load's tags.
            _tags = null;

            int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
            if (xmlNodeNamesId != 0)
            {
                String nodeNameFeedUrl = "https://appdata.example/app/getnodes.php?table=video&nid=" + xmlNodeNamesId;
                String nodeNamesResult = StringLoader.loadString(nodeNameFeedUrl);

                if (nodeNamesResult != null)
                {
                    String[] parts = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesResult);
                    // Needs exactly seven parts: part 1 is the item tag, 2 the title, 3 the date
                    // and 5 the description. The link comes from part 6, qualified by part 4 when
                    // that is non-empty. For example, part 6 "enclosure" and part 4 "url" give
                    // ValueIdentifier("enclosure", "url"), while an empty part 4 gives
                    // ValueIdentifier("enclosure").
                    if (parts.length == 7)
                    {
                        _tags = new Tags(parts[1], new ValueIdentifier(parts[2]), new ValueIdentifier(parts[3]), new ValueIdentifier(parts[5]),
                                parts[4].length() > 0 ? new ValueIdentifier(parts[6], parts[4]) : new ValueIdentifier(parts[6]));
                    }
                }
            }

            if (_tags == null)
            {
                _tags = new Tags();
            }
            return _tags.createXmlItemHandler();
        }

        @Override
        protected List<VideoFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Uses _tags as createXmlItemHandlerInBackground left it, including the default
            // thumbnail identifier even when the other names were fetched.
            List<VideoFeedItem> items = new ArrayList<VideoFeedItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                items.add(new VideoFeedItem(
                        xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.descriptionIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.thumbnailIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier)
                ));
            }
            return items;
        }
    }
}
