/*
 * Eclipse new-wizard that creates a FESA deploy-unit project: one page collects the unit name and
 * a second page the FESA version. init may load a FESA class document from the selected file, and
 * that document's version then takes priority over the page's. canFinish checks the name and
 * version and rejects names already used in the workspace or repository. performFinish builds a
 * CDT project, its base folders and the deploy XML under src. It then either shares the project
 * through the repository and re-imports a checked-out working copy, or builds the remaining
 * folders locally, before opening the editor.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaDeployUnitManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.pages.FesaGetTextWizardPage;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;
import cern.fesa.repository.FesaRepositoryManagement;
import cern.fesa.repository.IFesaRepositoryManagement;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.w3c.dom.Document;

/**
 * Main class for the fesa add new deploy unit wizard.
 * 
 */
public class FesaAddDeployUnitWizard extends Wizard implements INewWizard
{
  /**
   * Logger for this class
   */
  private static final Logger LOGGER = Logger.getLogger(FesaAddDeployUnitWizard.class);
  
  /**
   * Set by init when a class file was selected; when non-null it supplies the FESA version in
   * performFinish instead of the version page.
   */
  private FesaClass fesaClass = null;

  /**
   * Local file behind the first selected element; stays null when that element is not an IFile.
   */
  private File file;

  /**
   * Target of the deploy XML written in performFinish: the project's src folder, then the unit
   * name plus the deploy extension.
   */
  private File fesaDeployFile = null;

  private FesaGetTextWizardPage textPage;
  
  private FesaVersionSelectionWizardPage fesaVersionPage;

  public static String ID = "cern.fesa.plugin.wizards.addDeployUnit";
  
  /**
   * Name set through setDeployUnitName; while it is null, getDeployUnitName reads the text page
   * instead.
   */
  private String deployUnitName = null;
  
  /**
   * Current project; performFinish clears it after removing the shared project and sets it again
   * from the import.
   */
  private IProject project;

