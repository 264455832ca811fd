/*
 * The formula that always holds, used for a quantifier without a body.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;

public class ClxFormulaTrue implements ClxFormula {

	public boolean executeFormula(ClxExecutionContext cntx) {
		return true;
	}

	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) {
		frame.finish();
		return true;
	}

	public String toString() {
		return "true";
	}

}
