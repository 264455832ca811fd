/*
 * Negates a wrapped formula, either in one plain evaluation or in stepwise evaluation driven by an
 * execution point.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public class ClxNot implements ClxFormula {

	private final ClxFormula formula;

	public ClxNot(ClxFormula formula) {
		this.formula = formula;
	}

	public ClxFormula getFormula() {
		return formula;
	}

    public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
        return !getFormula().executeFormula(cntx);
	}

    /**
     * Runs the child on the sub-point from getNext1, then marks this frame finished after that
     * single step, whether or not the child's own sub-point has finished.
     */
    public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
        boolean b = !getFormula().executeFormula(cntx, frame.getNext1());
        frame.setFinished();
        return b;
    }

    public String toString() {
		return new StringBuffer().append("!(").append(formula).append(")").toString();
	}

}
