/*
 * An immutable named variable whose XPath expression is evaluated when a rule set binds it into
 * the context; its string form is the id alone.
 */
package org.raldadex.clx.expr;

import org.raldadex.xpath.XPathExpression;

public class ClxVariable {

	private final String id;
	private final XPathExpression xpath;

	public ClxVariable(String id,
			XPathExpression xpath) {
		this.id = id;
		this.xpath = xpath;
	}

	public String getId() {
		return id;
	}

	public XPathExpression getXpath() {
		return xpath;
	}

	public String toString() {
        return id;
	}

}
