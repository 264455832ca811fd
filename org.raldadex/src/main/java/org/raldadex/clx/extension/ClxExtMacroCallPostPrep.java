/*
 * A macro call that is built before the macros are known and linked to its macro later by
 * postPrepare. It evaluates its arguments in the caller's context, binds them to the macro's
 * parameters, runs the macro's output, and then undeclares the parameters and gives back any
 * caller variable of the same name its value.
 */
package org.raldadex.clx.extension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.raldadex.clx.builder.ClxBuilderException;
import org.raldadex.clx.exec.ClxExecutionContext;
import org.raldadex.clx.exec.ClxExecutionPoint;
import org.raldadex.clx.expr.ClxMacro;
import org.raldadex.clx.expr.ClxMacroDefinitions;
import org.raldadex.common.XdvValidationException;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathValue;

public class ClxExtMacroCallPostPrep extends ClxExtMacroCall {

	private final String name;
	/** Parameter name to argument XPath */
	private final Map params;
	private ClxMacro macro = null;

	public ClxExtMacroCallPostPrep(String name, Map params) {
		this.name = name;
		this.params = params;
	}

	/**
	 * Links the call to its macro; the macro must exist and take exactly the call's parameters.
	 */
	public void postPrepare(ClxMacroDefinitions macros) throws ClxBuilderException {
		ClxMacro m = macros.getMacro(name);
		if (m == null)
			throw new ClxBuilderException("Macro " + name + " called but not defined");
		if (!m.getParams().equals(params.keySet()))
			throw new ClxBuilderException("Macro " + name + " called with parameters " + params.keySet()
					+ " but defined with " + m.getParams());
		macro = m;
	}

	public boolean executeFormula(ClxExecutionContext cntx) throws XdvValidationException {
		return execute(cntx, null);
	}

	/**
	 * Steps the macro's output on the sub-point from getNext1; the frame finishes with it.
	 */
	public boolean executeFormula(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		return execute(cntx, frame);
	}

	private boolean execute(ClxExecutionContext cntx, ClxExecutionPoint frame) throws XdvValidationException {
		if (macro == null)
			throw new XdvValidationException("Macro call " + name + " has not been prepared for execution");

		// All arguments are evaluated before any parameter is bound, as they share one variable
		// space with the caller.
		Map values = new HashMap();
		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			XPathExpression xpath = (XPathExpression) e.getValue();
			try {
				values.put(e.getKey(), cntx.executeXPath(xpath));
			} catch (XPathException ex) {
				throw new XdvValidationException("Error while executing xpath " + xpath.asString()
						+ " for macro " + name, ex);
			}
		}
		Map callerValues = new HashMap();
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String param = (String) e.getKey();
			XPathValue old = cntx.getVariable(param);
			if (old != null)
				callerValues.put(param, old);
			cntx.declareVariable(param);
			cntx.setVariable(param, (XPathValue) e.getValue());
		}

		boolean result;
		if (frame == null) {
			result = macro.getOutput().executeFormula(cntx);
		} else {
			result = macro.getOutput().executeFormula(cntx, frame.getNext1());
			frame.setFinished(frame.getNext1().isFinished());
		}

		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String param = (String) i.next();
			cntx.undeclareVariable(param);
			if (callerValues.containsKey(param))
				cntx.setVariable(param, (XPathValue) callerValues.get(param));
		}
		return result;
	}

	public String toString() {
		return "macroCall(" + name + ")" + params;
	}

}
