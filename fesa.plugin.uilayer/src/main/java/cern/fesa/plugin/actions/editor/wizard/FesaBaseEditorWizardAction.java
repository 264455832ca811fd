/*
 * Opens, from an editor, the workbench wizard named by id and shows it in a modal dialog over the
 * active shell, seeded with the edited file as its selection. Subclasses only set id in their
 * constructors. Once the dialog closes, whatever its outcome, the file's project is refreshed and
 * the busy cursor cleared.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.actions.editor.FesaBaseEditorAction;
import cern.fesa.plugin.utils.FesaPluginUtils;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;

public class FesaBaseEditorWizardAction extends FesaBaseEditorAction {

	private static final Logger LOGGER = Logger.getLogger(FesaBaseEditorWizardAction.class);
	/**
	 * Wizard ID looked up by openWizard; each subclass sets it in its constructor, before
	 * performAction can run.
	 */
	protected String id;

	@Override
	protected void performAction() {
		IFile file = ((IFileEditorInput) currentEditor.getEditorInput()).getFile();

		// Retrieving the file wizard
		IWorkbenchWizard wizard = null;
		try {
			wizard = FesaPluginUtils.openWizard(id);
		} catch (CoreException e) {
			LOGGER.error(e);
			FesaPluginUtils.showError(e.getMessage());
			return;
		}
		if (wizard == null) {
			LOGGER.error("Loading wizard failure");
			return;
		}
		// The edited file goes in as the wizard's starting selection, and init has to run before
		// the dialog shows the wizard.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(file));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
		// Here we open the wizard (in a dialog)
		dialog.open();
		try {
			file.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {

		}
		// Here we desable the spinning arrow cursor
		if (Display.getDefault().getActiveShell() != null)
			Display.getDefault().getActiveShell().setCursor(null);
	}

}
