/*
 * Stores XPath variable values in two separate hash maps: one keyed by plain name, one keyed by a
 * VarNameNS pair of local name and namespace URI. The overloads without a namespace argument read
 * and write only the first map, and those with one only the second. A variable set with a
 * namespace is therefore never found by a plain-name lookup, and the reverse also holds. Both maps
 * are protected, so subclasses can reach them directly.
 */
package org.raldadex.xpath.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.XPathVariableMap;

/** Common implementation of XPathVariableMap. Can be used by
 *  implementations of XPathEngine to avoid re-defining low-level classes.
 */
public class BaseXPathVariableMap implements XPathVariableMap {

	/**
	 * Key for the namespaced map. Equality and hashing both use the local name and the namespace
	 * URI, so two keys built from equal strings find the same entry.
	 */
	public static class VarNameNS {

		private final String localName;
		private final String namespaceURI;

		public VarNameNS(String localName, String namespaceURI) {
			this.namespaceURI = namespaceURI;
			this.localName = localName;
		}

		public String getLocalName() {
			return localName;
		}

		public String getNamespaceURI() {
			return namespaceURI;
		}

		public int hashCode() {
			// Dereferences both fields, so a key with a null name or URI throws
			// NullPointerException as soon as a map hashes it.
			return localName.hashCode() ^ namespaceURI.hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof VarNameNS) {
				VarNameNS other = (VarNameNS)o;
				return( namespaceURI.equals(other.namespaceURI) &&
				        other.localName.equals(localName)
				      );
			}
			else {
				return false;
			}
		}

		public String toString() {
			return new StringBuffer()
			         .append(namespaceURI)
			         .append(":")
			         .append(localName)
			         .toString();
		}

	}

	protected final Map variables   = new HashMap();
	protected final Map variablesNS = new HashMap();

	public XPathValue getVariable(String varName) {
		return (XPathValue)variables.get(varName);
	}

	public XPathValue removeVariable(String varName) {
		return (XPathValue)variables.remove(varName);
	}

	public XPathValue setVariable(String varName, XPathValue varValue) {
		return (XPathValue)variables.put(varName, varValue);
	}

	public XPathValue getVariable(String varName, String namespaceURI) {
		return (XPathValue)variablesNS.get(new VarNameNS(varName, namespaceURI));
	}

	public XPathValue removeVariable(String varName, String namespaceURI) {
		return (XPathValue)variablesNS.remove(new VarNameNS(varName, namespaceURI));
	}

	public XPathValue setVariable(String varName, String namespaceURI, XPathValue varValue) {
		return (XPathValue)variablesNS.put(new VarNameNS(varName, namespaceURI), varValue);
	}

	// --------------------------------------------------------------------------

	public Set getNames() {
		// Returns the map's live key view, so removing a name from this set also removes that
		// variable.
		return variables.keySet();
	}

	/**
	 * Scans every namespaced key and collects the local names whose URI equals the argument. The
	 * result is a new set, so changing it does not affect the map. For example, keys a:x, b:y and
	 * a:z with argument "a" give {x, z}.
	 */
	public Set getNames(String namespaceURI) {
		Set result = new HashSet();
		Iterator i = variablesNS.keySet().iterator();
		while (i.hasNext()) {
			VarNameNS varName = (VarNameNS)i.next();
			if (namespaceURI.equals(varName.getNamespaceURI()))
				result.add(varName.getLocalName());
		}
		return result;
	}

}
