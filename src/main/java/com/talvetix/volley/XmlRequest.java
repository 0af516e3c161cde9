/*
 * Volley request that sends an optional UTF-8 XML body and parses the reply with a namespace-aware
 * SAX parser feeding a caller-supplied DefaultHandler. It then delivers that same handler, now
 * holding whatever it collected, to the listener. The reply bytes are decoded with the charset
 * from the response headers. A decoding, parser setup, parse or I/O failure is reported as a
 * ParseError instead.
 */
package com.talvetix.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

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
import org.xml.sax.helpers.DefaultHandler;

public class XmlRequest extends Request<DefaultHandler> {
    private static final String PROTOCOL_CONTENT_TYPE = String.format(Locale.US, "application/xml; charset=%s", "utf-8");

    private final Response.Listener<DefaultHandler> _listener;

    private final String _requestBody;
    /**
     * This is both the SAX event target and the delivered result, so the caller reads the parsed
     * data from the handler object it passed in.
     */
    private final DefaultHandler _handler;

    public XmlRequest(int method, String url, String requestBody, DefaultHandler handler, Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        _handler = handler;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(final NetworkResponse response) {
        Response<DefaultHandler> result;

        try {
            // The charset comes from the Content-Type header, or Volley's default when none is
            // given. An unsupported name throws UnsupportedEncodingException, which is caught
            // below.
            String xmlString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Handlers match localName, which a parser reports only when namespace-aware.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlr = sp.getXMLReader();
            // Keep the parser from resolving external entities
            xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlr.setContentHandler(_handler);
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            xmlr.parse(inputSource);

            // The handler itself is the result, so success is reported only after parse returns
            // without an exception. The cache entry is derived from the response headers.
            result = Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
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
    protected void deliverResponse(DefaultHandler response) {
        // Receives the handler instance that parseNetworkResponse returned on success.
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = null;

        // A null request body gives a null array, which Volley treats as a request with no body.
        try { if (_requestBody != null) body = _requestBody.getBytes("utf-8"); }
        catch (UnsupportedEncodingException ignored) {}
        return body;
    }
}
