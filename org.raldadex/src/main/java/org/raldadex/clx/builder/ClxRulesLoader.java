package org.raldadex.clx.builder;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.raldadex.clx.expr.ClxMacro;
import org.raldadex.clx.expr.ClxMacroDefinitions;
import org.raldadex.clx.expr.ClxRules;
import org.raldadex.clx.extension.ClxExtMacroCallPostPrep;
import org.raldadex.clx.operator.ClxOperatorCallPostPrep;
import org.raldadex.clx.operator.ClxOperatorDefFactory;
import org.raldadex.clx.operator.ClxXPathCondition;
import org.raldadex.xpath.XPathEngine;

/**
 * Builds a rule set ready to run from a rules document: it builds the rules, loads and builds the
 * macros files the document names (relative to its URL), links every macro call to its macro and
 * prepares every operator call with the operator of that name.
 */
public class ClxRulesLoader {

	private final XPathEngine xpathEngine;

	private final ClxDOMBuilder builder;

	/** Operator name to ClxOperatorDefFactory */
	private final Map operators = new HashMap();

	/**
	 * @param helper reads the rules and macros documents, e.g. ClxDOMHelper.newInstance() for
	 *            documents in no namespace
	 */
	public ClxRulesLoader(final XPathEngine engine, final ClxDOMHelper helper) {
		xpathEngine = engine;
		builder = new ClxDOMBuilder(engine, helper);
		ClxOperatorDefFactory factory = ClxXPathCondition.getFactory();
		operators.put(factory.getName(), factory);
	}

	public ClxRules load(final URL rulesURL) throws ClxBuilderException {
		ClxRules rules = builder.createRules(parse(rulesURL));
		List macroCalls = new ArrayList(rules.getMacroCalls());
		List operatorCalls = new ArrayList(rules.getOperatorCalls());

		ClxMacroDefinitions macros = new ClxMacroDefinitions(null);
		for (Iterator i = rules.getMacrosURL().iterator(); i.hasNext();) {
			URL url;
			try {
				url = new URL(rulesURL, (String) i.next());
			} catch (MalformedURLException e) {
				throw new ClxBuilderException("Invalid macros href in " + rulesURL, e);
			}
			ClxMacroDefinitions defs = builder.createMacroDefinitions(parse(url));
			ClxMacro duplicate = macros.addMacroAll(defs.getMacros());
			if (duplicate != null) {
				throw new ClxBuilderException("Macro " + duplicate.getName()
						+ " already defined, in " + url);
			}
			macroCalls.addAll(defs.getMacroCalls());
			operatorCalls.addAll(defs.getOperatorCalls());
		}

		for (Iterator i = macroCalls.iterator(); i.hasNext();) {
			((ClxExtMacroCallPostPrep) i.next()).postPrepare(macros);
		}
		for (Iterator i = operatorCalls.iterator(); i.hasNext();) {
			ClxOperatorCallPostPrep call = (ClxOperatorCallPostPrep) i.next();
			call.postPrepare((ClxOperatorDefFactory) operators.get(call.getOperatorName()),
					xpathEngine);
		}
		return rules;
	}

	/**
	 * The document element of the XML document at url, parsed namespace-aware.
	 */
	private Element parse(final URL url) throws ClxBuilderException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream in = url.openStream();
			try {
				return factory.newDocumentBuilder().parse(in, url.toString())
						.getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new ClxBuilderException("Unable to read " + url + ": " + e.getMessage(), e);
		}
	}
}
