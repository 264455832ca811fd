/*
 * Holds a named key as an immutable triple: a name plus a match and a use XPath expression. Its
 * string form is the name alone.
 */
package org.raldadex.clx.expr;

import org.raldadex.xpath.XPathExpression;

public class ClxKey {

    private final String name;
	private final XPathExpression match;
	private final XPathExpression use;

	public ClxKey(String name, XPathExpression match, XPathExpression use) {
        this.name = name;
		this.match = match;
		this.use = use;
	}

	public XPathExpression getMatch() {
		return match;
	}

    public String getName() {
        return name;
    }

    public XPathExpression getUse() {
		return use;
	}

    public String toString() {
        return name;
    }
}
