/*
 * A logical formula over the document in an execution context. It is evaluated either in one go,
 * or in steps on an execution point: each step that returns false stands for one violation, and
 * the steps go on until one returns true or the point is finished.
 */
package org.raldadex.clx.expr;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.common.XdvValidationException;

public interface ClxFormula {

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException;

	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException;

}
