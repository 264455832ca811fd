package cern.fesa.plugin.utils;

import java.util.Comparator;

import org.w3c.dom.Element;

/**
 * Orders elements by the integer value of one attribute. ORDER is a priority order (1 first),
 * REAL a real-time priority (highest first). A missing or non-integer value goes last in both.
 */
public class PrioritiesComparator implements Comparator<Element> {

	public enum TypePriority {
		ORDER, REAL
	}

	private String attributeName;
	private TypePriority type;

	public PrioritiesComparator(String attributeName, TypePriority type) {
		this.attributeName = attributeName;
		this.type = type;
	}

	public int compare(Element e1, Element e2) {
		Integer p1 = priority(e1);
		Integer p2 = priority(e2);
		if (p1 == null || p2 == null) {
			return (p1 == null ? 1 : 0) - (p2 == null ? 1 : 0);
		}
		return type == TypePriority.ORDER ? p1.compareTo(p2) : p2.compareTo(p1);
	}

	private Integer priority(Element e) {
		try {
			return Integer.valueOf(e.getAttribute(attributeName).trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
