package org.raldadex.xpath.common;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.raldadex.xpath.XPathValueNodeSet;

/** Common implementation of XPathValueNode for Document Object Model.
 *  Can be used by implementations of XPathEngine to avoid re-defining
 *  low-level classes.
 */
public class DOMXPathValueNode implements XPathValueNodeSet {
	
	/** static utility method to avoid code duplication 
	 *  between several implementations.
	 *  Returns the node value (concatenation, if several children).
	 */
	public static String toString(Node node) {
		// Only text and CDATA children of an element are read, so text in nested elements is
		// skipped. For example, <a> 1 <b>2</b> 3</a> gives "13".
		switch(node.getNodeType()) {
			case Node.ATTRIBUTE_NODE                :
			case Node.PROCESSING_INSTRUCTION_NODE   :
				return node.getNodeValue();
			// Each text piece is trimmed on its own before joining, so "a " and " b" become "ab".
			case Node.TEXT_NODE                     :
			case Node.CDATA_SECTION_NODE            :
			case Node.COMMENT_NODE                  :
				return node.getNodeValue().trim();
			case Node.ELEMENT_NODE                  : {
				StringBuffer sb = new StringBuffer();
				NodeList nodes = node.getChildNodes();
				int size = nodes.getLength();
				for (int i = 0; i<size ; i++) {
					Node n = nodes.item(i);
					switch(n.getNodeType()) {
						case Node.TEXT_NODE:
						case Node.CDATA_SECTION_NODE:
							sb.append(n.getNodeValue().trim());
							break;
					}
				}
				return sb.toString();
			}
			// For other node types, such as a document node, the DOM returns null here.
			default:
				return node.getNodeValue();
		}
	}
	
	private final Node node;
	
	public DOMXPathValueNode(Node node) {
		assert node != null;
		this.node = node;
	}
	
	public Node getValue() { return node; }
	
	/** Returns org.w3c.dom.Node */
	public Object getNative() {
		return node;
	}

	public Object getFirstNode() {
		return node;
	}
	
	/**
	 * This compares with equals, not DOM isSameNode.
	 */
	public boolean containsNode(Object nodeNative) {
    	return node.equals(nodeNative);
	}

	public int getLength() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}

	public List/*<Node>*/ getNodes() {
		List/*<Node>*/ l = new ArrayList/*<Node>*/(1);
		l.add(node);
		return l;
	}

	public List/*<XPathValue>*/ getNodesAsValues() {
		List l = new ArrayList(1);
		l.add(this);
		return l;
	}

	public int getType() {
		return 4;
	}

	public String asString() {
		return toString(node);
	}

	/**
	 * A single node is a node set that is not empty, so its XPath boolean is true, as in the
	 * node-set class.
	 */
	public boolean asBoolean() {
		return true;
	}

	public double asNumber()
		throws NumberFormatException {
		try {
			String value = toString(node);
			return value == null ? Double.NaN : Double.parseDouble(value);
		}
		catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** For debugging - alias for asString - does NOT result in XML output */
	public String toString() {
		return toString(node);
	}

}
