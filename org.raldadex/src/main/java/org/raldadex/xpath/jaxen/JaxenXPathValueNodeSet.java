/*
 * Presents a List of DOM nodes, as Jaxen returns them, as an XPath node-set value. The list is
 * held rather than copied, and getNodes and getNative hand out that same list, so changes made
 * through them alter this value. Conversions follow node-set rules: the string is the concatenated
 * text of the nodes, the boolean is non-emptiness, and the number parses that string.
 */
package org.raldadex.xpath.jaxen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.raldadex.xpath.XPathValueNodeSet;
import org.raldadex.xpath.common.DOMXPathValueNode;

/** Implementation of XPathValueNodeSet. This implementation uses a java.util.List.
 */
public class JaxenXPathValueNodeSet implements XPathValueNodeSet {

	private final List nodeSet;

	JaxenXPathValueNodeSet(List nodeSet) {
		assert nodeSet != null;
		this.nodeSet = nodeSet;
	}

	// --------------------------------------------------------------------------
	// Accessors
	// --------------------------------------------------------------------------
	
	public List getNodes() {
		return nodeSet;
	}
	
	/**
	 * Wraps each node in a new DOMXPathValueNode, in list order. An element that is not a Node
	 * throws ClassCastException.
	 */
	public List getNodesAsValues() {
		List result = new ArrayList(nodeSet.size());
		Iterator i = nodeSet.iterator();
		while (i.hasNext()) {
			Node n = (Node)i.next();
			result.add(new DOMXPathValueNode(n));
		}
		return result;
	}

	public Object getFirstNode() {
		// Returns null for an empty set, otherwise the first node in list order.
		return (nodeSet.isEmpty()) ? null : nodeSet.get(0);
	}

	public boolean containsNode(Object nodeNative) {
    	return nodeSet.contains(nodeNative);
	}

	public int getLength() {
		return nodeSet.size();
	}

	public boolean isEmpty() {
		return nodeSet.isEmpty();
	}

	/** Returns java.util.List of org.w3c.dom.Node */
	public Object getNative() {
		return nodeSet;
	}

	// --------------------------------------------------------------------------
	// Conversions
	// --------------------------------------------------------------------------
	
	public int getType() {
		return 4;
	}

	public String asString() {
		// Joins node texts with no separator. Text nodes are trimmed first, so text nodes " 1 "
		// and "2" give "12".
		StringBuffer sb = new StringBuffer();
		Iterator i = nodeSet.iterator();
		while (i.hasNext()) {
			Node n = (Node)i.next();
			sb.append(DOMXPathValueNode.toString(n));
		}
		return sb.toString();
	}

	public boolean asBoolean() {
		return !nodeSet.isEmpty();
	}

	public double asNumber() {
		try {
			// An empty set gives "", which fails to parse and yields NaN. The two nodes above give
			// 12.0.
			return Double.parseDouble(asString());
		}
		catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** For debugging - alias for asString - does NOT result in XML output */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator i = nodeSet.iterator();
		while (i.hasNext()) {
			Node n = (Node)i.next();
			sb.append(DOMXPathValueNode.toString(n));
		}
		return sb.toString();
	}

}
