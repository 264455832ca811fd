/*
 * Ensures the folder structure of the FESA class exists, starts a background job that brings the
 * class's C++ code in line with its XML design, and updates the class instantiation schema. If the
 * class directory cannot be found, the error is shown and nothing else runs. The job is only
 * scheduled, so the schema update runs at once on this thread; its FesaException goes up to the
 * base run handler.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.job.FesaSynchronizeClassCodeJob;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IFileEditorInput;

/**
 * Implementation of an Eclipse action. Synchronizes the C++ FESA class code
 * with the XML content.
 */
public class FesaSynchronizeSourceCodeDesignAction extends FesaBaseEditorAction {  

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(FesaSynchronizeSourceCodeDesignAction.class);

    /**
     * Project of the class being synchronized
     */
    private IProject project;

    /**
     * Source folder
     */
    private File src = null;

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() throws FesaException {
        // The cast assumes the editor holds a FesaClass model.
        FesaClass fesaClass = (FesaClass) currentEditor.getTmpFesaModel();
        IFileEditorInput input = (IFileEditorInput) currentEditor.getEditorInput();

        File classDirectory = null;
        try {
            classDirectory = FesaUtils.getClassDirectory(input.getFile().getLocation().toFile());
        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
            // Returning here skips building the structure, the job and the schema update.
            return;
        }
        // The structure is built under the parent of the class directory, keyed by the class name.
        FolderStructureBuilderUtils.createClassStructure(classDirectory.getParentFile(), fesaClass.getName());
        project = input.getFile().getProject();
        // Both fields are overwritten on every run; src can be null, which the check below guards
        // against.
        src = FesaUtils.getSourceDirectory(classDirectory.getParentFile(), fesaClass);

        if (src != null) {
            if (src.list().length < 2) {
            }
        }        

        FesaSynchronizeClassCodeJob job = new FesaSynchronizeClassCodeJob(fesaClass, classDirectory);
        job.schedule();
    
        IFesaInstantiationManagement management = FesaConfigurator.getInstance().getInstantiationManagement();
        // Runs right after scheduling, without waiting for the code synchronization to end.
        management.updateInstantiationClassSchema(fesaClass, classDirectory);
    }
}
