/*
 * Picks a document model that matches the selected file's extension, then leaves the rest of the
 * run to the base action. A clean run and a failed validation both end in showResult, which prints
 * the verdict to the console and rebuilds the file's FESA markers: none when the document is
 * valid, one error marker per error when it is not.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

/**
 * Validates the selected file as the editor's Validate does: the result in the console, and each
 * error as a problem marker of the file in the FESA Problems view.
 */
public class FesaValidateAction extends FesaFileBaseAction {

    private static final Logger LOGGER = Logger.getLogger(FesaValidateAction.class);

    /**
     * The model follows the kind of the selected file, so the base run validates it as such.
     */
    @Override
    public void run(IAction action) {
        // Without a selected file, the model is left as it was.
        if (file != null) {
            if (file.getName().endsWith(FesaConstants.DEPLOY_EXTENSION)) {
                fesaDocument = new FesaDeployUnit();
            } else if (file.getName().endsWith(FesaConstants.INSTANTIATE_EXTENSION)) {
                fesaDocument = new FesaInstantiationClass();
            } else {
                // Any other name, including one without an extension, is validated as a class
                // design.
                fesaDocument = new FesaClass();
            }
        }
        super.run(action);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#performAction()
     */
    @Override
    public void performAction() throws FesaPluginException {
        // An empty list prints the valid message and clears the file's earlier FESA markers.
        showResult(Collections.<FesaDocumentError> emptyList());
        // reset the active shell to the default cursor
        Display.getDefault().getActiveShell().setCursor(null);
    }

    @Override
    protected void documentErrors(List<FesaDocumentError> errors) {
        // The markers are created before the Problems view is shown, so the view opens with the
        // new errors already listed.
        showResult(errors);
        FesaPluginUtils.showProblemsView();
        super.documentErrors(errors);
    }

    private void showResult(List<FesaDocumentError> errors) {
        FesaConsoleView.getDefault().clear();
        FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(errors.isEmpty()
                ? FesaPluginConstants.DOCUMENT_VALID : FesaPluginConstants.DOCUMENT_INVALID));
        try {
            // Old markers are deleted first so that repeated validations don't pile up duplicates.
            // The true flag also removes subtype markers, and DEPTH_ZERO limits this to the file
            // itself.
            file.deleteMarkers(FesaPluginConstants.FESA_PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
            for (FesaDocumentError error : errors) {
                IMarker marker = file.createMarker(FesaPluginConstants.FESA_PROBLEM_MARKER);
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.SOURCE_ID, "FESA");
                marker.setAttribute(IMarker.MESSAGE, error.getMessage());
                marker.setAttribute(IMarker.LINE_NUMBER, error.getLineNumber());
            }
        } catch (CoreException e) {
            // If marking fails, the console verdict already printed stays, and only markers
            // created before the failure remain.
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
    }

}
