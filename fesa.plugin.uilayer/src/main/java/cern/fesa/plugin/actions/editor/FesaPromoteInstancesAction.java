/*
 * Schedules a background job that promotes the deploy unit's instances between offline and online,
 * then closes every open instance editor. A FesaException from creating the job or closing the
 * editors is logged with its stack trace and reported in an error dialog.
 */
package cern.fesa.plugin.actions.editor;

import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.job.FesaPromoteInstancesJob;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.ui.IFileEditorInput;

/**
 * Implementation of an Eclipse action. Promote FesaDeployUnit Model From Offline
 * to Online and vice versa
 */
public class FesaPromoteInstancesAction extends FesaBaseEditorAction
{

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(FesaPromoteInstancesAction.class);

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction()
    {
        FesaDeployUnit fesaDU = ((FesaDeployUnit) currentEditor.getTmpFesaModel());
        IFileEditorInput input = (IFileEditorInput) currentEditor.getEditorInput();

        try
        {
            FesaPromoteInstancesJob job = new FesaPromoteInstancesJob(fesaDU, input.getFile());
            job.schedule();
            // The editors are closed right after scheduling, without waiting for the job to
            // finish.
            FesaPluginUtils.closeOpenInstanceEditors();
        }
        catch (FesaException e)
        {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(new FesaException().getMessage());
        }
    }
}
