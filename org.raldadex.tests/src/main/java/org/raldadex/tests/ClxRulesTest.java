/*
 * Exercises the rules loader and the three run modes of a rule set against the catalog fixture.
 * Each test loads a rules document from data/ with one shared Jaxen engine. It then inspects the
 * built rules, checks the build error message, or runs the rules on a freshly parsed catalog. The
 * run modes are compared per level set: execute gives only pass or fail, executeSimple returns the
 * first error, and executeDeep collects every error into a list.
 */
package org.raldadex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.clx.builder.ClxDOMHelper;
import org.raldadex.clx.builder.ClxDOMHelperNS;
import org.raldadex.clx.builder.ClxRulesLoader;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.expr.ClxRules;
import org.raldadex.common.XdvErrorLevelSet;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.jaxen.JaxenXPathEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds rules from the documents in data/ and checks data/catalog.xml with them. The catalog's
 * items: a (price 10, qty 2), b (-5, 1), c (7, 0), d (-1, 3).
 */
public class ClxRulesTest {

	private final JaxenXPathEngine engine = new JaxenXPathEngine();

	/**
	 * Builds with a no-namespace helper from a classpath URL, so macros hrefs inside a rules file
	 * resolve relative to data/.
	 */
	private ClxRules load(String file) throws ClxBuilderException {
		return new ClxRulesLoader(engine, ClxDOMHelper.newInstance()).load(ClxRulesTest.class.getResource("/data/" + file));
	}

	/**
	 * Returns the build error message of a file that must not build; fail throws, so the trailing
	 * return is reached only if the build unexpectedly succeeds.
	 */
	private String loadError(String file) {
		try {
			load(file);
		} catch (ClxBuilderException e) {
			return e.getMessage();
		}
		fail(file + " was built");
		return null;
	}

