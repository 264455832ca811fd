/*
 * Copies an existing FESA class, given as the selected file, into a new class project under a new
 * name. init reads the selected file into a FesaClass. addPages then adds either a name page or,
 * when no file is known, a placeholder page. canFinish checks the new name and whether it is free.
 * performFinish creates and converts a project, builds its folder structure, writes a copy of the
 * class with a new version to the new location and opens it in the class editor.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaClassEditor;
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
 * Implements the FESA class copy wizard. Using this wizard the user is able to
 * create a copy of an existing FESA class.
 */
public class FesaCopyClassWizard extends Wizard implements INewWizard {
	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(FesaCopyClassWizard.class);
	/** The FESA class to copy. */
	private FesaClass fesaClass;
	/** The file containing the FESA class to copy. */
	private File file;
	/** The wizard page to define the new class name. */
	private FesaGetTextWizardPage classNamePage;
	/** Wizard identificator. */
	public static String ID = "cern.fesa.plugin.wizards.copyClass";
	/** The name of the new FESA class. */
	private String className = null;

	/**
	 * Creates the pages composing the wizard. The wizard is composed by only
	 * one page where the new class name has to be defined.
	 */
	public void addPages() {
		// file comes from init or setFile. Without it only an informational page is added and
		// classNamePage stays null, which canFinish treats as not finishable.
		if (file == null) {
			addPage(new FesaNoWizardPage(FesaPluginConstants.CLASS_NOT_SELECTED));
		} else {
			classNamePage = new FesaGetTextWizardPage();
			addPage(classNamePage);
		}
	}

