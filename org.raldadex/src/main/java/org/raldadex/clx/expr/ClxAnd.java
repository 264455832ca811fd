/*
 * Combines two formulas with short-circuit AND. In stepwise mode the first operand is stepped
 * until it holds or its sub-point finishes, each failing step being a violation; once it holds,
 * the second operand is stepped the same way.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public class ClxAnd extends ClxFormulaBinaryOperator {

	public ClxAnd(ClxFormula formula1, ClxFormula formula2) {
		super(formula1, formula2);
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		return getFormula1().executeFormula(cntx) && getFormula2().executeFormula(cntx);
	}

	/**
	 * An operand whose sub-point has already finished is not run again; its cached v1 or v2 is
	 * reused. The frame finishes with the sub-point of the operand that ran last.
	 */
	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		ClxFormulaBinaryOperator.State s = getExecutionState(frame);
		boolean b;
		if (frame.getNext1().isFinished()) {
			b = s.v1;
		} else {
			b = getFormula1().executeFormula(cntx, frame.getNext1());
			s.v1 = b;
		}
		if (b) {
			if (frame.getNext2().isFinished()) {
				b = s.v2;
			} else {
				b = getFormula2().executeFormula(cntx, frame.getNext2());
				s.v2 = b;
			}
			frame.setFinished(frame.getNext2().isFinished());
		} else {
			frame.setFinished(frame.getNext1().isFinished());
		}
		return b;
	}

	public String toString() {
		return new StringBuffer().append("(").append(getFormula1()).append(") && (").append(getFormula2()).append(")").toString();
	}

}
