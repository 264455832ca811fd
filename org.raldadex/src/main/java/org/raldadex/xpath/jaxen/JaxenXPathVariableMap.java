/*
 * Lets one object serve both as the XPathVariableMap and as Jaxen's variable lookup. During
 * evaluation Jaxen calls getVariableValue, which uses the plain-name map when the namespace URI is
 * null and the namespaced map otherwise. It returns the stored value's native object.
 */
package org.raldadex.xpath.jaxen;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.common.BaseXPathVariableMap;

/** Implementation of XPathVariableMap that also serves as
 *  Jaxen's VariableContext.
 */
public class JaxenXPathVariableMap
	extends BaseXPathVariableMap
	implements VariableContext {

	JaxenXPathVariableMap() {
		super();
	}

	// --------------------------------------------------------------------------
	// implementation of org.jaxen.VariableContext
	// --------------------------------------------------------------------------

	public Object getVariableValue(String namespaceURI, String prefix, String localName)
		throws UnresolvableException {
		if (namespaceURI == null) {
			XPathValue v = getVariable(localName);
			if (v != null)
				return v.getNative();
		}
		else {
			XPathValue v = getVariable(localName, namespaceURI);
			if (v != null)
				return v.getNative();
		}
		// An unset variable ends here, and the message joins the prefix and local name with a
		// colon.
		throw new UnresolvableException("Cannot resolve variable " + prefix + ":" + localName);
	}

}
