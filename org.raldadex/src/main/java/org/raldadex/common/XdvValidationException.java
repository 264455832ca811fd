package org.raldadex.common;

/**
 * A document could not be validated, for a reason other than a rule violation: an XPath that
 * fails at run time, a bad operand, an operator or macro call that was not prepared.
 */
public class XdvValidationException extends Exception
{
    public XdvValidationException(String message)
    {
        super(message);
    }

    public XdvValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
