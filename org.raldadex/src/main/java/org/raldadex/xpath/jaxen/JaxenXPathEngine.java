/*
 * Adapts Jaxen over W3C DOM to the XPathEngine API. createExpression compiles text into a DOMXPath
 * wrapped in JaxenXPathExpression, createExecutionUnit binds a Document to a
 * JaxenXPathExecutionUnit, and createValue turns Jaxen's raw results into the common value
 * wrappers. Native inputs are checked with instanceof, and the wrong kind is rejected with
 * XPathInvalidTypeError naming the expected DOM class. The engine holds no state, so any two
 * instances compare equal and share hash code 0.
 */
package org.raldadex.xpath.jaxen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExecutionUnit;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathInvalidTypeError;
import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.XPathValueNodeSet;
import org.raldadex.xpath.XPathVariableMap;
import org.raldadex.xpath.common.BaseXPathValueBoolean;
import org.raldadex.xpath.common.BaseXPathValueNumber;
import org.raldadex.xpath.common.BaseXPathValueString;
import org.raldadex.xpath.common.DOMXPathValueNode;

/** Implementation of XPathEngine based on Jaxen. Defines object types
 *  'org.w3c.dom.Document' and 'org.w3c.dom.Node' for the 'Native' Java API.
 */
public class JaxenXPathEngine implements XPathEngine {

	public JaxenXPathEngine() {
		super();
	}

	// --------------------------------------------------------------------------

	public Class getDocumentClass() {
		return Document.class;
	}

	public Class getNodeClass() {
		return Node.class;
	}

	/**
	 * Only DOM nodes are accepted, and their text is built by the same helper the value classes
	 * use.
	 */
	public String getNodeString(Object nodeNative) throws XPathInvalidTypeError {
		if (nodeNative instanceof Node)
			return DOMXPathValueNode.toString((Node)nodeNative);
		else
			throw new XPathInvalidTypeError(nodeNative, getNodeClass());
	}

	/**
	 * Relies on the node's own equals; a null first argument throws NullPointerException.
	 */
	public boolean isSameNode(Object nodeNative1, Object nodeNative2) {
		return nodeNative1.equals(nodeNative2);
	}

	// --------------------------------------------------------------------------

	public XPathExpression createExpression(String xpath)
		throws XPathException {
		DOMXPath x;
		try {
			x = new DOMXPath(xpath);
		}
		catch (JaxenException e) {
			// A Jaxen parse error becomes an XPathException that carries the message, the
			// expression text and the original cause.
			throw new XPathException(e.getMessage(), xpath, e);
		}
		return new JaxenXPathExpression(x);
	}

	public XPathExecutionUnit createExecutionUnit(Object documentNative)
		throws XPathInvalidTypeError {
		if (documentNative instanceof Document)
			return new JaxenXPathExecutionUnit(this, (Document)documentNative);
		else
			throw new XPathInvalidTypeError(documentNative, getDocumentClass());
	}

	public XPathVariableMap createVariableMap() {
		return new JaxenXPathVariableMap();
	}

	/**
	 * Returns the concrete type so that the execution unit can store the map and install it as
	 * Jaxen's VariableContext without a cast.
	 */
	public JaxenXPathVariableMap createJaxenVariableMap() {
		return new JaxenXPathVariableMap();
	}

	public XPathValue createValue(Object valueNative)
		throws XPathException {
		// Dispatches on the type of Jaxen's result. A List is a node set, with a list of one node
		// wrapped as a single node. An empty list becomes a JaxenXPathValueNodeSet with zero
		// nodes. String, Boolean and Double map to the matching common wrappers.
		if (valueNative instanceof List) {
			List l = (List)valueNative;
			// A list of one becomes a single-node value. The element is cast to Node without a
			// check.
			if (l.size() == 1) {
				// A single-node list is returned as a DOMXPathValueNode.
				return new DOMXPathValueNode((Node)l.get(0));
			}
			else {
				return new JaxenXPathValueNodeSet(l);
			}
		}
		else if (valueNative instanceof Node) {
			return new DOMXPathValueNode((Node)valueNative);
		}
		else if (valueNative instanceof String) {
			return new BaseXPathValueString((String)valueNative);
		}
		else if (valueNative instanceof Boolean) {
			return new BaseXPathValueBoolean((Boolean)valueNative);
		}
		else if (valueNative instanceof Double) {
			return new BaseXPathValueNumber((Double)valueNative);
		}
		else {
			// Any other type reaches this branch, for example an Integer. A null argument also
			// lands here, and getClass then throws NullPointerException.
			throw new XPathException("Unknown class " + valueNative.getClass().getName());
		}
	}

	public XPathValue createValueBoolean(boolean value) {
		return new BaseXPathValueBoolean(new Boolean(value));
	}

	/** Wraps a single DOM node */
	public XPathValueNodeSet createValueNode(Object nodeNative)
		throws XPathInvalidTypeError {
		if (nodeNative instanceof Node)
			return new DOMXPathValueNode((Node)nodeNative);
		else
			throw new XPathInvalidTypeError(nodeNative, getNodeClass());
	}

	/** Wraps a copy of the collection; only the first element's type is checked */
	public XPathValueNodeSet createValueNodeSet(Collection nodesNative)
		throws XPathInvalidTypeError {
		// Copying means later changes to the caller's collection do not affect the value. Because
		// only the first element is checked, a list such as [node, "x"] is accepted here. Its
		// second element then fails with ClassCastException when asString or getNodesAsValues
		// casts it.
		List list = new ArrayList(nodesNative);
		if (!list.isEmpty()) {
			Object node = list.get(0);
			if (!(node instanceof Node))
				throw new XPathInvalidTypeError(node, getNodeClass());
		}
		return new JaxenXPathValueNodeSet(list);
	}

	public XPathValue createValueNumber(double value) {
		return new BaseXPathValueNumber(new Double(value));
	}

	public XPathValue createValueString(String value) {
		return new BaseXPathValueString(value);
	}

	// --------------------------------------------------------------------------

	public int hashCode() {
		// A constant hash matches equals, which treats every engine instance as equal to every
		// other.
		return 0;
	}

	public boolean equals(Object object) {
		if (object instanceof JaxenXPathEngine)
			return true;
		else
			return false;
	}

}
