/*
 * Builds the in-memory CLiX model (macro definitions or rule sets with formulas, keys, variables
 * and error reports) from parsed DOM elements. The two public entry points, createMacroDefinitions
 * and createRules, reset the per-build state, walk the DOM through createFormula's dispatch into
 * the create* helpers, and compile every XPath through createXPath. createXPath rejects variables
 * not currently in scope. Quantifiers and macro parameters add names to that scope and drop them
 * once their body is built. Macro and operator calls found along the way are gathered and handed
 * to the result, and the shared fields are nulled again. The private helpers depend on those
 * fields, so they only work during one of the two entry calls, and one instance should not build
 * two documents at once.
 */
package org.raldadex.clx.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.raldadex.clx.expr.ClxAnd;
import org.raldadex.clx.expr.ClxEqual;
import org.raldadex.clx.expr.ClxExists;
import org.raldadex.clx.expr.ClxForAll;
import org.raldadex.clx.expr.ClxFormula;
import org.raldadex.clx.expr.ClxFormulaTrue;
import org.raldadex.clx.expr.ClxGreater;
import org.raldadex.clx.expr.ClxGreaterOrEqual;
import org.raldadex.clx.expr.ClxHeader;
import org.raldadex.clx.expr.ClxIff;
import org.raldadex.clx.expr.ClxImplies;
import org.raldadex.clx.expr.ClxKey;
import org.raldadex.clx.expr.ClxLess;
import org.raldadex.clx.expr.ClxLessOrEqual;
import org.raldadex.clx.expr.ClxMacro;
import org.raldadex.clx.expr.ClxMacroDefinitions;
import org.raldadex.clx.expr.ClxNot;
import org.raldadex.clx.expr.ClxNotEqual;
import org.raldadex.clx.expr.ClxOr;
import org.raldadex.clx.expr.ClxRule;
import org.raldadex.clx.expr.ClxRules;
import org.raldadex.clx.expr.ClxSame;
import org.raldadex.clx.expr.ClxVariable;
import org.raldadex.clx.extension.ClxExtErrorMessageText;
import org.raldadex.clx.extension.ClxExtErrorMessageXPath;
import org.raldadex.clx.extension.ClxExtErrorReport;
import org.raldadex.clx.extension.ClxExtMacroCall;
import org.raldadex.clx.extension.ClxExtMacroCallPostPrep;
import org.raldadex.clx.operator.ClxOperatorCall;
import org.raldadex.clx.operator.ClxOperatorCallPostPrep;
import org.raldadex.clx.operator.ClxOperatorParam;
import org.raldadex.common.UtilDOM;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathUtil;

/**
 * Construct the clx model from DOM representation of CLiX XML.
 * 
 */
public class ClxDOMBuilder {

	/**
	 * Compiles every XPath string read from the DOM.
	 */
	private final XPathEngine xpathEngine;

	/**
	 * Reads structural elements and attributes for rules, macros and formulas; error reports and
	 * macro calls get their own helper chosen by namespace.
	 */
	private final ClxDOMHelper helper;

	/**
	 * Passed as the no-namespace flag with the macro namespace whenever formula children are
	 * collected, so it affects formulas in rules, macro outputs, quantifiers and connectives
	 * alike.
	 */
	private boolean macroNoNS = true;

	/**
	 * Passed as the no-namespace flag when createReport searches a report element for errorReport
	 * children.
	 */
	private boolean reportNoNS = true;

	/**
	 * Defaults to true, which makes createHeaderNull return null for every header unless a caller
	 * turns it off.
	 */
	private boolean skipHeader = true;

	/**
	 * Macro calls collected during one build; non-null only while createMacroDefinitions or
	 * createRules is running.
	 */
	private List createdMacroCalls = null;

	/**
	 * Operator calls collected during one build, with the same lifetime as createdMacroCalls.
	 */
	private List createdOperatorCalls = null;

	/**
	 * Names currently in scope for ordinary XPaths: rule-set variables declared so far plus the
	 * enclosing quantifier variables or macro parameters. declareVariable rejects a name already
	 * present, so nested quantifiers cannot shadow.
	 */
	private Set availableVars = null;

	/**
	 * Like availableVars, but quantifier variables are not removed when their scope ends. Report
	 * XPaths are checked against this set, so they may name variables bound inside the rule's
	 * formula. createRule restores a snapshot so these names do not carry over into the next rule.
	 */
	private Set availableVarsError = null;

	public ClxDOMBuilder(final XPathEngine engine, final ClxDOMHelper helper) {
		xpathEngine = engine;
		this.helper = helper;
	}

