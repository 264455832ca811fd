/*
 * Background job that promotes the instance file of each FEC directory under a test directory to a
 * given deployment unit. The constructor resolves the test directory from the given file's
 * location. run lists the FEC directories and, for each one, reads its instance, asks the
 * instantiation management to promote it, puts the original schema back on the result, writes the
 * XML into that FEC directory under a name built from the unit's name, and refreshes the project.
 * The first failure stops the loop and returns an ERROR status. Otherwise the status is INFO, and
 * a console message is printed only if at least one FEC was processed. The cursor is reset in
 * every case.
 */
package cern.fesa.plugin.job;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaInstantiationManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.model.FesaXSDSchema;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Task promoting the instance files of every FEC directory to the given
 * Deployment Unit.
 * 
 */
public class FesaPromoteInstancesJob extends Job {

    private FesaDeployUnit fesaDU;

    private File testDirectory;

    /**
     * Constructor.
     * 
     * @param fesaDU
     *            - the Deployment Unit to promote the instances to
     * @param file
     *            - the file used to locate the test directory
     * @throws FesaException
     *             - thrown exception
     */
    public FesaPromoteInstancesJob(FesaDeployUnit fesaDU, IFile file)
	    throws FesaException {

	super("Promoting " + fesaDU.getDeployUnitName());

	this.fesaDU = fesaDU;
	// Resolved once, when the job is built, so a lookup failure shows up as a FesaException from
	// the constructor before the job is ever scheduled.
	this.testDirectory = FesaUtils.getTestDirectory(file.getLocation().toFile());

    }

    /**
     * Called by FesaPromoteInstancesJob.schedule()
     */
    public IStatus run(IProgressMonitor monitor) {
	IStatus status;

    // Stays false when the test directory has no FEC directories; the job then still returns INFO
    // but prints nothing to the console.
    boolean promotionOccurred = false;
	try {
	    IFesaInstantiationManagement management = FesaConfigurator
		    .getInstance().getInstantiationManagement();


        File[] fecs = FesaUtils.getFECDirectories(this.testDirectory);
        HashMap<String, String> replacements = new HashMap<String, String>();
        FesaInstantiationClass newInstance;
        // Read from each FEC's instance before promotion, so it can be put back on the promoted
        // instance.
        FesaXSDSchema schema = null;
        for (File fec : fecs) {
            FesaInstantiationClass instance = FesaUtils.getInstanceFromFEC(fec);
            //XSD extracts from FEC valid schema
            schema = instance.getSchema();

            newInstance = management.promoteInstance(this.fesaDU,instance, fec);

            //For new FEC not save of valid schema
            newInstance.setSchema(schema);

            // Construct the instance name to write
            replacements.put("className", this.fesaDU.getDeployUnitName());
            // The file name comes from the instance-name template with its className parameter
            // filled in.
            String instanceFileName = FesaUtils
                    .replaceParameters(FesaConstants.FESA_INSTANCE_EXAMPLE_NAME, replacements);

            File instanceFile = new File(fec + File.separator + instanceFileName);
            FesaUtils.writeXMLDocument(newInstance.getXmlContent(), instanceFile);

            IFile instanceIFile = FesaPluginUtils.transformFile(instanceFile);
            // The file was written straight to disk, so the project is refreshed in full depth for
            // Eclipse to see it.
            instanceIFile.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
            promotionOccurred = true;
        }

	    // The catch branches call done themselves because they return early.
	    monitor.done();

	} catch (FesaException e) {
	    // Both catch branches build the same ERROR status. Files already written for earlier FEC
	    // directories stay in place when a later one fails.
	    status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, 0,
		    e.getMessage(), e);

	    monitor.done();
	    return status;

	} catch (Exception e) {
	    status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, 0,
		    e.getMessage(), e);

	    monitor.done();
	    return status;

	} finally {
	    // Runs on success and failure alike, and resets the cursor on the UI thread.
	    Display.getDefault().asyncExec(new Runnable() {
		public void run() {

			if (Display.getDefault().getActiveShell() != null) {
			    Display.getDefault().getActiveShell().setCursor(null);
			}

		}
	    });
	}

	// There's no error, the instance has been promoted

	status = new Status(Status.INFO, FesaPluginConfigurator.PLUGIN_ID,
		FesaPluginConfigurator.getMessage(FesaPluginConstants.PROMOTION_WAS_SUCCESSFULLY));

	// The console is written only when at least one FEC was processed, and only from the UI
	// thread.
	if (promotionOccurred) {
	    Display.getDefault().asyncExec(new Runnable() {
		public void run() {

		    FesaConsoleView.getDefault().println(
			    FesaPluginConfigurator
				    .getMessage(FesaPluginConstants.PROMOTION_WAS_SUCCESSFULLY));

		}
	    });
	}

	return status;

    }
}
