/*
 * Downloads an XML document from a URL on AsyncTask's background thread and streams it through a
 * caller-supplied SAX handler. It then reports the outcome on the main thread. The caller provides
 * the DefaultHandler that collects the data and an XmlLoadHandler to be notified. Each callback
 * receives that same DefaultHandler, so the listener can read what it gathered.
 */
package com.talvetix.triton;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLoadTask extends AsyncTask<Void, Void, XmlLoadTask.XmlLoadResult> {
  
  public enum XmlLoadResult {LOADED, NETWORK_ERROR, PARSE_ERROR};

  private final String
    _sourceUrl;
  
  private final DefaultHandler _handler;
  
  private final XmlLoadHandler _loadHandler;

  public XmlLoadTask(String sourceUrl, DefaultHandler handler, XmlLoadHandler loadHandler) {
    _sourceUrl = sourceUrl;
    _handler = handler;
    _loadHandler = loadHandler;
  }

  @Override
  protected XmlLoadResult doInBackground(Void... params) {
    XmlLoadResult result = XmlLoadResult.LOADED;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser sp = spf.newSAXParser();
      XMLReader xmlr = sp.getXMLReader();
      // Don't resolve external entities from the remote document
      try {
        xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException featureException) {
        Log.w("E", "XmlLoadTask: " + featureException.getMessage());
      }
      xmlr.setContentHandler(_handler);
      // Try-with-resources closes the stream whether parsing succeeds or throws.
      try (InputStream in = new URL(_sourceUrl).openStream()) {
        xmlr.parse(new InputSource(in));
      }
    } catch (IOException ioException) {
      Log.e("E", "XmlLoadTask IO Error: " + ioException.getMessage());
      result = XmlLoadResult.NETWORK_ERROR;
    } catch (Exception exception) {
      Log.d("E", "XmlLoadTask: " + exception.getMessage());
      result = XmlLoadResult.PARSE_ERROR;
    }
    return result;
  }
  
  @Override
  protected void onPostExecute(XmlLoadResult result) {
    // Without a load handler, the result is dropped.
    if (_loadHandler != null) {
      switch (result) {
      case NETWORK_ERROR:
        _loadHandler.onNetworkError(_handler);
        break;
      case PARSE_ERROR:
        _loadHandler.onParseError(_handler);
        break;
      default:
        _loadHandler.onXmlLoaded(_handler);
      }
    }
  }
}