	/**
	 * Accept no namespace in extended error report elements.
	 * @param flag
	 */
	public void setAllowReportNoNS(final boolean flag) {
		reportNoNS = flag;
	}

	/**
	 * Accept no namespace in extended macro call elements.
	 * @param flag
	 */
	public void setAllowMacroNoNS(final boolean flag) {
		macroNoNS = flag;
	}

	/**
	 * Skip reading headers from CLiX files.
	 * @param skip
	 */
	public void setSkipHeader(final boolean skip) {
		skipHeader = skip;
	}

	/**
	 * Create a compiled XPath expression.
	 * 
	 * @param xpath
	 * @param errorElement
	 * @return
	 * @throws ClxBuilderException
	 */
	private XPathExpression createXPath(final String xpath,
			final Element errorElement) throws ClxBuilderException {
		// Uses the ordinary formula scope, not the wider scope used for error reports.
		return createXPath(xpath, errorElement, availableVars);
	}

	/**
	 * Create a compiled XPath expression with variables in scope.
	 * 
	 * @param xpath
	 * @param errorElement
	 * @param variables
	 * @return
	 * @throws ClxBuilderException
	 */
	private XPathExpression createXPath(final String xpath,
			final Element errorElement, final Set variables)
			throws ClxBuilderException {
		// Compiles the XPath first so that syntax errors are reported before scope errors, and
		// both carry the simple path of the offending element.
		XPathExpression expression = null;

		// Compile the XPath expression
		try {
			expression = xpathEngine.createExpression(xpath);
		} catch (XPathException e) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Unable to compile xpath ");
			buffer.append(xpath);
			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(errorElement), e);
		}

		// Check for undefined variables
		Set requiredVars = XPathUtil.extractVariableNames(xpath);
		// Undeclared names are found by set difference. Example: xpath "$x/a = $y" with scope {x}
		// extracts {x, y}, removes {x} and fails naming [y].
		if (!requiredVars.isEmpty()) {
			requiredVars.removeAll(variables);
			if (!requiredVars.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Variables ");
				buffer.append(requiredVars.toString());
				buffer.append(" are used in xpath but have not been declared, xpath: ");
				buffer.append(xpath);
				throw new ClxBuilderException(buffer.toString(),
						getErrorPath(errorElement));
			}
		}

		return expression;
	}

	/**
	 * Register a new variable.
	 * 
	 * @param varName
	 * @param errorElement
	 * @throws ClxBuilderException
	 */
	private void declareVariable(final String varName,
			final Element errorElement) throws ClxBuilderException {
		// Set.add returns false for a name already present, so a duplicate declaration fails
		// before availableVarsError is touched.
		if (!availableVars.add(varName)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Variable ");
			buffer.append(varName);
			buffer.append(" already in use");
			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(errorElement));
		}
		availableVarsError.add(varName);
	}

	/**
	 * Create a String representation of DOM elements.
	 * 
	 * @param elements
	 * @return
	 */
	private List concatElemsValue(final List elements) {
		// Converts each element to its text value with whitespace formatted, keeping the input
		// order; an empty input gives an empty list.
		List result = new ArrayList(elements.size());
		Iterator i = elements.iterator();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			result.add(UtilDOM.formatWhitespaces(UtilDOM.getElementValue(e), true, true));
		}
		return result;
	}

	/**
	 * Return simple XPath path of a given node.
	 * 
	 * @param elem node where to start
	 * @return simple path of the node
	 */
	private String getErrorPath(final Node elem) {
		return UtilDOM.getSimplePath(elem);
	}

	/**
	 * Helper method to extract formulas from an element. There may exist
	 * foldings, like header information, that should be skipped when searching
	 * for formulas.
	 * 
	 * @param root
	 * @return
	 * @throws ClxBuilderException
	 */
	private List getChildrenFormulas(final Element root)
			throws ClxBuilderException {
		// Every formula list in this class is gathered here, with the macro namespace and the
		// macroNoNS flag passed to the helper.
		return helper.getChildrenWithNS(root, "http://www.clixml.org/clix/1.0/Macro", macroNoNS);
	}

	/**
	 * Create <code>ClxMacroDefinitions</code> from DOM element.
	 * 
	 * @param macroDefElem root of DOM element containing macro definitions
	 * @return design model of an arrangement of macro definitions
	 * @throws ClxBuilderException
	 */
	public ClxMacroDefinitions createMacroDefinitions(final Element macroDefElem)
			throws ClxBuilderException {
		// Fresh state for this build. Because both entry points reinitialise these, fields left
		// set by an earlier failed build are simply overwritten.
		createdMacroCalls = new ArrayList();
		createdOperatorCalls = new ArrayList();
		availableVars = new HashSet();
		availableVarsError = new HashSet();

		Element headerElem = helper.getFirstOne(macroDefElem, "header");
		ClxHeader header = createHeaderNull(headerElem);

		ClxMacroDefinitions result = new ClxMacroDefinitions(header);
		// Each macro is built in document order; its parameters are declared and released inside
		// createMacro.
		List macroElems = helper.getChildren(macroDefElem, "macro");
		Iterator i = macroElems.iterator();
		while (i.hasNext()) {
			Element macroElem = (Element) i.next();
			ClxMacro macro = createMacro(macroElem);
			// addMacro returns the macro it displaced, so a non-null result means the name was
			// already used.
			if (result.addMacro(macro) != null) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Macro ");
				buffer.append(macro.getName());
				buffer.append(" already defined");
				throw new ClxBuilderException(buffer.toString(),
						getErrorPath(macroElem));
			}
		}
		macroElems = null;

		// Checked after the loop, so a definitions element with no macro children fails here
		// rather than producing an empty model.
		if (result.getMacroNames().isEmpty()) {
			throw new ClxBuilderException(
					"At least one macro definition required",
					getErrorPath(macroDefElem));
		}

		// Register macro/operator calls for further refinement
		result.setMacroCalls(createdMacroCalls);
		result.setOperatorCalls(createdOperatorCalls);
		createdMacroCalls = null;
		createdOperatorCalls = null;
		availableVars = null;
		availableVarsError = null;

		return result;
	}

	/**
	 * Create a <code>ClxRules</code> from DOM element.
	 * 
	 * @param rulesElem DOM element to build design model of rule set
	 * @return design model of the rule set
	 * @throws ClxBuilderException
	 */
	public ClxRules createRules(final Element rulesElem)
			throws ClxBuilderException {
		// Same per-build reset as createMacroDefinitions.
		createdMacroCalls = new ArrayList();
		createdOperatorCalls = new ArrayList();
		availableVars = new HashSet();
		availableVarsError = new HashSet();

		// Iterate through all children to obtain all sub-elements
		List macroHrefs = new ArrayList();
		List variables = new ArrayList();
		List keys = new ArrayList();
		List rules = new ArrayList();
		// Children are handled in document order, which decides variable scope. A variable
		// declared after a rule is not yet in scope when that rule's XPaths are compiled, so such
		// a rule fails as using an undeclared variable.
		List children = helper.getChildren(rulesElem);
		Iterator i = children.iterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			String elemName = helper.getNodeName(elem);

			if ("macros".equals(elemName)) {
				macroHrefs.add(createMacrosHref(elem));

			} else if ("variable".equals(elemName)) {
				variables.add(createVariable(elem));

			} else if ("key".equals(elemName)) {
				keys.add(createKey(elem));

			} else if ("rule".equals(elemName)) {
				rules.add(createRule(elem));

			} else {
				// Any child other than macros, variable, key or rule aborts the whole rule set.
				StringBuffer buffer = new StringBuffer();
				buffer.append("Element ");
				buffer.append(elemName);
				buffer.append(" not expected in rule set");
				throw new ClxBuilderException(buffer.toString(),
						getErrorPath(elem));
			}
		}
		children = null;

		// The rule list is not passed here; rules are added below through addRuleAll so duplicate
		// ids can be detected.
		ClxRules result = new ClxRules(macroHrefs, variables, keys);

		// A rule set whose only children are macros, variables or keys is rejected.
		if (rules.isEmpty()) {
			throw new ClxBuilderException("At least on rule is required",
					getErrorPath(rulesElem));
		}
		// addRuleAll returns the last rule displaced by a duplicate id. Its path is reported
		// against the rule set element, not the offending rule.
		ClxRule duplicate = result.addRuleAll(rules);
		if (duplicate != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Rule ");
			buffer.append(duplicate.getId());
			buffer.append(" already defined");
			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(rulesElem));
		}

		// Register macro/operator calls for further refinement
		result.setMacroCalls(createdMacroCalls);
		result.setOperatorCalls(createdOperatorCalls);
		createdMacroCalls = null;
		createdOperatorCalls = null;
		availableVars = null;
		availableVarsError = null;

		return result;
	}

	/*
	 * ======================================================================= Helper methods for clx macro definition
	 * =========================================================================
	 */

	/**
	 * Create a CLiX macro from DOM element.
	 * 
	 * @param macroElem
	 * @return
	 * @throws ClxBuilderException
	 */
	private ClxMacro createMacro(final Element macroElem)
			throws ClxBuilderException {
		// Name must be present and non-empty; the helper throws otherwise.
		String name = helper.getAttrValueNoEmpty(macroElem, "name");

		// Header information
		Element headerElem = helper.getFirstOne(macroElem, "header");
		ClxHeader header = createHeaderNull(headerElem);

		// Parameters
		Set params = new HashSet();
		// Parameters go into the shared scope so the output formula's XPaths may reference them; a
		// parameter name reused within a macro fails in declareVariable.
		List paramElems = helper.getChildren(macroElem, "param");
		Iterator i = paramElems.iterator();
		while (i.hasNext()) {
			Element paramElem = (Element) i.next();
			String paramName = helper.getAttrValueNoEmpty(paramElem, "name");

			declareVariable(paramName, paramElem);
			params.add(paramName);
		}
		paramElems = null;

		// Compile output element - only one formula allowed in this context
		Element outputElem = helper.getFirstOne(macroElem, "output");
		// A macro without an output element cannot produce a formula.
		if (outputElem == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Element output is missing for macro ");
			buffer.append(name);
			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(macroElem));
		}
		List formulaElems = getChildrenFormulas(outputElem);
		// Zero formulas and two or more formulas are both rejected.
		if (formulaElems.size() != 1) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Exacly one formula definition expected for macro ");
			buffer.append(name);
			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(outputElem));
		}
		ClxFormula output = createFormula((Element) formulaElems.get(0));

		// Release macro scope
		availableVars.removeAll(params);

		return new ClxMacro(name, params, output, header);
	}

	/*
	 * ======================================================================= Helper methods for clx rules
	 * =========================================================================
	 */

	private String createMacrosHref(final Element macrosElem)
			throws ClxBuilderException {
		// Returns the href value as written, without resolving it.
		return helper.getAttrValueNoEmpty(macrosElem, "href");
	}

	private ClxVariable createVariable(final Element variableElem)
			throws ClxBuilderException {
		String id = helper.getAttrValueNoEmpty(variableElem, "id");
		String xpath = helper.getAttrValueNoEmpty(variableElem, "xpath");
		// The XPath is compiled before the id is declared, so a variable cannot refer to itself.
		// Example: id "v" with xpath "$v" fails as undeclared.
		ClxVariable result = new ClxVariable(id, createXPath(xpath, variableElem));
		declareVariable(id, variableElem);
		return result;
	}

	private ClxKey createKey(final Element keyElem) throws ClxBuilderException {
		// match and use are checked against the rule-set variables declared earlier in document
		// order.
		String name = helper.getAttrValueNoEmpty(keyElem, "name");
		String match = helper.getAttrValueNoEmpty(keyElem, "match");
		String use = helper.getAttrValueNoEmpty(keyElem, "use");
		return new ClxKey(name, createXPath(match, keyElem), createXPath(use,
				keyElem));
	}

	private ClxRule createRule(final Element ruleElem) throws ClxBuilderException {
		// Snapshot of the report scope before this rule's quantifiers add to it; restored at the
		// end.
		Set oldAvailableVarsError = new HashSet(availableVarsError);

		String id = helper.getAttrValueNoEmpty(ruleElem, "id");
		// Boolean.valueOf gives true only for "true" in any letter case; a missing attribute
		// defaults to "false", and any other text such as "yes" also yields false.
		boolean disabled = Boolean.valueOf(
				helper.getAttrValue(ruleElem, "disabled", "false"))
				.booleanValue();

		Element reportElement = null;
		ClxHeader header = null;
		ClxExtErrorReport report = null;
		ClxFormula formula = null;

		// Message used when the rule has no report or its report yields no message parts. Example:
		// id "r1" gives "Rule r1 violated".
		StringBuffer buffer = new StringBuffer();
		buffer.append("Rule ");
		buffer.append(id);
		buffer.append(" violated");
		String defaultErrMsg = buffer.toString();

		List children = getChildrenFormulas(ruleElem);
		Iterator i = children.iterator();
		while (i.hasNext()) {
			Element child = (Element) i.next();
			// The last child is always taken as the formula; every earlier child must be a header
			// or report. Example: [header, report, and] gives header, report, formula and. With a
			// report placed after the formula, the report is the last child and fails in
			// createFormula as an unknown formula.
			if (!i.hasNext()) {
				formula = createFormula(child);
			} else {

				// Non-final children outside the helper's namespace are rejected before their
				// names are examined.
				if (!helper.isNS(child.getNamespaceURI())) {
					StringBuffer buffer2 = new StringBuffer();
					buffer2.append("Unknown element in rule ");
					buffer2.append(id);
					buffer2.append(" - ");
					buffer2.append("invalid namespace");
					throw new ClxBuilderException(buffer2.toString(),
							getErrorPath(child));
				}

				String name = helper.getNodeName(child);
				if ("header".equals(name)) {
					header = createHeaderNull(child);
				} else if ("report".equals(name)) {
					// Only remembered here. The report is built after the loop, once the formula
					// has added its quantifier variables to availableVarsError. If several reports
					// appear, the last one wins.
					reportElement = child;
				} else {
					StringBuffer buffer2 = new StringBuffer();
					buffer2.append("Unknown element in rule ");
					buffer2.append(id);
					throw new ClxBuilderException(buffer2.toString(),
							getErrorPath(child));
				}
			}
		}
		children = null;

		// formula stays null only when the rule has no formula children at all. This exception
		// carries no element path.
		if (formula == null) {
			StringBuffer buffer2 = new StringBuffer();
			buffer2.append("Formula definition is missing for rule ");
			buffer2.append(id);
			throw new ClxBuilderException(buffer2.toString());
		}

		// Built after the formula so report XPaths can use the formula's bound variables.
		if (reportElement != null) {
			report = createReport(reportElement, defaultErrMsg);
		} else {
			report = new ClxExtErrorReport(defaultErrMsg);
		}

		// Drops the quantifier names this rule added, so the next rule's reports cannot refer to
		// them.
		availableVarsError = oldAvailableVarsError;

		return new ClxRule(id, disabled, header, report, formula);
	}

	/*
	 * ======================================================================= ClxHeader helper method
	 * =========================================================================
	 */

	private ClxHeader createHeaderNull(final Element headerElem) {
		// Returns null either because headers are skipped or because no header exists, and callers
		// store that null unchanged.
		if (skipHeader || headerElem == null) {
			return null;
		} else {
			List authors = concatElemsValue(helper.getChildren(headerElem,
					"author"));
			List comments = concatElemsValue(helper.getChildren(headerElem,
					"comment"));

			// Descriptions are printed as element content, so nested markup is kept; authors and
			// comments take only the element's text value.
			List descElems = helper.getChildren(headerElem, "description");
			List descriptions = new ArrayList(descElems.size());
			Iterator i = descElems.iterator();
			while (i.hasNext()) {
				Element desc = (Element) i.next();
				descriptions.add(UtilDOM.formatWhitespaces(UtilDOM
						.printElementContent(desc), true, true));
			}

			return new ClxHeader(authors, descriptions, comments);
		}
	}

	/*
	 * ======================================================================= Helper method for error report
	 * handling =========================================================================
	 */

	private ClxExtErrorReport createReport(final Element reportElem,
			final String defaultMessage) throws ClxBuilderException {
		//Find errorReport element - and get helper
		List children = UtilDOM.getChildrenNS(reportElem, "errorReport", "http://www.clixml.org/clix/1.0/Report",
				reportNoNS);
		// Only the first errorReport child is used; any others are ignored.
		Iterator i = children.iterator();
		if (i.hasNext()) {
			Element e = (Element) i.next();
			String ns = e.getNamespaceURI();
			
			// Picks a helper that matches the errorReport's namespace, so its children are read
			// with the same namespace choice: namespaced when in the Report namespace, plain
			// otherwise.
			if("http://www.clixml.org/clix/1.0/Report".equals(ns)) {
				return 	createExtErrorReport(e, ClxDOMHelperNS.newInstance(ns), defaultMessage);
			} else {
				return 	createExtErrorReport(e, ClxDOMHelper.newInstance(), defaultMessage);
			}
		}
		//Not in extended error report namespace
		children = null;
		// Without an errorReport child, the report element's content is printed and used as one
		// plain message.
		return new ClxExtErrorReport(UtilDOM.printElementContent(reportElem));
	}

	private List createExtErrorMessage(final Element msgElem, ClxDOMHelper helper)
	throws ClxBuilderException {
		// Walks all child nodes in order, producing text parts and XPath parts. Comments and other
		// node kinds fall through the switch and are ignored. The helper parameter hides the field
		// of the same name.
		NodeList nl = msgElem.getChildNodes();
		int size = nl.getLength();
		List result = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			Node n = nl.item(i);
			switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element e = (Element) n;
				String name = helper.getNodeName(e);
				// Only valueOf is accepted from the report's namespace. Elements from other
				// namespaces are copied as printed markup into a text part.
				if(helper.isNS(e.getNamespaceURI())) {
					if ("valueOf".equals(name)) {
						String xpath = helper.getAttrValueNoEmpty(e, "xpath");
						String error = helper.getAttrValue(e, "error", null);
						// The error attribute may be absent (null). The XPath is checked against
						// the report scope, so it may name the rule's quantifier variables.
						result.add(new ClxExtErrorMessageXPath(createXPath(xpath, e, availableVarsError), error));
						
					} else {
						throw new ClxBuilderException("Unknown element in error message",
								getErrorPath(e));
					}
				} else {
					result.add(new ClxExtErrorMessageText(UtilDOM.printElement(e)));
				}
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				// The first flag is true only while no part has been added yet, and the second
				// only for the last child node. Text that formats to an empty string is dropped.
				String msg = UtilDOM.formatWhitespaces(n.getNodeValue(),
						result.isEmpty(), i+1 >= size);
				if (msg.length() > 0) {
					result.add(new ClxExtErrorMessageText(msg));
				}
				break;
			}
		}
		return result;
	}

	private ClxExtErrorReport createExtErrorReport(final Element extReportElem,
			final ClxDOMHelper helper, final String defaultMessage)
	throws ClxBuilderException {
		// Get error level attribute (1 = error, 2 = warning)
		int errorLevel = 1;
		Element levelElem = helper.getFirstOne(extReportElem, "errorLevel");
		if (levelElem != null) {
			final String value = helper.getAttrValueNoEmpty(levelElem, "name");
			// Names are compared case-sensitively; "error" in lower case is rejected.
			if ("ERROR".equals(value)) {
				errorLevel = 1;
			} else if ("WARNING".equals(value)) {
				errorLevel = 2;
			} else {
				throw new ClxBuilderException(value
						+ " is not a valid error-level name", getErrorPath(levelElem));
			}
		}
		levelElem = null;

		// Get error nodes
		List nodeElems = helper.getChildren(extReportElem, "errorNode");
		List errorNodes = new ArrayList(nodeElems.size());
		Iterator i = nodeElems.iterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			final String xpath = helper.getAttrValueNoEmpty(elem, "xpath");
			errorNodes.add(createXPath(xpath, elem, availableVarsError));
		}
		nodeElems = null;

		// Message parts
		List messages;
		Element msgElem = helper.getFirstOne(extReportElem, "errorMessage");
		if(msgElem == null) {
			// A missing errorMessage gives an empty list, which the check below fills with the
			// default message.
			messages = new ArrayList(1);
		} else {
			messages = createExtErrorMessage(msgElem, helper);
		}
		msgElem = null;
		
		// Also covers an errorMessage holding only whitespace or comments.
		if(messages.isEmpty()) {
			messages.add(new ClxExtErrorMessageText(defaultMessage));
		}

		return new ClxExtErrorReport(errorLevel, messages, errorNodes);
	}

	/*
	 * ======================================================================= ClxFormula helper methods
	 * =========================================================================
	 */

	private ClxExtMacroCall createExtMacroCall(final Element macroCallElem,
			final ClxDOMHelper macroHelper)
	throws ClxBuilderException {
		//Name
		final String name = macroHelper.getAttrValueNoEmpty(macroCallElem, "name");
		
		// Parameters
		Map params = new HashMap();
		// Parameter values are XPaths checked against the ordinary scope, not the report scope.
		List paramElems = macroHelper.getChildren(macroCallElem, "param");
		Iterator i = paramElems.iterator();
		while (i.hasNext()) {
			Element param = (Element) i.next();

			final String paramName = macroHelper.getAttrValueNoEmpty(param, "name");
			XPathExpression xpath = createXPath(macroHelper
					.getAttrValueNoEmpty(param, "value"), param);
			// Map.put returns the earlier value, so a repeated parameter name fails the build.
			Object oldVal = params.put(paramName, xpath);
			
			if(oldVal != null) {
				throw new ClxBuilderException("Parameter " + paramName + " defined more then once for macro " + name, getErrorPath(param));
			}
		}
		paramElems = null;

		// Register macro/operator calls for further refinement
		ClxExtMacroCallPostPrep macroCall = new ClxExtMacroCallPostPrep(name, params);
		createdMacroCalls.add(macroCall);
		return macroCall;
	}

	private ClxFormula createFormula(final Element formulaElem)
			throws ClxBuilderException {
		// Dispatch is on the node name returned by the helper, so matching depends on how the
		// helper treats namespace prefixes.
		String name = helper.getNodeName(formulaElem);
		if ("forall".equals(name)) {
			return createForAll(formulaElem);

		} else if ("exists".equals(name)) {
			return createExists(formulaElem);

		} else if ("equal".equals(name)) {
			return createEqual(formulaElem);

		} else if ("notEqual".equals(name)) {
			return createNotEqual(formulaElem);

		} else if ("same".equals(name)) {
			return createSame(formulaElem);

		} else if ("less".equals(name)) {
			return createLess(formulaElem);

		} else if ("greater".equals(name)) {
			return createGreater(formulaElem);

		} else if ("lessOrEqual".equals(name)) {
			return createLessOrEqual(formulaElem);

		} else if ("greaterOrEqual".equals(name)) {
			return createGreaterOrEqual(formulaElem);

		} else if ("and".equals(name)) {
			return createAnd(formulaElem);

		} else if ("or".equals(name)) {
			return createOr(formulaElem);

		} else if ("implies".equals(name)) {
			return createImplies(formulaElem);

		} else if ("iff".equals(name)) {
			return createIff(formulaElem);

		} else if ("not".equals(name)) {
			return createNot(formulaElem);
			
		} else if ("operator".equals(name)) {
			return createOperator(formulaElem);
			
		} else if ("macroCall".equals(name)) {
			// The helper is chosen from the element's namespace so that its param children are
			// read with the same namespace choice as the macroCall element.
			final String ns = formulaElem.getNamespaceURI();
			final ClxDOMHelper macroHelper;
			if("http://www.clixml.org/clix/1.0/Macro".equals(ns)) {
				macroHelper = ClxDOMHelperNS.newInstance("http://www.clixml.org/clix/1.0/Macro");
			} else {
				macroHelper = ClxDOMHelper.newInstance();
			}
			return createExtMacroCall(formulaElem, macroHelper);
			
		} else {
			// Names outside the list above, including header or report in formula position, fail
			// here.
			StringBuffer buffer = new StringBuffer();
			buffer.append("Unknown formula ");
			buffer.append(name);

			throw new ClxBuilderException(buffer.toString(),
					getErrorPath(formulaElem));
		}
	}

	private ClxForAll createForAll(final Element forAllElem)
			throws ClxBuilderException {
		// Get variable name
		String var = helper.getAttrValueNoEmpty(forAllElem, "var");
		// Get by XPath the node-set which shall be the domain
		String in = helper.getAttrValueNoEmpty(forAllElem, "in");
		// Declare the bound variable - fail if variable already known
		declareVariable(var, forAllElem);

		List children = getChildrenFormulas(forAllElem);
		int size = children.size();
		ClxFormula formula;
		// An empty body is treated as always true; two or more body formulas are rejected.
		if (size == 0) {
			formula = new ClxFormulaTrue();
		} else if (size == 1) {
			formula = createFormula((Element) children.get(0));
		} else {
			throw new ClxBuilderException("Exacly one formula expected",
					getErrorPath(forAllElem));
		}
		// Removed before the domain is compiled, so the in XPath cannot refer to its own variable
		// but may use outer ones. Sibling quantifiers may reuse the name, and it remains in
		// availableVarsError for the rule's report.
		availableVars.remove(var);

		return new ClxForAll(var, createXPath(in, forAllElem), formula);
	}

	private ClxExists createExists(final Element existsElem)
			throws ClxBuilderException {
		// Get variable name
		String var = helper.getAttrValueNoEmpty(existsElem, "var");
		// Get by XPath the node-set which shall be the domain
		String in = helper.getAttrValueNoEmpty(existsElem, "in");
		// Declare the bound variable - fail if variable already known
		declareVariable(var, existsElem);

		// Same body rules as createForAll: none gives true, one is built, more fail.
		List children = getChildrenFormulas(existsElem);
		int size = children.size();
		ClxFormula formula;
		if (size == 0) {
			formula = new ClxFormulaTrue();
		} else if (size == 1) {
			formula = createFormula((Element) children.get(0));
		} else {
			throw new ClxBuilderException("at most one child expected",
					getErrorPath(existsElem));
		}
		// Same scoping as createForAll: the domain XPath is compiled after the variable leaves
		// scope.
		availableVars.remove(var);

		return new ClxExists(var, createXPath(in, existsElem), formula);
	}

	/**
	 * Holder for the two compiled operand XPaths shared by all comparison predicates.
	 */
	private static class BinaryPredicateParams {
		XPathExpression op1;

		XPathExpression op2;
	}

	/**
	 * Both op1 and op2 must be non-empty; op1 is compiled first, so when both are invalid the
	 * error names op1.
	 */
	private BinaryPredicateParams getBinaryPredicateParams(final Element elem)
			throws ClxBuilderException {
		BinaryPredicateParams result = new BinaryPredicateParams();
		result.op1 = createXPath(helper.getAttrValueNoEmpty(elem, "op1"),
				elem);
		result.op2 = createXPath(helper.getAttrValueNoEmpty(elem, "op2"),
				elem);
		return result;
	}

	private ClxEqual createEqual(final Element equalElem)
			throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(equalElem);
		// Return new Equal
		return new ClxEqual(params.op1, params.op2);
	}

	private ClxGreater createGreater(final Element greaterElem)
			throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(greaterElem);
		// Return new Greater
		return new ClxGreater(params.op1, params.op2);
	}

	private ClxGreaterOrEqual createGreaterOrEqual(
			Element greaterOrEqualElem) throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(greaterOrEqualElem);
		// Return new GreaterOrEqual
		return new ClxGreaterOrEqual(params.op1, params.op2);
	}

	private ClxLess createLess(final Element lessElem) throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(lessElem);
		// Return new Less
		return new ClxLess(params.op1, params.op2);
	}

	private ClxLessOrEqual createLessOrEqual(final Element lessOrEqualElem)
			throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(lessOrEqualElem);
		// Return new LessOrEqual
		return new ClxLessOrEqual(params.op1, params.op2);
	}

	private ClxNotEqual createNotEqual(final Element notEqualElem)
			throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(notEqualElem);
		// Return new NotEqual
		return new ClxNotEqual(params.op1, params.op2);
	}

	private ClxSame createSame(final Element sameElem) throws ClxBuilderException {
		BinaryPredicateParams params = getBinaryPredicateParams(sameElem);
		// Return new Same
		return new ClxSame(params.op1, params.op2);
	}

	/**
	 * Holder for the two subformulas shared by the binary connectives.
	 */
	private static class BinaryOperatorParams {
		ClxFormula formula1;

		ClxFormula formula2;
	}

	/**
	 * Requires exactly two formula children and keeps their document order, which matters for
	 * implies, whose operands are not interchangeable.
	 */
	private BinaryOperatorParams getBinaryOperatorParams(final Element elem)
			throws ClxBuilderException {
		BinaryOperatorParams params = new BinaryOperatorParams();

		List formulas = getChildrenFormulas(elem);
		if (formulas.size() != 2) {
			throw new ClxBuilderException("Exacly two children required",
					getErrorPath(elem));
		}
		params.formula1 = createFormula((Element) formulas.get(0));
		params.formula2 = createFormula((Element) formulas.get(1));

		return params;
	}

	private ClxAnd createAnd(final Element andElem) throws ClxBuilderException {
		BinaryOperatorParams param = getBinaryOperatorParams(andElem);
		// Return new And
		return new ClxAnd(param.formula1, param.formula2);
	}

	private ClxIff createIff(final Element iffElem) throws ClxBuilderException {
		BinaryOperatorParams param = getBinaryOperatorParams(iffElem);
		// Return new Iff
		return new ClxIff(param.formula1, param.formula2);
	}

	private ClxImplies createImplies(Element impliesElem)
			throws ClxBuilderException {
		BinaryOperatorParams param = getBinaryOperatorParams(impliesElem);
		// Return new Implies
		return new ClxImplies(param.formula1, param.formula2);
	}

	private ClxOr createOr(Element orElem) throws ClxBuilderException {
		BinaryOperatorParams param = getBinaryOperatorParams(orElem);
		// Return new Or
		return new ClxOr(param.formula1, param.formula2);
	}

	private ClxNot createNot(Element notElem) throws ClxBuilderException {
		// Requires exactly one formula child; zero children are rejected, unlike the quantifiers.
		List elems = getChildrenFormulas(notElem);
		if (elems.size() != 1) {
			throw new ClxBuilderException("Exacly one child required",
					getErrorPath(notElem));
		}
		return new ClxNot(createFormula((Element) elems.get(0)));
	}

	private ClxOperatorCall createOperator(final Element operatorElem) 
	throws ClxBuilderException {
		// Operator name - throw exception if missing or empty
		final String name = helper.getAttrValueNoEmpty(operatorElem, "name");

		// Parameter elements (children)
		List paramElems = helper.getChildren(operatorElem, "param");
		// Parameter values are kept as raw strings, not compiled as XPath, so no variable check
		// applies to them.
		List params = new ArrayList(paramElems.size());
		Iterator i = paramElems.iterator();
		while(i.hasNext()) {
			Element paramElem = (Element) i.next();

			// Parameter name and value
			final String paramName = helper.getAttrValueNoEmpty(paramElem, "name");
			final String paramValue = helper.getAttrValueNoEmpty(paramElem, "value");

			params.add(new ClxOperatorParam(paramName, paramValue));
		}
		paramElems = null;

		// Register operator call for further refinement
		final ClxOperatorCallPostPrep opCall = new ClxOperatorCallPostPrep(name, params);
		createdOperatorCalls.add(opCall);
		return opCall;
	}
}
