/*
 * Base for context-menu actions on a workspace folder. selectionChanged keeps the first selected
 * element when it is an IFolder, and run calls the subclass's performAction only once a folder is
 * held. A FesaException from performAction is logged and shown in an error dialog.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * <p>
 * Base abstract class for fesa folder base actions.
 * </p>
 */
public abstract class FesaFolderBaseAction implements IObjectActionDelegate {

	private static final Logger LOGGER = Logger.getLogger(FesaFolderBaseAction.class);
	protected IFolder folder;

	/**
	 * {@inheritDoc}
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * @throws FesaException
	 *             if an error occur during action
	 */
	public abstract void performAction() throws FesaException;

	/**
	 * {@inheritDoc}
	 */
	public void run(IAction action) {
		try {
			if (folder != null)
				performAction();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The cast expects a structured selection; a first element that is not a folder leaves the
		// earlier folder in place.
		StructuredSelection sel = (StructuredSelection) selection;
		if (sel.getFirstElement() instanceof IFolder) {
			this.folder = (IFolder) sel.getFirstElement();
		}
	}

}
