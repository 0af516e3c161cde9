/*
 * Fetches an XML pre-roll feed from the URL in _preRollFeed on a background AsyncTask, takes the
 * text of its link element with a SAX handler, and passes that link or null to _listener on the UI
 * thread. PreRollInfo collects text only while inside a link element. PreRollLoadTask owns the
 * stream and parser and turns any load or parse failure into a null result.
 */
package com.talvetix.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SimplePreRollManager {
	
	private static final String TAG = SimplePreRollManager.class.getSimpleName();

	private SimplePreRollListener _listener;
	private String _preRollFeed;
	
	public interface SimplePreRollListener {
		void onPreRollResult(final String link);
	}
	
	private static class PreRollInfo extends DefaultHandler {
		private boolean _isInLinkTag = false;
		private StringBuilder _value = new StringBuilder();
		
		public String getLink() {
			// Returns the collected text trimmed, or null when no link text was seen; text that is
			// only whitespace trims to an empty string.
			return _value.length() > 0 ? _value.toString().trim() : null;
		}
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if ("link".equals(localName)) {
				_isInLinkTag = true;
				// The buffer is reset at each opening link tag, so with several link elements the
				// last one's text wins.
				_value.setLength(0);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if ("link".equals(localName)) {
				_isInLinkTag = false;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (_isInLinkTag) {
				// The SAX parser may deliver one element's text in several chunks, so they are
				// appended rather than assigned.
				_value.append(ch, start, length);
			}
		}
	}
	
	private class PreRollLoadTask extends AsyncTask<Void, Void, PreRollInfo> {
		@Override
		protected PreRollInfo doInBackground(Void... params) {
			PreRollInfo info = new PreRollInfo();
			InputStream inStream = null;
			try {
				URL url = new URL(_preRollFeed);
				inStream = url.openStream();
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// The handler matches localName, which a parser reports only when namespace-aware.
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				
				// Never resolve external entities from the remote feed.
				reader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				reader.setContentHandler(info);
				
				InputSource source = new InputSource(inStream);
				reader.parse(source);
			} catch (MalformedURLException ex) {
				Log.e(TAG, "MalformedURLException in preroll feed: " + _preRollFeed);
				// A null info tells onPostExecute to report a null link, the same result as a feed
				// without a link element.
				info = null;
			} catch (IOException ex) {
				Log.e(TAG, "IOException loading preroll feed: " + ex.getMessage(), ex);
				info = null;
			} catch (SAXException ex) {
				Log.e(TAG, "SAXException while parsing preroll feed: " + ex.getMessage(), ex);
				info = null;
			} catch (ParserConfigurationException ex) {
				Log.e(TAG, "ParserConfigurationException parsing preroll feed: " + ex.getMessage(), ex);
				info = null;
			} finally {
				// The stream is closed on every path, including after a parse failure; an error
				// while closing is only logged.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException ex) {
						Log.e(TAG, "IOException closing input stream.", ex);
					}
				}
			}
			
			return info;
		}
		
		@Override
		protected void onPostExecute(PreRollInfo info) {
			// With no listener the result is dropped; otherwise failures and missing links both
			// arrive as null.
			if (_listener != null) {
				String link = info != null ? info.getLink() : null;
				_listener.onPreRollResult(link);
			}
		}
	}
	
}
