/*
 * The run-time state of one validation: the XPath engine, an execution unit for the document and
 * the variables in scope. Undeclaring a variable keeps its value bound, so a report can still read
 * the node a quantifier failed on; removeUndeclared drops those bindings. A name may be declared
 * again while declared, e.g. a macro parameter named like a variable of its caller; it stays in
 * scope until undeclared as often.
 */
package org.raldadex.clx.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExecutionUnit;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.XPathValueNodeSet;
import org.raldadex.xpath.XPathVariableMap;

public class ClxExecutionContext {

	private final XPathEngine engine;
	private final XPathExecutionUnit unit;
	/** Declared names, each with how many times it is declared (Integer) */
	private final Map declared = new HashMap();

	/**
	 * The document is given in the engine's representation, e.g. an org.w3c.dom.Document for
	 * the Jaxen engine. XPaths are evaluated from its document element.
	 */
	public ClxExecutionContext(XPathEngine engine, Object document) {
		this.engine = engine;
		this.unit = engine.createExecutionUnit(document);
	}

	public XPathEngine getXPathEngine() {
		return engine;
	}

	public XPathValue executeXPath(XPathExpression xpath) throws XPathException {
		return unit.execute(xpath);
	}

	/**
	 * Evaluates an XPath that must give a node-set.
	 */
	public XPathValueNodeSet executeSelect(XPathExpression xpath) throws XPathException {
		return unit.executeSelect(xpath);
	}

	public void declareVariable(String name) {
		Integer count = (Integer) declared.get(name);
		declared.put(name, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	public XPathValue getVariable(String name) {
		return unit.getVariables().getVariable(name);
	}

	public void setVariable(String name, XPathValue value) {
		unit.getVariables().setVariable(name, value);
	}

	public void undeclareVariable(String name) throws XdvValidationException {
		Integer count = (Integer) declared.get(name);
		if (count == null)
			throw new XdvValidationException("Variable " + name + " is not declared");
		if (count.intValue() == 1)
			declared.remove(name);
		else
			declared.put(name, Integer.valueOf(count.intValue() - 1));
	}

	/**
	 * Removes the bindings of all names that are not declared.
	 */
	public void removeUndeclared() {
		XPathVariableMap variables = unit.getVariables();
		for (Iterator i = new ArrayList(variables.getNames()).iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (!declared.containsKey(name))
				variables.removeVariable(name);
		}
	}
}
