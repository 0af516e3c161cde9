/*
 * Holds one audio clip: a title, a URL and an image. Its nested Volley request fetches a feed with
 * GET, has a generic XML handler collect the title, url and image values of each "content"
 * element, and then turns each collected element into an AudioItem in document order. The
 * constructor is private, so items come only from that request.
 */
package com.talvetix.datatype;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talvetix.volley.XmlBasedDataRequest;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioItem
{
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("title");
    private static final ValueIdentifier XML_URL = new ValueIdentifier("url");
    private static final ValueIdentifier XML_IMAGE = new ValueIdentifier("image");
    /**
     * The handler is given this list and the values are later read back with the same identifier
     * objects, so both sides must use these constants.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_TITLE, XML_URL, XML_IMAGE);

    private final String _title;
    private final String _url;
    private final String _image;

    private AudioItem(String title, String url, String image)
    {
        _title = title;
        _url = url;
        _image = image;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getImage()
    {
        return _image;
    }

    public static class AudioItemRequest extends XmlBasedDataRequest<List<AudioItem>>
    {
        public AudioItemRequest(String feedUrl, Response.Listener<List<AudioItem>> listener, Response.ErrorListener errorListener)
        {
            super(Request.Method.GET, feedUrl, null, new GenericXmlItemHandler("content", EXPECTED_TAGS),
                    listener, errorListener);
        }

        @Override
        protected List<AudioItem> createFromXmlHandler(XmlItemHandler xmlItemHandler)
        {
            // One AudioItem per parsed element. A tag missing from an element is passed on as
            // whatever getValueForIndex returns for it.
            List<AudioItem> items = new ArrayList<>(xmlItemHandler.size());
            for(int itemIndex = 0; itemIndex < xmlItemHandler.size(); itemIndex++)
            {
                items.add(new AudioItem(xmlItemHandler.getValueForIndex(itemIndex, XML_TITLE),
                                              xmlItemHandler.getValueForIndex(itemIndex, XML_URL),
                                              xmlItemHandler.getValueForIndex(itemIndex, XML_IMAGE)));
            }

            return items;
        }
    }
}
