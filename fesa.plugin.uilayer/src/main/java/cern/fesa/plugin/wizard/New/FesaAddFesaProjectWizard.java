/*
 * Drives a three-page wizard that collects a class name, a FESA version and a template, then
 * builds a new class project from them. getNextPage passes the chosen version to the template page
 * when the user leaves the version page. canFinish validates the name and puts any error on the
 * name page. It also requires a chosen template and a name that is free in both the workspace and
 * the repository. performFinish creates a CDT project and converts it. It can share the project
 * through the repository and re-import a checked-out working copy, then builds the folder
 * structure, creates the class model and opens it in the editor. Each getter returns a value set
 * through its setter if there is one, and otherwise reads the page.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassTemplate;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.pages.FesaGetTextWizardPage;
import cern.fesa.plugin.pages.FesaSelectionTemplateWizardPage;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;
import cern.fesa.repository.FesaRepositoryManagement;
import cern.fesa.repository.IFesaRepositoryManagement;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Implements the wizard for creating a new FESA project.<br>
 * The workflow of the wizard is the following:
 * <ol>
 * <li>The class name is selected</li>
 * <li>The Fesa version for which the project has to be created is defined (one class
 * differ from another in the version of FESA)</li>
 * <li>The template to use for creating the new project is defined</li>
 * </ol>
 */
public class FesaAddFesaProjectWizard extends Wizard implements INewWizard {
    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(FesaAddFesaProjectWizard.class);
    /** The project. */
    private IProject project = null;
    /** The wizard page to define the name of the class. */
    private FesaGetTextWizardPage namePage;
    /** The wizard page to define the template from which the project has to be created. */
    private FesaSelectionTemplateWizardPage templatePage;
    /** The wizard page to define the FESA version. */
    private FesaVersionSelectionWizardPage fesaVersionPage;
    /** The name of the class. */
    private String projectName = null;
    /** The FESA class. */
    private FesaClass fesaClass = null;
    /** The template to use for creating the new FESA class. */
    private FesaClassTemplate template = null;
    /** Identificator for the wizard. */
    public static String ID = "cern.fesa.plugin.wizards.addFesaProject";
    /** The FESA version. */
    private String fesaVersion = null;

