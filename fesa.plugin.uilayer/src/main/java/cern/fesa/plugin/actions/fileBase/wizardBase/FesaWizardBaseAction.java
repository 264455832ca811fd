package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

/**
 * This class is base for all wizards which are used within the whole plugin.
 * 
 * 
 */
public abstract class FesaWizardBaseAction implements IObjectActionDelegate {
    private static final Logger LOGGER = Logger.getLogger(FesaWizardBaseAction.class);

    protected IStructuredSelection selection;

    /**
     * This flag is shared by every wizard action in the plugin.
     */
    private static boolean simulation = false;

    /**
     * Id of the wizard to open
     */
    protected String id;

    public FesaWizardBaseAction() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action
     * .IAction, org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /**
     * Method is used to perform validation before the action is executed.
     * 
     * @return true if the action should be performed otherwise false
     */
    protected boolean validate() {
        // Subclasses override this to cancel the action by returning false.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        try {
            // A failed validation ends the action quietly with no message.
            if (!validate()) {
                return;
            }

            LOGGER.debug("Loading wizard " + id);

            IWorkbenchWizard wizard = FesaPluginUtils.openWizard(id);

            // A missing wizard is only logged; the user sees nothing.
            if (wizard == null) {
                LOGGER.error("Loading wizard failure");
                return;
            }

            wizard.init(PlatformUI.getWorkbench(), this.selection);
            // open the wizard dialog

            WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);

            if (simulation) {
                // In simulation mode the dialog does not block, so the following close runs right
                // away.
                dialog.setBlockOnOpen(false);
            }

            dialog.open();

            if (simulation) {
                // Closing immediately lets wizards be opened without user input.
                dialog.close();
            }
        } catch (CoreException e) {
            LOGGER.error(e.getMessage(), e);

            FesaPluginUtils.showError(e.getMessage());
        } catch (RuntimeException e) {
            // The user sees a generic FesaException message while the real cause goes to the log.
            FesaException ex = new FesaException();
            LOGGER.error(e.getMessage(), e);

            FesaPluginUtils.showError(ex.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
     * .IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection aSelection) {
        // The cast fails for a selection that is not a StructuredSelection.
        this.selection = ((StructuredSelection) aSelection);
    }

    /**
     * Simulation returns true or false if wizard should run in non blocking
     * mode.
     * 
     * @return the simulation
     */
    public static boolean isSimulation() {
        return simulation;
    }

    /**
     * Set if wizards should run in non blocking mode
     * 
     * @param simulation
     *            the simulation to set
     */
    public static void setSimulation(boolean simulation) {
        // This changes the mode for all wizard actions at once.
        FesaWizardBaseAction.simulation = simulation;
    }

}
