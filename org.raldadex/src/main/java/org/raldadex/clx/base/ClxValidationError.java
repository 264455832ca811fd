/*
 * One violation found in a document: the rule, its error level (1 error, 2 warning), the message
 * and the nodes the report points at.
 */
package org.raldadex.clx.base;

import java.util.List;

import org.raldadex.clx.expr.ClxRule;

public class ClxValidationError {

	private final ClxRule rule;
	private final int errorLevel;
	private final String message;
	private final List errorNodes;

	public ClxValidationError(ClxRule rule, int errorLevel, String message, List errorNodes) {
		this.rule = rule;
		this.errorLevel = errorLevel;
		this.message = message;
		this.errorNodes = errorNodes;
	}

	public ClxRule getRule() {
		return rule;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The nodes in the engine's representation, e.g. org.w3c.dom.Node for the Jaxen engine.
	 */
	public List getErrorNodes() {
		return errorNodes;
	}

	public String toString() {
		return new StringBuffer().append(rule.getId()).append(": ").append(message).toString();
	}

}
