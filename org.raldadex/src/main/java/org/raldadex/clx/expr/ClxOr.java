/*
 * Combines two formulas with short-circuit OR. In stepwise mode each operand has its own
 * sub-point, and the last result of each is cached in the per-frame state from getExecutionState.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public class ClxOr extends ClxFormulaBinaryOperator {

	public ClxOr(ClxFormula formula1, ClxFormula formula2) {
		super(formula1, formula2);
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		boolean b1 = getFormula1().executeFormula(cntx);
		if (!b1) {
			return getFormula2().executeFormula(cntx);
		} else {
			return true;
		}
	}

    /**
     * An operand whose sub-point has already finished is not run again; its cached v1 or v2 is
     * reused. The second operand runs only when the first is false, and then the frame finishes.
     * When the first is true, the frame finishes only once the first operand's sub-point has.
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
        if (!b) {
            if (frame.getNext2().isFinished()) {
                b = s.v2;
			} else {
                b = getFormula2().executeFormula(cntx, frame.getNext2());
				s.v2 = b;
			}
            frame.setFinished();
        }
        else {
            frame.setFinished(frame.getNext1().isFinished());
        }
        return b;
	}

	public String toString() {
		return new StringBuffer().append("(").append(getFormula1()).append(") || (").append(getFormula2()).append(")").toString();
	}

}
