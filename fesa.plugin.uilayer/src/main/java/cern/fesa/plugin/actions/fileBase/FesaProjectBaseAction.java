package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action is base class for all actions that needs IProject as parameter.
 * 
 * 
 */
public abstract class FesaProjectBaseAction implements IObjectActionDelegate {
    private static final Logger LOGGER = Logger.getLogger(FesaProjectBaseAction.class);

    protected IProject project;

    /*
     * We have to implement this methon which is inherited from
     * IObjectActionDelegate
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action
     * .IAction, org.eclipse.ui.IWorkbenchPart)
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /**
     * All inheriting actions has to implement this method withe core action
     * inside
     * 
     * @throws FesaException
     */
    public abstract void performAction() throws FesaException;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
    public void run(IAction action) {
        try {
            // The action does nothing until a project has been selected at least once; the last
            // project picked stays in use.
            if (project != null) {
                performAction();
            }
        } catch (FesaException e) {
            // Failures are both logged with their stack trace and shown to the user in a dialog.
            LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
     * .IAction, org.eclipse.jface.viewers.ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // getting structured selection
        if (selection instanceof TreeSelection && !selection.isEmpty()) {
            TreeSelection treeSelection = (TreeSelection) selection;
            // Only the first element of a multi-selection is considered.
            StructuredSelection sel = new StructuredSelection(treeSelection.getFirstElement());

            // A non-project selection leaves the previous project in place rather than clearing
            // it.
            if (sel.getFirstElement() instanceof IProject) {
                project = (IProject) sel.getFirstElement();
            }

        }
    }
}
