package org.raldadex.xpath;

/**
 * An XPath expression that cannot be compiled or evaluated. The message names the expression
 * when it is known.
 */
public class XPathException extends Exception
{
    public XPathException(String message)
    {
        super(message);
    }

    public XPathException(String message, String xpath)
    {
        super(message + " - xpath: " + xpath);
    }

    public XPathException(String message, String xpath, Throwable cause)
    {
        super(message + " - xpath: " + xpath, cause);
    }
}
