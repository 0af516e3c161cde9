/*
 * Holds one feed entry: a title, a link and a publication date kept both as the raw text and as a
 * parsed Date. Parsing tries a fixed list of input patterns through Apache DateUtils and falls
 * back to the epoch (time 0) when the text is empty or matches none, and the date getters treat
 * time 0 as "unparsed" and return the raw text instead. Only the raw date is parcelled; the Date
 * is parsed again on unpacking. The nested Tags class names the XML elements for an item and
 * builds the matching generic XML handler, and subclasses extend it with more tags.
 */
package com.talvetix.datatype;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class FeedItem implements Parcelable
{
    /**
     * Splits a node-name list on literal plus signs; the backslashes escape the regex quantifier.
     */
    public static final Pattern NODE_NAMES_SPLIT_PATTERN = Pattern.compile("\\+");
    private static final String TAG = FeedItem.class.getSimpleName();
    /**
     * Tried in order by DateUtils.parseDate; the first pattern that matches wins.
     */
    protected static final String[] DATE_INPUT_FORMATS =
            {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm zzz",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "MM/dd/yyyy"};
    /**
     * Used by the no-argument getDateString; it is a shared static instance with fixed US locale
     * names.
     */
    public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>()
    {
        @Override
        public FeedItem createFromParcel(Parcel source)
        {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size)
        {
            return new FeedItem[size];
        }
    };
    protected final String _title;
    protected final String _rawDateString;
    protected final Date _date;
    protected final String _link;

    public FeedItem(String title, String rawDateString, String link)
    {
        _title = title;
        _rawDateString = rawDateString;
        _date = parseDateString(rawDateString);
        _link = link;
    }

    protected FeedItem(Parcel in)
    {
        _title = in.readString();
        _rawDateString = in.readString();
        // The Date is not parcelled, so it is rebuilt from the raw string with the same result the
        // constructor got.
        _date = parseDateString(_rawDateString);
        _link = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_title);
        dest.writeString(_rawDateString);
        dest.writeString(_link);
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDateString()
    {
        // Time 0 marks a failed parse, so a date that is exactly the epoch is also shown as the
        // raw text.
        return _date.getTime() == 0 ? _rawDateString : DATE_OUTPUT_FORMAT.format(_date);
    }

    public String getDateString(SimpleDateFormat format)
    {
        return _date.getTime() == 0 ? _rawDateString : format.format(_date);
    }

    /**
     * Parses the raw string again instead of using _date, trying the caller's patterns before the
     * defaults. Example: two caller patterns give an array of 7, with the caller's at indexes 0
     * and 1 and the defaults at 2 to 6.
     */
    public String getDateString(SimpleDateFormat format, String[] formatStrings)
    {
        Date date = new Date(0);

        if(!TextUtils.isEmpty(_rawDateString))
        {
            // formatStrings must not be null, because its length is read here.
            String[] specificFormats = new String[DATE_INPUT_FORMATS.length + formatStrings.length];

            System.arraycopy(formatStrings, 0, specificFormats, 0, formatStrings.length);
            System.arraycopy(DATE_INPUT_FORMATS, 0, specificFormats, formatStrings.length, DATE_INPUT_FORMATS.length);

            try
            {
                date = DateUtils.parseDate(_rawDateString, specificFormats);
            }
            catch(DateParseException pe)
            {
                Log.d(TAG, "DateParseException with input: " + _rawDateString);
            }
        }

        return date.getTime() == 0 ? _rawDateString : format.format(date);
    }

    public String getLink()
    {
        return _link;
    }

    /**
     * Returns the epoch for null, empty or unparseable input, so callers never get null and check
     * getTime() == 0 instead.
     */
    protected static Date parseDateString(String dateString)
    {
        Date date = new Date(0);

        if(!TextUtils.isEmpty(dateString))
        {
            try
            {
                date = DateUtils.parseDate(dateString, DATE_INPUT_FORMATS);
            }
            catch(DateParseException pe)
            {
                Log.d(TAG, "DateParseException with input: " + dateString);
            }
        }

        return date;
    }

    /**
     * Defaults name an "item" element with "title", "pubDate" and "link" children; the public
     * fields can be replaced before createXmlItemHandler is called.
     */
    public static class Tags
    {
        public String itemTag = "item";
        public ValueIdentifier titleIdentifier = new ValueIdentifier("title");
        public ValueIdentifier dateIdentifier = new ValueIdentifier("pubDate");
        public ValueIdentifier linkIdentifier = new ValueIdentifier("link");

        public Tags()
        {
        }

        public Tags(String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier linkIdentifier)
        {
            this.itemTag = itemTag;
            this.titleIdentifier = titleIdentifier;
            this.dateIdentifier = dateIdentifier;
            this.linkIdentifier = linkIdentifier;
        }

        public XmlItemHandler createXmlItemHandler()
        {
            // The list order here is also the order the handler is given; values are read back by
            // identifier, not by position.
            return new GenericXmlItemHandler(itemTag, Arrays.asList(titleIdentifier, dateIdentifier, linkIdentifier));
        }
    }
}
