/*
 * Regenerates code for the FESA document selected in the workspace view. selectionChanged records
 * the first selected element as a FesaFile, and run depends on that call having been made first.
 * run chooses a class or deploy-unit model from the file extension, parses the file into a DOM and
 * loads it into the model. For a class it builds the class folder structure, schedules a code
 * synchronization job and updates the instantiation class schema. For a deploy unit it schedules
 * source generation, builds the deploy-unit folders and updates the deploy-unit schema. Failures
 * are logged, and FesaException messages are also shown to the user.
 */
package cern.fesa.plugin.view.workspace.actiondelegates;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.job.FesaGenerateDeployUnitSourceJob;
import cern.fesa.plugin.job.FesaSynchronizeClassCodeJob;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.FolderStructureBuilderUtils;
import cern.fesa.plugin.utils.GlobalPathSearchUtils;
import cern.fesa.plugin.view.workspace.model.FesaFile;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SynchronizeCodeaction implements IViewActionDelegate {

    private static final Logger LOGGER = Logger.getLogger(SynchronizeCodeaction.class);
    /**
     * The last FesaFile chosen in the view; it stays null until a selection arrives, and run does
     * nothing while it is null.
     */
    FesaFile fesaFile = null;
    /**
     * Replaced on each run when the extension matches one of the two sets; with any other
     * extension run does nothing.
     */
    protected FesaModel fesaDocument = null;
    private IProject project;
    private File src = null;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) 
    {

        if (fesaFile!= null) 
        {
            // A class extension wins over a deploy extension when the extension belongs to both
            // sets.
            if( FesaConstants.CLASS_EXTENSION.contains(fesaFile.extension()))
            {
                fesaDocument = new FesaClass();
            }
            else if(FesaConstants.DEPLOY_EXTENSION.contains(fesaFile.extension()))
            {
                fesaDocument = new FesaDeployUnit();                
            }
            else
            {
                return;
            }
            try
            {
                IFile file = fesaFile.getFileHandle();
                if(file != null)
                {
                    // Parsing may throw SAXException, IOException or TransformerException; the
                    // catches below only log these and show no dialog.
                    Document doc = FesaPluginUtils.extractDOM(file);
                    if (doc != null)
                    {
                            // Loads the parsed DOM into the chosen model, which the generation
                            // steps below then read.
                            fesaDocument.flushContent(doc);
                    }

                    if (fesaDocument != null)
                    {
                        if(fesaDocument instanceof FesaClass)
                        {
                            //create class directory structure
                            File classDirectory = null;
                            try
                            {
                                // The class directory is derived from the file's location on the
                                // local file system. If that fails, the error is shown and run
                                // returns before any folder is created or any job is scheduled.
                                classDirectory = FesaUtils.getClassDirectory( file.getLocation().toFile() );
                            }
                            catch (FesaException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                                FesaPluginUtils.showError(e.getMessage());
                                return;
                            }
                            // The folder structure is built in the parent of the class directory,
                            // under the project name.
                            FolderStructureBuilderUtils.createClassStructure(classDirectory.getParentFile(), fesaFile.projectName() );
                            //generate skeleton files
                            FesaSynchronizeClassCodeJob job = new FesaSynchronizeClassCodeJob((FesaClass)fesaDocument, classDirectory );
                            // schedule returns at once and the job runs in the background, so the
                            // schema update below can run before or while the skeleton files are
                            // generated.
                            job.schedule();
                            //update the instantiation schema
                            IFesaInstantiationManagement management = FesaConfigurator.getInstance().getInstantiationManagement();
                            // This call is outside the inner try, so a FesaException thrown here
                            // reaches the outer catch and is logged and shown.
                            management.updateInstantiationClassSchema( (FesaClass)fesaDocument, classDirectory );
                        }
                        else if(fesaDocument instanceof FesaDeployUnit)
                        {
                            //create deploy directory structure;
                            File srcFolder = new File(GlobalPathSearchUtils.getDeployUnitFolder(file).getAbsolutePath()+File.separator+FesaConstants.FESA_SRC_DIRECTORY);
                            //generate skeleton files
                            FesaGenerateDeployUnitSourceJob job = new FesaGenerateDeployUnitSourceJob((FesaDeployUnit)fesaDocument, srcFolder);
                            // The job is only scheduled here, so it may still be running while the
                            // folder structure is created on the next line.
                            job.schedule();

                            // The grandparent of the src folder is the parent of the deploy-unit
                            // folder. For a unit folder /ws/unitA, the src folder is
                            // /ws/unitA/<src dir> and the structure is built under /ws using the
                            // unit's name.
                            FolderStructureBuilderUtils.createDeployUnitStructure( srcFolder.getParentFile().getParentFile(), ((FesaDeployUnit)fesaDocument).getDeployUnitName() );
                            //update the instantiation schema
                            try
                            {
                                IFesaInstantiationManagement management = FesaConfigurator.getInstance().getInstantiationManagement();
                                // The schema is updated for the deploy-unit folder, which is the
                                // parent of src.
                                management.updateInstantiationDeployUnitSchema( (FesaDeployUnit)fesaDocument, srcFolder.getParentFile() );
                            }
                            catch (FesaException e)
                            {
                                LOGGER.error(e.getMessage(), e);
                                // A failure here is reported, but nothing already created or
                                // scheduled is undone.
                                FesaPluginUtils.showError(e.getMessage());
                            }
                        }
                    }
                }
            } catch (FesaException e) {
                // FesaExceptions from parsing or loading the document end up here and are reported
                // in a dialog as well as the log.
                LOGGER.error(e.getMessage(), e);
                FesaPluginUtils.showError(e.getMessage());
            } catch (SAXException e) {
                // Parse, I/O and transform failures are only logged, so the user sees no message
                // for them.
                LOGGER.error(e.getMessage(), e);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            } catch (TransformerException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // An empty or unstructured selection leaves the previously recorded file in place.
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object o = ss.getFirstElement();
            // Only the first selected element is used; any other node, such as a project, leaves
            // nothing to run on.
            fesaFile = o instanceof FesaFile ? (FesaFile) o : null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
     */
    public void init(IViewPart view) {
    }
}
