package org.raldadex.xpath.common;

import org.raldadex.xpath.XPathValue;

/** Common implementation of XPathValue, for Boolean. Can be used by
 *  implementations of XPathEngine to avoid re-defining low-level classes.
 */
public class BaseXPathValueBoolean implements XPathValue {

	private final Boolean value;

	public BaseXPathValueBoolean(Boolean value) {
		assert value != null;
		this.value = value;
	}

	public Boolean getValue() { return value; }

	/** Returns java.lang.Boolean */
	public Object getNative() {
		return value;
	}

	/**
	 * Type code 3 marks a boolean; the string, number and node-set classes use 1, 2 and 4.
	 */
	public int getType() {
		return 3;
	}

	public String asString() {
		return value.toString();
	}

	public boolean asBoolean() {
		return value.booleanValue();
	}

	/**
	 * true gives 1.0 and false gives 0.0, following XPath number() on a boolean.
	 */
	public double asNumber() {
		return value.booleanValue() ? 1.0 : 0.0 ;
	}

	/** For debugging - calls asString */
	public String toString() {
		return value.toString();
	}

}
