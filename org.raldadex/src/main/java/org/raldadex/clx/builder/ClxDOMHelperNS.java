/*
 * Narrows element reading to one namespace by overriding isNS, which the inherited child lookups
 * call; elements in no namespace no longer match.
 */
package org.raldadex.clx.builder;

/**
 * Reads the elements of one namespace.
 */
public class ClxDOMHelperNS extends ClxDOMHelper {

	private final String nsURI;

	private ClxDOMHelperNS(final String nsURI) {
		this.nsURI = nsURI;
	}

	public static ClxDOMHelperNS newInstance(final String nsURI) {
		return new ClxDOMHelperNS(nsURI);
	}

	public boolean isNS(final String uri) {
		return nsURI.equals(uri);
	}
}
