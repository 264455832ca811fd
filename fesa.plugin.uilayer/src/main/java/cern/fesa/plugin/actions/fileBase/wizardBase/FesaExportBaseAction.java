/*
 * Launches an export wizard for the selected FESA document. selectionChanged keeps the raw
 * structured selection alongside whatever the file base class takes from it. performAction looks
 * the wizard up by id, initialises it with that selection, passes in the document when one is set,
 * and opens a dialog on the active shell. Lookup and runtime failures are logged and shown instead
 * of propagating.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.actions.fileBase.FesaFileBaseAction;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.wizard.export.FesaExportWizard;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used for starting the export wizard. It is different from
 * FesaWizardBaseAction because it passes the selected FESA document to the
 * export wizard before the wizard dialog is opened.
 * 
 * 
 */
public abstract class FesaExportBaseAction extends FesaFileBaseAction {
    private static final Logger LOGGER = Logger.getLogger(FesaExportBaseAction.class);

    /**
     * The wizard id, set by subclass constructors before performAction runs.
     */
    protected String id;

    private IStructuredSelection sel;

    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);
        // Assumes every selection passed in is structured; the cast fails for any other kind.
        sel = (IStructuredSelection) selection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#
     * setActivePart(org.eclipse.jface.action.IAction,
     * org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#
     * performAction()
     */
    @Override
    public void performAction() {
        IWorkbenchWizard wizard;
        try {
            wizard = FesaPluginUtils.openWizard(id);
            wizard.init(PlatformUI.getWorkbench(), sel);

            // The cast requires the wizard registered under id to be a FesaExportWizard.
            if (fesaDocument != null) {
                ((FesaExportWizard) wizard).setFesaDocument(fesaDocument);
            }

            // open the wizard dialog
            WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
            dialog.open();
        } catch (CoreException e) {
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        } catch (RuntimeException e) {
            FesaException ex = new FesaException();
            LOGGER.error(e.getMessage(), e);
            // Shows the message of a fresh FesaException, not the runtime error's own text, which
            // goes only to the log.
            FesaPluginUtils.showError(ex.getMessage());
        }

    }
}
