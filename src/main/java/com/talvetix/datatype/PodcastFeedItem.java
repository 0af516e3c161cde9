/*
 * Holds one podcast feed entry and travels between components as a Parcelable, with the superclass
 * fields written first. It adds a description and a media link taken from the enclosure element to
 * the shared FeedItem fields. Tags lists the elements the feed handler collects.
 */
package com.talvetix.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.Arrays;

public class PodcastFeedItem extends FeedItem implements Parcelable {

	public static class Tags extends FeedItem.Tags {

		public ValueIdentifier descriptionIdentifier = new ValueIdentifier("description");
		/**
		 * Two-part identifier naming the enclosure element and its url; the media link is read
		 * from here.
		 */
		public ValueIdentifier mediaLinkIdentifier = new ValueIdentifier("enclosure", "url");

		@Override
		public XmlItemHandler createXmlItemHandler() {
			return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, linkIdentifier, descriptionIdentifier,
					mediaLinkIdentifier));
		}
	}

	public static final Parcelable.Creator<PodcastFeedItem> CREATOR = new Creator<PodcastFeedItem>() {
		@Override
		public PodcastFeedItem createFromParcel(Parcel source) {
			return new PodcastFeedItem(source);
		}

		@Override
		public PodcastFeedItem[] newArray(int size) {
			return new PodcastFeedItem[size];
		}
	};

	private final String _description;
	private final String _mediaLink;

	public PodcastFeedItem(final String title, final String dateString, final String link, final String description, final String mediaLink) {
		super(title, dateString, link);
		_description = description;
		_mediaLink = mediaLink;
	}

	private PodcastFeedItem(Parcel in) {
		super(in);
		_description = in.readString();
		_mediaLink = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(_description);
		dest.writeString(_mediaLink);
	}
	
	@Override
	public String getLink() {
		// Falls back to the media link when the item link is null or empty, so an entry that only
		// has an enclosure still returns a link.
		return (_link == null || _link.length() == 0) ? _mediaLink : _link;
	}

	public String getMediaLink() {
		return _mediaLink;
	}
}
