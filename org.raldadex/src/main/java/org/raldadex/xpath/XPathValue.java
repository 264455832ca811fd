package org.raldadex.xpath;

/**
 * A value computed by an XPath engine. Type codes: 0 other, 1 string, 2 number, 3 boolean,
 * 4 node-set.
 */
public interface XPathValue
{
    /** The value in the engine's own representation, e.g. String, Double, Boolean, Node or List */
    public Object getNative();

    public int getType();

    public String asString();

    public boolean asBoolean();

    public double asNumber();
}
