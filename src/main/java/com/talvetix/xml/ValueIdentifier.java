package com.talvetix.xml;

/**
 * Names one value to pull from each item an XmlItemHandler parses: the text of an element, an
 * attribute of an element (optionally only where another attribute has a given value), or an
 * attribute of the item element itself. Handlers look identifiers up by identity.
 */
public class ValueIdentifier {

	final String element;
	final String attribute;
	final String filterAttribute;
	final String filterValue;
	final boolean multiple;

	public ValueIdentifier(String element) {
		this(element, null, null, null, false);
	}

	public ValueIdentifier(String element, boolean multiple) {
		this(element, null, null, null, multiple);
	}

	public ValueIdentifier(String element, String attribute) {
		this(element, null, null, attribute, false);
	}

	public ValueIdentifier(String element, String attribute, boolean multiple) {
		this(element, null, null, attribute, multiple);
	}

	public ValueIdentifier(String element, String filterAttribute, String filterValue, String attribute) {
		this(element, filterAttribute, filterValue, attribute, false);
	}

	private ValueIdentifier(String element, String filterAttribute, String filterValue, String attribute, boolean multiple) {
		this.element = element;
		this.attribute = attribute;
		this.filterAttribute = filterAttribute;
		this.filterValue = filterValue;
		this.multiple = multiple;
	}

	/**
	 * An attribute of the item element itself, whatever the item's tag.
	 */
	public static ValueIdentifier valueIdentifierForItemAttribute(String attribute) {
		return new ValueIdentifier(null, attribute);
	}
}
