/*
 * Fetches a podcast feed with a GET and converts each parsed item into a PodcastFeedItem, in feed
 * order. The Tags object, passed in or a default set, both builds the handler and names the values
 * read back from it. One object therefore drives both parsing and lookup.
 */
package com.talvetix.datatype;

import com.android.volley.Response;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

public class PodcastFeedRequest extends XmlBasedDataRequest<List<PodcastFeedItem>> {

	private final PodcastFeedItem.Tags _tags;

	public PodcastFeedRequest(String requestUrl, Response.Listener<List<PodcastFeedItem>> listener, Response.ErrorListener errorListener) {
		// Uses the default podcast tag names.
		this(requestUrl, new PodcastFeedItem.Tags(), listener, errorListener);
	}

	public PodcastFeedRequest(String requestUrl, PodcastFeedItem.Tags tags, Response.Listener<List<PodcastFeedItem>> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, requestUrl, null, tags.createXmlItemHandler(), listener, errorListener);
		_tags = tags;
	}

	@Override
	protected List<PodcastFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
		ArrayList<PodcastFeedItem> items = new ArrayList<PodcastFeedItem>(xmlItemHandler.size());

		for (int i = 0; i < xmlItemHandler.size(); i++) {
			// Arguments follow the PodcastFeedItem constructor order: title, date, link,
			// description, then media link.
			items.add(new PodcastFeedItem(xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier), xmlItemHandler.getValueForIndex(i,
					_tags.dateIdentifier), xmlItemHandler.getValueForIndex(i, _tags.linkIdentifier), xmlItemHandler.getValueForIndex(i,
					_tags.descriptionIdentifier), xmlItemHandler.getValueForIndex(i, _tags.mediaLinkIdentifier)));
		}

		return items;
	}
}
