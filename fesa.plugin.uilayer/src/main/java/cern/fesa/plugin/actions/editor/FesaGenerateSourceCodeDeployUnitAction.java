/*
 * Starts background generation of the deploy unit's source code, builds the deploy unit folder
 * structure and updates its instantiation schema. The source folder is the deploy unit folder of
 * the edited file plus the FESA source directory name. The job is only scheduled, so building the
 * structure and updating the schema run at once on this thread and may finish before generation
 * does. This method declares no checked exception, so a FesaException from the schema update is
 * logged and shown here.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.job.FesaGenerateDeployUnitSourceJob;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.ui.IFileEditorInput;

/**
 * Generates the deploy unit source code and updates its instantiation schema.
 */
public class FesaGenerateSourceCodeDeployUnitAction extends FesaBaseEditorAction {

    private static final Logger LOGGER = Logger.getLogger(FesaGenerateSourceCodeDeployUnitAction.class);

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() {

        FesaDeployUnit fesaDeployment = (FesaDeployUnit) currentEditor.getTmpFesaModel();
        IFileEditorInput input = (IFileEditorInput) currentEditor.getEditorInput();
        // For example, a deploy unit folder /ws/DU gives /ws/DU followed by the separator and the
        // source directory name.
        File srcFolder = new File(
        		GlobalPathSearchUtils.getDeployUnitFolder(input.getFile()).getAbsolutePath()
        		+ File.separator +FesaConstants.FESA_SRC_DIRECTORY);
        
        FesaGenerateDeployUnitSourceJob job = new FesaGenerateDeployUnitSourceJob(fesaDeployment, srcFolder);
        // schedule returns at once; the job runs later through the Eclipse job manager.
        job.schedule();

        // The grandparent of the source folder, which for a single-segment source directory name
        // is the folder that contains the deploy unit folder.
        FolderStructureBuilderUtils.createDeployUnitStructure(srcFolder.getParentFile().getParentFile(), fesaDeployment
                .getDeployUnitName());
        try {
            // Update the deploy unit instantiation schema
            IFesaInstantiationManagement management = FesaConfigurator.getInstance().getInstantiationManagement();
            // The parent of the source folder is the deploy unit folder itself.
            management.updateInstantiationDeployUnitSchema(fesaDeployment, srcFolder.getParentFile());

        } catch (FesaException e) {
            LOGGER.error(e.getMessage());
            FesaPluginUtils.showError(e.getMessage());
        } 
    }
}
