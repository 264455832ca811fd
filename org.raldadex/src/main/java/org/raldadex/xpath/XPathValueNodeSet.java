package org.raldadex.xpath;

import java.util.List;

/**
 * A node-set value; getType() gives 4.
 */
public interface XPathValueNodeSet extends XPathValue
{
    /** The nodes in the engine's own representation */
    public List getNodes();

    public Object getFirstNode();

    public int getLength();

    public boolean isEmpty();
}
