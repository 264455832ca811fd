/*
 * Holds a rule set: macro URLs, variables and keys fixed at construction, plus rules keyed by id
 * in insertion order. Each execute mode first binds every variable into the context. It then runs,
 * in order, only the rules whose report's error level is in the given set, calling
 * removeUndeclared on the context after each one, and finally undeclares the variables. The modes
 * differ only in when they stop: at the first failing rule, at the first error, or never.
 */
package org.raldadex.clx.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.raldadex.clx.base.ClxValidationError;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.common.XdvErrorLevelSet;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathValue;

public class ClxRules {

	private final List macrosURL;
	private final List variables;
    private final List keys;
	private final Map rules;
	private Collection macroCalls = new ArrayList(0);
    private Collection operatorCalls = new ArrayList(0);

	public ClxRules(List macrosURL, List variables, List keys) {
		this.macrosURL = macrosURL;
        this.variables = variables;
		this.keys = keys;
        this.rules = new LinkedHashMap();
	}

    public List getKeys() {
        return keys;
    }

    public List getMacrosURL() {
		return macrosURL;
	}

	public List getVariables() {
		return variables;
	}

    public ClxRule getRule(String ruleId) {
        return (ClxRule) rules.get(ruleId);
	}

	public Collection getRules() {
		return rules.values();
	}

    public Set getRuleIds() {
        return rules.keySet();
    }

    /**
     * A rule with an existing id replaces the earlier one and returns it. The id keeps its
     * original position, because re-inserting a key does not change LinkedHashMap order.
     */
    public ClxRule addRule(ClxRule rule) {
        return (ClxRule) rules.put(rule.getId(), rule);
    }

    /**
     * Returns the last rule displaced by an id clash, or null when every id was new.
     */
    public ClxRule addRuleAll(Collection ruleCol) {
        ClxRule duplicate = null;
        for (Iterator i = ruleCol.iterator(); i.hasNext();) {
            ClxRule old = addRule((ClxRule) i.next());
            if (old != null)
                duplicate = old;
        }
        return duplicate;
    }

    public Collection getMacroCalls() {
        return macroCalls;
    }

    public void setMacroCalls(Collection macroCalls) {
        this.macroCalls = macroCalls;
    }

    public Collection getOperatorCalls() {
        return operatorCalls;
    }

    public void setOperatorCalls(Collection operatorCalls) {
        this.operatorCalls = operatorCalls;
    }

    /**
     * Variables are bound in list order. Each value is computed by evaluating its XPath before its
     * id is declared and set. An XPathException is rethrown as a validation exception naming the
     * variable id.
     */
    private void setVariables(ClxExecutionContext cntx) throws XdvValidationException {
        for (Iterator i = variables.iterator(); i.hasNext();) {
            ClxVariable var = (ClxVariable) i.next();
            XPathValue value;
            try {
                value = cntx.executeXPath(var.getXpath());
            } catch (XPathException e) {
                throw new XdvValidationException("Unable to evaluate variable " + var.getId(), e);
            }
            cntx.declareVariable(var.getId());
            cntx.setVariable(var.getId(), value);
        }
    }

    /**
     * Undoes the declarations made by setVariables, one id per variable in the list.
     */
    private void removeVariables(ClxExecutionContext cntx) throws XdvValidationException {
        for (Iterator i = variables.iterator(); i.hasNext();) {
            ClxVariable var = (ClxVariable) i.next();
            cntx.undeclareVariable(var.getId());
        }
    }

	/**
	 * Stops after the first rule that returns false. Rules whose error level is not in errorSet
	 * are skipped and leave the result unchanged, so with no rules, or none selected, the result
	 * is true.
	 */
	public boolean execute(ClxExecutionContext cntx, XdvErrorLevelSet errorSet) throws XdvValidationException {
        boolean valid = true;
        setVariables(cntx);
        for (Iterator i = rules.values().iterator(); i.hasNext() && valid;) {
			ClxRule rule = (ClxRule) i.next();
        	if(errorSet.contains(rule.getReport().getErrorLevel()))
        		valid = rule.execute(cntx);
			// Runs after every rule, whether it was run or skipped, before the next one starts.
			cntx.removeUndeclared();
		}
	    removeVariables(cntx);
        return valid;
	}
	
	/**
	 * Returns the first error produced by a selected rule, in insertion order, or null when all of
	 * them pass.
	 */
	public ClxValidationError executeSimple(ClxExecutionContext cntx, XdvErrorLevelSet errorSet) throws XdvValidationException {
        ClxValidationError error = null;
        setVariables(cntx);
        for (Iterator i = rules.values().iterator(); i.hasNext() && error == null;) {
			ClxRule rule = (ClxRule) i.next();
        	if(errorSet.contains(rule.getReport().getErrorLevel()))
        		error = rule.executeSimple(cntx);
			cntx.removeUndeclared();
		}
	    removeVariables(cntx);
        return error;
	}

    /**
     * Never stops early: every selected rule appends its errors to the caller's list.
     */
    public void executeDeep(ClxExecutionContext cntx, List errors, XdvErrorLevelSet errorSet) throws XdvValidationException {
        setVariables(cntx);
        for (Iterator i = rules.values().iterator(); i.hasNext();) {
			ClxRule rule = (ClxRule) i.next();
        	if(errorSet.contains(rule.getReport().getErrorLevel()))
        		rule.executeDeep(cntx, errors);
			cntx.removeUndeclared();
		}
	    removeVariables(cntx);
	}

	/**
	 * Appends the elements separated by single spaces with no trailing space; an empty collection
	 * appends nothing.
	 */
	private void printList(Collection list, StringBuffer out) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			out.append(i.next());
			if (i.hasNext())
				out.append(" ");
		}
	}

	/**
	 * Prints four brace groups, in order macro URLs, variables, keys and rules, e.g. {{m.clx} {v}
	 * {k} {R1 -R2}}.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{{");
		printList(macrosURL, sb);
		sb.append("} {");
		printList(variables, sb);
		sb.append("} {");
		printList(keys, sb);
		sb.append("} {");
		printList(rules.values(), sb);
		sb.append("}}");
		return sb.toString();
	}
}
