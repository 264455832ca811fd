/*
 * Link in the value-finder chain that answers only for the class-name element of a deploy-unit
 * model. It returns the sorted names of workspace and delivered classes, and returns null in other
 * cases so the controller tries the next finder.
 */
package cern.fesa.plugin.editor.autocomplete.chainOfResponsibility;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaModel;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Proposes the names of the known classes (workspace and delivered) for the class-name elements
 * of a deploy unit.
 */
public class DeployUnitClassFinder extends ClassAbstractFinder {

	private static final Logger LOGGER = Logger.getLogger(DeployUnitClassFinder.class);

	@Override
	public String[] getValues(FesaModel model, Node node) {
		try {
			if (!(model instanceof FesaDeployUnit)
					|| !getElement(node).getNodeName().equals(FesaConfigurator.getInstance().getClassNameRelativePath())) {
				return null;
			}
		} catch (Exception e) {
			// A failure while resolving the element is logged at debug level and treated as no
			// match.
			LOGGER.debug(e.getMessage(), e);
			return null;
		}
		// Reloads both class lists before they are read.
		updateClasses();
		// The TreeSet sorts the names and keeps a class found in both lists only once.
		Set<String> names = new TreeSet<String>();
		for (FesaClass c : getClassesInProject()) {
			names.add(c.getName());
		}
		for (FesaClass c : getDeliveredClasses()) {
			names.add(c.getName());
		}
		return names.toArray(new String[names.size()]);
	}
}
