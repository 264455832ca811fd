/*
 * Runs, as an Eclipse background job, the steps that bring a FESA class's generated C++ sources in
 * a directory up to date and prepare the class project in the IDE. run asks the class management
 * from FesaConfigurator to synchronize the sources, configures the C++ indexer for the class's
 * FESA version and adds each configured make target to the workspace container at the directory.
 * It then generates the inherited and scheduling views, refreshes the directory, launches the CDT
 * indexer on the project named after the directory and refreshes the whole project. Any exception
 * turns the result into an ERROR status, and UI work is posted to the display thread.
 */
package cern.fesa.plugin.job;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.CppIndexerUtils;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class FesaSynchronizeClassCodeJob extends Job {

    private static final Logger LOGGER = Logger.getLogger(FesaSynchronizeClassCodeJob.class);

    private FesaClass fesaClass;

    private File directory;

    /**
     * The job name shown in progress views is built from the class name, so fesaClass must not be
     * null here.
     */
    public FesaSynchronizeClassCodeJob(FesaClass fesaClass, File directory) {
        super("Source code " + fesaClass.getName());
        this.fesaClass = fesaClass;
        this.directory = directory;
    }

    /**
     * Synchronizes the source code of the class, adds the make targets and refreshes the project.
     * 
     * @param monitor
     * @return the result status
     */
    @Override
    public IStatus run(IProgressMonitor monitor) {
        // Every path that reaches the return assigns it: INFO once the make targets are added,
        // replaced by ERROR if that or any later step throws.
        Status resultFesaCode = null;
        monitor.beginTask("Generating source code", 0);
        try {
            IFesaClassManagement classManagement = FesaConfigurator.getInstance().getClassManagement();
            classManagement.synchronizeSourceCode(fesaClass, directory);
            CppIndexerUtils.configureAndRunCPlusPlusIndexer(directory, fesaClass.getFesaVersion());

            // Each configured target name is added to the container in turn; an empty array adds
            // none.
            String[] targets = FesaConfigurator.getInstance().getMakeTargets();
            // The workspace container at the directory's location: the class project.
            IContainer classContainer = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(new Path(directory.getAbsolutePath()));
            for (String target : targets) {
                FesaPluginUtils.addTarget(classContainer, target);
            }
            resultFesaCode = new Status(IStatus.INFO, FesaPluginConfigurator.PLUGIN_ID, FesaPluginConfigurator.getMessage(FesaPluginConstants.SOURCE_CODE_COMPLETED));
            // The job runs on a worker thread and SWT widgets may only be used on the UI thread,
            // so the console print is queued with asyncExec and does not block the job.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.SOURCE_CODE_COMPLETED));
                }
            });

            classManagement.generateInheritedView(fesaClass, directory);
            classManagement.generateSchedulingView(fesaClass, directory);

            FesaPluginUtils.refreshDirectory(directory);
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            // The project is looked up by the directory's last path segment, so the indexer runs
            // on the project whose name equals the folder name.
            IProject project = workspace.getRoot().getProject(directory.getName());
            FesaPluginUtils.launchCDTIndexer(project);

            //refresh Project
            classContainer.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

        } catch (FesaException e) {
            resultFesaCode = new Status(IStatus.ERROR, FesaPluginConfigurator.PLUGIN_ID, 0, e.getMessage(), e);
            LOGGER.error(e.getMessage(), e);
        } catch (Exception e) {
            // Takes every other exception, such as a CoreException from refreshLocal or a runtime
            // exception, with the same ERROR status and log entry.
            resultFesaCode = new Status(IStatus.ERROR, FesaPluginConfigurator.PLUGIN_ID, 0, e.getMessage(), e);
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike; setCursor(null) restores the default cursor, and
            // the check skips the reset when the display has no active shell.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    if (Display.getDefault().getActiveShell() != null) {
                        Display.getDefault().getActiveShell().setCursor(null);
                    }
                }
            });
        }
        monitor.done();
        return resultFesaCode;
    }

    public FesaClass getFesaClass() {
        return fesaClass;
    }

    public void setFesaClass(FesaClass fesaClass) {
        this.fesaClass = fesaClass;
    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

}
