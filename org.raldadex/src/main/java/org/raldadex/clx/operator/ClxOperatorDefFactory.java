package org.raldadex.clx.operator;

import java.util.List;

import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;

/**
 * Creates the definition of a named operator from the parameters of a call.
 */
public interface ClxOperatorDefFactory
{
    public String getName();

    /**
     * @param params List of ClxOperatorParam
     */
    public ClxOperatorDef createCall(List params, XPathEngine engine)
        throws ClxBuilderException, XPathException;
}
