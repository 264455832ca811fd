/*
 * Base of the predicates over two XPath operands. They are evaluated in one step. compare gives
 * the sign of the first operand's value compared with the second's, as ClxValueUtil.compare does.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.clx.operator.ClxValueUtil;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathValue;

public abstract class ClxFormulaBinaryPredicate implements ClxFormula {

	private final XPathExpression op1;
	private final XPathExpression op2;

	public ClxFormulaBinaryPredicate(XPathExpression op1, XPathExpression op2) {
		this.op1 = op1;
		this.op2 = op2;
	}

	public XPathExpression getOp1() {
		return op1;
	}

	public XPathExpression getOp2() {
		return op2;
	}

	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		frame.finish();
		return executeFormula(cntx);
	}

	protected int compare(ClxExecutionContext cntx) throws XdvValidationException {
		return ClxValueUtil.compare(executeXPath(op1, cntx), executeXPath(op2, cntx));
	}

	/**
	 * Wraps XPathException into XdvValidationException, adding the expression text.
	 */
	protected XPathValue executeXPath(XPathExpression xpath, ClxExecutionContext cntx) throws XdvValidationException {
		try {
			return cntx.executeXPath(xpath);
		} catch (XPathException e) {
			throw new XdvValidationException("Error while executing xpath " + xpath.asString() + " for predicate", e);
		}
	}

}
