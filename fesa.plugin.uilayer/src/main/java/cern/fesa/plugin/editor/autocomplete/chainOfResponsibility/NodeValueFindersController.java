package cern.fesa.plugin.editor.autocomplete.chainOfResponsibility;

import cern.fesa.model.FesaModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Spring bean holding the chain of value finders (wired in applicationContext.xml). The first
 * finder that has values for a node answers.
 */
public class NodeValueFindersController {

	private List<NodeValuesFinder> finders = new ArrayList<NodeValuesFinder>();

	public void setFinders(List<NodeValuesFinder> finders) {
		this.finders = finders;
	}

	/**
	 * @return the values proposed for the node, or null when no finder has any
	 */
	public String[] getValuesForNode(FesaModel model, Node node) {
		for (NodeValuesFinder finder : finders) {
			String[] values = finder.getValues(model, node);
			if (values != null && values.length > 0) {
				return values;
			}
		}
		return null;
	}
}
