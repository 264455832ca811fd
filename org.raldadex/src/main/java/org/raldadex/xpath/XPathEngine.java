package org.raldadex.xpath;

/**
 * An XPath implementation: compiles expressions and creates execution units and values.
 */
public interface XPathEngine
{
    public boolean isSameNode(Object nodeNative1, Object nodeNative2);

    public XPathExpression createExpression(String xpath)
        throws XPathException;

    public XPathExecutionUnit createExecutionUnit(Object documentNative)
        throws XPathInvalidTypeError;

    public XPathValueNodeSet createValueNode(Object nodeNative)
        throws XPathInvalidTypeError;
}
