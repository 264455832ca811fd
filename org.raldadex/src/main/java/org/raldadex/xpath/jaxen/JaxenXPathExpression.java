/*
 * Holds a compiled Jaxen DOMXPath. The field is protected so that the execution unit in the same
 * package can swap its variables and evaluate it directly.
 */
package org.raldadex.xpath.jaxen;

import org.jaxen.dom.DOMXPath;
import org.raldadex.xpath.XPathExpression;

/** Implementation of XPathExpression wrapping a Jaxen DOMXPath.
 */
public class JaxenXPathExpression implements XPathExpression {

	protected final DOMXPath xpath;

	JaxenXPathExpression(DOMXPath xpath) {
		assert xpath != null;
		this.xpath = xpath;
	}

	public String asString() {
		return xpath.toString();
	}

	public String toString() {
		return xpath.toString();
	}

}
