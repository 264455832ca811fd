/*
 * Generates HTML documentation for the class documentation model open in the editor. The class
 * name is the name of the class folder found for the edited documentation file, and it replaces
 * the model's design class name. The output directory is derived from the project root and that
 * name, and the configurator's class documentation management writes the HTML into it. The project
 * is then refreshed so the output shows up in the workspace. Only a refresh failure is handled
 * here; a FesaException from generation reaches the base run handler.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassDocManagement;
import cern.fesa.model.FesaClassDoc;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IFileEditorInput;

/**
 * Implementation of an Eclipse action. Generates the HTML documentation for a
 * FESA class documentation model.
 */
public class FesaGenerateHtmlDoc extends FesaBaseEditorAction {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(FesaGenerateHtmlDoc.class);

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() throws FesaException {

        FesaClassDoc classDoc = (FesaClassDoc) currentEditor.getTmpFesaModel();
        IFileEditorInput input = (IFileEditorInput) currentEditor.getEditorInput();

        File classDirectory = GlobalPathSearchUtils.getClassFolderFromClassDoc(input.getFile());
        String className = classDirectory.getName();

        // Setting the design class name first keeps the output directory in step with the folder
        // name, whatever name the model held before.
        classDoc.setDesignClassName(className);
        // Unlike the XML documentation action, the base path here is the project location, not the
        // class directory.
        File docDirectory = FesaUtils.getDocDirectory(input.getFile().getProject().getLocation().toFile(), classDoc
                .getDesignClassName());
        IFesaClassDocManagement management = FesaConfigurator.getInstance().getClassDocManagement();

        management.generateHtmlCode(classDoc, docDirectory);

        LOGGER.info("HTML documentation generated for " + className);
        try {
            // Refreshing the whole project tree lets the workspace pick up HTML files written
            // straight to disk.
            input.getFile().getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            LOGGER.error(e.getMessage());
            FesaPluginUtils.showError(e.getMessage());
        }

    }
}
