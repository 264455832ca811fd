/*
 * Eclipse new-wizard that adds a FEC to an existing FESA deploy unit. init parses the selected
 * deploy-unit file into a model. addPages then shows a FEC-name page that receives the file and
 * the model, or a placeholder page when nothing usable was selected, which also keeps Finish
 * disabled. performFinish makes the deploy unit's test folder, creates the FEC files in it,
 * refreshes the owning project, reports to the console and generates deployment code next to the
 * test folder.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaDeployUnitManagement;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaGetFECNameWizardPage;
import cern.fesa.plugin.pages.FesaNoWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;

/**
 * Main class for the fesa add FEC wizard
 */
public class FesaAddFECWizard extends Wizard implements INewWizard
{
  /**
   * Logger for this class
   */
  private static final Logger LOGGER = Logger.getLogger(FesaAddFECWizard.class);
  
  /**
   * Parsed from the selected file in init and shared with the name page; used again when creating
   * the FEC and generating code.
   */
  private FesaDeployUnit fesaDeployUnit;

  private File file;

  private FesaGetFECNameWizardPage textPage;

  public static String ID = "cern.fesa.plugin.wizards.addFEC";

  /**
   * Name set through setFecName; while it is null, getFecName reads the name page.
   */
  private String fecName = null;

  /**
   * Wizard creation page
   * 
   */
  public void addPages()
  {
    // Relies on init having run first, since file is set only there or through setFile.
    if(file == null)
    {
      addPage(new FesaNoWizardPage(FesaPluginConstants.CLASS_NOT_SELECTED));
    }
    else
    {
      textPage = new FesaGetFECNameWizardPage();
      textPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_FEC_TITLE));
      textPage.setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.NEW_FEC_DESCRIPTION));
      textPage.file = file;
      textPage.fesaDeployUnit = this.fesaDeployUnit;
      addPage(textPage);
    }

  }

  public void init(IWorkbench workbench, IStructuredSelection currentSelection)
  {
    // Only an IFile first element is used; otherwise file stays null and addPages shows the
    // placeholder page.
    if(currentSelection != null && currentSelection.getFirstElement() instanceof IFile)
    {
      try
      {
        // file is set before parsing and cleared when the document fails to load, so that only the
        // placeholder page is offered.
        file = ((IFile) currentSelection.getFirstElement()).getLocation().toFile();
        Document doc = FesaUtils.extractDOM(file);
        fesaDeployUnit = new FesaDeployUnit();
        if(!fesaDeployUnit.setXmlContent(doc).isEmpty())
        {
          // if there are errors in parsing the document do not let user work further
          throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
        }
      }
      catch(Exception e)
      {
        file = null;
        LOGGER.error(e.getMessage(), e);
        FesaPluginUtils.showError(e.getMessage());
      }
    }
  }

  /**
   * Checks if all user data is correct, if true allows
   * selecting finish, else not.
   * 
   * @return True if finish is allowed, false otherwise.
   */
  public boolean canFinish()
  {
    // no name page exists when no deploy unit file was selected
    return textPage != null && textPage.isPageComplete();
  }

  /**
   * Called when user selects the finish button.
   * 
   * @return True if all operations succeed, false otherwise.
   */
  public boolean performFinish()
  {
    File testFolder = null;

    try
    {
      // The test folder path is derived from the selected deploy-unit file, and mkdir creates only
      // its last level.
      testFolder = new File(GlobalPathSearchUtils.getDeployUnitTestFolderAbsolute(file));
      if(!testFolder.exists())
      {
        testFolder.mkdir();
      }
      // getFecName prefers a name given through setFecName over the page text.
      String fec = getFecName();

      IFesaInstantiationManagement instantiationManagement = FesaPluginConfigurator.getDefault().getFesaConfigurator().getInstantiationManagement();
      // Create FEC structure of files
      File fecDirectory = instantiationManagement.createFecStructure(fec, testFolder, fesaDeployUnit);

      // Refresh the project containing the new FEC folder
      IFolder fecInternalFolder = FesaPluginUtils.transformFolder(fecDirectory);
      // When no workspace folder matches the FEC directory, the refresh is skipped.
      if(fecInternalFolder != null)
      {
        // Refreshes the whole project to full depth, without a progress monitor.
        ResourcesPlugin.getWorkspace().getRoot().getProject(testFolder.getParentFile().getParentFile().getName()).refreshLocal(IResource.DEPTH_INFINITE, null);
      }
      FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.FEC_CREATED) + ": " + fecDirectory.getPath());

      IFesaDeployUnitManagement fesaDeployUnitManagement = FesaConfigurator.getInstance().getDeployUnitManagement();
      // Deployment code goes into the test folder's parent and uses the same deploy-unit model
      // loaded in init.
      fesaDeployUnitManagement.generateDeploymentCode(this.fesaDeployUnit, testFolder.getParentFile());

      return true;
    }
    catch(FesaException e)
    {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
    catch(RuntimeException e)
    {
      // Runtime and core failures log the original exception but show the user only the message of
      // a new default FesaException.
      FesaException ex = new FesaException();
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(ex.getMessage());
    }
    catch(CoreException e)
    {
      FesaException ex = new FesaException();
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(ex.getMessage());
    }
    // Returning false keeps the wizard open after an error.
    return false;
  }

  /**
   * @return Returns the FesaDeployUnit.
   */
  public FesaDeployUnit getFesaDeployUnit()
  {
    return fesaDeployUnit;
  }

  /**
   * @param fesaDeployUnit
   *          The FesaDeployUnit to set.
   */
  public void setFesaDeployUnit(FesaDeployUnit fesaDeployUnit)
  {
    this.fesaDeployUnit = fesaDeployUnit;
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
   * @return Returns the fecName.
   */
  public String getFecName()
  {
    if(fecName == null)
      return this.textPage.getText();
    else
      return fecName;
  }

  /**
   * @param fecName
   *          The fecName to set.
   */
  public void setFecName(String fecName)
  {
    this.fecName = fecName;
  }
}
