package cern.fesa.plugin.editor.autocomplete;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.editor.autocomplete.chainOfResponsibility.NodeValueFindersController;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.sse.ui.internal.contentassist.ContentAssistUtils;
import org.eclipse.wst.sse.ui.internal.contentassist.CustomCompletionProposal;
import org.eclipse.wst.xml.ui.internal.contentassist.XMLStructuredContentAssistProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Proposes FESA-specific values for element values and empty attributes in the source view,
 * falling back to the default XML content assist when none are found.
 */
public class FesaSourceAutocompletionHandler implements IContentAssistProcessor {

	private static final Logger LOGGER = Logger.getLogger(FesaSourceAutocompletionHandler.class);
	
	private XMLStructuredContentAssistProcessor internalProcessor;

    public FesaSourceAutocompletionHandler(final ContentAssistant assistant, final String partitionTypeID,
			final ITextViewer viewer) {
		internalProcessor = new XMLStructuredContentAssistProcessor(assistant, partitionTypeID, viewer);
	}

	public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		if (FesaPluginConfigurator.getDefault().getCurrentFesaEditor() != null) {
            final FesaModel fesaDocument = FesaPluginConfigurator.getDefault().getCurrentFesaEditor().getTmpFesaModel();
            
            Node node = (Node) ContentAssistUtils.getNodeAt(viewer, offset);
            final IStructuredDocumentRegion region = ContentAssistUtils.getStructuredDocumentRegion(viewer, offset);
            // Where no structured region exists, as in an empty document, the default XML assist
            // answers.
            if (region == null) {
                return internalProcessor.computeCompletionProposals(viewer, offset);
            }
            final ITextRegionList openRegions = region.getRegions();
            
            ITextRegion attributeValue = null;
            String attributeName = null;
            
            for (int i = 0; i < openRegions.size(); i++) {
            	// Only the first attribute name since the last filled value is kept, so
            	// attributeName ends up naming the attribute whose value is still empty.
            	if (openRegions.get(i).getType().equals("XML_TAG_ATTRIBUTE_NAME") && attributeName == null) {
            		attributeName = region.getText(openRegions.get(i));
            	}
            	/*
            	 * Stop at the first attribute whose value is still empty (""); an attribute with a value
            	 * is skipped so that the next attribute name can be taken.
            	 */
            	if (openRegions.get(i).getType().equals("XML_TAG_ATTRIBUTE_VALUE")) {
            		if (region.getText(openRegions.get(i)).equals("\"\"")) {
                		attributeValue = openRegions.get(i);
                		break;
                	} else {
                		// A filled value clears the name so the next attribute name can be picked
                		// up; if no empty value is found, attributeName may still hold a trailing
                		// name with no value region.
                		attributeName = null;
                	}
            	}
            }
            
            Element element = null;
			if (node instanceof Element) {
				try {
                    final String xpath = FesaUtils.getPathElementsAndAttributes(node);
	                // find the corresponding element in the FESA model
                    element = (Element) XPathAPI.selectSingleNode(fesaDocument.getXmlContent(), 
	                				xpath);
				} catch (TransformerException e) {
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showMessage(e.getMessage());
				}
			} else {
				// Non-element nodes such as text fall back to the default XML content assist.
				return internalProcessor.computeCompletionProposals(viewer, offset);
			}
			
	        
			try {
				
				if (element != null) {
				
					final NodeValueFindersController controller = ServiceLocator.getService(NodeValueFindersController.class);
					
					String[] values = null;
					int replacementOffset = 0;
					
					// No pending attribute means values are proposed for the element itself.
					if (attributeName == null) {
						// element value: insert at the start of the region
						values = controller.getValuesForNode(fesaDocument, element);
						replacementOffset = region.getStart();
					} else {
						// A name typed without its value region yet gets no proposal.
						if (attributeValue != null && element.hasAttribute(attributeName)) {
							values = controller.getValuesForNode(fesaDocument, element.getAttributeNode(attributeName));
							// start of the region plus the start of the attribute value, placed inside the ""
							replacementOffset = region.getStart() + attributeValue.getStart()+1;
						}
					}

					
					if (values != null && values.length > 0) {
						for (String value : values) {

							CustomCompletionProposal proposal = new CustomCompletionProposal(
									value, // replacement string
									replacementOffset , // replacement offset
									0, // replacement length
									value.length()+1, // cursor position
									null, // image
									value, // display string - what is visible in the content assistant window
									null, // context information
									"", // additional proposal info
									400); // priority
							
							proposals.add(proposal);
						}
					} else {
						// Only when FESA gives no values does the default XML assist answer; if
						// the model element is missing, an empty list is returned instead.
						return internalProcessor.computeCompletionProposals(viewer, offset);
					}					
				}
	
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showMessage("Exception: " + e.getMessage());
			}
		}

		// With no active FESA editor this is always an empty array.
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	public IContextInformation[] computeContextInformation(final ITextViewer viewer, final int offset) {
		return null;
	}
	
	public char[] getCompletionProposalAutoActivationCharacters() {
		return internalProcessor.getCompletionProposalAutoActivationCharacters();
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

}
