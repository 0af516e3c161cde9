/*
 * Reads an XML video feed with an HTTP GET into WeeiVideoFeedItem objects carrying title, date,
 * link and thumbnail. Tags builds the XML handler from its four value identifiers, and
 * VideoFeedRequest passes that handler to its base request, then reads each parsed item back
 * through the same Tags. Dates are tidied on the way by dropping day suffixes and appending an
 * offset when none is present.
 */
package com.talvetix.datatype;

import android.text.TextUtils;

import com.android.volley.Response;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class WeeiVideoFeedItem extends FeedItem {

    /**
     * Matches an offset at the very end after whitespace, with or without a colon, as in " +0200"
     * or " -05:00".
     */
    protected static final Pattern TIMEZONE_PATTERN = Pattern.compile("\\s[+-]\\d{2}:?\\d{2}$");
    protected final String _thumbnail;

    public WeeiVideoFeedItem(String title, String rawDateString, String link, String thumbnail) {
        super(title, rawDateString, link);
        _thumbnail = thumbnail;
    }

    public static class Tags extends FeedItem.Tags {
        public ValueIdentifier thumbnailIdentifier = new ValueIdentifier("thumbnail");

        @Override
        public XmlItemHandler createXmlItemHandler() {
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier,
                    dateIdentifier, linkIdentifier, thumbnailIdentifier), "UTF-8");
        }
    }

    public static class VideoFeedRequest extends XmlBasedDataRequest<List<WeeiVideoFeedItem>> {
        private final Tags _tags;

        public VideoFeedRequest(String url, Response.Listener<List<WeeiVideoFeedItem>> listener, Response.ErrorListener errorListener) {
            this(url, new Tags(), listener, errorListener);
        }

        /**
         * The public constructor delegates here so that one Tags instance both builds the handler
         * given to super and is kept for reading values later, since a Java constructor cannot
         * hold a local before calling this or super.
         */
        private VideoFeedRequest(String url, Tags tags, Response.Listener<List<WeeiVideoFeedItem>> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, null, tags.createXmlItemHandler(), listener, errorListener);
            _tags = tags;
        }

        @Override
        protected List<WeeiVideoFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            List<WeeiVideoFeedItem> itemList = new ArrayList<WeeiVideoFeedItem>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                // remove st, nd, rd and th after the day from date; a missing date stays null
                String rawDateString = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier);
                if (rawDateString != null) {
                    // The lookbehind needs a digit first, so "Mon, 21st Aug" becomes "Mon, 21 Aug"
                    // while words such as "August" stay untouched.
                    rawDateString = rawDateString.replaceAll("(?<=\\d)(st|nd|rd|th)", "");
                }
                // add -0400 timezone if necessary
                if (!TextUtils.isEmpty(rawDateString) && !TIMEZONE_PATTERN.matcher(rawDateString).find()) {
                    rawDateString += " -0400";
                }
                itemList.add(new WeeiVideoFeedItem(
                    xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier),
                    rawDateString,
                    xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier),
                    xmlItemHandler.getValueForIndex(i, _tags.thumbnailIdentifier)));
            }
            return itemList;
        }
    }
}
