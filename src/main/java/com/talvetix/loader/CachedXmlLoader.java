package com.talvetix.loader;

import android.content.Context;
import android.util.Log;

import com.talvetix.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class loads a single object from a web data link via one or more XML parsers.  It saves an XML file
 * in the local cache.
 * Implementations must create at least one XmlItemHandler and implement createFromXmlHandler(XmlItemHandler)
 * to get data from that XML item handler and return a T.
 * <p/>
 * In the case of a profound error, this loader generates a log entry and returns a null instead of
 * a valid T object.
 *
 * @param <T> The type of the object that this loader will return.
 */
public abstract class CachedXmlLoader<T> extends CachedFileLoader<T> {

	private static final String TAG = CachedXmlLoader.class.getSimpleName();

	// Resolves every external entity to empty content so remote documents cannot pull in other resources.
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	private List<? extends XmlItemHandler> _xmlItemHandlers;

	public CachedXmlLoader(Context context, String cacheFileName, long cacheTime, String link, XmlItemHandler xmlItemHandler) {
		this(context, cacheFileName, cacheTime, link, Arrays.asList(xmlItemHandler));
	}

	public CachedXmlLoader(Context context, String cacheFileName, long cacheTime, String link, List<? extends XmlItemHandler> xmlItemHandlers) {
		super(context, cacheFileName, cacheTime, link);

		_xmlItemHandlers = xmlItemHandlers;
	}

	@Override
	protected T createFromStream(InputStream inStream) {

		T result = null;

		// An empty list asks the subclass for a handler on the background thread. The default hook
		// gives null, which makes the whole load null.
		if (_xmlItemHandlers.size() == 0) {
			XmlItemHandler handler = createXmlItemHandlerInBackground();
			if (handler == null) {
				return null;
			} else {
				_xmlItemHandlers = Arrays.asList(handler);
			}
		}

		// With one handler the stream is parsed directly, with no copy held in memory.
		if (_xmlItemHandlers.size() == 1) {
			XmlItemHandler xmlItemHandler = _xmlItemHandlers.get(0);

			try {
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				SAXParser parser = parserFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
				reader.setContentHandler(xmlItemHandler);

				InputSource inputSource = new InputSource(inStream);

				// A handler's custom encoding replaces the one the parser would detect from the
				// bytes.
				String encoding = xmlItemHandler.getCustomEncoding();
				if (encoding != null) {
					inputSource.setEncoding(encoding);
				}

				reader.parse(inputSource);
			} catch (SAXException e) {
				Log.e(TAG, "SAXException parsing data: " + e.getMessage());
				return null;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage());
				return null;
			} catch (IOException e) {
				Log.e(TAG, "IOException parsing data: " + e.getMessage());
				return null;
			}

			result = createFromXmlHandler(xmlItemHandler);
		} else {
			// Several handlers each parse the same document, so it is read once into memory. The
			// first handler that collects any items decides the result.
			XmlItemHandler lastXmlItemHandler = null;

			byte[] xml = loadBytes(inStream);
			if (xml == null) {
				return null;
			}
			for (XmlItemHandler xmlItemHandler : _xmlItemHandlers) {
				try {
					SAXParserFactory parserFactory = SAXParserFactory.newInstance();
					SAXParser parser = parserFactory.newSAXParser();
					XMLReader reader = parser.getXMLReader();
					reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
					reader.setContentHandler(xmlItemHandler);

					InputSource inputSource = new InputSource(new ByteArrayInputStream(xml));

					String encoding = xmlItemHandler.getCustomEncoding();
					if (encoding != null) {
						inputSource.setEncoding(encoding);
					}

					reader.parse(inputSource);
				} catch (SAXException e) {
					Log.e(TAG, "SAXException parsing data: " + e.getMessage());
					return null;
				} catch (ParserConfigurationException e) {
					Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage());
					return null;
				} catch (IOException e) {
					Log.e(TAG, "IOException parsing data: " + e.getMessage());
					return null;
				}

				if (xmlItemHandler.size() > 0) {
					return createFromXmlHandler(xmlItemHandler);
				}

				lastXmlItemHandler = xmlItemHandler;
			}

			// If no handler collected items, the last one is still passed on, so
			// createFromXmlHandler must cope with an empty handler.
			if (lastXmlItemHandler != null) {
				result = createFromXmlHandler(lastXmlItemHandler);
			}
		}

		return result;
	}

	/**
	 * Called only when the handler list is empty. Returning null makes the load yield null.
	 */
	protected XmlItemHandler createXmlItemHandlerInBackground() {
		return null;
	}

	/**
	 * Reads the bytes as they are, so each parse decodes them by the document's or the handler's
	 * encoding. Returns null on any failure.
	 */
	private static byte[] loadBytes(InputStream inStream) {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		try {
			byte[] data = new byte[4096];
			int bytesRead;
			while ((bytesRead = inStream.read(data)) != -1) {
				outStream.write(data, 0, bytesRead);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while loading data.", e);
			return null;
		}

		return outStream.toByteArray();
	}

	protected abstract T createFromXmlHandler(XmlItemHandler xmlItemHandler);
}
