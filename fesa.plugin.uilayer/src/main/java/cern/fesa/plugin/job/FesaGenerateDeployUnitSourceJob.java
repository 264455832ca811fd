/*
 * Background Eclipse job that generates the source code of a deployment unit into a directory and
 * then prepares the workspace around it. run asks the deploy-unit management to generate the code,
 * reruns the C++ indexer on the directory's parent for the unit's FESA version, adds each
 * configured make target to the parent of the container mapped to the directory, and refreshes
 * that parent. Any exception ends the job with an ERROR status carrying its message. Success gives
 * an INFO status and a console line. In both cases the active shell's cursor is reset on the UI
 * thread.
 */
package cern.fesa.plugin.job;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.IFesaDeployUnitManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.CppIndexerUtils;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Task generating the source code of a Deployment Unit.
 * 
 */
public class FesaGenerateDeployUnitSourceJob extends Job {

    private static final Logger LOGGER = Logger
	    .getLogger(FesaGenerateDeployUnitSourceJob.class);

    private FesaDeployUnit fesaDeployUnit;

    private File directory;

    /**
     * Constructor.
     * 
     * @param fesaDeployUnit
     *            the Deployment Unit to generate the code for
     * @param directory
     *            the directory the code is generated into
     */
    public FesaGenerateDeployUnitSourceJob(FesaDeployUnit fesaDeployUnit, File directory) {

	// This name is what the progress view shows for the job.
	super("Source code ");

	// Put the FESA model
	this.fesaDeployUnit = fesaDeployUnit;

	this.directory = directory;

    }

    /**
     * Called by schedule().
     */
    @Override
    public IStatus run(IProgressMonitor monitor) {

	IStatus status = null;

	monitor.beginTask("Generate deployment-unit source code", 0);

	try {

	    IFesaDeployUnitManagement management = FesaConfigurator
		    .getInstance().getDeployUnitManagement();

	    // Runs first because the indexer and the make targets work on the generated files.
	    management.generateDeploymentCode(fesaDeployUnit, directory);


		// Regenerating CPP index now source is generated
		CppIndexerUtils.configureAndRunCPlusPlusIndexer(directory.getParentFile(),fesaDeployUnit.getFesaVersion());

	    final String[] makeTargets = FesaConfigurator.getInstance()
		    .getMakeTargets();

	    // If the directory cannot be mapped to a workspace container, a project named after the
	    // directory is used instead.
	    IContainer container = FesaPluginUtils.transformFolder(directory);

	    if (container == null) {
		container = ResourcesPlugin.getWorkspace().getRoot()
			.getProject(directory.getName());
	    }

	    for (String target : makeTargets) {
		// Targets are added to the container's parent, not to the generated directory itself.
		FesaPluginUtils.addTarget(container.getParent(), target);
	    }

	    status = new Status(Status.INFO, FesaPluginConfigurator.PLUGIN_ID,
		    FesaPluginConfigurator
			    .getMessage(FesaPluginConstants.SOURCE_CODE_COMPLETED));

	    // The refresh happens only when the container belongs to a project.
	    if (container.getProject() != null)
		FesaPluginUtils.refreshDirectory(directory.getParentFile());

	} catch (FesaException e) {
	    status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID,
		    e.getMessage(), e);

	    LOGGER.error(e.getMessage(), e);
	    // Returning from here skips the console message below, but the finally block still runs.
	    return status;

	} catch (Exception e) {

	    status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID,
		    e.getMessage(), e);

	    LOGGER.error(e.getMessage(), e);
	    return status;

	} finally {
	    // The finally block runs on success and on error alike. The work is queued with asyncExec
	    // because the job runs off the UI thread, and a null cursor restores the default one.
	    Display.getDefault().asyncExec(new Runnable() {
		public void run() {

		    //activeShell is sometime null
		    if (Display.getDefault().getActiveShell() != null) {
			    Display.getDefault().getActiveShell().setCursor(null);
			    
			}
		}
	    });
	}

	// The console view is only touched from the UI thread.
	Display.getDefault().asyncExec(new Runnable() {
	    public void run() {

		FesaConsoleView.getDefault()
			.println(
				FesaPluginConfigurator
					.getMessage(FesaPluginConstants.SOURCE_CODE_COMPLETED));

	    }
	});

	monitor.done();

	return status;
    }

}