	/**
	 * Parses the catalog anew on each call, so every run gets a fresh execution context with no
	 * variables or declarations left by an earlier run.
	 */
	private ClxExecutionContext catalog() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(ClxRulesTest.class.getResource("/data/catalog.xml").toString());
		return new ClxExecutionContext(engine, doc);
	}

	/**
	 * Unlike execute and executeSimple, this keeps going after a violation and gathers every error
	 * for the chosen levels into the returned list.
	 */
	private List executeDeep(ClxRules rules, XdvErrorLevelSet levels) throws Exception {
		List errors = new ArrayList();
		rules.executeDeep(catalog(), errors, levels);
		return errors;
	}

	/**
	 * Checks that the error points at exactly one node and returns that element's id.
	 */
	private String itemId(ClxValidationError error) {
		assertEquals(1, error.getErrorNodes().size());
		return ((Element) error.getErrorNodes().get(0)).getAttribute("id");
	}

	@Test
	public void buildsRulesWithTheirMacros() throws Exception {
		// rules.xml calls a macro of macros.xml, so it builds only when that file is loaded and linked
		ClxRules rules = load("rules.xml");
		// The expected string fixes the rule order, and the deep-run expectations below list
		// errors in that same order.
		assertEquals("[price-not-negative, has-items, qty-positive, ids-unique, price-via-macro]", rules.getRuleIds().toString());
		assertTrue(rules.getRule("price-via-macro").isDisabled());
	}

	@Test
	public void malformedRulesSayWhere() {
		// The builder appends the element's simple path, here the forall of the second rule.
		assertEquals("Attribute in is missing or empty at /rules/rule[2]/forall", loadError("bad.xml"));
	}

	@Test
	public void executeStopsAtFirstFailingRuleOfTheLevels() throws Exception {
		// zero-qty (warning) fails; the later warning rules same-many and same-none would throw
		ClxRules rules = load("levels.xml");
		assertFalse(rules.execute(catalog(), XdvErrorLevelSet.WARNING));
		assertFalse(rules.execute(catalog(), XdvErrorLevelSet.ALL));
		// ERROR skips every warning rule, so neither the failing zero-qty nor the throwing rules
		// run, and the set passes.
		assertTrue(rules.execute(catalog(), XdvErrorLevelSet.ERROR));
	}

	@Test
	public void executeSimpleGivesFirstErrorOfTheLevels() throws Exception {
		ClxRules rules = load("rules.xml");
		// ALL takes the first violation in rule order: b's price -5 breaks price-not-negative,
		// which comes before c's zero quantity.
		ClxValidationError error = rules.executeSimple(catalog(), XdvErrorLevelSet.ALL);
		assertEquals("price-not-negative", error.getRule().getId());
		assertEquals(1, error.getErrorLevel());
		assertEquals("Item b has price -5", error.getMessage());
		assertEquals("b", itemId(error));

		// WARNING skips the error-level price rule, so the first warning found is c's zero
		// quantity.
		error = rules.executeSimple(catalog(), XdvErrorLevelSet.WARNING);
		assertEquals("qty-positive", error.getRule().getId());
		assertEquals(2, error.getErrorLevel());
		assertEquals("Item c has zero quantity", error.getMessage());
	}

	@Test
	public void executeDeepGivesAllErrorsOfTheLevels() throws Exception {
		ClxRules rules = load("rules.xml");
		// Under ALL, b (-5) and d (-1) break the price rule and c (qty 0) the quantity rule, while
		// a passes; ERROR keeps the two price errors and WARNING the one quantity error.
		assertEquals("[price-not-negative: Item b has price -5, price-not-negative: Item d has price -1, "
				+ "qty-positive: Item c has zero quantity]", executeDeep(rules, XdvErrorLevelSet.ALL).toString());
		assertEquals(2, executeDeep(rules, XdvErrorLevelSet.ERROR).size());
		assertEquals(1, executeDeep(rules, XdvErrorLevelSet.WARNING).size());
	}

	@Test
	public void errorMessagesAndNodesComeFromTheReport() throws Exception {
		List errors = executeDeep(load("report.xml"), XdvErrorLevelSet.ALL);
		assertEquals(4, errors.size()); // cheap: b, c, d; plain
		ClxValidationError error = (ClxValidationError) errors.get(0);
		assertEquals(2, error.getErrorLevel());
		// whitespace formatted, valueOf parts filled, the failing valueOf replaced by its error text
		assertEquals("Item b costs -5, limit none", error.getMessage());
		// This report names two nodes, the item element and its price value node.
		List nodes = error.getErrorNodes();
		assertEquals(2, nodes.size());
		assertEquals("b", ((Element) nodes.get(0)).getAttribute("id"));
		assertEquals("-5", ((Node) nodes.get(1)).getNodeValue());
		assertEquals("Item c costs 7, limit none", ((ClxValidationError) errors.get(1)).getMessage());

		// The fourth error comes from a separate error-level rule whose markup survives as literal
		// text in the message.
		error = (ClxValidationError) errors.get(3);
		assertEquals("plain", error.getRule().getId());
		assertEquals(1, error.getErrorLevel());
		assertEquals("Plain <b>text</b>", error.getMessage());
	}

	@Test
	public void macrosAreLinkedAndRun() throws Exception {
		// Same rules, but written in a namespace; the namespace helper makes the builder read only
		// elements of that namespace.
		ClxRules rules = new ClxRulesLoader(engine, ClxDOMHelperNS.newInstance("urn:example:clix"))
				.load(ClxRulesTest.class.getResource("/data/rules-ns.xml"));
		List errors = executeDeep(rules, XdvErrorLevelSet.ALL);
		assertEquals("[price-not-negative: Item b has a negative price, price-not-negative: Item d has a negative price]",
				errors.toString());
		// The second error is item d, the other negative price after b.
		assertEquals("d", itemId((ClxValidationError) errors.get(1)));

		assertEquals("Macro missing called but not defined", loadError("no-macro.xml"));
	}

	@Test
	public void xpathConditionOperator() throws Exception {
		List errors = executeDeep(load("operator.xml"), XdvErrorLevelSet.ALL);
		// item c only; a condition selecting one node holds, as any node set that is not empty
		assertEquals("[qty: Rule qty violated]", errors.toString());

		// The loader registers only the XPath condition operator, so a call to any other operator
		// name fails the load.
		assertEquals("Operator missing called but not defined", loadError("no-operator.xml"));
	}

	@Test
	public void quantifiersOverEmptyNodeSets() throws Exception {
		ClxRules rules = load("empty.xml");
		// Over an empty node set, forall holds and exists fails, so the deep run reports
		// exists-empty alone.
		assertTrue(rules.getRule("forall-empty").execute(catalog()));
		assertFalse(rules.getRule("exists-empty").execute(catalog()));
		assertEquals("[exists-empty: Rule exists-empty violated]", executeDeep(rules, XdvErrorLevelSet.ALL).toString());
	}

	@Test
	public void sameNeedsOneNodeEachSide() throws Exception {
		ClxRules rules = load("levels.xml");
		// Each pair gives a rule name and how the exception message must start when one side
		// selects more than one node or none.
		String[][] cases = { { "same-many", "Too many nodes" }, { "same-none", "Node is missing" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				// Runs the single rule directly; it must throw rather than return a result.
				rules.getRule(cases[i][0]).execute(catalog());
				fail(cases[i][0] + " gave a result");
			} catch (XdvValidationException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][1]));
			}
		}
	}

	@Test
	public void undeclaredVariableFailsTheBuild() {
		// a report may not read another rule's quantifier variable, nor a variable its own value
		assertTrue(loadError("undeclared-report.xml").startsWith("Variables [i] are used in xpath but have not been declared"));
		assertTrue(loadError("undeclared-self.xml").startsWith("Variables [v] are used in xpath but have not been declared"));
	}
}
