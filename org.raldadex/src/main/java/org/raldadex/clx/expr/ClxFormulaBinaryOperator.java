/*
 * Base of the logical operators over two formulas. In stepwise mode each operand runs on its own
 * sub-point, and its last result can be kept in the State of the frame.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionPoint;

public abstract class ClxFormulaBinaryOperator implements ClxFormula {

	/**
	 * The last results of the first and second operand in one frame.
	 */
	static class State {
		boolean v1;
		boolean v2;
	}

	private final ClxFormula formula1;
	private final ClxFormula formula2;

	public ClxFormulaBinaryOperator(ClxFormula formula1, ClxFormula formula2) {
		this.formula1 = formula1;
		this.formula2 = formula2;
	}

	public ClxFormula getFormula1() {
		return formula1;
	}

	public ClxFormula getFormula2() {
		return formula2;
	}

	/**
	 * The state of this frame, created on the first request.
	 */
	State getExecutionState(ClxExecutionPoint frame) {
		State s = (State) frame.getState();
		if (s == null) {
			s = new State();
			frame.setState(s);
		}
		return s;
	}

}
