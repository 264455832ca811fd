/*
 * Prepared xpathCondition body that evaluates its compiled expression in the execution context and
 * reads the result with asBoolean; evaluation errors surface as XdvValidationException through
 * executeXPath.
 */
package org.raldadex.clx.operator;

import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathExpression;

class ClxXPathConditionDef extends ClxOperatorDef
{
    private final XPathExpression xpath;

    ClxXPathConditionDef(XPathExpression xpath)
    {
        this.xpath = xpath;
    }

    public boolean executeFormula(ClxExecutionContext cntx)
        throws XdvValidationException
    {
        return executeXPath(xpath, cntx).asBoolean();
    }

    public String toString()
    {
        return ClxXPathCondition.OPERATOR_NAME + "(" + xpath + ")";
    }
}
