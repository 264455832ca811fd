/*
 * Operator call that keeps the name and raw parameter list from build time and is bound to its
 * definition later. postPrepare asks a factory to turn the parameters into a ClxOperatorDef, and
 * executeFormula then delegates to that definition. postPrepare must therefore run before
 * execution; until it does, isReady is false and executing throws XdvValidationException.
 */
package org.raldadex.clx.operator;

import java.util.List;

import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;

public class ClxOperatorCallPostPrep extends ClxOperatorCall
{
    protected final String name;

    /**
     * Passed unchanged to the factory, which decides how to read it; the xpathCondition factory
     * casts each element to ClxOperatorParam.
     */
    protected final List params;

    /**
     * Stays null until a successful postPrepare, and isReady and executeFormula both test for
     * that.
     */
    protected ClxOperatorDef operatorDef = null;

    public ClxOperatorCallPostPrep(String name, List params)
    {
        this.name = name;
        this.params = params;
    }

    public String getOperatorName()
    {
        return name;
    }

    public boolean isReady()
    {
        return operatorDef != null;
    }

    public ClxOperatorDef postPrepare(ClxOperatorDefFactory factory, XPathEngine engine)
        throws ClxBuilderException
    {
        // A null factory is reported as an operator that is called but not defined.
        if (factory == null)
            throw new ClxBuilderException("Operator " + getOperatorName() + " " +
                                          "called but not defined");
        assert factory != null;

        // The previous definition is returned, so a repeated postPrepare rebuilds the definition
        // and the caller can see what it replaced (null on the first call).
        ClxOperatorDef old = this.operatorDef;

        try
        {
            this.operatorDef = factory.createCall(params, engine);
        } catch (XPathException e)
        {
            // The assignment above never completed, so operatorDef keeps its old value when
            // compilation fails.
            throw new ClxBuilderException("Error when compiling xpath", e);
        }

        return old;
    }

    public boolean executeFormula(ClxExecutionContext cntx)
        throws XdvValidationException
    {
        if (operatorDef == null)
            throw new XdvValidationException("Operator call " + name + " has not been " +
                                             "prepared for execution");

        return operatorDef.executeFormula(cntx);
    }

    public String toString()
    {
        return "operatorCall:postPrepare(" + name + ")" +
               "(" + operatorDef + ")";
    }
}
