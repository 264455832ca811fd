package org.raldadex.xpath.common;

import org.raldadex.xpath.XPathValue;

/** Common implementation of XPathValue, for Double. Can be used by
 *  implementations of XPathEngine to avoid re-defining low-level classes.
 */
public class BaseXPathValueNumber implements XPathValue {

	private final Double value;

	public BaseXPathValueNumber(Double value) {
		assert value != null;
		this.value = value;
	}

	public Double getValue() { return value; }

	/** Returns java.lang.Double */
	public Object getNative() {
		return value;
	}

	public int getType() {
		return 2;
	}

	/**
	 * Double.toString is used as is, so 1.0 becomes "1.0" and large values come out in exponent
	 * form.
	 */
	public String asString() {
		return value.toString();
	}

	/**
	 * NaN and both zeros are false; any other value, including infinities, is true.
	 */
	public boolean asBoolean() {
		return (!value.isNaN() && value.doubleValue() != 0);
	}

	public double asNumber() {
		return value.doubleValue();
	}

	/** For debugging - calls asString */
	public String toString() {
		return value.toString();
	}

}
