/*
 * Extends the basic feed item with an author and loads blog feeds through a cached XML loader. The
 * loader first looks up which XML tags a given blog uses, fetching a plus-separated list of node
 * names when the navigation item gives an id for it, and falls back to default tag names
 * otherwise. That Tags choice is kept in a field, used to build the XML handler and then used
 * again to read title, date, author and link from each parsed item.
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

public class BlogFeedItem extends FeedItem
{
    private String _author;

    protected BlogFeedItem(String title, String rawDateString, String author, String link)
    {
        super(title, rawDateString, link);
        _author = author;
    }

    public String getAuthor()
    {
        return _author;
    }

    public static class BlogFeedItemLoader extends CachedXmlLoader<List<BlogFeedItem>>
    {
        private final NavigationItem _navigationItem;
        /**
         * Written by createXmlItemHandlerInBackground and read by createFromXmlHandler, so the
         * handler must be created before items are built from it.
         */
        private Tags _tags;

        public BlogFeedItemLoader(Context context, NavigationItem navigationItem)
        {
            super(context, "blog" + navigationItem.getId(), 0L, navigationItem.getValue(),
                new ArrayList<XmlItemHandler>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground()
        {
            // Cleared first so a failed or malformed lookup falls back to the defaults instead of
            // keeping tags from an earlier run.
            _tags = null;
            int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
            // An id of 0 means no custom tag names, and the lookup is skipped.
            if(xmlNodeNamesId != 0)
            {
                String nodeNames = StringLoader.loadString("https://appdata.example/app/getnodes.php?table=blog&nid=" + xmlNodeNamesId);
                if(nodeNames != null)
                {
                    String[] names = NODE_NAMES_SPLIT_PATTERN.split(nodeNames);
                    // Exactly six parts are needed; names[0] is not used. Example:
                    // "x+entry+headline+when+by+url" sets item tag "entry" and the title, date,
                    // author and link tags in that order. Any other count keeps the defaults.
                    if(names.length == 6)
                    {
                        _tags = new Tags(names[1], new ValueIdentifier(names[2]), new ValueIdentifier(names[3]), new ValueIdentifier(names[4]),
                                new ValueIdentifier(names[5]));
                    }
                }
            }

            if(_tags == null)
            {
                _tags = new Tags();
            }

            return _tags.createXmlItemHandler();
        }

        @Override
        protected List<BlogFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
        {
            // Uses the same _tags that built the handler, so each value is read under the
            // identifier it was collected with.
            List<BlogFeedItem> items = new ArrayList<>(xmlItemHandler.size());
            for(int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++)
            {
                items.add(new BlogFeedItem(
                        xmlItemHandler.getValueForIndex(itemIndex, _tags.titleIdentifier),
                        xmlItemHandler.getValueForIndex(itemIndex, _tags.dateIdentifier),
                        xmlItemHandler.getValueForIndex(itemIndex, _tags.authorIdentifier),
                        xmlItemHandler.getValueForIndex(itemIndex, _tags.linkIdentifier)));
            }

            return items;
        }
    }

    /**
     * Adds the author tag, defaulting to "author", to the base tags, and puts it into the handler
     * between date and link.
     */
    public static class Tags extends FeedItem.Tags
    {
        public ValueIdentifier authorIdentifier = new ValueIdentifier("author");

        public Tags()
        {
        }

        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier authorIdentifier,
            ValueIdentifier linkIdentifier)
        {
            super(itemTag, titleIdentifier, dateIdentifier, linkIdentifier);
            this.authorIdentifier = authorIdentifier;
        }

        @Override
        public XmlItemHandler createXmlItemHandler()
        {
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, authorIdentifier, linkIdentifier));
        }
    }
}
