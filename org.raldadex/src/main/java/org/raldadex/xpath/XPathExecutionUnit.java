package org.raldadex.xpath;

/**
 * Evaluates expressions on one document, with its own variable bindings.
 */
public interface XPathExecutionUnit
{
    public XPathVariableMap getVariables();

    public XPathValue execute(XPathExpression expression)
        throws XPathException, XPathInvalidTypeError;

    /** Throws XPathException when the result is not a node-set */
    public XPathValueNodeSet executeSelect(XPathExpression expression)
        throws XPathException, XPathInvalidTypeError;
}
