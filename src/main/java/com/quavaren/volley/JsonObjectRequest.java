/*
 * Volley runs parseNetworkResponse on a worker thread: it decodes the bytes, parses them into a
 * JSONObject and lets the subclass build the result in createFromJsonObject. deliverResponse then
 * hands that result to the listener, and getBody and getBodyContentType supply the UTF-8 JSON body
 * sent with the request.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends an optional UTF-8 JSON body and turns the JSON object it gets back into
 * the delivered result.
 */
public abstract class JsonObjectRequest<T> extends Request<T> {

    private final Response.Listener<T> _listener;
    private final String _requestBody;

    public JsonObjectRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry is built from the response headers, so caching follows what the
            // server allows.
            return Response.success(createFromJsonObject(new JSONObject(json)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A bad charset and bad JSON both reach the error listener as a ParseError.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null body sends the request without one.
            return _requestBody == null ? null : _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Called on the parse thread; its result is what the listener gets.
     */
    protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;
}
