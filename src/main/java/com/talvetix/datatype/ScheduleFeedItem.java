/*
 * Loads schedule feeds and returns them either as ScheduleFeedItem lists or as lists typed as
 * BlogFeedItem. Before parsing, each loader settles which XML node names to read. If its
 * navigation item has a non-zero node-names id, it fetches a name list from a remote script and
 * builds Tags from it; otherwise it uses the default Tags. Those Tags create the XML item handler
 * and are kept in a field, so createFromXmlHandler can read title, date, time, topic and link back
 * with the same identifiers. This means createXmlItemHandlerInBackground has to run before
 * createFromXmlHandler.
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

public class ScheduleFeedItem extends BlogFeedItem {

    /**
     * Node names for a schedule item. The no-argument form reads items tagged "show" with "date",
     * "time" and "topic" identifiers, while title and link keep whatever FeedItem.Tags sets.
     */
    public static class Tags extends FeedItem.Tags {
        public ValueIdentifier timeIdentifier = new ValueIdentifier("time");
        public ValueIdentifier topicIdentifier = new ValueIdentifier("topic");
        public Tags() {
            itemTag = "show";
            dateIdentifier = new ValueIdentifier("date");
        }
        /**
         * Used for names fetched from the server. The field initializers for time and topic run
         * first and are then replaced by the given identifiers.
         */
        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier timeIdentifier, ValueIdentifier topicIdentifier, ValueIdentifier linkIdentifier) {
            super(itemTag, titleIdentifier, dateIdentifier, linkIdentifier);
            this.timeIdentifier = timeIdentifier;
            this.topicIdentifier = topicIdentifier;
        }
        @Override
        public XmlItemHandler createXmlItemHandler() {
            // Lists every identifier the loaders later pass to getValueForIndex: title, date,
            // time, topic and link.
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, timeIdentifier, topicIdentifier, linkIdentifier));
        }
    }

    /**
     * The topic is handed to BlogFeedItem as its third constructor argument.
     */
    protected ScheduleFeedItem(String title, String rawDateString, String topic, String link) {
        super(title, rawDateString, topic, link);
    }

    public static class ScheduleFeedItemLoader extends CachedXmlLoader<List<ScheduleFeedItem>> {
        private final NavigationItem _navigationItem;
        private Tags _tags;

        public ScheduleFeedItemLoader(Context context, NavigationItem navigationItem) {
            // The second argument is "schedule" plus the navigation item's id, so id 12 gives
            // "schedule12". The handler list is empty because this loader builds its handler in
            // createXmlItemHandlerInBackground.
            super(context, "schedule" + navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<XmlItemHandler>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground() {
            // Cleared first so that tags from an earlier load never outlive a failed or skipped
            // fetch; the fallback below then applies.
            _tags = null;

            int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
            // An id of 0 skips the request entirely, and the default Tags are used.
            if (xmlNodeNamesId != 0)
            {
                String nodeNameFeedUrl = "https://appdata.example/app/getnodes.php?table=schedule&nid=" + xmlNodeNamesId;
                // A null result leaves _tags null, so the defaults are used.
                String nodeNamesResult = StringLoader.loadString(nodeNameFeedUrl);

                if (nodeNamesResult != null)
                {
                    String[] parts = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesResult);
                    // Exactly seven parts are required, otherwise the defaults apply. Part 0 is
                    // not read, and parts 1 to 4 give item tag, title, date and time. Topic then
                    // comes from part 6 and link from part 5, in that swapped order.
                    if (parts.length == 7)
                    {
                        _tags = new Tags(parts[1], new ValueIdentifier(parts[2]), new ValueIdentifier(parts[3]), new ValueIdentifier(parts[4]),
                                new ValueIdentifier(parts[6]), new ValueIdentifier(parts[5]));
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
        protected List<ScheduleFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            List<ScheduleFeedItem> items = new ArrayList<ScheduleFeedItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                String date = xmlItemHandler.getValueForIndex(i, _tags.timeIdentifier);
                // A non-empty time is appended to the date after a space, so date "Fri" and time
                // "8pm" give "Fri 8pm". A null or empty time leaves the date value as read, which
                // may itself be null.
                if (date != null && date.length() > 0) {
                    date = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier) + " " + date;
                }
                else {
                    date = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier);
                }
                items.add(new ScheduleFeedItem(
                        xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                        date,
                        xmlItemHandler.getValueForIndex(i, _tags.topicIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier)
                ));
            }
            return items;
        }
    }

    /**
     * Loads the same way as ScheduleFeedItemLoader but returns the list typed as BlogFeedItem;
     * every element is still a ScheduleFeedItem.
     */
    public static class ScheduleAsBlogFeedItemLoader extends CachedXmlLoader<List<BlogFeedItem>>
    {
        private final NavigationItem _navigationItem;
        private Tags _tags;

        public ScheduleAsBlogFeedItemLoader(Context context, NavigationItem navigationItem) {
            super(context, "schedule" + navigationItem.getId(), 0, navigationItem.getValue(), new ArrayList<XmlItemHandler>(0));
            _navigationItem = navigationItem;
        }

        @Override
        protected XmlItemHandler createXmlItemHandlerInBackground()
        {
            _tags = null;

            int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
            if (xmlNodeNamesId != 0)
            {
                String nodeNameFeedUrl = "http://appdata.example/app/getnodes.php?table=schedule&nid=" + xmlNodeNamesId;
                String nodeNamesResult = StringLoader.loadString(nodeNameFeedUrl);

                if (nodeNamesResult != null)
                {
                    String[] parts = NODE_NAMES_SPLIT_PATTERN.split(nodeNamesResult);
                    // Same seven-part layout as in ScheduleFeedItemLoader: topic from part 6, link
                    // from part 5.
                    if (parts.length == 7)
                    {
                        _tags = new Tags(parts[1], new ValueIdentifier(parts[2]), new ValueIdentifier(parts[3]), new ValueIdentifier(parts[4]),
                                new ValueIdentifier(parts[6]), new ValueIdentifier(parts[5]));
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
        protected List<BlogFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
        {
            List<BlogFeedItem> items = new ArrayList<BlogFeedItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++)
            {
                String date = xmlItemHandler.getValueForIndex(i, _tags.timeIdentifier);
                if (date != null && date.length() > 0)
                {
                    date = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier) + " " + date;
                }
                else
                {
                    date = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier);
                }
                items.add(new ScheduleFeedItem(
                        xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                        date,
                        xmlItemHandler.getValueForIndex(i, _tags.topicIdentifier),
                        xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier)
                ));
            }
            return items;
        }
    }
}
