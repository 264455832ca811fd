package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.editor.FesaInstantiationEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * This action updates the navigator file according to the classes referenced.
 * </p>
 */
public class FesaUpdateNavigator extends FesaBaseEditorAction {
	private static final Logger LOGGER = Logger.getLogger(FesaUpdateNavigator.class);

	/**
	 * Only editors whose model is a FesaInstantiationClass are handled; for any other model the
	 * action does nothing, and the cursor is not reset here.
	 */
	@Override
	protected void performAction() {
		try {
			// Checking if we are dealing with a fec.
			if (currentEditor.getTmpFesaModel() instanceof FesaInstantiationClass) {
				FesaInstantiationEditor instanceEditor = (FesaInstantiationEditor) currentEditor;
				// Retrieving the file used by the editor
				IFileEditorInput input = (IFileEditorInput) instanceEditor.getEditorInput();
				// Retrieving the directory of the file used by the editor
				IFolder fecDirectory = (IFolder) input.getFile().getParent(); // e.g. Test/fecs/fec1
				// Retrieving the instance document into a Java object;
				FesaInstantiationClass instance = FesaUtils.getInstanceFromFEC(fecDirectory.getLocation().toFile());
				// The classes come from the instance file on disk, so unsaved edits in the editor
				// are not reflected in the navigator.
				List<FesaClass> fesaClasses = instance.getClasses();
				// Retrieve all included classes
				for (FesaClass fesaClass : fesaClasses) {
					// The class design is looked up as <class folder>/<source dir>/<class
					// name><class extension>, with the folder found through the name of the edited
					// file.
					File classFile = new File(GlobalPathSearchUtils.getClassFolderFromClassName(input.getFile(), fesaClass.getName()) + File.separator
							+ FesaConstants.FESA_SRC_DIRECTORY + File.separator + fesaClass.getName() + FesaConstants.CLASS_EXTENSION);
					Document doc = null;
					// A class whose design cannot be read is reported and stays without XML
					// content; the navigator is still written for the others.
					try {
						doc = FesaUtils.extractDOM(classFile);
						fesaClass.setXmlContent(doc);
					} catch (SAXException e) {
						LOGGER.error(e.getMessage(), e);
						FesaPluginUtils.showError(e.getMessage());
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						FesaPluginUtils.showError(e.getMessage());
					} catch (TransformerException e) {
						LOGGER.error(e.getMessage(), e);
						FesaPluginUtils.showError(e.getMessage());
					}
				}
				String networkName = FesaUtils.getTimingNetwork(fecDirectory.getLocation().toFile());
				// The navigator is written into the same fec directory the instance was read from.
				FesaUtils.createNavigatorFile(fecDirectory.getLocation().toFile(), fesaClasses.toArray(new FesaClass[fesaClasses.size()]), instance, FesaPluginConfigurator.getDefault().getServerName(), networkName);
				Display.getDefault().getActiveShell().setCursor(null);
			}
		} catch (Exception e) {
			// Any failure, including a cast to FesaInstantiationEditor that does not hold, ends
			// here and is shown to the user.
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}
	}

}
