/*
 * Describes an audio show with its title, image, header, feed, phone, text and a list of social
 * links, and can be passed between Android components as a Parcelable. Its nested Volley request
 * fetches a feed, collects each "show" element with a generic XML handler, and builds one item per
 * show that has at least one name. The first name is the show title; any further names pair up in
 * order with the social types and links to form SocialInfo entries. Parcel reading and writing use
 * the same field order, so the two methods must change together.
 */
package com.talvetix.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioShowItem implements Parcelable
{
    /**
     * Identifiers built with the true flag are read back as lists through
     * getMultipleValuesForIndex; the others are read as single values.
     */
    private static final ValueIdentifier XML_NAMES = new ValueIdentifier("name", true);
    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("image");
    private static final ValueIdentifier XML_HEADER = new ValueIdentifier("header");
    private static final ValueIdentifier XML_FEED = new ValueIdentifier("feed");
    private static final ValueIdentifier XML_PHONE = new ValueIdentifier("call");
    private static final ValueIdentifier XML_TEXT = new ValueIdentifier("text");
    private static final ValueIdentifier XML_SOCIAL_TYPE = new ValueIdentifier("option", "type", true);
    private static final ValueIdentifier XML_SOCIAL_LINK = new ValueIdentifier("url", true);
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_NAMES, XML_IMAGE, XML_HEADER,
        XML_FEED, XML_PHONE, XML_TEXT, XML_SOCIAL_TYPE, XML_SOCIAL_LINK);

    /**
     * Parcelable requires this static CREATOR so a Parcel can rebuild items through the private
     * Parcel constructor.
     */
    public static final Creator<AudioShowItem> CREATOR = new Creator<AudioShowItem>()
    {
        @Override
        public AudioShowItem createFromParcel(Parcel source)
        {
            return new AudioShowItem(source);
        }

        @Override
        public AudioShowItem[] newArray(int size)
        {
            return new AudioShowItem[size];
        }
    };

    private final String _title;
    private final String _image;
    private final String _header;
    private final String _feed;
    private final String _phone;
    private final String _text;
    private final List<SocialInfo> _socialInfos;

    private AudioShowItem(String title, String image, String header, String feed, String phone, String text,
        List<SocialInfo> socialInfos)
    {
        _title = title;
        _image = image;
        _header = header;
        _feed = feed;
        _phone = phone;
        _text = text;
        _socialInfos = socialInfos;
    }

    /**
     * Reads in the same order writeToParcel writes: six strings, then the typed SocialInfo list.
     */
    private AudioShowItem(Parcel in)
    {
        _title = in.readString();
        _image = in.readString();
        _header = in.readString();
        _feed = in.readString();
        _phone = in.readString();
        _text = in.readString();
        _socialInfos = in.createTypedArrayList(SocialInfo.CREATOR);
    }

    public String getTitle()
    {
        return _title;
    }

    public String getImage()
    {
        return _image;
    }

    public String getHeader()
    {
        return _header;
    }

    public String getFeed()
    {
        return _feed;
    }

    public String getPhone()
    {
        return _phone;
    }

    public String getText()
    {
        return _text;
    }

    public List<SocialInfo> getSocialInfos()
    {
        return _socialInfos;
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
        dest.writeString(_image);
        dest.writeString(_header);
        dest.writeString(_feed);
        dest.writeString(_phone);
        dest.writeString(_text);
        // Written last so the Parcel constructor can read it last with SocialInfo.CREATOR.
        dest.writeTypedList(_socialInfos);
    }

    public static class AudioShowRequest extends XmlBasedDataRequest<List<AudioShowItem>>
    {
        public AudioShowRequest(String feedUrl, Response.Listener<List<AudioShowItem>> listener, Response.ErrorListener errorListener)
        {
            super(Request.Method.GET, feedUrl, null, new GenericXmlItemHandler("show", EXPECTED_TAGS),
                    listener, errorListener);
        }

        @Override
        protected List<AudioShowItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
        {
            // The cast needs the GenericXmlItemHandler built in the constructor, which is the one
            // that offers getMultipleValuesForIndex.
            GenericXmlItemHandler handler = (GenericXmlItemHandler)xmlItemHandler;
            List<AudioShowItem> items = new ArrayList<>(handler.size());
            for(int itemIndex = 0; itemIndex < handler.size(); itemIndex++)
            {
                List<String> names = handler.getMultipleValuesForIndex(itemIndex, XML_NAMES);
                List<String> types = handler.getMultipleValuesForIndex(itemIndex, XML_SOCIAL_TYPE);
                List<String> links = handler.getMultipleValuesForIndex(itemIndex, XML_SOCIAL_LINK);

                int numNames = names.size();
                // A show with no name is dropped entirely, so the result can hold fewer items than
                // handler.size().
                if(numNames >= 1) // we need at least the title
                {
                    List<SocialInfo> socialInfos;
                    int numTypes = types.size();
                    // Pairing needs one name per social type plus the title. Example: names [Show,
                    // A], types [facebook, twitter] gives 2 + 1 != 2, so the show keeps an empty
                    // social list.
                    if(numTypes != links.size() || numTypes + 1 != numNames)
                    {
                        // types, links and names don't pair up, so no social info is used
                        socialInfos = new ArrayList<>(0);
                    }
                    else
                    {
                        socialInfos = new ArrayList<>(numTypes);
                        // Example: names [Show, A, B], types [facebook, twitter], links [l1, l2]
                        // give SocialInfo(facebook, A, l1) and SocialInfo(twitter, B, l2).
                        for(int socialIndex = 0; socialIndex < numTypes; socialIndex++)
                        {
                            // note, since numNames > numTypes, we skip 1 for the name because names.get(0) is show name
                            socialInfos.add(new SocialInfo(types.get(socialIndex), names.get(socialIndex+1), links.get(socialIndex)));
                        }
                    }

                    items.add(new AudioShowItem(names.get(0),
                            handler.getValueForIndex(itemIndex, XML_IMAGE),
                            handler.getValueForIndex(itemIndex, XML_HEADER),
                            handler.getValueForIndex(itemIndex, XML_FEED),
                            handler.getValueForIndex(itemIndex, XML_PHONE),
                            handler.getValueForIndex(itemIndex, XML_TEXT),
                            socialInfos));
                }
            }
            return items;
        }
    }

    /**
     * One social entry of a show: a type that decides which network it is, a display name and a
     * link. It is immutable and parcelled as three strings.
     */
    public static class SocialInfo implements Parcelable
    {
        private SocialInfo(String type, String name, String link)
        {
            this.type = type;
            this.name = name;
            this.link = link;
        }

        private SocialInfo(Parcel in)
        {
            type = in.readString();
            name = in.readString();
            link = in.readString();
        }

        /**
         * Case-insensitive match, so "Facebook" counts too; a null type gives false.
         */
        public boolean isFacebook()
        {
            return "facebook".equalsIgnoreCase(type);
        }

        public boolean isTwitter()
        {
            return "twitter".equalsIgnoreCase(type);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Order type, name, link must match the Parcel constructor.
            dest.writeString(type);
            dest.writeString(name);
            dest.writeString(link);
        }

        public final String type;
        public final String name;
        public final String link;

        public static final Creator<SocialInfo> CREATOR = new Creator<SocialInfo>()
        {
            @Override
            public SocialInfo createFromParcel(Parcel source)
            {
                return new SocialInfo(source);
            }

            @Override
            public SocialInfo[] newArray(int size)
            {
                return new SocialInfo[size];
            }
        };
    }
}
