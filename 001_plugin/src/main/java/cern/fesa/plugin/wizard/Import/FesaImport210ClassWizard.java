package cern.fesa.plugin.wizard.Import;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaNoWizardPage;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports a class designed for FESA 2.10 into the current framework: the design of the selected
 * project (or the selected design file) is read without validation, given the chosen FESA
 * version, written back, and its project becomes a FESA class project.
 */
public class FesaImport210ClassWizard extends Wizard implements IImportWizard {

	private static final Logger LOGGER = Logger.getLogger(FesaImport210ClassWizard.class);

	public static String ID = "cern.fesa.plugin.wizards.import210Class";

	private IFile designFile = null;

	private FesaVersionSelectionWizardPage fesaVersionPage = null;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		Object selected = (selection == null) ? null : selection.getFirstElement();
		if (selected instanceof IProject) {
			IProject project = (IProject) selected;
			selected = project.getFile(FesaConstants.FESA_SRC_DIRECTORY + File.separator + project.getName()
					+ FesaConstants.CLASS_EXTENSION);
		}
		if (selected instanceof IFile && ((IFile) selected).exists()
				&& ((IFile) selected).getName().endsWith(FesaConstants.CLASS_EXTENSION)) {
			designFile = (IFile) selected;
		}
	}

	@Override
	public void addPages() {
		if (designFile == null) {
			addPage(new FesaNoWizardPage(FesaPluginConstants.CLASS_NOT_SELECTED));
		} else {
			fesaVersionPage = new FesaVersionSelectionWizardPage();
			fesaVersionPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.CLASS_RETROFIT));
			addPage(fesaVersionPage);
		}
	}

	@Override
	public boolean canFinish() {
		return fesaVersionPage != null && fesaVersionPage.isPageComplete()
				&& !fesaVersionPage.getCurrentFesaVersion().isEmpty();
	}

	@Override
	public boolean performFinish() {
		try {
			File file = designFile.getLocation().toFile();
			FesaClass fesaClass = new FesaClass();
			// An old design does not validate against the current schema, so it is only loaded.
			fesaClass.flushContent(FesaUtils.extractDOM(file));
			fesaClass.setFesaVersion(fesaVersionPage.getCurrentFesaVersion());
			fesaClass.setSchema(null);
			fesaClass.flushContent(fesaClass.getXmlContent());
			FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), file);

			IProject project = designFile.getProject();
			if (!project.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
				FesaPluginUtils.converToFesaClassProject(project);
			}
			FesaPluginUtils.addExternalSettings(project, fesaVersionPage.getCurrentFesaVersion());
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.CLASS_RETROFIT)
					+ ": " + project.getName() + " (" + fesaVersionPage.getCurrentFesaVersion() + ")");
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return false;
		}
	}
}
