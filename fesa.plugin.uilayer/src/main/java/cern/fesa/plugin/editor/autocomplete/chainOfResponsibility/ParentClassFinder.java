package cern.fesa.plugin.editor.autocomplete.chainOfResponsibility;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.model.DocumentUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;
import cern.fesa.model.Header;
import cern.fesa.model.HeaderFactory;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Proposes the parent class of a class design: inside the inheritance element, the node holding
 * the parent's name gets the names of the known classes, and the node holding its version gets
 * the versions known for that class.
 */
public class ParentClassFinder extends ClassAbstractFinder {

	private static final Logger LOGGER = Logger.getLogger(ParentClassFinder.class);

	@Override
	public String[] getValues(FesaModel model, Node node) {
		if (!(model instanceof FesaClass)) {
			return null;
		}
		try {
			Element relation = DocumentUtils.getXPathElement(model.getXmlContent().getDocumentElement(),
					FesaConfigurator.getInstance().getFesaInheritedPath());
			Node n = getElement(node);
			while (n != null && n != relation) {
				n = n.getParentNode();
			}
			if (n == null) {
				return null;
			}
			Header parent = HeaderFactory.getInstance().newClassHeader(relation);
			String value = (node instanceof Attr) ? node.getNodeValue() : node.getTextContent();
			boolean isName = value.equals(parent.getName());
			if (!isName && !value.equals(parent.getVersion())) {
				return null;
			}
			updateClasses();
			Set<String> values = new TreeSet<String>();
			for (FesaClass c : getClassesInProject()) {
				addValue(values, c, isName, parent.getName());
			}
			for (FesaClass c : getDeliveredClasses()) {
				addValue(values, c, isName, parent.getName());
			}
			return values.toArray(new String[values.size()]);
		} catch (Exception e) {
			// no inheritance element, or it cannot be read: nothing to propose
			LOGGER.debug(e.getMessage(), e);
			return null;
		}
	}

	private void addValue(Set<String> values, FesaClass c, boolean isName, String parentName) throws FesaException {
		if (isName && !c.getName().equals(getCurrentFesaClassName())) {
			values.add(c.getName());
		} else if (!isName && c.getName().equals(parentName)) {
			values.add(c.getVersion());
		}
	}
}
