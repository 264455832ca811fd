/*
 * Singleton factory for the xpathCondition operator. createCall checks that the parameter list
 * holds exactly one parameter, named "xpath", and compiles its value with the given engine into a
 * ClxXPathConditionDef. Misnamed, repeated or missing parameters raise ClxBuilderException.
 */
package org.raldadex.clx.operator;

import java.util.Iterator;
import java.util.List;

import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;

public class ClxXPathCondition
    implements ClxOperatorDefFactory
{
    private static final String PARAM_XPATH = "xpath";

    static final String OPERATOR_NAME = "xpathCondition";

    private static final ClxOperatorDefFactory FACTORY = new ClxXPathCondition();
    public static ClxOperatorDefFactory getFactory() { return FACTORY; }

    private ClxXPathCondition() {} // Singleton

    public String getName()
    {
        return OPERATOR_NAME;
    }

    public ClxOperatorDef createCall(List params, XPathEngine engine)
        throws ClxBuilderException, XPathException
    {
        String xpathVal = null;

        Iterator i = params.iterator();

        while (i.hasNext())
        {
            // Each element must be a ClxOperatorParam, or the cast throws ClassCastException.
            ClxOperatorParam param = (ClxOperatorParam)i.next();

            if (!PARAM_XPATH.equals(param.getName()))
                throw new ClxBuilderException("Unknown parameter - " + param.getName() +
                    " - not recognized by operator " + getName());

            // The second "xpath" parameter is rejected, because xpathVal is already set by the
            // first.
            if (xpathVal != null)
                throw new ClxBuilderException("Parameter " + param.getName() +
                    " defined more than once for operator " + getName());

            xpathVal = param.getValue();
        }

        // An empty list ends up here as a missing parameter.
        if (xpathVal == null)
            throw new ClxBuilderException("Parameter " + PARAM_XPATH + " is missing " +
                                          "for operator " + getName());

        // XPathException from compilation propagates to the caller; postPrepare wraps it as a
        // builder error.
        return new ClxXPathConditionDef(engine.createExpression(xpathVal));
    }
}
