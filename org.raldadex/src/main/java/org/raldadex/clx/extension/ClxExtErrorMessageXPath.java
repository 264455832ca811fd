/*
 * A piece of an error message computed when the error is generated: the string value of an XPath.
 * If the XPath fails, the error text is used instead, or, when there is none, validation fails.
 */
package org.raldadex.clx.extension;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;

public class ClxExtErrorMessageXPath {

	private final XPathExpression xpath;
	private final String error;

	public ClxExtErrorMessageXPath(XPathExpression xpath, String error) {
		this.xpath = xpath;
		this.error = error;
	}

	public String getText(ClxExecutionContext cntx) throws XdvValidationException {
		try {
			return cntx.executeXPath(xpath).asString();
		} catch (XPathException e) {
			if (error != null)
				return error;
			throw new XdvValidationException("Error while executing xpath " + xpath.asString() + " for error message", e);
		}
	}

}
