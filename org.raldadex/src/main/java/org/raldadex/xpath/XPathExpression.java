package org.raldadex.xpath;

/**
 * A compiled XPath expression. It may be shared between execution units; toString() also gives
 * the expression text.
 */
public interface XPathExpression
{
    public String asString();
}