  /**
   * Wizard creation page
   * 
   */
  public void addPages()
  {
    textPage = new FesaGetTextWizardPage();
    textPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_DEPLOY_UNIT_TITLE));
    textPage.setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_DEPLOY_UNIT_DESCRIPTION));
    addPage(textPage);
    
    // The version page comes second, but canFinish reads it on every check, so an empty version
    // blocks Finish even while the first page is showing.
    fesaVersionPage = new FesaVersionSelectionWizardPage();
    addPage(fesaVersionPage);
  }

  /**
   * Checks if all user data is correct, if true allows selecting finish, else not.
   * 
   * @return True if finish is allowed, false otherwise.
   */
  public boolean canFinish()
  {
    // Checks run in this order: name pattern, then a non-empty version, then uniqueness. Only the
    // first two set or clear the page's error message, so a name already in use disables Finish
    // while the error line stays clear.
    Pattern pattern = Pattern.compile(FesaPluginConstants.FESA_DEPLOY_NAME_PATTERN);
    String deployUnitName = textPage.getText();
    Matcher matcher = pattern.matcher(deployUnitName);

    // matches requires the whole text to fit the pattern, not just a prefix of it.
    boolean result = matcher.matches();
    if (!result)
    {
      FesaPluginException ex = new FesaPluginException(FesaPluginException.FESA_DEPLOYUNIT_NAME_INCORRECT);
      textPage.setErrorMessage(ex.getMessage());
    }
    else
    {
        if (fesaVersionPage.getCurrentFesaVersion().isEmpty())
        {
            result = false;
            FesaPluginException ex = new FesaPluginException(FesaPluginException.FESA_VERSION_NOT_SPECIFIED);
            textPage.setErrorMessage(ex.getMessage());                
        }
        else
        {
            textPage.setErrorMessage(null);  
        }
    }

    // Reached with result true only for a valid name and version; the name must then be absent
    // both as a workspace project and as a repository project with the deploy nature.
    if (result && (!FesaPluginUtils.checkProjectsInWorkspace(deployUnitName) && (!FesaPluginUtils.checkProjectInRepository(deployUnitName, FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID))))
    {
      return true;
    }

    return false;
  }

  public void init(IWorkbench workbench, IStructuredSelection currentSelection)
  {
    
    // A null or empty selection leaves file and fesaClass null, so the version later comes from
    // the version page.
    if((currentSelection != null) && (!currentSelection.isEmpty()))
    {
      try
      {
        if(currentSelection.getFirstElement() instanceof IFile)
        {
          file = ((IFile)currentSelection.getFirstElement()).getLocation().toFile();
        }
  
        if(file != null)
        {
          Document doc = FesaUtils.extractDOM(file);
          // fesaClass is assigned before the content check, so it stays set, and its version is
          // still used, even when the document reports problems.
          fesaClass = new FesaClass();
          // setXmlContent returns the problems found, and any entry at all makes the load count as
          // failed.
          if(!fesaClass.setXmlContent(doc).isEmpty())
          {
            throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
          }
        }
      }
      catch(Exception e)
      {
        // Any parse or load failure is only logged and shown; the wizard still opens.
        LOGGER.error(e.getMessage(), e);
        FesaPluginUtils.showError(e.getMessage());
      }
    
    }
  }

  /**
   * Called when user selects the finish button. It creates the deploy unit structure with all files, SVN configuration and imports the project in the
   * workspace. Also opens the FESA Deploy Unit editor for the new deploy unit.
   * 
   * @return True if all operations succeed, false otherwise.
   */
  public boolean performFinish()
  {
    try
    {
      // Get deploy unit name
      String deployUnitName = getDeployUnitName();
      IFolder deployUnitFolder = null;

        // FESA version
        String fesaVersion = (fesaClass != null)?fesaClass.getFesaVersion():fesaVersionPage.getCurrentFesaVersion();

      // Check done to decide if a new projects shall be automatically shared in a
      // repository
      ScopedPreferenceStore preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
      // share comes from the plug-in preference store; the version chosen just above is the loaded
      // class's when init parsed one, and the page's otherwise.
      boolean share = preferences.getBoolean(FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY);

      // Perform the following actions
      // WARNING: this is done different depending on the value of the share variable
      // 1- Get the configuration data and create a CDT project
      project = FesaPluginUtils.createCDTFesaProject(deployUnitName, FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID, fesaVersion);
      // 2- Create the deploy unit base directory structure
      LOGGER.debug("Creating FESA deploy-unit folder structure...");
      // The base folders are created on disk at workspace-root/<name>, the same place the share
      // branch later re-imports from.
      FolderStructureBuilderUtils.createBaseDeployUnitStructure(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), deployUnitName);
      // 3- Resolve the workspace folder of the new project
      LOGGER.debug("Source folder created for new FESA deploy-unit " + deployUnitName);
      // Converts the project's file-system location into a workspace folder handle, whose full
      // path is then used to place src.
      deployUnitFolder = FesaPluginUtils.transformFolder(new File(project.getLocationURI()));
      // 4- Create a deploy unit file
      IFesaDeployUnitManagement deployUnitManagement = FesaPluginConfigurator.getDefault().getFesaConfigurator().getDeployUnitManagement();
      // The deploy-unit model is created for the chosen FESA version and only afterwards given its
      // name.
      FesaDeployUnit deployUnit = deployUnitManagement.createDeployment(fesaVersion);
      deployUnit.setDeployUnitName(deployUnitName);
      // 5- Write the deploy unit file into the "src" folder
      File srcDirectory = new File(deployUnitFolder.getFullPath() + File.separator + FesaConstants.FESA_SRC_DIRECTORY);
      // mkdir creates a single level; src is created here only if the base structure did not
      // already make it.
      if(!srcDirectory.exists())
      {
        srcDirectory.mkdir();
      }
      fesaDeployFile = new File(srcDirectory + File.separator + deployUnitName + FesaConstants.DEPLOY_EXTENSION);
      // Writes the deploy model out as XML; transformer failures surface as the
      // TransformerException or TransformerFactoryConfigurationError caught below.
      FesaUtils.writeXMLDocument(deployUnit.getXmlContent(), fesaDeployFile);
      if(project != null)
      {
        // Refreshes the project's disk folder so the workspace sees the new deploy file before any
        // sharing.
        FesaPluginUtils.refreshDirectory(project.getLocation().toFile());
      }
      // 6- Share the project in the SVN server
      IFesaRepositoryManagement fesaRepositoryManagement = new FesaRepositoryManagement();
      // WARNING: This part is different depending on the value share contains
      if(share)
      {
        // 6A- Share project into repository
        fesaRepositoryManagement.shareProjectIntoRepository(project, FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit());
        // 7A- Move project out of the local workspace
        fesaRepositoryManagement.moveProjectInWorkspace(project, FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit());
        // 8A- Remove project reference from the local workspace so it is
        // created again below via a simple import
        FesaPluginUtils.removeProjectFromWorkspace(project);
        // 9A- Refresh workspace to update changes
        FesaPluginUtils.refreshWorkspace();
        // Cleared so that project stays null unless the checkout and import below succeed; otherwise
        // the finish fails with an error.
        project = null;
        // 10A- Checkout working copy from repository
        if(fesaRepositoryManagement.checkoutWorkingCopy(deployUnitName, FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit()))
        {
          // 11A- Import project into workspace
          String projectPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString() + File.separator + deployUnitName;
          // Imports the checked-out copy at workspace-root/<name>; the folders, SVN ignore
          // settings, commit and update below all act on the project returned here.
          project = FesaPluginUtils.importExistingProject(projectPath);

          // ------------------------------//
          // Create folder structure //
          // ------------------------------//
          // Refresh workspace to update changes
          if(project != null)
          {
            FesaPluginUtils.refreshWorkspace();
          }
          else
          {
            throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { projectPath });
          }
          // The remaining folders are created only after the import, so they land in the
          // checked-out working copy before the ignore settings and the commit.
          createFolderStructure(project);
          // Add SVN ignore settings
          FesaPluginUtils.configureSVNIgnoreSettings(project);

          // Commit changes into repository
          fesaRepositoryManagement.commitChanges2SVN(project, "Update SVN ignore settings");
          // Update working copy to head version
          fesaRepositoryManagement.update2HeadRevision(project);
        }
        else
        {
          throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { deployUnitName });
        }
      }
      else
      {
        // Without sharing, the remaining folders go straight into the project created above.
        createFolderStructure(project);
      }
      // Open editor and set focus
      FesaPluginUtils.openFESADeployUnitFileInEditor(project, deployUnit);
      // A final refresh after the editor opens, so the view shows every file created.
      FesaPluginUtils.refreshDirectory(project.getLocation().toFile());

      return true;
    }
    catch(FesaException e)
    {
      // Each failure is logged with its stack trace and shown to the user; returning false keeps
      // the wizard open.
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
    catch(IOException e)
    {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
    catch(TransformerFactoryConfigurationError e)
    {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
    catch(TransformerException e)
    {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
    return false;
  }
  
  /**
   * Creates the folder structure for the deploy unit class.
   * 
   * @param project project for which the folder structure is created
   * @throws FesaException if any error
   */
  private void createFolderStructure(IProject project) throws FesaException
  {
    // Add the rest of the folders to the FESA deploy-unit structure
    LOGGER.debug("Creating FESA deploy-unit folder structure...");
    // Works on disk at workspace-root/<name> rather than through the project passed in; that
    // project is used only for the refresh afterwards.
    FolderStructureBuilderUtils.createDeployUnitStructure(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), getDeployUnitName());
    LOGGER.debug("Folder structure created for new FESA deploy-unit " + getDeployUnitName());

    // Refresh workspace to update changes
    FesaPluginUtils.refreshDirectory(project.getLocation().toFile());
  }

  /**
   * @return Returns the fesaClass.
   */
  public FesaClass getFesaClass()
  {
    return fesaClass;
  }

  /**
   * @param fesaClass
   *          The fesaClass to set.
   */
  public void setFesaClass(FesaClass fesaClass)
  {
    this.fesaClass = fesaClass;
  }

  /**
   * @return Returns the file.
   */
  public File getFile()
  {
    return file;
  }

  /**
   * @param file
   *          The file to set.
   */
  public void setFile(File file)
  {
    this.file = file;
  }

  /**
   * @return Returns the deployUnitName.
   */
  public String getDeployUnitName()
  {
    // A name given through setDeployUnitName takes priority over whatever the text page currently
    // holds.
    if(deployUnitName == null)
    {
      return this.textPage.getText();
    }
    else
    {
      return deployUnitName;
    }
  }

  /**
   * @param deployUnitName
   *          The deployUnitName to set.
   */
  public void setDeployUnitName(String deployUnitName)
  {
    this.deployUnitName = deployUnitName;
  }

/**
 * @return the project
 */
public IProject getProject()
{
    return project;
}

/**
 * @param project the project to set
 */
public void setProject(IProject project)
{
    this.project = project;
}
}