	/**
	 * Initialize the wizard. Starting from the selection defines which is the
	 * FESA class to be copied.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		// Only an IFile as the first selected element is used. Any other selection leaves file and
		// fesaClass null.
		if (currentSelection != null && currentSelection.getFirstElement() instanceof IFile) {
			try {
				file = ((IFile) currentSelection.getFirstElement()).getLocation().toFile();
				// extract the FESA class associated with the selection
				Document doc = FesaUtils.extractDOM(file);
				fesaClass = new FesaClass();
				// A non-empty result from setXmlContent means the content did not load cleanly. It
				// is turned into a FesaException so it goes through the same handling as the other
				// errors, and fesaClass is cleared so that canFinish stays false.
				if (!fesaClass.setXmlContent(doc).isEmpty()) {
					fesaClass = null;
					throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
				}
			} catch (FesaException e) {
				// Every failure is logged and shown to the user. init never rethrows, so the
				// wizard still opens.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	public boolean canFinish() {
		// no class selected or the selected class could not be read
		if (classNamePage == null || fesaClass == null) {
			return false;
		}
		// These are the same length and pattern checks as in the new-project wizard, but with the
		// class name pattern. A name equal to the source class name also gets the incorrect-name
		// message.
		Pattern pattern = Pattern.compile(FesaPluginConstants.FESA_CLASS_NAME_PATTERN);
		String className = classNamePage.getText();
		boolean result = true;
		if (className.length() > FesaPluginConstants.FESA_CLASS_NAME_MAXLENGTH) {
			result = false;
			FesaPluginException ex = new FesaPluginException(FesaPluginException.FESA_CLASS_NAME_LENGTH_INCORRECT);
			classNamePage.setErrorMessage(ex.getMessage());
		} else {
			Matcher matcher = pattern.matcher(className);
			result = matcher.matches();
			if (result == false || className.equals(fesaClass.getName())) {
				FesaPluginException ex = new FesaPluginException(FesaPluginException.FESA_CLASS_NAME_INCORRECT);
				classNamePage.setErrorMessage(ex.getMessage());
			} else {
				classNamePage.setErrorMessage(null);
			}
		}
		// The workspace and repository lookups run only after the pattern check has passed.
		if (result && !FesaPluginUtils.checkProjectsInWorkspace(className) && !FesaPluginUtils.checkProjectInRepository(className,
				FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// The copy starts at version 0.0.1 (major 0, minor 0, tiny 1), whatever the version of the
		// source.
		String newName = getClassName();
		int newMajorVersion = 0;
		int newMinorVersion = 0;
		int newTinyVersion = 1;
		try {
			// create the new CDT project and convert it to a FESA class project
			IProject newProject = FesaPluginUtils.createCDTFesaProject(newName,
					FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID, fesaClass.getFesaVersion());
			FesaPluginUtils.convertToFesaClassProject(newProject);
			// destFile path
			String path = file.getAbsolutePath();
			// The target path is built from the source path by swapping the class name both as a
			// folder segment and in the file name. For example, .../Old/x/Old<ext> becomes
			// .../New/x/New<ext>.
			path = path.replace("/" + fesaClass.getName() + "/", "/" + newName + "/");
			path = path.replace(fesaClass.getName() + FesaConstants.CLASS_EXTENSION, newName
					+ FesaConstants.CLASS_EXTENSION);
			// Removing the new file name leaves the directory with its trailing separator. dir
			// plus name plus extension then rebuilds the full target path below.
			String dir = path.replace(newName + FesaConstants.CLASS_EXTENSION, "");
			// The structure is built under the new project's parent location, so it lands in the
			// folder named newName.
			FolderStructureBuilderUtils.createClassStructure(newProject.getParent().getLocation().toFile(), newName);
			LOGGER.debug("Class folder structure created at " + newProject.getLocation());
			// create a new FESA class
			FesaClass cpy = fesaClass.copy(newName, newMajorVersion, newMinorVersion, newTinyVersion);
			cpy.setName(newName);
			// write the class in the destination file
			File destFile = new File(dir + newName + FesaConstants.CLASS_EXTENSION);
			FesaUtils.writeXMLDocument(cpy.getXmlContent(), destFile);
			// refresh the new project
			newProject.refreshLocal(IResource.DEPTH_INFINITE, null);
			// open the new class in the editor
			IFile classFile = FesaPluginUtils.getClassFile(newProject, cpy);
			LOGGER.debug("Fesa class created " + classFile.getName());
			LOGGER.debug("Opening the editor");
			// The editor opens in the active workbench page. The cast requires the editor
			// registered under FesaClassEditor.ID to be a FesaClassEditor.
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			FesaClassEditor editor = (FesaClassEditor) page.openEditor(new FileEditorInput(classFile), FesaClassEditor.ID);
			// Gives the editor the in-memory copy that was just written to disk.
			editor.setTmpFesaModel(cpy);
			return true;
		} catch (DOMException e) {
			// Each failure is logged with its stack trace and shown to the user, and the false
			// result keeps the wizard open.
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
		return false;
	}

	/**
	 * Returns the FESA class to copy.
	 * 
	 * @return the FESA class to copy
	 */
	public FesaClass getFesaClass() {
		return fesaClass;
	}

	/**
	 * Sets the FESA class to copy.
	 * 
	 * @param fesaClass
	 *            the FESA class to copy
	 */
	public void setFesaClass(FesaClass fesaClass) {
		this.fesaClass = fesaClass;
	}

	/**
	 * Returns the file corresponding to the FESA class to copy.
	 * 
	 * @return the file corresponding to the FESA class to copy
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Set the file corresponding the FESA class to copy.
	 * 
	 * @param file
	 *            a file corresponding to the FESA class to copy
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Returns the new FESA class name.
	 * 
	 * @return the new FESA class name
	 */
	public String getClassName() {
		// A name from setClassName takes precedence. Otherwise the name page text is read, which
		// requires that page to exist.
		if (className == null) {
			return classNamePage.getText();
		} else {
			return className;
		}

	}

	/**
	 * Sets the new FESA class name.
	 * 
	 * @param className
	 *            the new FESA class name
	 */
	public void setClassName(String className) {
		this.className = className;
	}

}
