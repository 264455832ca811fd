/*
 * A frame for stepwise evaluation. The formula it belongs to keeps its state here between steps,
 * and finishes it when no step is left. Its two children, created on first use and then always
 * the same, are the frames of the formula's operands.
 */
package org.raldadex.clx.exec;

public class ClxExecutionPoint {

	private boolean finished = false;
	private ClxExecutionPoint next1 = null;
	private ClxExecutionPoint next2 = null;
	private Object state = null;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished() {
		finished = true;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void finish() {
		finished = true;
	}

	public ClxExecutionPoint getNext1() {
		if (next1 == null)
			next1 = new ClxExecutionPoint();
		return next1;
	}

	public ClxExecutionPoint getNext2() {
		if (next2 == null)
			next2 = new ClxExecutionPoint();
		return next2;
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}
}
