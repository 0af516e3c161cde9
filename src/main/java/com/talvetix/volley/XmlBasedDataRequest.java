/*
 * Volley request that sends an optional UTF-8 XML body and turns the XML reply into a typed
 * result. parseNetworkResponse decodes the reply bytes and runs a SAX parse that fills the stored
 * XmlItemHandler. It then asks the subclass's createFromXmlHandler to build the result from that
 * handler, and deliverResponse passes the result to the listener. A decoding, parser setup, parse
 * or I/O failure becomes a ParseError instead of a result.
 */
package com.talvetix.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talvetix.xml.XmlItemHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class XmlBasedDataRequest<T> extends Request<T> {
    /**
     * The charset named here matches the UTF-8 encoding that getBody uses for the request body.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format(Locale.US, "application/xml; charset=%s", "utf-8");

    private final Response.Listener<T> _listener;

    private final String _requestBody;
    /**
     * The same handler receives the SAX events and is read afterwards by createFromXmlHandler, so
     * it carries the parsed state between the two steps.
     */
    private final XmlItemHandler _handler;

    public XmlBasedDataRequest(int method, String url, String requestBody, XmlItemHandler handler, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        _handler = handler;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        Response<T> result;

        try {
            String xmlString;

            // An encoding supplied by the handler takes precedence over the response charset. An
            // unknown name throws UnsupportedEncodingException, which is caught below.
            if (_handler.getCustomEncoding() != null) {
                xmlString = new String(response.data, _handler.getCustomEncoding());
            } else {
                // Without a handler encoding, the charset comes from the Content-Type header, or
                // Volley's default when the header names none.
                xmlString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlr = sp.getXMLReader();
            // Keep the parser from resolving external entities
            xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlr.setContentHandler(_handler);
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            xmlr.parse(inputSource);

            // This runs only after parse returns normally, so the subclass sees a fully populated
            // handler. The cache entry is derived from the response headers.
            result = Response.success(createFromXmlHandler(_handler), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (SAXException e) {
            result = Response.error(new ParseError(e));
        } catch (ParserConfigurationException e) {
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;

        // A null request body yields a null array, which Volley treats as no body.
        try { if (_requestBody != null) body = _requestBody.getBytes("utf-8"); }
        catch (UnsupportedEncodingException ignored) {}
        return body;
    }

    /**
     * Called after the handler has seen the whole document. Whatever it returns becomes the
     * delivered result.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler handler);
}
