package cern.fesa.plugin.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.DocumentUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.model.Header;
import cern.fesa.model.HeaderFactory;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;
import cern.fesa.plugin.view.FesaInheritedView;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FesaClassEditor extends FesaEditor {

	public static String ID = "cern.fesa.plugin.editors.fesaClassEditor";

	/** Logger for this class */
	private static final Logger LOGGER = Logger.getLogger(FesaClassEditor.class);

	/**
	 * Default constructor for FESA class editor
	 */
	public FesaClassEditor() {
		super();
		tmpFesaModel = new FesaClass();
		id = ID;

	}


	@Override
	public void setFocus() {
		super.setFocus();
		
		//For operational classes, switch from the second page back to the first one
		if(tmpFesaModel != null){
			FesaClass cl = (FesaClass) tmpFesaModel;
			// Operational classes do not stay on the second page; the editor falls back to the
			// first one whenever it gains focus.
			if (cl.isOperational() && this.getActivePage() == 1) {
				this.setActivePage(0);
			}
		}
		
		//Update the inherited view
		IViewPart view = FesaPluginUtils.getView(FesaInheritedView.ID);
		if (view != null) {

			Node inherited = null;

			Document doc = null;

			// A fresh document is built on each focus so the inherited view never keeps nodes
			// owned by the model document.
			try {
				doc = FesaUtils.createNewDocument();
			} catch (ParserConfigurationException e1) {
				LOGGER.error(e1.getMessage(), e1);
				return;
			}

			try {
				if (tmpFesaModel.getXmlContent() != null && tmpFesaModel.getXmlContent().getDocumentElement() != null) {
					inherited = XPathAPI.selectSingleNode(tmpFesaModel.getXmlContent(),
							FesaConfigurator.getInstance().getFesaInheritedViewPath());
				}
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
				return;
			}

			if (inherited != null) {
				// Deep import copies the whole inherited subtree into the new document, since a
				// node cannot be appended to a document it does not belong to.
				doc.appendChild(doc.importNode(inherited, true));

			} else {
				// Placeholder root so the view always gets a document with a root element, even
				// without a parent class.
				doc.appendChild(doc.createElement("NoInheritance"));
			}

			((FesaInheritedView) view).setDocument(doc);
		}

	}


	@Override
	protected void actionsBeforeSaving() throws FesaException {
		// Runs before saving so the include references match the parent class named in the edited
		// document.
		checkInheritance((IDOMDocument) designEditor.getInput());		

	}

	@Override
	protected void actionsIfValid() throws FesaException {

		IFesaClassManagement management = FesaConfigurator.getInstance().getClassManagement();

		File classFolder = FesaUtils.getClassDirectory(((IFileEditorInput)getEditorInput()).getFile().getLocation().toFile());
		

		// generate inherited view
		management.generateInheritedView((FesaClass) tmpFesaModel, classFolder);
		// generate scheduling view
		management.generateSchedulingView((FesaClass) tmpFesaModel, classFolder);

		// Refresh so the workspace picks up the view files generated on disk.
		FesaPluginUtils.refreshDirectory(classFolder);
	}

	/**
	 * Check if inheritance path to parent fesa class has changed and update the include references.
	 * 
	 * @param docTemp
	 *            the document to be checked
	 * 
	 */
	private void checkInheritance(Document docTemp) throws FesaPluginException {

		if(docTemp == null || docTemp.getDocumentElement() == null) {
			throw new FesaPluginException(FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		}
		
		FesaClass fesaClass = (FesaClass) tmpFesaModel;

		Element include;

		try {

			FesaConfigurator config = FesaConfigurator.getInstance();

			try {

				Element relationShipNode = DocumentUtils.getXPathElement(docTemp.getDocumentElement(),
						config.getFesaInheritedPath());

				// With no model loaded, the current class is taken as name "" and version "0.0.1",
				// so any non-empty parent name counts as a change.
				String currentClassName = (fesaClass != null) ? fesaClass.getName() : "";
				String currentVersion = (fesaClass != null) ? fesaClass.getVersion() : "0.0.1";

				Header newClassHeader = HeaderFactory.getInstance().newClassHeader(relationShipNode);
				String newClassName = newClassHeader.getName();
				String newVersion = newClassHeader.getVersion();

				// An empty parent name leaves the document unchanged; the include element is
				// removed only when the inheritance element itself is missing.
				if (!newClassName.isEmpty()) {

					// If the class or its version is different, update the include references
					if (!newClassName.equals(currentClassName) || !currentVersion.equals(newVersion)) {

						// Create the include node if it does not exist in the xml document
						try {
							include = DocumentUtils.getXPathElement(docTemp.getDocumentElement(),
									config.getFesaIncludePath());
						} catch (NoSuchElementException e) {
							// A newly created include element is attached only when a
							// FesaInformation element exists, placed before its first occurrence;
							// otherwise it stays detached and the references added to it never
							// reach the document.
							include = docTemp.createElement(config.getFesaInclude());

							NodeList list = docTemp.getDocumentElement().getElementsByTagName(
									config.getFesaInformation());
							if (list.getLength() > 0) {
								docTemp.getDocumentElement().insertBefore(include, list.item(0));
							}
						}

						// existing includes get the new references, otherwise new includes are added

						String xmlInheritedViewFullPath;
						ArrayList<String> hrefList;
						Element e;
						Element xsiInclude;

						NodeList includes = include.getElementsByTagName("xi:include");

						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("className", newClassName);
						parameters.put("classVersion", ""+newVersion);
						
						String inheritedViewName = FesaUtils.replaceParameters(FesaConstants.FESA_INHERITED_VIEW_FILE, parameters);

						// xml folder of the parent class
						String xmlInheritedView = GlobalPathSearchUtils.getClassXmlFolderAbsolute(((IFileEditorInput)getEditorInput()).getFile(), newClassName) + File.separator + inheritedViewName;
									

						parameters.clear();
						// From here the map is reused for the directory template, so its keys
						// differ from the file-name keys above.
						parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaClass.getFesaVersion());
						
						String state;
						// The state value selects the operational or development branch of the
						// inheritance views directory.
						if(fesaClass.isOperational()){
							state = FesaLabConstants.FESA_STATE_OPERATIONAL; 
						}else{
							state = FesaLabConstants.FESA_STATE_DEVELOPMENT;
						}
						
						parameters.put("STATE", state);
						parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, newClassName);
						parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, FesaPluginConfigurator.getDefault().getFesaConfigurator().getLabConfigurator().getCpu());
						parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, newVersion+"");
						
						String folder = FesaUtils.replaceParameters(FesaPluginConfigurator.getDefault()
								.getFesaConfigurator().getLabConfigurator().getInheritanceViewsDirectory(), parameters);
						xmlInheritedViewFullPath = folder + File.separator + inheritedViewName;

						if (includes.getLength() > 0) {
							// change old values

							// update path in the class xml folder
							e = (Element) includes.item(0);
							// Only the first two xi:include children are touched: the first gets
							// the path in the parent class's xml folder, the second, when there is
							// one, the path in the inheritance views directory.
							e.setAttribute("href", xmlInheritedView);

							// update path in the inheritance views directory
							e = (Element) includes.item(1);
							if (e != null) {
								e.setAttribute("href", xmlInheritedViewFullPath);
							}

						} else {
							// no include found, add new ones

							hrefList = new ArrayList<String>();
							hrefList.add(xmlInheritedView);
							hrefList.add(xmlInheritedViewFullPath);

							xsiInclude = FesaPluginUtils.generateInclude(docTemp, hrefList);
							include.appendChild(xsiInclude);
						}

					}
				}
			} catch (NoSuchElementException e) {
				// no inheritance element, therefore we have to delete the include element from the xml
				try {
					include = DocumentUtils.getXPathElement(docTemp.getDocumentElement(), config.getFesaIncludePath());
					include.getParentNode().removeChild(include);
				} catch (NoSuchElementException e2) {
					// nothing to remove
				}
			}
		} catch (XPathExpressionException e) {
			LOGGER.error(e.getMessage(), e);
			return;
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return;
		}
	}
}
