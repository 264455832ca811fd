package org.raldadex.common;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Static helpers for reading DOM elements.
 */
public class UtilDOM
{
    /**
     * The text of the element and all its descendants.
     */
    public static String getElementValue(Element elem)
    {
        return elem.getTextContent();
    }

    /**
     * Replaces each run of whitespace with one space, and removes the whitespace at the start
     * and/or the end as the flags say. Example: ("  a \n b ", true, false) gives "a b ".
     */
    public static String formatWhitespaces(String text, boolean trimStart, boolean trimEnd)
    {
        String result = text.replaceAll("\\s+", " ");
        if (trimStart && result.startsWith(" "))
            result = result.substring(1);
        if (trimEnd && result.endsWith(" "))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * A path of element names from the root, with the position among same-named siblings where
     * there are several, e.g. /rules/rule[2]/forall.
     */
    public static String getSimplePath(Node node)
    {
        if (node == null || node.getNodeType() == Node.DOCUMENT_NODE)
            return "";

        String name = node.getNodeName();
        int position = 0;
        int count = 0;
        Node parent = node.getParentNode();
        if (parent != null)
        {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == node.getNodeType() && name.equals(n.getNodeName()))
                {
                    count++;
                    if (n == node)
                        position = count;
                }
            }
        }
        String step = (count > 1) ? name + "[" + position + "]" : name;
        return getSimplePath(parent) + "/" + step;
    }

    /**
     * The element's children serialised as XML text, without the element's own tags.
     */
    public static String printElementContent(Element elem)
    {
        LSSerializer serializer = createSerializer(elem);
        StringBuffer sb = new StringBuffer();
        NodeList nl = elem.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            sb.append(serializer.writeToString(nl.item(i)));
        return sb.toString();
    }

    /**
     * The element serialised as XML text, its own tags included.
     */
    public static String printElement(Element elem)
    {
        return createSerializer(elem).writeToString(elem);
    }

    private static LSSerializer createSerializer(Node node)
    {
        DOMImplementationLS ls = (DOMImplementationLS) node.getOwnerDocument()
            .getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = ls.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        return serializer;
    }

    /**
     * The child elements with the given local name in namespace nsURI, and also those in no
     * namespace when allowNoNS is true, in document order.
     */
    public static List getChildrenNS(Element parent, String localName, String nsURI,
                                     boolean allowNoNS)
    {
        List result = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String ns = n.getNamespaceURI();
            String name = (n.getLocalName() == null) ? n.getNodeName() : n.getLocalName();
            if (localName.equals(name) && (nsURI.equals(ns) || (allowNoNS && ns == null)))
                result.add(n);
        }
        return result;
    }

    private UtilDOM()
    {
    }
}
