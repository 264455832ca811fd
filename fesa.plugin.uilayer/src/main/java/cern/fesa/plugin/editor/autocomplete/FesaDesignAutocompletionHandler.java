package cern.fesa.plugin.editor.autocomplete;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.autocomplete.chainOfResponsibility.NodeValueFindersController;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.ServiceLocator;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreePropertyDescriptorFactory;
import org.w3c.dom.Element;

/**
 * Proposes FESA-specific values for element values and attributes in the design view,
 * falling back to the default descriptors when none are found.
 */
public class FesaDesignAutocompletionHandler extends XMLTableTreePropertyDescriptorFactory {

	private static final Logger LOGGER = Logger.getLogger(FesaDesignAutocompletionHandler.class);
	private static final String ELEMENT_VALUE_NAME = "hack";
	
	protected IPropertyDescriptor createPropertyDescriptorHelper(final String name, final Element theElement, final CMNode cmNode) {
		LOGGER.debug("Entering with name=" + name + ", element=" + theElement.getNodeName() + "...");
		
		FesaEditor editor = FesaPluginConfigurator.getDefault().getCurrentFesaEditor();

		if (editor != null) {
			
			try {
                // Gets the FESA descriptor and the XPATH for the element
                final FesaModel fesaDocument = editor.getTmpFesaModel();
				String xpath = FesaUtils.getPathElementsAndAttributes(theElement);

				LOGGER.debug("XPath: " + xpath);

				// And now, we find the corresponding element in the FESA Descriptor
				Element newElement = (Element) XPathAPI.selectSingleNode(fesaDocument.getXmlContent(), xpath);
				
                if (newElement != null) {
                	// xpath found
    				String[] values = null;
    				
    				NodeValueFindersController controller = ServiceLocator.getService(NodeValueFindersController.class);
    				
    				// The parent factory uses this fixed name for the element's own value instead
    				// of an attribute name, so a real attribute with this name would be treated as
    				// the element value.
    				if (name.equals(ELEMENT_VALUE_NAME)) {
    					// values for the element itself
    					values = controller.getValuesForNode(fesaDocument, newElement);
    				} else {
    					// that retrieves an attribute
    					if (newElement.hasAttribute(name)) {
    						values = controller.getValuesForNode(fesaDocument, newElement.getAttributeNode(name));
    					}
    				}
    				
    				// An empty or null list falls through to the default descriptor instead of
    				// offering an empty enumeration.
    				if (values != null && values.length > 0) {	
						// offer the values as an enumeration
    					LOGGER.debug("Returning with some values");
    					return new EnumeratedStringPropertyDescriptor(name, name, values);
					} 				
    			} 
				
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);	
				FesaPluginUtils.showMessage(e.getMessage());
				LOGGER.debug("Returning with null");
				return null;
			}
		}
		LOGGER.debug("Asking parent");
		return super.createPropertyDescriptorHelper(name, theElement, cmNode);
	}
}
