package com.talvetix.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects a list of items, each holding the values named by ValueIdentifiers.
 */
public abstract class XmlItemHandler extends DefaultHandler {

	/**
	 * The number of items parsed.
	 */
	public abstract int size();

	/**
	 * The value of the item at index, or null when it is absent or the identifier is not one of
	 * this handler's.
	 */
	public abstract String getValueForIndex(int index, ValueIdentifier valueIdentifier);

	/**
	 * The charset name the document is to be decoded with, or null to use the transport's.
	 */
	public abstract String getCustomEncoding();
}
