package org.raldadex.xpath;

import java.util.Set;

/**
 * Variable bindings of an execution unit, by name without namespace. The set and remove methods
 * return the previous value, or null if there was none.
 */
public interface XPathVariableMap
{
    public XPathValue getVariable(String varName);

    public XPathValue removeVariable(String varName);

    public XPathValue setVariable(String varName, XPathValue varValue);

    /** The live set of bound names */
    public Set getNames();
}
