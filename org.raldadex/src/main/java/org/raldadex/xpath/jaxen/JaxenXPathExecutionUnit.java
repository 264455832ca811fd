/*
 * Evaluates compiled expressions against one DOM Document, keeping a mutable context node and
 * variable map between calls. The context starts at the document element; setContext moves it and
 * setContextRoot resets it. The variables start as a fresh map from the engine and can be replaced
 * with another JaxenXPathVariableMap. execute returns any result type through the engine's
 * createValue, while executeSelect accepts only node-set results.
 */
package org.raldadex.xpath.jaxen;

import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.VariableContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.raldadex.xpath.XPathEngine;
import org.raldadex.xpath.XPathException;
import org.raldadex.xpath.XPathExecutionUnit;
import org.raldadex.xpath.XPathExpression;
import org.raldadex.xpath.XPathInvalidTypeError;
import org.raldadex.xpath.XPathValue;
import org.raldadex.xpath.XPathValueNodeSet;
import org.raldadex.xpath.XPathVariableMap;

/** Implementation of XPathExecutionUnit
 */
public class JaxenXPathExecutionUnit implements XPathExecutionUnit {

	private final JaxenXPathEngine   engine;

	private final Document           document;

	/**
	 * Not final because setVariables replaces it. The Jaxen-specific type is required because this
	 * object is installed directly as Jaxen's VariableContext.
	 */
	private JaxenXPathVariableMap    variables;

	/**
	 * Node from which relative expressions are evaluated.
	 */
	private Node                     context;

	// --------------------------------------------------------------------------
	// Life Cycle
	// --------------------------------------------------------------------------

	/** For internal use by the JaxenXPathEngine implementation */
	JaxenXPathExecutionUnit(JaxenXPathEngine engine, Document doc) {
		assert engine != null;
		assert doc    != null;
		this.engine    = engine;
		this.document  = doc;
		this.context   = doc.getDocumentElement();
		this.variables = engine.createJaxenVariableMap();
	}

	// --------------------------------------------------------------------------
	// Configuration
	// --------------------------------------------------------------------------

	public XPathEngine getEngine() { return engine; }

	public void setContextRoot() {
		context = document.getDocumentElement();
	}

	public void setContext(Object contextNative) throws XPathInvalidTypeError {
		if (contextNative instanceof Node)
			context = (Node)contextNative;
		else
			throw new XPathInvalidTypeError(contextNative, engine.getNodeClass());
	}

	public XPathVariableMap getVariables() { return variables; }

	public void setVariables(XPathVariableMap newVariables)
		throws XPathInvalidTypeError {
		// Shares the given map rather than copying it, so later changes made through either
		// reference are seen by the next execute.
		if (newVariables instanceof JaxenXPathVariableMap)
			variables = (JaxenXPathVariableMap)newVariables;
		else
			throw new XPathInvalidTypeError(newVariables, JaxenXPathVariableMap.class);
	}

	// --------------------------------------------------------------------------
	// Execution
	// --------------------------------------------------------------------------

	public XPathValue execute(XPathExpression expression)
		throws XPathException, XPathInvalidTypeError {
		if (expression instanceof JaxenXPathExpression) {
			JaxenXPathExpression expr = (JaxenXPathExpression)expression;
			// The expression object may also be run by other units. This unit's variables are
			// therefore installed only for the duration of evaluate, and the previous context is
			// put back in finally, even when Jaxen throws.
			VariableContext oldVars = expr.xpath.getVariableContext();
			expr.xpath.setVariableContext(variables);
			Object result;
			try {
				result = expr.xpath.evaluate(context);
			}
			catch (JaxenException e) {
				throw new XPathException(e.getMessage(), expr.asString(), e);
			}
			finally {
				expr.xpath.setVariableContext(oldVars);
			}
			// Jaxen's raw result is wrapped by the engine, so a one-node list comes back as a
			// single node value rather than a set.
			return engine.createValue(result);
		}
		else {
			throw new XPathInvalidTypeError(expression, JaxenXPathExpression.class) ;
		}
	}

	public XPathValueNodeSet executeSelect(XPathExpression expression)
		throws XPathException, XPathInvalidTypeError {
		if (expression instanceof JaxenXPathExpression) {
			JaxenXPathExpression expr = (JaxenXPathExpression)expression;
			VariableContext oldVars = expr.xpath.getVariableContext();
			expr.xpath.setVariableContext(variables);
			Object result;
			try {
				result = expr.xpath.evaluate(context);
			}
			catch (JaxenException e) {
				throw new XPathException(e.getMessage(), expr.asString(), e);
			}
			finally {
				expr.xpath.setVariableContext(oldVars);
			}
			// Unlike execute, a one-node list stays a JaxenXPathValueNodeSet. A string, boolean or
			// number result, such as from count(//a), raises XPathException instead.
			if (result instanceof List)
				return new JaxenXPathValueNodeSet((List)result);
			else
				throw new XPathException("This is not a node-set expression", expr.asString());
		}
		else {
			throw new XPathInvalidTypeError(expression, JaxenXPathExpression.class) ;
		}
	}

}
