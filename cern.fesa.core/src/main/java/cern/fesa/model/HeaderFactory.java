/*
 * Builds the Header of the parent class from the inheritance element of a class design.
 */
package cern.fesa.model;

import org.w3c.dom.Element;

public class HeaderFactory {

	private static final String INHERITANCE_ELEMENT = "inheritance";

	private static final String CLASS_NAME_ATTRIBUTE = "class-name";

	private static final String CLASS_VERSION_ATTRIBUTE = "class-version";

	private static final HeaderFactory INSTANCE = new HeaderFactory();

	private HeaderFactory() {
	}

	public static HeaderFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * A missing attribute gives "" (no parent class).
	 */
	public Header newClassHeader(Element relationShip) throws FesaException {
		if (relationShip == null || !INHERITANCE_ELEMENT.equals(relationShip.getNodeName())) {
			throw new FesaException(FesaException.XML_PARSING_ERROR);
		}
		return new Header(relationShip.getAttribute(CLASS_NAME_ATTRIBUTE).trim(), relationShip
				.getAttribute(CLASS_VERSION_ATTRIBUTE).trim());
	}
}
