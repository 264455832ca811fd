package cern.fesa.plugin.editor.autocomplete.chainOfResponsibility;

import cern.fesa.model.FesaModel;

import org.w3c.dom.Node;

/**
 * One link of the chain of value finders held by {@link NodeValueFindersController}.
 */
public abstract class NodeValuesFinder {

	/**
	 * @param model
	 *            the document model being edited
	 * @param node
	 *            the element or attribute of the model's document whose value is edited
	 * @return the values proposed for the node, or null when this finder does not handle it
	 */
	public abstract String[] getValues(FesaModel model, Node node);
}
