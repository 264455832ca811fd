/*
 * An Eclipse multi-page editor for instantiation documents that adds one table page per class
 * found in the document. All of these table pages share a single table widget. Class names come
 * from the element children of the nodes selected by the configured instance XPath, and page index
 * minus two picks a class from that list. On focus or document change, the active page's instances
 * are loaded into the shared table if the last validity check passed; otherwise the table is
 * cleared and page 1 is shown. Before saving, each class's notification priorities in the model
 * are checked so that they never rise, and each violation is added to extraErrors.
 */
package cern.fesa.plugin.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.table.FesaTableEditorPage;
import cern.fesa.plugin.editor.table.ModelProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FesaInstantiationEditor extends FesaEditor{

	/** COMPONENTS */
	protected FesaTableEditorPage tableEditor = null;
	
	/** EDITOR ID */
	public static String ID = "cern.fesa.plugin.editors.fesaInstantiationEditor";
	
	public static Logger LOGGER = Logger.getLogger(FesaInstantiationEditor.class);
	
	
	public FesaInstantiationEditor() {
		super();
		// checkNotificationPriorities casts tmpFesaModel to FesaInstantiationClass, so it depends
		// on this assignment.
		super.tmpFesaModel = new FesaInstantiationClass();
		super.id = ID;
	}
	
	protected void createPages() {
		super.createPages();

		createTableEditors();
		List<String> classNames = detectClasses();
		
		for (String cn : classNames) {
			// Every class page is given the same tableEditor control;
			// findNodesAndRevealThemInTables refills it for whichever page is active.
			int pageIndex = super.addPage(tableEditor.getControl());
			setPageText(pageIndex, cn);
		}
	}

	public void setFocus() {
		super.setFocus();
		int pageIndex = getActivePage();
		// Indexes 0 and 1 are the inherited editor pages, so only index 2 and above are table
		// pages.
		if (pageIndex > 1) {
			createTableEditors();
			findNodesAndRevealThemInTables(pageIndex);
		}
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		// On a change while page 0 or 1 is active, pageIndex - 2 is negative and matches no class,
		// so the table is left untouched when the last check passed.
		checkValidityTimer();
		int pageIndex = getActivePage();
		findNodesAndRevealThemInTables(pageIndex);
	}

	private void createTableEditors() {
		if (tableEditor == null) {
			tableEditor = new FesaTableEditorPage(getContainer());
			tableEditor.setFesaEditor(this);
		}
	}
	
	private List<String> detectClasses() {
		List<String> classNames = new ArrayList<String>();
		
		NodeList nodes = null;
		try {
			// On a TransformerException the error is logged and the names collected so far are
			// returned, possibly none.
			nodes = XPathAPI.selectNodeList((IDOMDocument)designEditor.getInput(), FesaConfigurator.getInstance().getFesaInstanceXpath());
			if (nodes != null && nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i).hasChildNodes()) {
						NodeList list = nodes.item(i).getChildNodes();
						for (int j = 0; j < list.getLength(); j++) {
							// Only element children count, so whitespace and text nodes between
							// them add no page names.
							if (list.item(j) instanceof ElementImpl) {
								classNames.add(list.item(j).getNodeName());
								LOGGER.debug("Classes found in deploy unit: " +list.item(j).getNodeName());
							}
						}
					}
				}
			}
		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
		}
		
		return classNames;
	}

	private void findNodesAndRevealThemInTables(int pageIndex) {
		if (tmpFesaModel != null) {
					
			try {

				if (super.lastcheckok) {	
					List<String> classList = detectClasses();
				
					for(int y = 0; y<classList.size(); y++){
						// table pages start after the first two editor pages
						if(pageIndex - 2 == y){
							// The path is the instance XPath, then the class name, then the
							// instance element name, each joined by a slash.
							String path = FesaConfigurator.getInstance().getFesaInstanceXpath();						
							path += "/";
							path += classList.get(y);
							path += "/";
							path += FesaConfigurator.getInstance().getFesaInstance();	
							
							NodeList classNodes = XPathAPI.selectNodeList((IDOMDocument)designEditor.getInput(), path);
				
							if (classNodes != null && tableEditor!=null && classNodes.getLength()>0) {
								tableEditor.setFesaEditor(this);
								// Clearing first keeps rows from a previously shown class out of
								// the new input.
								tableEditor.resetTableContents();
								tableEditor.setClassName(classList.get(y));
								tableEditor.setInput(ModelProvider.INSTANCE.getInstances(classNodes));
								tableEditor.packTable();
								tableEditor.updateTable();
							}
							else{									
								tableEditor.cleanTable();								
							}
						}
					}
	
				} else {
					// A failed validity check empties the table and moves the user off any table
					// page.
					tableEditor.cleanTable();
					if(getActivePage()>1){
						super.setActivePage(1);
					}					
				}
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	public void showElementDoc(String path) {
		if (super.tmpFesaModel.getXmlContent() != null && super.tmpFesaModel.getSchema() != null) {
			return;
		}
	}
	
	protected void actionsBeforeSaving() throws FesaException { 
		// check the notification priorities:
		checkNotificationPriorities((IDOMDocument)designEditor.getInput());
	}
	
	/**
	 * Checks the priorities for the clients notifications. For each class defined in instantiation, the priorities
	 * must not increase.
	 * 
	 * @param docTemp the document to check
	 * @throws FesaPluginException
	 */
	private void checkNotificationPriorities(IDOMDocument docTemp) throws FesaPluginException {
		// clear previous errors
		extraErrors.clear();
		
		if (docTemp == null) {
			throw new FesaPluginException(FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		}
		
		final FesaConfigurator config = FesaConfigurator.getInstance();
		
		final FesaInstantiationClass fesaInstantiationClass = (FesaInstantiationClass)tmpFesaModel;
		final Map<String, List<Element>> clientNotifications = fesaInstantiationClass.getNotifications();

		Set<String> classNames = clientNotifications.keySet();
		Iterator<String> itClassNames = classNames.iterator();
		
		while(itClassNames.hasNext()) {
			// for every class
			
			String className = itClassNames.next();
			List<Element> classNotifications = clientNotifications.get(className);
			
			Iterator<Element> itClassNotifications = classNotifications.iterator();
			// The large starting bound lets the first valid priority of each class pass unless it
			// exceeds this value.
			int anteriorPrio = 999999999;
			while(itClassNotifications.hasNext()) {
				// for every notification
				
				Element notification = itClassNotifications.next();
				
				// A missing attribute or one that is not an integer is reported and not compared;
				// getAttribute returns an empty string for a missing attribute.
				int currentPrio;
				try {
					currentPrio = new Integer(notification.getAttribute(config.getInstantiationPrioAttribute()));
				} catch (NumberFormatException e) {
					extraErrors.add(new FesaDocumentError("The priority '" + notification.getAttribute(config.getInstantiationPrioAttribute())
							+ "' of the client notification '" + notification.getNodeName() + "' is not an integer"));
					continue;
				}
				
				// For example, priorities 5, 3, 4 give one error on 4, because 4 > 3.
				if (currentPrio > anteriorPrio) {
					extraErrors.add(new FesaDocumentError("The priority '"+currentPrio + "' has to be lower for the client notification '" + notification.getNodeName()+ "'"));
				} else {
					// Only accepted values tighten the bound, so a flagged value never becomes the
					// reference for the values after it.
					anteriorPrio = currentPrio;
				}
			}
		}
	}


}
