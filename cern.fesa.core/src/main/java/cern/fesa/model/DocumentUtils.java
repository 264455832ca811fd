/*
 * DOM helpers of the core.
 */
package cern.fesa.model;

import java.util.NoSuchElementException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentUtils {

	private DocumentUtils() {
	}

	/**
	 * The element the XPath selects from root.
	 * 
	 * @throws NoSuchElementException
	 *             when it selects no element
	 */
	public static Element getXPathElement(Element root, String xpath) throws XPathExpressionException {
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, root, XPathConstants.NODE);
		if (!(node instanceof Element)) {
			throw new NoSuchElementException(xpath);
		}
		return (Element) node;
	}
}
