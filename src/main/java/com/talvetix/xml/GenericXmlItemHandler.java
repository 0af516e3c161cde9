/*
 * A SAX handler that turns a document into a list of items, each a map from identifier to the
 * values found for it. startElement opens an item at an itemTag start tag when none is open.
 * Inside an item it takes attribute values at once and opens a text buffer for each text
 * identifier. characters feeds every open buffer, and endElement moves each closed buffer into the
 * item and ends the item at the itemTag end tag. Values of the single tags found outside any item
 * are kept and copied into each later item. startDocument resets all state, so one handler can
 * parse again.
 */
package com.talvetix.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects one item for each element named itemTag. Each expected identifier takes its value from
 * any depth inside the item; single tags are read outside the items and copied into each item as it
 * starts. For an identifier that is not multiple, the first occurrence in an item wins.
 */
public class GenericXmlItemHandler extends XmlItemHandler {

	private final String _itemTag;
	private final List<ValueIdentifier> _expectedTags;
	private final List<ValueIdentifier> _singleTags;
	private final String _customEncoding;

	private final List<Map<ValueIdentifier, List<String>>> _items = new ArrayList<>();
	private final Map<ValueIdentifier, String> _singleValues = new HashMap<>();
	/**
	 * Non-null from an itemTag start tag to the next itemTag end tag; while it is null, only
	 * single tags are read.
	 */
	private Map<ValueIdentifier, List<String>> _currentItem;
	// Text identifiers whose element is open, each with the text gathered so far.
	private final List<ValueIdentifier> _openTextIds = new ArrayList<>();
	/**
	 * Index-aligned with _openTextIds: entry i holds the text for identifier i.
	 */
	private final List<StringBuilder> _openTexts = new ArrayList<>();

	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedTags) {
		this(itemTag, expectedTags, Collections.<ValueIdentifier>emptyList(), null);
	}

	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedTags, List<ValueIdentifier> singleTags) {
		this(itemTag, expectedTags, singleTags, null);
	}

	public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedTags, String customEncoding) {
		this(itemTag, expectedTags, Collections.<ValueIdentifier>emptyList(), customEncoding);
	}

	private GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedTags, List<ValueIdentifier> singleTags, String customEncoding) {
		_itemTag = itemTag;
		_expectedTags = expectedTags;
		_singleTags = singleTags;
		_customEncoding = customEncoding;
	}

	@Override
	public void startDocument() {
		_items.clear();
		_singleValues.clear();
		_currentItem = null;
		_openTextIds.clear();
		_openTexts.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = (qName == null || qName.length() == 0) ? localName : qName;

		if (_currentItem == null) {
			if (name.equals(_itemTag)) {
				_currentItem = new HashMap<>();
				_items.add(_currentItem);
				for (Map.Entry<ValueIdentifier, String> single : _singleValues.entrySet()) {
					add(single.getKey(), single.getValue());
				}
				for (ValueIdentifier id : _expectedTags) {
					// An identifier with no element names an attribute of the item element itself;
					// add drops it when the attribute is absent.
					if (id.element == null) add(id, attributes.getValue(id.attribute));
				}
			} else {
				for (ValueIdentifier id : _singleTags) {
					String value = name.equals(id.element) ? attributes.getValue(id.attribute) : null;
					// A later element for the same identifier overwrites the earlier value, and
					// only items that start after it get the new one.
					if (value != null) _singleValues.put(id, value);
				}
			}
			return;
		}

		for (ValueIdentifier id : _expectedTags) {
			if (!name.equals(id.element)) continue;
			if (id.attribute == null) {
				_openTextIds.add(id);
				_openTexts.add(new StringBuilder());
			} else if (id.filterAttribute == null || id.filterValue.equals(attributes.getValue(id.filterAttribute))) {
				add(id, attributes.getValue(id.attribute));
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text goes to every open buffer, so with text identifiers for both a and b,
		// <a><b>x</b></a> gives "x" to each.
		for (StringBuilder text : _openTexts) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (_currentItem == null) return;
		String name = (qName == null || qName.length() == 0) ? localName : qName;

		// Walking backwards lets remove(i) run without shifting entries still to be checked, and
		// it closes every open buffer for this element name.
		for (int i = _openTextIds.size() - 1; i >= 0; i--) {
			if (name.equals(_openTextIds.get(i).element)) {
				add(_openTextIds.remove(i), _openTexts.remove(i).toString());
			}
		}
		if (name.equals(_itemTag)) {
			_currentItem = null;
		}
	}

	private void add(ValueIdentifier id, String value) {
		if (value == null) return;
		List<String> values = _currentItem.get(id);
		if (values == null) {
			values = new ArrayList<>(1);
			_currentItem.put(id, values);
		}
		// For an identifier that is not multiple, texts "x" then "y" leave only ["x"].
		if (id.multiple || values.isEmpty()) values.add(value);
	}

	@Override
	public int size() {
		return _items.size();
	}

	@Override
	public String getValueForIndex(int index, ValueIdentifier valueIdentifier) {
		List<String> values = _items.get(index).get(valueIdentifier);
		// A stored list is never empty, because add creates it and adds the first value in the
		// same call, so get(0) is the first value seen.
		return values == null ? null : values.get(0);
	}

	/**
	 * Every value of a multiple identifier in the item at index, in document order; empty when none.
	 */
	public List<String> getMultipleValuesForIndex(int index, ValueIdentifier valueIdentifier) {
		List<String> values = _items.get(index).get(valueIdentifier);
		return values == null ? new ArrayList<String>(0) : values;
	}

	@Override
	public String getCustomEncoding() {
		return _customEncoding;
	}
}
