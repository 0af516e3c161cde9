/*
 * Fetches a news feed and turns each item element into a parcelable NewsFeedItem. Each item adds
 * author, description and source to the shared FeedItem title, date and link. Tags names the
 * elements to read and builds the handler. NewsFeedRequest keeps the same Tags to look up values,
 * making sure each date ends in a numeric time zone before the item is built.
 */
package com.talvetix.datatype;

import android.os.Parcel;
import android.os.Parcelable;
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

public class NewsFeedItem extends FeedItem implements Parcelable {

	/**
	 * Matches a trailing numeric offset after whitespace, such as " +05:30" or " -0500"; the colon
	 * is optional.
	 */
	protected static final Pattern TIMEZONE_PATTERN = Pattern.compile("\\s[+-]\\d{2}:?\\d{2}$");

	public static class NewsFeedRequest extends XmlBasedDataRequest<List<NewsFeedItem>> {

		/**
		 * This is the same Tags object that built the handler in the constructor. Reassigning its
		 * public identifiers after construction would make lookups ask for tags the handler was
		 * not built with.
		 */
		private final Tags _tags;

		public NewsFeedRequest(String requestUrl, Tags tags, Response.Listener<List<NewsFeedItem>> listener, Response.ErrorListener errorListener) {
			super(Method.GET, requestUrl, null, tags.createXmlItemHandler(), listener, errorListener);
			_tags = tags;
		}

		@Override
		protected List<NewsFeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
			ArrayList<NewsFeedItem> items = new ArrayList<NewsFeedItem>(xmlItemHandler.size());

			for (int i = 0; i < xmlItemHandler.size(); i++) {
				String dateString = xmlItemHandler.getValueForIndex(i, _tags.dateIdentifier);

				// A date without a numeric offset gets " -0400" appended. A date ending in a zone
				// name also fails the pattern, so "08:00:00 GMT" becomes "08:00:00 GMT -0400".
				// Empty or missing dates are left as they are.
				if (!TextUtils.isEmpty(dateString) && !TIMEZONE_PATTERN.matcher(dateString).find()) { // check for timezone
					dateString += " -0400";
				}

				// Source is left null for items built from the feed.
				items.add(new NewsFeedItem(xmlItemHandler.getValueForIndex(i, _tags.titleIdentifier), dateString, xmlItemHandler.getValueForIndex(i,
						_tags.authorIdentifier), xmlItemHandler.getValueForIndex(i, _tags.descriptionIdentifier), xmlItemHandler.getValueForIndex(i,
						_tags.linkIdentifier), null));
			}

			return items;
		}

	}

	public static class Tags extends FeedItem.Tags {

		/**
		 * These fields are public and mutable, so a caller can point them at other element names
		 * before passing the Tags to a request.
		 */
		public ValueIdentifier authorIdentifier = new ValueIdentifier("dc:creator");
		public ValueIdentifier descriptionIdentifier = new ValueIdentifier("description");

		@Override
		public XmlItemHandler createXmlItemHandler() {
			return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, authorIdentifier, descriptionIdentifier,
					linkIdentifier));
		}
	}

	public static final Parcelable.Creator<NewsFeedItem> CREATOR = new Creator<NewsFeedItem>() {
		@Override
		public NewsFeedItem createFromParcel(Parcel source) {
			return new NewsFeedItem(source);
		}

		@Override
		public NewsFeedItem[] newArray(int size) {
			return new NewsFeedItem[size];
		}
	};

	protected final String _author;
	protected final String _description;
	protected final String _source;

	public NewsFeedItem(final String title, final String dateString, final String author, final String description, final String link, final String source) {
		super(title, dateString, link);
		_author = author;
		_description = description;
		_source = source;
	}

	/**
	 * Superclass fields are read first and then these three, mirroring the order of writeToParcel.
	 */
	protected NewsFeedItem(Parcel in) {
		super(in);
		_author = in.readString();
		_description = in.readString();
		_source = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(_author);
		dest.writeString(_description);
		dest.writeString(_source);
	}

	@Override
	public String toString() {
		return _title;
	}

	public String getAuthor() {
		return _author;
	}

	public String getDescription() {
		return _description;
	}

	public String getSourceName() {
		return _source;
	}
}
