package cern.fesa.plugin.wizard.Import;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaGetTextWizardPage;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Imports a class designed for FESA 2.10 into the current framework: the design found in the given
 * folder outside the workspace (the folder itself or its src folder) is read without validation,
 * converted to the chosen FESA version and written into a new FESA class project named after the
 * class.
 */
public class FesaImport210ClassWizard extends Wizard implements IImportWizard {

	private static final Logger LOGGER = Logger.getLogger(FesaImport210ClassWizard.class);

	public static String ID = "cern.fesa.plugin.wizards.import210Class";

	private FesaGetTextWizardPage folderPage = null;

	private FesaVersionSelectionWizardPage fesaVersionPage = null;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public void addPages() {
		folderPage = new FesaGetTextWizardPage() {
			{
				labelKey = FesaPluginConstants.CONTAINER;
			}
		};
		folderPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.CLASS_RETROFIT));
		folderPage.setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FESA_CLASS_DESCRIPTION));
		addPage(folderPage);
		fesaVersionPage = new FesaVersionSelectionWizardPage();
		fesaVersionPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.CLASS_RETROFIT));
		addPage(fesaVersionPage);
	}

	/**
	 * The design of the class in the folder: the first *.design file in the folder or in its src folder.
	 */
	private File findDesign(File folder) {
		for (File directory : new File[] { folder, new File(folder, FesaConstants.FESA_SRC_DIRECTORY) }) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(FesaConstants.CLASS_EXTENSION)) {
						return file;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean canFinish() {
		if (folderPage.getText().length() == 0 || findDesign(new File(folderPage.getText())) == null) {
			folderPage.setErrorMessage(FesaPluginConfigurator.getMessage(FesaPluginConstants.FOLDER_NOT_SELECTED));
			return false;
		}
		folderPage.setErrorMessage(null);
		return fesaVersionPage.isPageComplete() && !fesaVersionPage.getCurrentFesaVersion().isEmpty();
	}

	@Override
	public boolean performFinish() {
		try {
			String fesaVersion = fesaVersionPage.getCurrentFesaVersion();
			FesaClass fesaClass = new FesaClass();
			// An old design does not validate against the current schema, so it is only loaded.
			fesaClass.flushContent(FesaUtils.extractDOM(findDesign(new File(folderPage.getText()))));
			String className = fesaClass.getName();
			if (FesaPluginUtils.checkProjectsInWorkspace(className)) {
				FesaPluginUtils.showError(FesaPluginConfigurator.getMessage(FesaPluginConstants.FILE_NAME_NOT_VALID)
						+ " " + className);
				return false;
			}
			// Converted as the update-version wizards do
			fesaClass.setFesaVersion(fesaVersion);
			fesaClass.setSchema(null);
			fesaClass.flushContent(fesaClass.getXmlContent());

			IProject project = FesaPluginUtils.createCDTFesaProject(className,
					FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID, fesaVersion);
			File projectFolder = project.getLocation().toFile();
			FolderStructureBuilderUtils.createBaseClassStructure(projectFolder.getParentFile(), className);
			FolderStructureBuilderUtils.createClassStructure(projectFolder.getParentFile(), className);
			FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), new File(FesaUtils.getDesignDirectory(projectFolder),
					className + FesaConstants.CLASS_EXTENSION));
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.CLASS_RETROFIT)
					+ ": " + project.getName() + " (" + fesaVersion + ")");
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return false;
		}
	}
}
