/*
 * A predicate that holds when each XPath operand selects exactly one node and the XPath engine's
 * isSameNode reports the two nodes as the same.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.XPathValueNodeSet;

public class ClxSame extends ClxFormulaBinaryPredicate {

	public ClxSame(XPathExpression op1, XPathExpression op2) {
		super(op1, op2);
	}

	/**
	 * Only a node-set of length one yields a node. A node-set of any other length, including an
	 * empty one, and any value that is not a node-set both throw XdvValidationException.
	 */
	private Object getNode(XPathValue value) throws XdvValidationException {
		// type 4 is a node-set
		if (value.getType() == 4) {
			XPathValueNodeSet nodeset = (XPathValueNodeSet) value;
			if (nodeset.getLength() == 1)
				return nodeset.getFirstNode();
			else
				throw new XdvValidationException((nodeset.isEmpty() ? "Node is missing" : "Too many nodes") + " - xpath must return a single node for predicate same");
		} else {
            throw new XdvValidationException("Node is missing - xpath must return a single node for predicate same ");
		}
	}

	/**
	 * Both operands are resolved before the comparison, so a bad operand on either side ends in an
	 * exception rather than a false result.
	 */
	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		Object n1 = getNode(executeXPath(getOp1(), cntx));
		Object n2 = getNode(executeXPath(getOp2(), cntx));
        return cntx.getXPathEngine().isSameNode(n1, n2);
	}

	public String toString() {
        return new StringBuffer().append(getOp1()).append("===").append(getOp2()).toString();
	}

}
