/*
 * Creates a new instance document for a deploy unit on a chosen FEC. init parses the selected file
 * into a FesaDeployUnit. addPages then shows a placeholder page when there is none, or a FEC
 * selection page filled with FEC names read from that file. performFinish finds the FEC folder
 * under the test directory and builds the instance file name. It asks before overwriting, has the
 * instantiation management create the model with the FEC's instance schema, and writes the XML. It
 * then refreshes the project and opens the instance editor on the new model. file and fesaDU come
 * from init or the setters and must be set before addPages runs.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaInstantiationEditor;
import cern.fesa.plugin.pages.FesaNoWizardPage;
import cern.fesa.plugin.pages.FesaSelectFecWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.swing.JOptionPane;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;

public class FesaNewInstanceWizard extends Wizard implements INewWizard {
	private static final Logger LOGGER = Logger.getLogger(FesaNewInstanceWizard.class);
	/**
	 * Stays null when there is no deploy unit or FEC names could not be read; getFecName then
	 * falls back to the explicit name only.
	 */
	private FesaSelectFecWizardPage fecPage;
	private FesaDeployUnit fesaDU;
	private File file;
	/**
	 * Target document, set by performFinish once the FEC folder is known to exist.
	 */
	private File instanceFile = null;
	public static String ID = "cern.fesa.plugin.wizards.newInstantiation";
	/**
	 * Explicit FEC name; when non-null it takes precedence over the page selection.
	 */
	private String fecName = null;

	public void addPages() {

		// fesaDU is null when the selection was not a file or the document failed to parse.
		if (fesaDU == null) {
			addPage(new FesaNoWizardPage(FesaPluginConstants.PROJECT_NOT_SELECTED));
		} else {
			try {
				// FEC names are read from the selected file, filtered by the deploy unit's name.
				String[] fecNames = FesaUtils.getFECNames(file, fesaDU.getDeployUnitName());

				fecPage = new FesaSelectFecWizardPage();
				fecPage.setFecNames(fecNames);
				addPage(fecPage);

			} catch (FesaPluginException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(e.getMessage());
			} catch (FesaException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(e.getMessage());
			} catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
				FesaException ex = new FesaException(FesaException.XML_PARSING_ERROR);
				FesaPluginUtils.showError(ex.getMessage());
			}
		}

	}

	@Override
	public boolean performFinish() {
		IFesaInstantiationManagement management = FesaPluginConfigurator.getDefault().getFesaConfigurator()
				.getInstantiationManagement();

		// This local shadows the field; it comes from getFecName, so an explicit name wins over
		// the page.
		String fecName = getFecName();
		File fecFolder = null;
		try {
			fecFolder = new File(
					FesaUtils.getTestDirectory(file).getAbsoluteFile() + File.separator + fecName);
		} catch (RuntimeException e) {
			FesaException notExist = new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
			LOGGER.error(notExist.getMessage(), notExist);
			FesaPluginUtils.showError(notExist.getMessage());
			return false;
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return false;
		}

		// check if exist FEC catalogue
		if (fecFolder != null && fecFolder.exists()) {
			// File name is built as example name (filled with the deploy-unit name), underscore,
			// deploy-unit name, underscore, version, then the instantiate extension.
			instanceFile = new File(fecFolder + File.separator + FesaUtils.replaceParameters(
					FesaConstants.FESA_INSTANCE_EXAMPLE_NAME,
					Collections.singletonMap("className", fesaDU.getDeployUnitName())) + "_"
					+ fesaDU.getDeployUnitName() + "_"
					+ fesaDU.getDeployUnitVersion() + FesaConstants.INSTANTIATE_EXTENSION);
			// An existing file is overwritten only when the user answers yes; any other answer
			// returns false and keeps the wizard open.
			if (instanceFile.exists()) {
				if (JOptionPane.showConfirmDialog(null, FesaPluginConfigurator.getMessage(FesaPluginConstants.INSTANCE_EXISTS), "Instance",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			try {

				// The schema path joins the deploy XML folder found from the FEC, the FEC folder
				// name and the schema file name; for a FEC folder named fecA that is the deploy
				// folder, a separator, then "fecA" plus the schema file name.
				IFolder fec = FesaPluginUtils.transformFolder(instanceFile.getParentFile());
				File instantiationSchemaFEC = new File(GlobalPathSearchUtils.getDeployXmlFolderFromFEC(fec)
						+ File.separator
						+ fec.getName()
						+ FesaConstants.DEPLOY_INSTANCE_SCHEMA_FILENAME);

				FesaInstantiationClass fesaInstantiation = management.createNewInstance(
						fesaDU, instanceFile, instantiationSchemaFEC, fecName);

				// The deploy unit is attached to the model before its XML is written.
				fesaInstantiation.setDeployUnit(fesaDU);
				FesaUtils.writeXMLDocument(fesaInstantiation.getXmlContent(),
						instanceFile);
				LOGGER.debug("Opening the editor");
				IFile instanceIFile = FesaPluginUtils.transformFile(instanceFile);
				// The whole project is refreshed at full depth so the newly written file exists in
				// the workspace before an editor is opened on it.
				instanceIFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The editor opened under the instance editor's ID is cast and given the in-memory
				// model.
				FesaInstantiationEditor editor = (FesaInstantiationEditor) page.openEditor(new FileEditorInput(
						instanceIFile),
						FesaInstantiationEditor.ID);
				editor.setTmpFesaModel(fesaInstantiation);
				FesaConsoleView
						.getDefault()
						.println(
								FesaPluginConfigurator.getMessage(FesaPluginConstants.INSTANCE_CREATED)
										+ ": " + instanceFile.getPath());
				return true;
			} catch (FesaException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(e.getMessage());
			} catch (CoreException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(new FesaException().getMessage());
			} catch (RuntimeException e) {
				FesaException ex = new FesaException();
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(ex.getMessage());
			} catch (TransformerFactoryConfigurationError e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(new FesaException().getMessage());
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(new FesaException().getMessage());
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(new FesaException().getMessage());
			}
		} else {
			// Without an existing FEC folder nothing is created and the wizard stays open.
			FesaException e = new FesaException(FesaException.FESA_FEC_DIRECTORY_NOT_EXIST);
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());

		}

		return false;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {


		// Any selection other than a file leaves file and fesaDU null, so addPages shows the
		// placeholder page.
		if (selection != null && selection.getFirstElement() instanceof IFile) {
			try {
				file = ((IFile) selection.getFirstElement()).getLocation().toFile();
				Document doc = FesaUtils.extractDOM(file);
				fesaDU = new FesaDeployUnit();
				// A non-empty result is treated as document errors; fesaDU is then cleared, so
				// addPages shows the placeholder page.
				if (!fesaDU.setXmlContent(doc).isEmpty()) {
					throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
				}

			} catch (Exception e) {
				fesaDU = null;
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(e.getMessage());
			}

		}
	}


	public FesaDeployUnit getFesaDU() {
		return fesaDU;
	}

	/**
	 * Affects the page choice only if called before addPages, which reads fesaDU.
	 */
	public void setFesaDU(FesaDeployUnit fesaDU) {
		this.fesaDU = fesaDU;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The file is used both for reading FEC names and for locating the test directory.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * With no explicit name and no FEC page added, there is no FEC name.
	 */
	public String getFecName() {
		if (fecName == null) {
			return fecPage == null ? null : fecPage.getFecName();
		} else {
			return fecName;
		}
	}

	public void setFecName(String fecName) {
		this.fecName = fecName;
	}
}
