/*
 * Fetches a list of score tabs, each a title and a URL, with a Volley GET request. The XML
 * response is parsed for "content" items carrying "title" and "url" values, and
 * createFromXmlHandler turns each parsed item into an immutable ScoreTab, in handler order.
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

public class ScoreTab {
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("title");
    private static final ValueIdentifier XML_URL = new ValueIdentifier("url");
    /**
     * Gives the handler both identifiers, so createFromXmlHandler can read them back for each
     * item.
     */
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_TITLE, XML_URL);

    private final String _title;
    private final String _url;

    private ScoreTab(String title, String url) {
        this._title = title;
        this._url = url;
    }

    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }

    public static class ScoreTabRequest extends XmlBasedDataRequest<List<ScoreTab>>
    {
        public ScoreTabRequest(String url, Response.Listener<List<ScoreTab>> listener, Response.ErrorListener errorListener)
        {
            super(Request.Method.GET, url, null, new GenericXmlItemHandler("content", EXPECTED_TAGS), listener, errorListener);
        }

        @Override
        protected List<ScoreTab> createFromXmlHandler(XmlItemHandler xmlHandler)
        {
            // Presized to the item count. A missing title or url is stored as whatever
            // getValueForIndex returns for it.
            List<ScoreTab> items = new ArrayList<>(xmlHandler.size());
            for (int i = 0; i < xmlHandler.size(); i++)
            {
                items.add(new ScoreTab(
                        xmlHandler.getValueForIndex(i, XML_TITLE),
                        xmlHandler.getValueForIndex(i, XML_URL)));
            }
            return items;
        }
    }
}
