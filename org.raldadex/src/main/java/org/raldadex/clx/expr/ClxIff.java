/*
 * The equivalence: it holds when both formulas hold or both fail. It is evaluated in one step.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public class ClxIff extends ClxFormulaBinaryOperator {

	public ClxIff(ClxFormula formula1, ClxFormula formula2) {
		super(formula1, formula2);
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		return getFormula1().executeFormula(cntx) == getFormula2().executeFormula(cntx);
	}

	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		frame.finish();
		return executeFormula(cntx);
	}

	public String toString() {
		return new StringBuffer().append("(").append(getFormula1()).append(") <=> (").append(getFormula2()).append(")").toString();
	}

}
