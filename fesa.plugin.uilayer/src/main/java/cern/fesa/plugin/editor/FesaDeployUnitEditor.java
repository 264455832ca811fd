package cern.fesa.plugin.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;
import cern.fesa.plugin.utils.PrioritiesComparator;
import cern.fesa.plugin.view.FesaBrowserView;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Design editor for the FESA Deploy Unit model objects.
 */
public class FesaDeployUnitEditor extends FesaEditor {

	public static String ID = "cern.fesa.plugin.editors.fesaDeployUnitEditor";
	
	private static final Logger LOGGER =
		Logger.getLogger(FesaDeployUnitEditor.class);
	
	
	public FesaDeployUnitEditor() {
		super();
		
		// Sets an empty deploy unit model.
		tmpFesaModel = new FesaDeployUnit();
		
		// sets unique editor ID.
		this.id = ID;
	}
	
	/**
	 * It performs some post-edition actions on the DOM document
	 * for changing some path depending on the user workspace.
	 */
	@Override
	protected void actionsBeforeSaving() throws FesaException{
		// Order matters here: the include elements and class paths are rebuilt on the DOM first,
		// then the priority checks run against the class model and the scheduling views found on
		// disk.
		checkScheduling((IDOMDocument)designEditor.getInput());
		checkClassPath((IDOMDocument)designEditor.getInput());
		checkPriorities((IDOMDocument)designEditor.getInput());
	}
	