    /**
     * Creates the pages composing the wizard.<br>
     * The workflow of the wizard is the following:
     * <ol>
     * <li>The class name is selected</li>
     * <li>The Fesa version for which the project has to be created is defined (one class
     * differ from another in the version of FESA)</li>
     * <li>The template to use for creating the new project is defined</li>
     * </ol>
     */
    public void addPages() {
	// The order of the addPage calls sets the navigation order: name, version, template.
	// getNextPage depends on the version page coming directly before the template page.
	namePage = new FesaGetTextWizardPage();
	addPage(namePage);
	fesaVersionPage = new FesaVersionSelectionWizardPage();
	addPage(fesaVersionPage);
	templatePage = new FesaSelectionTemplateWizardPage();
	addPage(templatePage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
     */
    public IWizardPage getNextPage(IWizardPage page) {
	// This runs each time the user moves forward from the version page. If the user goes back and
	// picks another version, the template page is updated before it is shown again.
	if (page == fesaVersionPage) {
	    templatePage.setFesaVersion(fesaVersionPage.getCurrentFesaVersion());
	}
	return super.getNextPage(page);
    }

    /**
     * Returns whether the wizard can be finished. The wizard ends only if the name is a valid name, a template is
     * selected and no project with that name exists in the workspace or in the repository
     */
    public boolean canFinish() {
	// canFinish is called by the wizard container every time page state changes, so the name check
	// and its error message are redone against the current text each time.
	Pattern pattern = Pattern.compile(FesaPluginConstants.FESA_PROJECT_NAME_PATTERN);
	String className = namePage.getText();
	boolean result = true;
	// The length is checked first. A name over the maximum gets only the length error and never
	// reaches the pattern check.
	if (className.length() > FesaPluginConstants.FESA_CLASS_NAME_MAXLENGTH) {
	    result = false;
	    FesaPluginException ex = new FesaPluginException(
		    FesaPluginException.FESA_CLASS_NAME_LENGTH_INCORRECT);
	    namePage.setErrorMessage(ex.getMessage());
	} else {
	    Matcher matcher = pattern.matcher(className);
	    result = matcher.matches();
	    if (result == false) {
		FesaPluginException ex = new FesaPluginException(FesaPluginException.FESA_CLASS_NAME_INCORRECT);
		namePage.setErrorMessage(ex.getMessage());
	    } else {
		// Clearing the message when the name matches removes an error left over from an earlier
		// call.
		namePage.setErrorMessage(null);
	    }
	}
	// Short-circuit evaluation means the workspace and repository lookups run only for a valid
	// name with a chosen template. A name already taken in either place blocks finishing, but no
	// message is set for it here.
	if (result && templatePage.getTemplate() != null && !FesaPluginUtils.checkProjectsInWorkspace(className)
		&& !FesaPluginUtils.checkProjectInRepository(className, FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
	    return true;
	} else {
	    return false;
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
	try {
	    // This local variable shadows the field. It holds the value from setClassName if one was
	    // given, otherwise the name page text. The fesaVersion field is then overwritten from the
	    // version page, so a value given through setFesaVersion is replaced at this point.
	    String projectName = getProjectName();
	    // set the FESA version
	    fesaVersion = fesaVersionPage.getCurrentFesaVersion();
	    // The cast expects the plugin preference store to be a ScopedPreferenceStore. The
	    // automatic-share flag read from it chooses between the two branches below.
	    ScopedPreferenceStore preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault()
		    .getPreferenceStore();
	    boolean share = preferences.getBoolean(FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY);
	    // create the CDT project (create an empty CDT project)
	    project = FesaPluginUtils.createCDTFesaProject(projectName,
		    FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID, fesaVersion);
	    // convert it to a FESA class project
	    FesaPluginUtils.createFesaClassProject(project, projectName, getProjectName(), getFesaVersion(),
		    getTemplate());
	    // Every repository operation below uses the class repository location taken from the lab
	    // configurator.
	    IFesaRepositoryManagement fesaRepositoryManagement = new FesaRepositoryManagement();
	    // In the shared path, the new project is pushed into the repository, moved, removed from
	    // the workspace and then checked out again. The project left in the workspace is therefore
	    // a working copy linked to the repository.
	    if (share) {
		fesaRepositoryManagement.shareProjectIntoRepository(project, FesaConfigurator
			.getInstance().getLabConfigurator().getSVNrepoClass());
		fesaRepositoryManagement.moveProjectInWorkspace(project, FesaConfigurator.getInstance()
			.getLabConfigurator().getSVNrepoClass());
		FesaPluginUtils.removeProjectFromWorkspace(project);
		FesaPluginUtils.refreshWorkspace();
		// The old handle is dropped here. project becomes non-null again only if the checkout
		// succeeds and the import returns a project; otherwise the finish fails with an error.
		project = null;
		// check out the shared project as a working copy
		if (fesaRepositoryManagement.checkoutWorkingCopy(projectName, FesaConfigurator.getInstance()
			.getLabConfigurator().getSVNrepoClass())) {
		    // The working copy is expected directly under the workspace root, in a folder named
		    // after the project, e.g. <workspace root>/MyClass.
		    String projectPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()
			    + File.separator + projectName;
		    project = FesaPluginUtils.importExistingProject(projectPath);
		    if (project != null) {
			FesaPluginUtils.refreshWorkspace();
		    } else {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { projectPath });
		    }
		    // create the folder structure
		    createFolderStructure(project);
		    // Once the folder structure exists, the ignore settings are applied and committed, and
		    // then the working copy is updated to the head revision.
		    FesaPluginUtils.configureSVNIgnoreSettings(project);
		    // commit the changes into the svn repository
		    fesaRepositoryManagement.commitChanges2SVN(project, "Update SVN ignore settings");
		    // update the project to head revision
		    fesaRepositoryManagement.update2HeadRevision(project);
		} else {
		    throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { projectName });
		}
	    } else {
		// create the folder structure
		createFolderStructure(project);
	    }
	    // create the new FESA class model
	    IFesaClassManagement classManager = FesaPluginConfigurator.getDefault().getFesaConfigurator()
		    .getClassManagement();
	    // The new model gets the template and version captured above, with major 0, minor 1 and
	    // tiny 0.
	    fesaClass = classManager.createNewClassModel(getTemplate(), fesaVersion, projectName, 0, 1, 0);
	    // open the new class in the FESA class editor
	    FesaPluginUtils.openFESAClassFileInEditor(project, fesaClass);
	    // Refreshes the project directory from disk so files written during the steps above show
	    // up in the workspace.
	    FesaPluginUtils.refreshDirectory(project.getLocation().toFile());
	    return true;
	} catch (RuntimeException e) {
	    // Every failure is logged and shown to the user, and false is returned, so the wizard stays
	    // open.
	    LOGGER.error(e.getMessage(), e);
	    FesaPluginUtils.showError(e.getMessage());
	} catch (TransformerFactoryConfigurationError e) {
	    LOGGER.error(e.getMessage(), e);
	    FesaPluginUtils.showError(e.getMessage());
	} catch (FesaException e) {
	    LOGGER.error(e.getMessage());
	    FesaPluginUtils.showError(e.getMessage());
	}
	return false;
    }

    /**
     * Creates the folder structure for the new FESA class.
     * 
     * @param project
     *            the new FESA class.
     * @throws FesaException
     *             in case of error
     */
    private void createFolderStructure(IProject project) throws FesaException {
	// The structure is created under the workspace root location using the project name, not
	// through the project handle. The project location is refreshed afterwards so the new folders
	// are seen.
	LOGGER.debug("Creating FESA class folder structure for " + project.getName());
	FolderStructureBuilderUtils.createClassStructure(ResourcesPlugin.getWorkspace().getRoot().getLocation()
		.toFile(), project.getName());
	LOGGER.debug("Folder structure created for new FESA class " + project.getName());
	FesaPluginUtils.refreshDirectory(project.getLocation().toFile());
    }

    /**
     * Returns the third page composing the wizard (template selection page).
     * 
     * @return the third page composing the wizard (template selection page)
     */
    public FesaSelectionTemplateWizardPage getTemplatePage() {
	return templatePage;
    }

    /**
     * Returns the name of the FESA class.
     * 
     * @return the name of the FESA class
     */
    public String getProjectName() {
	// Until setClassName is called, this returns the current text of the name page, so the value
	// follows what the user types.
	if (projectName == null) {
	    return namePage.getText();
	} else {
	    return projectName;
	}
    }

    /**
     * Sets the name of the FESA class.
     * 
     * @param className
     *            the name of the FESA class
     */
    public void setClassName(String className) {
	// The stored name takes precedence over the name page in getProjectName.
	this.projectName = className;
    }

    /**
     * Returns the new FESA class.
     * 
     * @return the new FESA class
     */
    public FesaClass getFesaClass() {
	return fesaClass;
    }

    /**
     * Returns the new eclipse FESA project.
     * 
     * @return the new eclipse FESA project
     */
    public IProject getProject() {
	return project;
    }

    /**
     * Sets the new FESA project.
     * 
     * @param project
     *            the new FESA project
     */
    public void setProject(IProject project) {
	this.project = project;
    }

    /**
     * Returns the template to be used for creating the new project.
     * 
     * @return the template to be used for creating the new project
     */
    public FesaClassTemplate getTemplate() {
	// A template given through setTemplate takes precedence; otherwise the current selection on
	// the template page is returned.
	if (template == null) {
	    return templatePage.getTemplate();
	} else {
	    return template;
	}
    }

    /**
     * Sets the template to be used for creating the new project.
     * 
     * @param template
     *            the template to be used for creating the new project
     */
    public void setTemplate(FesaClassTemplate template) {
	this.template = template;
    }

    /**
     * Returns the version of FESA assigned to the new FESA class.
     * 
     * @return the version of FESA assigned to the new FESA class
     */
    public String getFesaVersion() {
	// Returns the value fixed by performFinish or setFesaVersion if there is one, otherwise the
	// version currently selected on the version page.
	if (fesaVersion == null) {
	    return fesaVersionPage.getCurrentFesaVersion();
	} else {
	    return fesaVersion;
	}
    }

    /**
     * Sets the version of FESA assigned to the new FESA class.
     * 
     * @param fesaVersion
     *            the version of FESA assigned to the new FESA class
     */
    public void setFesaVersion(String fesaVersion) {
	this.fesaVersion = fesaVersion;
    }
}
