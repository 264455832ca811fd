package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaDeployUnitEditor;
import cern.fesa.plugin.pages.FesaGetTextWizardPage;
import cern.fesa.plugin.pages.FesaNoWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.apache.xerces.xni.XNIException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Wizard that copies the deploy unit of the selected file into a new deploy project under a
 * user-chosen name, with version reset to 0.0.1.
 */
public class FesaCopyDeployUnitWizard extends Wizard implements INewWizard {
	
	private static final Logger LOGGER = Logger.getLogger(FesaCopyDeployUnitWizard.class);
	
	private FesaDeployUnit fesaDeployUnit;
	private File file;	
	private FesaGetTextWizardPage deployUnitNamePage;

	public static String ID = "cern.fesa.plugin.wizards.copyDeployUnit";
	private String deployUnitName = null;
	
	@Override
	public void addPages() {
		// init runs before addPages, so file is null here exactly when the selection was not an
		// IFile; the wizard then shows only an informational page.
		if (file == null) {
			addPage( new FesaNoWizardPage(FesaPluginConstants.CLASS_NOT_SELECTED));
		} else {
			deployUnitNamePage = new FesaGetTextWizardPage();
			addPage(deployUnitNamePage);
		}
	}
	
	/**
	 * Invoked at class instantiation, uses the IStructuredSelection given as 
	 * parameter to initialize the wizard.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		
		if (currentSelection != null) {
			// the given selection will usually be a single selected file
			if (currentSelection.getFirstElement() instanceof IFile) {
				try {
					// Assigned before parsing, so a file that fails to parse still leaves file set
					// and the name page is still offered; canFinish then stays false.
					this.file = ((IFile)currentSelection.getFirstElement()).getLocation().toFile();
					Document doc = FesaUtils.extractDOM(file);
					fesaDeployUnit = new FesaDeployUnit();

					// setXmlContent returns the list of problems found; any non-empty list rejects
					// the document.
					if (fesaDeployUnit.setXmlContent(doc).isEmpty() == false) {
						fesaDeployUnit = null;
						throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
					}
				} catch (FesaException e) {					
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());				
				} catch (XNIException e) {					
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				} catch (TransformerException e) {					
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				} catch (IOException e) {					
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				} catch (SAXException e) {					
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Defines when the Finish button is enabled. It is important to note that any 
	 * state change causes this method to be called.
	 * @see org.eclipse.jface.wizard.IWizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// Called on every state change, so the name is validated live as the user types.
		// no deploy unit selected or the selected deploy unit could not be read
		if (deployUnitNamePage == null || fesaDeployUnit == null) {
			return false;
		}
		Pattern pattern = Pattern.compile(FesaPluginConstants.FESA_DEPLOY_NAME_PATTERN);
		String deployUnitName = deployUnitNamePage.getText();
		boolean result = true;
		FesaPluginException ex;
		Matcher matcher;
		
		// Length is checked first; the pattern is only tried when the name fits
		// FESA_CLASS_NAME_MAXLENGTH.
		if (deployUnitName.length() > FesaPluginConstants.FESA_CLASS_NAME_MAXLENGTH) {
			result = false;
			ex = new FesaPluginException(FesaPluginException.FESA_CLASS_NAME_LENGTH_INCORRECT);
			deployUnitNamePage.setErrorMessage(ex.getMessage());
		} else {
			matcher = pattern.matcher(deployUnitName);
			result = matcher.matches();
			// A name equal to the source deploy unit's own name is rejected even when it matches
			// the pattern.
			if (result && !deployUnitName.equals(fesaDeployUnit.getDeployUnitName())) {
				deployUnitNamePage.setErrorMessage(null);
			} else {
				ex = new FesaPluginException(FesaPluginException.FESA_DEPLOYUNIT_NAME_INCORRECT);
				deployUnitNamePage.setErrorMessage(ex.getMessage());
			}
		}
		
		// Besides a valid name, no project of that name may exist in the workspace or, with the
		// deploy nature, in the repository.
		if (result &&
				(! FesaPluginUtils.checkProjectsInWorkspace(deployUnitName))
				&& (! FesaPluginUtils.checkProjectInRepository(deployUnitName, FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID))) {
			return true;
		}		
		return false;
	}

	/**
	 * performFinish is called when the user click on Finish button.<br>
	 * It creates:
	 * <ul>
	 * <li>Fesa deployproject;</li>
	 * <li>folder structure;</li>
	 * <li>a copy of the deploy unit document under the new name;</li>
	 * </ul>
	 * and opens the copy in the deploy-unit editor.
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		// Falls back to the page text unless setDeployUnitName was called beforehand.
		String newName = getDeployUnitName();
		IProject newProject;
		int newMajorVersion = 0;
		int newMinorVersion = 0;
		// The copy always starts at version 0.0.1 regardless of the source version.
		int newTinyVersion = 1;
		try {
			// Creates fesa deploy project  
			newProject = FesaPluginUtils.createCDTFesaProject(newName, FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID,
					fesaDeployUnit.getFesaVersion());

			FesaPluginUtils.convertToDeployProject(newProject);
			// prepare destination directory and file for the fesa deploy unit xml content  
			String path = file.getAbsolutePath();
			// Swaps the old name as a whole path segment, e.g. ".../Foo/src/Foo.deploy" becomes
			// ".../Bar/src/Foo.deploy" for new name "Bar" if the extension is ".deploy".
			path = path.replace("/" + fesaDeployUnit.getDeployUnitName()+"/", "/"+ newName+"/");
			// Then swaps the file name, giving ".../Bar/src/Bar.deploy".
			path = path.replace(fesaDeployUnit.getDeployUnitName() + FesaConstants.DEPLOY_EXTENSION, newName+ FesaConstants.DEPLOY_EXTENSION);
			// Strips the file name to leave the directory, ending in a separator, so dir + name +
			// extension rebuilds the destination path.
			String dir = path.replace(newName+ FesaConstants.DEPLOY_EXTENSION, "");
			// Creates folder structure  
			FolderStructureBuilderUtils.createDeployUnitStructure(newProject.getParent().getLocation().toFile(),
					newName);

			LOGGER.debug("Deploy-unit folder structure created at "
					+ newProject.getLocation());

			FesaDeployUnit cpy = this.fesaDeployUnit.copy(newName, newMajorVersion, newMinorVersion,
					newTinyVersion);
			cpy.setDeployUnitName(newName);
			File destFile = new File(dir + newName + FesaConstants.DEPLOY_EXTENSION);			
			FesaUtils.writeXMLDocument(cpy.getXmlContent(), destFile);

			// The file was written through java.io, so the workspace must be refreshed before
			// getDeployUnitFile can resolve it as an IFile.
			newProject.refreshLocal(IResource.DEPTH_INFINITE, null);
			IFile deployUnitFile = FesaPluginUtils.getDeployUnitFile(newProject, cpy);
			LOGGER.debug("Fesa deploy-unit created " + deployUnitFile.getName());
			
			LOGGER.debug("Opening the editor");
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					
			FesaDeployUnitEditor editor = (FesaDeployUnitEditor) 
				page.openEditor(new FileEditorInput(deployUnitFile), FesaDeployUnitEditor.ID);
			// The editor receives the in-memory copy after opening on the file.
			editor.setTmpFesaModel(cpy);
			return true;
			
		} catch (DOMException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		} catch (XNIException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		} catch (TransformerFactoryConfigurationError e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		} catch (TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		}
		// Reached only after an error was logged and shown; returning false keeps the wizard open.
		return false;
	}

	/**
	 * @return the fesaDeployUnit
	 */
	public FesaDeployUnit getFesaDeployUnit() {
		return fesaDeployUnit;
	}

	/**
	 * @param fesaDeployUnit the fesaDeployUnit to set
	 */
	public void setFesaDeployUnit(FesaDeployUnit fesaDeployUnit) {
		this.fesaDeployUnit = fesaDeployUnit;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @return the deployUnitName
	 */
	public String getDeployUnitName() {
		// Falls back to the page text when no name was set explicitly.
		if (this.deployUnitName == null) return  deployUnitNamePage.getText();
		return deployUnitName;
	}

	/**
	 * @param deployUnitName the deployUnitName to set
	 */
	public void setDeployUnitName(String deployUnitName) {
		this.deployUnitName = deployUnitName;
	}



}
