/*
 * One problem found in a document: its message, the line it starts on (0 when unknown) and an XPath
 * that selects the faulty element from the root (null when unknown).
 */
package cern.fesa.model;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FesaDocumentError {

	/** Key of the line-number user data that parsed elements carry (an Integer) */
	public static final String LINE_NUMBER_KEY = "fesa.lineNumber";

	private final String message;

	private final String xpath;

	private final int lineNumber;

	public FesaDocumentError(String message) {
		this(message, null, 0);
	}

	public FesaDocumentError(String message, String xpath, int lineNumber) {
		this.message = message;
		this.xpath = xpath;
		this.lineNumber = lineNumber;
	}

	/**
	 * An error located at node (an attribute or text is located at its element). The XPath names
	 * each element from the root, with its position among same-named siblings when there are
	 * several, e.g. /class-design/data/field[2].
	 */
	static FesaDocumentError forNode(String message, Node node) {
		if (node instanceof Attr) {
			node = ((Attr) node).getOwnerElement();
		} else if (node != null && !(node instanceof Element)) {
			node = node.getParentNode();
		}
		if (!(node instanceof Element)) {
			return new FesaDocumentError(message);
		}
		Object line = node.getUserData(LINE_NUMBER_KEY);
		StringBuilder xpath = new StringBuilder();
		for (Node n = node; n instanceof Element; n = n.getParentNode()) {
			String name = n.getNodeName();
			String step = name.indexOf(':') < 0 ? name : "*[name()='" + name + "']";
			int position = 0;
			int count = 0;
			for (Node s = n.getParentNode().getFirstChild(); s != null; s = s.getNextSibling()) {
				if (s instanceof Element && name.equals(s.getNodeName())) {
					count++;
					if (s == n) {
						position = count;
					}
				}
			}
			xpath.insert(0, "/" + step + (count > 1 ? "[" + position + "]" : ""));
		}
		return new FesaDocumentError(message, xpath.toString(), line instanceof Integer ? (Integer) line : 0);
	}

	public String getXpath() {
		return xpath;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return lineNumber + " " + xpath + ": " + message;
	}
}
