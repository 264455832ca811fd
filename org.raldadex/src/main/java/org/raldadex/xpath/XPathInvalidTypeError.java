/*
 * Unchecked Error signalling that a value has the wrong class; the class-taking constructors build
 * a message naming the given class and the required one.
 */
package org.raldadex.xpath;

public class XPathInvalidTypeError extends Error
{
    public XPathInvalidTypeError()
    {
    }

    public XPathInvalidTypeError(Object givenObject, Class expected)
    {
        // A null object is reported as "null" instead of failing on getClass.
        this("Invalid object class (" +
             (givenObject == null ? "null" : givenObject.getClass().getName()) +
             "), " + expected.getName() + " required");
    }

    public XPathInvalidTypeError(Class given, Class expected)
    {
        this("Invalid object class (" + given.getName() + "), " +
             expected.getName() + " required");
    }

    public XPathInvalidTypeError(String message, Throwable cause)
    {
        super(message, cause);
    }

    public XPathInvalidTypeError(String message)
    {
        super(message);
    }

    public XPathInvalidTypeError(Throwable cause)
    {
        super(cause);
    }
}
