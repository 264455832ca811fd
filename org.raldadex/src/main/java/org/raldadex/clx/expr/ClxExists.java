/*
 * Holds when the formula holds for some node of the domain, with the variable bound to the node;
 * an empty domain gives false. It is evaluated in one step.
 */
package org.raldadex.clx.expr;

import java.util.List;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathExpression;

public class ClxExists implements ClxFormula {

	private final String var;
	private final XPathExpression in;
	private final ClxFormula formula;

	public ClxExists(String var, XPathExpression in, ClxFormula formula) {
		this.var = var;
		this.in = in;
		this.formula = formula;
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		List nodes = ClxForAll.selectNodes(in, cntx);
		boolean found = false;
		cntx.declareVariable(var);
		for (int i = 0; !found && i < nodes.size(); i++) {
			cntx.setVariable(var, cntx.getXPathEngine().createValueNode(nodes.get(i)));
			found = formula.executeFormula(cntx);
		}
		cntx.undeclareVariable(var);
		return found;
	}

	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		frame.finish();
		return executeFormula(cntx);
	}

	public String toString() {
		return new StringBuffer().append("exists ").append(var).append(" in ").append(in).append(" (").append(formula).append(")").toString();
	}

}
