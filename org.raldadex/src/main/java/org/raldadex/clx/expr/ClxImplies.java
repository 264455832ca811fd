/*
 * The implication: it fails only when the first formula holds and the second does not. In
 * stepwise mode the first formula is evaluated once, and when it holds, the second is stepped, so
 * each of its violations is a violation of the implication.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public class ClxImplies extends ClxFormulaBinaryOperator {

	public ClxImplies(ClxFormula formula1, ClxFormula formula2) {
		super(formula1, formula2);
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		return !getFormula1().executeFormula(cntx) || getFormula2().executeFormula(cntx);
	}

	/**
	 * The first sub-point is finished as soon as the first formula has been evaluated; its
	 * result is kept in v1 for the following steps.
	 */
	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		ClxFormulaBinaryOperator.State s = getExecutionState(frame);
		if (!frame.getNext1().isFinished()) {
			s.v1 = getFormula1().executeFormula(cntx);
			frame.getNext1().finish();
		}
		if (!s.v1) {
			frame.finish();
			return true;
		}
		boolean b = getFormula2().executeFormula(cntx, frame.getNext2());
		frame.setFinished(frame.getNext2().isFinished());
		return b;
	}

	public String toString() {
		return new StringBuffer().append("(").append(getFormula1()).append(") => (").append(getFormula2()).append(")").toString();
	}

}
