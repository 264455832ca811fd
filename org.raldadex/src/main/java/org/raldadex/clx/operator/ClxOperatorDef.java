/*
 * Base for prepared operator bodies. The final frame overload finishes the frame and then calls
 * the context-only executeFormula that each subclass implements. executeXPath evaluates an
 * expression in the execution context and turns XPathException into XdvValidationException, adding
 * the expression text to the message.
 */
package org.raldadex.clx.operator;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.clx.expr.ClxFormula;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathValue;

public abstract class ClxOperatorDef implements ClxFormula
{
    public abstract boolean executeFormula(ClxExecutionContext cntx)
        throws XdvValidationException;

    /**
     * Declared final so no subclass can skip frame.finish or change the order of the two steps.
     */
    public final boolean executeFormula(ClxExecutionContext cntx,
                                        ClxExecutionPoint frame)
        throws XdvValidationException
    {
        frame.finish();
        return executeFormula(cntx);
    }

    protected XPathValue executeXPath(XPathExpression xpath,
                                      ClxExecutionContext cntx)
        throws XdvValidationException
    {
        try
        {
            return cntx.executeXPath(xpath);
        } catch (XPathException e)
        {
            throw new XdvValidationException("Error while executing xpath " +
                                             xpath.asString() + " for operator",
                                             e);
        }
    }
}
