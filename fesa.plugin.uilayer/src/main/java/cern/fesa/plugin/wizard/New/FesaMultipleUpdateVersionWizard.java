package cern.fesa.plugin.wizard.New;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard choosing the FESA version that the multiple-update action applies to the selected
 * projects. The version is known only after Finish; it stays null when the wizard is cancelled.
 */
public class FesaMultipleUpdateVersionWizard extends Wizard implements INewWizard {

	public static String ID = "cern.fesa.plugin.wizards.multipleUpdateVersion";

	/** The FESA version chosen, read by the action once the dialog is closed */
	public String fesaVersion = null;

	private FesaVersionSelectionWizardPage fesaVersionPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		fesaVersionPage = new FesaVersionSelectionWizardPage();
		fesaVersionPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_TITLE));
		fesaVersionPage.setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_DESCRIPTION));
		addPage(fesaVersionPage);
	}

	@Override
	public boolean canFinish() {
		return fesaVersionPage.isPageComplete() && !fesaVersionPage.getCurrentFesaVersion().isEmpty();
	}

	@Override
	public boolean performFinish() {
		fesaVersion = fesaVersionPage.getCurrentFesaVersion();
		return true;
	}
}
