/*
 * Abstract formula for a named operator call: subclasses give the name and the context-only
 * evaluation, and the frame-taking overload routes into that evaluation.
 */
package org.raldadex.clx.operator;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.clx.expr.ClxFormula;
import org.raldadex.common.XdvValidationException;

public abstract class ClxOperatorCall implements ClxFormula
{
    public abstract String getOperatorName();

    public boolean executeFormula(ClxExecutionContext cntx,
                                  ClxExecutionPoint frame)
        throws XdvValidationException
    {
        // The frame is marked finished before evaluating, so an operator call always completes its
        // frame in one step whatever the result.
        frame.finish();
        return executeFormula(cntx);
    }

    public String toString()
    {
        return "operatorCall([name])([params])";
    }
}
