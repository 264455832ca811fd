package org.raldadex.xpath.common;

import org.raldadex.xpath.XPathValue;

/** Common implementation of XPathValue, for String. Can be used by
 *  implementations of XPathEngine to avoid re-defining low-level classes.
 */
public class BaseXPathValueString implements XPathValue {

	private final String value;

	public BaseXPathValueString(String value) {
		assert value != null;
		this.value = value;
	}

	public String getValue() { return value; }

	/** Returns java.lang.String */
	public Object getNative() {
		return value;
	}

	public int getType() {
		return 1;
	}

	public String asString() {
		return value;
	}

	/**
	 * Only "true" in any letter case gives true; any other text, including "1", gives false.
	 */
	public boolean asBoolean() {
		return Boolean.valueOf(value).booleanValue();
	}

	/**
	 * Text that does not parse gives NaN rather than throwing.
	 */
	public double asNumber() {
		try {
			return Double.parseDouble(value);
		}
		catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** For debugging - calls asString */
	public String toString() {
		return value;
	}

}
