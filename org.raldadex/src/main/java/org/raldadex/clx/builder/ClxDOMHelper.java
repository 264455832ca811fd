package org.raldadex.clx.builder;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.raldadex.common.UtilDOM;

/**
 * Reads element and attribute names for the builder. This one reads elements in no namespace;
 * ClxDOMHelperNS reads those of one namespace. Names are compared by local name.
 */
public class ClxDOMHelper {

	protected ClxDOMHelper() {
	}

	public static ClxDOMHelper newInstance() {
		return new ClxDOMHelper();
	}

	/**
	 * True when nsURI is the namespace this helper reads.
	 */
	public boolean isNS(final String nsURI) {
		return nsURI == null;
	}

	/**
	 * The local name, for an element in any namespace.
	 */
	public String getNodeName(final Element elem) {
		String name = elem.getLocalName();
		return (name == null) ? elem.getNodeName() : name;
	}

	/**
	 * The child elements in this helper's namespace, in document order.
	 */
	public List getChildren(final Element parent) {
		return getChildrenWithNS(parent, null, false);
	}

	/**
	 * The child elements with the given local name in this helper's namespace.
	 */
	public List getChildren(final Element parent, final String localName) {
		List result = new ArrayList();
		List children = getChildren(parent);
		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.get(i);
			if (localName.equals(getNodeName(child))) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The child elements in this helper's namespace, in otherNS, or in no namespace when
	 * allowNoNS is true.
	 */
	public List getChildrenWithNS(final Element parent, final String otherNS,
			final boolean allowNoNS) {
		List result = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String ns = n.getNamespaceURI();
				if (isNS(ns) || (ns != null && ns.equals(otherNS))
						|| (allowNoNS && ns == null)) {
					result.add(n);
				}
			}
		}
		return result;
	}

	/**
	 * The first child element with the given local name in this helper's namespace, or null.
	 */
	public Element getFirstOne(final Element parent, final String localName) {
		List children = getChildren(parent, localName);
		return children.isEmpty() ? null : (Element) children.get(0);
	}

	public String getAttrValue(final Element elem, final String attr,
			final String defaultValue) {
		return elem.hasAttribute(attr) ? elem.getAttribute(attr) : defaultValue;
	}

	/**
	 * The attribute's value; a missing or empty attribute is a build error.
	 */
	public String getAttrValueNoEmpty(final Element elem, final String attr)
			throws ClxBuilderException {
		String value = elem.getAttribute(attr);
		if (value.length() == 0) {
			throw new ClxBuilderException("Attribute " + attr
					+ " is missing or empty", UtilDOM.getSimplePath(elem));
		}
		return value;
	}
}