	/**
	 * Validates that thread priorities in the deploy unit follow the priority order declared in
	 * each class scheduling view. Problems are collected in extraErrors and nothing is thrown for
	 * them; only a null document throws.
	 */
	private void checkPriorities(Document docTemp) throws FesaPluginException {
		// Cleans the extra errors.
		extraErrors.clear();
		
		if (docTemp == null)
			throw new  FesaPluginException(FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		
		FesaDeployUnit fesaDeployUnit = (FesaDeployUnit) tmpFesaModel;
		
		checkNotificationPriorities(fesaDeployUnit);
		
		checkConcurrencyLayerPriorities(fesaDeployUnit);
	}

	/**
	 * Failures reading a scheduling view are logged and shown to the user, and the whole
	 * notification check is then skipped for every class, not only the one that failed.
	 */
	private void checkNotificationPriorities(FesaDeployUnit fesaDeployUnit) {
		try {

			List<Element> clientNotifications = fesaDeployUnit.getClientNotifications();
			List<FesaClass> listClasses = fesaDeployUnit.getClasses();
			// For each Class contained in the Deploy Unit.
			if (!listClasses.isEmpty()){
				Map<String, List<Element>> notificationsThreads = new HashMap<String, List<Element>>();
				for(FesaClass fesaClass : listClasses){
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("className", fesaClass.getName());
					String schedulingViewName = FesaUtils.replaceParameters(FesaConstants.FESA_SCHEDULING_VIEW_FILE, parameters );
					String xmlSchedulingViewLocal = GlobalPathSearchUtils.getXmlFolderFromClassName(
								((IFileEditorInput)getEditorInput()).getFile(),
								fesaClass.getName()) + File.separator + schedulingViewName;
					List<Element> notifications = FesaUtils.getNotifications(xmlSchedulingViewLocal);
					if (!notifications.isEmpty())
						notifications = sortPriorities(notifications, FesaConfigurator.getInstance().getFesaSchedulingPrioOrderAttribute()
								, PrioritiesComparator.TypePriority.ORDER);
					notificationsThreads.put(fesaClass.getName(), notifications);
				}
				// With no client notifications in the deploy unit there is nothing to compare
				// against, so no error is reported.
				if (!notificationsThreads.isEmpty() && !clientNotifications.isEmpty()){
					// Client notification threads are sorted by their real priority attribute;
					// after sorting, a thread's index is its rank and is what checkNotifications
					// compares.
					clientNotifications = sortPriorities(clientNotifications, FesaConfigurator.getInstance().getDeployUnitPrioAttribute()
							, PrioritiesComparator.TypePriority.REAL);
					checkNotifications(listClasses, clientNotifications, notificationsThreads);
				}
			}
		} catch (IOException e1) {
			LOGGER.error(e1.getMessage(), e1);
			FesaPluginUtils.showError(e1.getMessage());
		} catch (SAXException e2) {
			LOGGER.error(e2.getMessage(), e2);
			FesaPluginUtils.showError(e2.getMessage());
		}
		catch (FesaException e3){
			LOGGER.error(e3.getMessage(), e3);
			FesaPluginUtils.showError(e3.getMessage());
		}
	}

	/**
	 * For each class, walks the notifications in priority order and flags one whose
	 * client-notification rank is not after that of the previous matched notification while its
	 * priority order is larger. A notification with no matching client thread (-1) is skipped and
	 * does not move the reference point.
	 */
	private void checkNotifications(List<FesaClass> listClasses, List<Element> clientNotifications,
			Map<String, List<Element>> notificationThreads) throws FesaPluginException{
		// Sentinel used when the priority-order attribute is missing or not an integer. It is
		// treated as the lowest priority, and it also selects the "lowest one" wording of the
		// error.
		int defaultPrioOrder = 9999999;
		// For each Class.
		for(FesaClass fesaClass : listClasses){
			List<Element> notifications = notificationThreads.get(fesaClass.getName());
			int anteriorPrioOrder = defaultPrioOrder;
			// Starts at 0, so a first matched notification at rank 0 combined with a larger order
			// than the sentinel can never be flagged. A notification only gets flagged after an
			// earlier one has set the reference point.
			int anteriorClientNotification = 0;
			for (Element unit : notifications){
				int currentPrioOrder = defaultPrioOrder;
				try{
					currentPrioOrder = new Integer(unit.getAttribute(FesaConfigurator.getInstance().getFesaSchedulingPrioOrderAttribute())).intValue();
				}catch (NumberFormatException e) {
					currentPrioOrder = defaultPrioOrder;
				}
				int clientNotification = getClientNotification(unit, clientNotifications); 
				// Example: the previous notification had order 2 at rank 3, and the current one
				// has order 5 at rank 1. Since 1 <= 3 and 5 > 2, an error is added. Equal ranks
				// are flagged as well.
				if (clientNotification !=  -1 && (clientNotification <= anteriorClientNotification)
						&& currentPrioOrder > anteriorPrioOrder){
							if (currentPrioOrder == defaultPrioOrder)
								extraErrors.add(new FesaDocumentError(
										"The client notification thread '" + unit.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute()) + "' has not a correct priority value due to its priority" +
										" order is the lowest one."));
							else
								extraErrors.add(new FesaDocumentError(
										"The client notification thread '" + unit.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute()) + "' has not a correct priority value due to its priority" +
										" order is '" + currentPrioOrder + "' and there is another client notification thread with major priority."));
				}else{
					// The reference point advances only on notifications that passed the check. A
					// flagged notification leaves the previous rank and order in place for the
					// next comparison.
					if (clientNotification != -1){
						anteriorClientNotification = clientNotification;
						anteriorPrioOrder = currentPrioOrder;
					}
				}
			}
		}
	}

	/**
	 * Returns the index of the first client notification whose action-name attribute equals the
	 * unit's, or -1 if none matches. Compared with getAttribute, a missing attribute reads as an
	 * empty string, so two unnamed elements match each other.
	 */
	private  int getClientNotification(Element notificationPrioOrder, List<Element> clientNotifications) {
		int i = 0;
		for(Element clientNotification : clientNotifications){
			String nameUnitLayer =  clientNotification.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute());
			String unitName =  notificationPrioOrder.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute());
			if (nameUnitLayer.equals(unitName)){
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Same structure as checkNotificationPriorities, but applied to scheduling units against
	 * concurrency layers. Read errors skip the whole check after they are logged and shown.
	 */
	private void checkConcurrencyLayerPriorities(FesaDeployUnit fesaDeployUnit) {
		try {

			List<Element> concurrencyLayers = fesaDeployUnit.getConcurrencyLayers();
			List<FesaClass> listClasses = fesaDeployUnit.getClasses();
			// For each Class contained in the Deploy Unit.
			if (!listClasses.isEmpty()){
				Map<String, List<Element>> schedulingUnitsAll = new HashMap<String, List<Element>>();
				for(FesaClass fesaClass : listClasses){
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("className", fesaClass.getName());
					String schedulingViewName = FesaUtils.replaceParameters(FesaConstants.FESA_SCHEDULING_VIEW_FILE, parameters );
					String xmlSchedulingViewLocal = GlobalPathSearchUtils.getXmlFolderFromClassName(
								((IFileEditorInput)getEditorInput()).getFile(),
								fesaClass.getName()) + File.separator + schedulingViewName;
					List<Element> schedulingUnits = FesaUtils.getSchedulingUnits(xmlSchedulingViewLocal);
					if (!schedulingUnits.isEmpty())
						schedulingUnits = sortPriorities(schedulingUnits, FesaConfigurator.getInstance().getFesaSchedulingPrioOrderAttribute()
								, PrioritiesComparator.TypePriority.ORDER);
					schedulingUnitsAll.put(fesaClass.getName(), schedulingUnits);
				}
				if (!schedulingUnitsAll.isEmpty() && !concurrencyLayers.isEmpty()){
					// Layers are sorted by their real priority, so a layer's index after sorting
					// is its priority rank, and that index is the value getLayer returns.
					concurrencyLayers = sortPriorities(concurrencyLayers, FesaConfigurator.getInstance().getDeployUnitPrioAttribute()
							, PrioritiesComparator.TypePriority.REAL);
					checklayerPriorities(listClasses, concurrencyLayers, schedulingUnitsAll);
				}
			}
		} catch (IOException e1) {
			LOGGER.error(e1.getMessage(), e1);
			FesaPluginUtils.showError(e1.getMessage());
		} catch (SAXException e2) {
			LOGGER.error(e2.getMessage(), e2);
			FesaPluginUtils.showError(e2.getMessage());
		}
		catch (FesaException e3){
			LOGGER.error(e3.getMessage(), e3);
			FesaPluginUtils.showError(e3.getMessage());
		}
	}
	
	/**
	 * Flags a scheduling unit whose layer rank is not after that of the previous placed unit while
	 * its priority order is larger. Units that sit in no layer (-1) are ignored and do not move
	 * the reference point. The rules mirror checkNotifications.
	 */
	private void checklayerPriorities(List<FesaClass> listClasses, List<Element> concurrencyLayers,
			Map<String, List<Element>> schedulingUnitsTotal) throws FesaPluginException{
		int defaultPrioOrder = 9999999;
		// For each Class.
		for(FesaClass fesaClass : listClasses){
			List<Element> schedulingUnits = schedulingUnitsTotal.get(fesaClass.getName());
			int anteriorPrioOrder = defaultPrioOrder;
			int anteriorLayer = 0;
			for (Element unit : schedulingUnits){
				int currentPrioOrder = defaultPrioOrder;
				try{
					currentPrioOrder = new Integer(unit.getAttribute(FesaConfigurator.getInstance().getFesaSchedulingPrioOrderAttribute())).intValue();
				}catch (NumberFormatException e) {
					currentPrioOrder = defaultPrioOrder;
				}
				int layer = getLayer(unit, concurrencyLayers); 
				// Example: the previous unit had order 1 in layer 2, and the current one has order
				// 4 in layer 2. Since 2 <= 2 and 4 > 1, it is reported as being in the wrong
				// layer.
				if (layer !=  -1 && (layer <= anteriorLayer) && currentPrioOrder > anteriorPrioOrder){
							if (currentPrioOrder == defaultPrioOrder)
								extraErrors.add(new FesaDocumentError(
										"The scheduling unit '" + unit.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute()) + "' is not located" +
										" in the correct layer due to its priority order is the lowest one."));
							else
								extraErrors.add(new FesaDocumentError(
										"The scheduling unit '" + unit.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute()) + "' is not located" +
										" in the correct layer due to its priority order is '" + currentPrioOrder + "' and there is another scheduling-unit with major priority."));
				}else{
					if (layer != -1){
						anteriorLayer = layer;
						anteriorPrioOrder = currentPrioOrder;
					}
				}
			}
		}
	}
	
	/**
	 * It returns the position (number of layer)
	 * that the scheduling unit occupies in the deploy unit.
	 * 
	 * @param unit
	 * @param concurrencyLayers
	 * @return The index of the layer containing the unit, or -1 if none does.
	 */
	private int getLayer(Element unit, List<Element> concurrencyLayers) {
		int i = 0;
		for(Element layer : concurrencyLayers){
			// getElementsByTagName searches all descendants, so a scheduling-unit element nested
			// at any depth inside the layer counts as belonging to it.
			NodeList unitsLayer = layer.getElementsByTagName(FesaConfigurator.getInstance().getFesaSchedulingUnitElement());
			for (int j = 0; j < unitsLayer.getLength(); j++) {
				Element u = (Element) unitsLayer.item(j);
				String nameUnitLayer =  u.getAttribute(FesaConfigurator.getInstance().getFesaSchedulingRefAttribute());
				String unitName = unit.getAttribute(FesaConfigurator.getInstance().getFesaActionNameAttribute());
				// The first layer in sorted order that holds a matching reference wins. A unit
				// referenced by several layers is reported at its highest-ranked one.
				if (nameUnitLayer.equals(unitName)){
					return i;
				}
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * It performs some actions for taking into account the path
	 * of the FESA Class. If there is more than one class defined inside
	 * the FESA Deploy unit, it defines a classPath element for each one.
	 * 
	 * @param docTemp The dom document of the deploy unit.
	 * @throws FesaPluginException 
	 */
	private void checkClassPath(Document docTemp) throws FesaPluginException {

		if (docTemp == null)
			 throw new  FesaPluginException(FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		try {
			FesaDeployUnit fesaDeployUnit = (FesaDeployUnit) tmpFesaModel;
			List<FesaClass> listClasses = fesaDeployUnit.getClasses();
			// If there is some FESA Class, it is defined the classPath elements according to each Class.
			if (!listClasses.isEmpty()){
				// Remove all classpath elements.
				Element pathToRemove;
				// Repeats the single-node selection until none is left, so every classPath element
				// anywhere in the document is removed before new ones are added, and repeated
				// saves do not pile them up.
				while ((pathToRemove = (Element) XPathAPI.selectSingleNode(docTemp.getDocumentElement(), 
						"//" + FesaConfigurator.getInstance().getClassPath())) != null){
					if (pathToRemove !=null){
						pathToRemove.getParentNode().removeChild(pathToRemove);
					}
				}

				// Sets the locations of the classes.
				NodeList list = docTemp.getElementsByTagName(FesaConfigurator.getInstance().getClassNameRelativePath());
				if (list.getLength() > 0){
					// One path element is created per class, and the same node is appended to
					// every class-name element whose text matches. Because appendChild moves a
					// node, only the last matching parent keeps it. A class with no match creates
					// an element that is never attached.
					for(FesaClass fesaClass : listClasses){
						Element path = docTemp.createElement(FesaConfigurator.getInstance().getClassPath());
						for (int i = 0; i < list.getLength(); i++) {
							if (list.item(i).getTextContent().equals(fesaClass.getName()))
								list.item(i).getParentNode().appendChild(path);
						}

						// The text is resolved from the workspace location of the edited file, so
						// the saved path depends on where the user workspace lives.
						String classPathLocal = GlobalPathSearchUtils.getClassFolderFromClassName(((IFileEditorInput)getEditorInput()).getFile(),
									fesaClass.getName());
						Text textPath = docTemp.createTextNode(classPathLocal);
						path.appendChild(textPath);
					}
				}
			}
		} catch (TransformerException e1) {
			// XPath errors are only logged and not shown to the user, so the save goes ahead with
			// whatever DOM state was reached.
			LOGGER.error(e1.getMessage(), e1);
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}
	}
	
	/**
	 * It performs some actions for taking into account the path
	 * of the scheduling units. If there is more than one class defined inside
	 * the FESA Deploy unit, it defines a list of include elements to the scheduling units of
	 * each Class.
	 * 
	 * @param docTemp The dom document of the deploy unit.
	 * @throws FesaPluginException 
	 */
	private void checkScheduling(Document docTemp) throws FesaPluginException {
		if (docTemp == null)
			 throw new  FesaPluginException(FesaPluginException.FESA_DOCUMENT_CANNOT_BE_READ);
		/*
		 * The process to follow is:
		 * 
		 * - Remove all current xi:include elements from the document.
		 * - Obtain the user workspace.
		 * - Calculate the location of the scheduling unit for each Class.
		 * 	 (the path for a FESA Class directory is calculated according to the user workspace and
		 * 	   the regular expressions defined in the preferences file).
		 * - Create all the xi:include elements.
		 * 
		 * */
		try {
			FesaDeployUnit fesaDeployUnit = (FesaDeployUnit) tmpFesaModel;
			List<FesaClass> listClasses = fesaDeployUnit.getClasses();
			// If there is some FESA Class, it is defined the include elements according to each Class.
			if (!listClasses.isEmpty()){
				// Remove all xi:includes.
				Element includeToRemove;
				// Every existing include element matched by the include XPath is removed first, so
				// the list is rebuilt from the current class list on each save.
				while ((includeToRemove = (Element) XPathAPI.selectSingleNode(docTemp.getDocumentElement(), 
						FesaConfigurator.getInstance().getFesaIncludePath())) != null){
					if (includeToRemove !=null){
						includeToRemove.getParentNode().removeChild(includeToRemove);
					}
				}
				Element include = docTemp.createElement(FesaConfigurator.getInstance().getFesaInclude());
				LOGGER.debug(FesaConfigurator.getInstance().getFesaInformation() + " " + FesaConfigurator.getInstance().getFesaInclude());
				NodeList list = docTemp.getElementsByTagName(FesaConfigurator.getInstance().getFesaInformation());
				// The container is inserted only if an information element exists. Otherwise it
				// stays detached, and the includes appended to it below never reach the document.
				if (list.getLength() > 0){
					docTemp.getDocumentElement().insertBefore(include, list.item(0));
				}
				
				for(FesaClass fesaClass : listClasses){
					String state = "";
					if (fesaClass.isOperational())
						state = FesaLabConstants.FESA_STATE_OPERATIONAL;
					else
						state = FesaLabConstants.FESA_STATE_DEVELOPMENT;
					
					HashMap<String, String> parameters = new HashMap<String, String>();
					// The first parameter set builds the scheduling view file name. The map is
					// then cleared and refilled for the folder template, so keys from the first
					// template cannot leak into the second.
					parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaDeployUnit.getFesaVersion());
					parameters.put("STATE", state);
					parameters.put("className", fesaClass.getName());
					String schedulingViewName = FesaUtils.replaceParameters(FesaConstants.FESA_SCHEDULING_VIEW_FILE, parameters );
					
					parameters.clear();
					parameters.put(FesaConstants.FESA_RELEASE_PARAMETER, fesaDeployUnit.getFesaVersion());
					parameters.put("STATE", state);
					parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_NAME, fesaClass.getName());
					parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_CLASS_VERSION, "" + fesaClass.getVersion());		
					String folder = FesaUtils.replaceParameters(FesaPluginConfigurator.getDefault().getFesaConfigurator().getLabConfigurator().getInheritanceViewsDirectory(), parameters);

					
					ArrayList<String> hrefList = new ArrayList<String>();
					String xmlSchedulingViewFullPath = folder + File.separator + schedulingViewName;
					String xmlSchedulingViewLocal = GlobalPathSearchUtils.getXmlFolderFromClassName(
								((IFileEditorInput)getEditorInput()).getFile(),
								fesaClass.getName()) + File.separator + schedulingViewName;
					
					// The local workspace path goes in first and the delivery path second;
					// generateInclude receives them in that order.
					hrefList.add(xmlSchedulingViewLocal);
					hrefList.add(xmlSchedulingViewFullPath);
					Element xsiInclude = FesaPluginUtils.generateInclude(docTemp, hrefList );
					include.appendChild(xsiInclude);
					// The newline text node keeps each include on its own line in the saved XML.
					include.appendChild(docTemp.createTextNode("\n"));
				}
			}
			else{
				// Remove all xi:includes.
				Element includeToRemove;
				// With no classes, the includes are still removed, so the document holds no
				// references to classes it no longer contains.
				while ((includeToRemove = (Element) XPathAPI.selectSingleNode(docTemp.getDocumentElement(), 
						FesaConfigurator.getInstance().getFesaIncludePath())) != null){
					if (includeToRemove !=null){
						includeToRemove.getParentNode().removeChild(includeToRemove);
					}
				}
			}
		} catch (TransformerException e1) {
			LOGGER.error(e1.getMessage(), e1);
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}
	}
	
	/**
	 * It shows the documentation of the specified element tag.
	 * @param path The absolute XPath expression where the tag is located.
	 */
	@Override
	public void showElementDoc(String path) {
		// Without loaded XML content or a schema there is no version to resolve documentation for,
		// so nothing is shown.
		if (tmpFesaModel.getXmlContent() == null || tmpFesaModel.getSchema() == null)
			return;
		
		URL result = null;
		try {
			result = FesaUtils.getModelResourceURL(FesaConstants.FESA_DEPLOY_DOC, tmpFesaModel.getFesaVersion());
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
		}
		
		if (result !=  null)
			try {
				// Opening the stream serves only as a reachability check; if the documentation URL
				// cannot be read, the view is left untouched.
				result.openStream().close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				return;
			}
		
		// It shows the view.
		FesaBrowserView browserView =
	        (FesaBrowserView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(FesaBrowserView.ID);

	    // Shows content if it is not null.
	    if (browserView != null && result != null)
	    	browserView.showTag(result.toString(), path);
	}
	
	
	/**
	 * It sorts a list of elements according to the priority indicated.
	 * @param elementList
	 * @param attribute
	 * @param type
	 * @return A sorted copy of the list.
	 */
	private static List<Element> sortPriorities(List<Element> elementList, String attribute, PrioritiesComparator.TypePriority type){
		// The list is copied so that the caller's list, which may come from the model, is not
		// reordered by the sort.
		ArrayList<Element> elements = new ArrayList<Element>();
		elements.addAll(elementList);
		Collections.sort(elements, new PrioritiesComparator(attribute, type));
		return elements;
	}
}
