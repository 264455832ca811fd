/*
 * How a rule reports a violation: an error level (1 error, 2 warning), message parts (literal
 * text and XPath values) and XPaths locating the error nodes. The XPaths are evaluated when the
 * error is generated, right after the rule's formula failed, so they can read the variables the
 * formula left bound.
 */
package org.raldadex.clx.extension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.expr.ClxRule;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;

public class ClxExtErrorReport {

	private final int errorLevel;
	private final List messages;
	private final List errorNodes;

	/**
	 * A plain message at level error, with no error nodes.
	 */
	public ClxExtErrorReport(String message) {
		this(1, new ArrayList(1), new ArrayList(0));
		messages.add(new ClxExtErrorMessageText(message));
	}

	public ClxExtErrorReport(int errorLevel, List messages, List errorNodes) {
		this.errorLevel = errorLevel;
		this.messages = messages;
		this.errorNodes = errorNodes;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public ClxValidationError generateError(ClxExecutionContext cntx, ClxRule rule) throws XdvValidationException {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = messages.iterator(); i.hasNext();) {
			Object part = i.next();
			if (part instanceof ClxExtErrorMessageXPath)
				sb.append(((ClxExtErrorMessageXPath) part).getText(cntx));
			else
				sb.append(((ClxExtErrorMessageText) part).getText());
		}

		List nodes = new ArrayList();
		for (Iterator i = errorNodes.iterator(); i.hasNext();) {
			XPathExpression xpath = (XPathExpression) i.next();
			try {
				nodes.addAll(cntx.executeSelect(xpath).getNodes());
			} catch (XPathException e) {
				throw new XdvValidationException("Error while executing xpath " + xpath.asString() + " for error node", e);
			}
		}
		return new ClxValidationError(rule, errorLevel, sb.toString(), nodes);
	}

}
