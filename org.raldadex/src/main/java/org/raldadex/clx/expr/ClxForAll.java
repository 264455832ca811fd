/*
 * Holds when the formula holds for every node of the domain, with the variable bound to the node;
 * an empty domain gives true. When it fails, the variable stays bound to the failing node, so the
 * rule's report can read it. In stepwise mode each failing node is one step returning false.
 */
package org.raldadex.clx.expr;

import java.util.List;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;

public class ClxForAll implements ClxFormula {

	/**
	 * The domain, the position of the current node in it, and the sub-point of the current node.
	 */
	private static class State {
		List nodes;
		int position = 0;
		ClxExecutionPoint point = null;
	}

	private final String var;
	private final XPathExpression in;
	private final ClxFormula formula;

	public ClxForAll(String var, XPathExpression in, ClxFormula formula) {
		this.var = var;
		this.in = in;
		this.formula = formula;
	}

	/**
	 * The nodes of the domain; an XPath that fails or gives no node-set is a validation error.
	 */
	static List selectNodes(XPathExpression in, ClxExecutionContext cntx) throws XdvValidationException {
		try {
			return cntx.executeSelect(in).getNodes();
		} catch (XPathException e) {
			throw new XdvValidationException("Error while executing xpath " + in.asString() + " for quantifier", e);
		}
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		List nodes = selectNodes(in, cntx);
		boolean valid = true;
		cntx.declareVariable(var);
		for (int i = 0; valid && i < nodes.size(); i++) {
			cntx.setVariable(var, cntx.getXPathEngine().createValueNode(nodes.get(i)));
			valid = formula.executeFormula(cntx);
		}
		cntx.undeclareVariable(var);
		return valid;
	}

	/**
	 * Steps the formula on the current node until it fails; the node is kept while its sub-point
	 * has steps left. The frame finishes when no node is left.
	 */
	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		State s = (State) frame.getState();
		if (s == null) {
			s = new State();
			s.nodes = selectNodes(in, cntx);
			frame.setState(s);
		}
		boolean valid = true;
		cntx.declareVariable(var);
		while (valid && s.position < s.nodes.size()) {
			if (s.point == null)
				s.point = new ClxExecutionPoint();
			cntx.setVariable(var, cntx.getXPathEngine().createValueNode(s.nodes.get(s.position)));
			valid = formula.executeFormula(cntx, s.point);
			if (valid || s.point.isFinished()) {
				s.position++;
				s.point = null;
			}
		}
		frame.setFinished(s.position >= s.nodes.size());
		cntx.undeclareVariable(var);
		return valid;
	}

	public String toString() {
		return new StringBuffer().append("forall ").append(var).append(" in ").append(in).append(" (").append(formula).append(")").toString();
	}

}
