/*
 * A predicate that holds when the inherited compare of its two XPath operands, run in the given
 * context, returns a negative value.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathExpression;

public class ClxLess extends ClxFormulaBinaryPredicate {

	public ClxLess(XPathExpression op1, XPathExpression op2) {
		super(op1, op2);
	}

    public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
        return compare(cntx) < 0;
	}

	/**
	 * Prints as op1<op2 with no spaces.
	 */
	public String toString() {
		return new StringBuffer().append(getOp1()).append("<").append(getOp2()).toString();
	}

}
