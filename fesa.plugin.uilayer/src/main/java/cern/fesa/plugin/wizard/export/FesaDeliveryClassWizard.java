package cern.fesa.plugin.wizard.export;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaSelectCPUWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;

/**
 * Wizard that loads a FESA class file and delivers it for a chosen CPU in a background job. The
 * class comes from the file selected when the wizard opens, or else from its file selection page.
 */
public class FesaDeliveryClassWizard extends FesaExportWizard {
    private static final Logger LOGGER = Logger.getLogger(FesaDeliveryClassWizard.class);

    protected IStructuredSelection selection;
    protected FesaSelectCPUWizardPage cpuPage;
    
    /**
     * This thread delivers the class in background. It avoids to freeze the user interface.
     */
    private class DeliveryJob extends Job {
    	private FesaClass fesaClass;
    	private String cpu;
    	private IFile file;
    	
		public DeliveryJob(FesaClass fesaClass, String cpu, IFile file) {
			super("Delivering " + fesaClass.getName());
			this.fesaClass = fesaClass;
			this.cpu = cpu;
			this.file = file;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public IStatus run(IProgressMonitor monitor) {
			monitor.beginTask("Delivering FESA class", 0);
			try {
				IFesaClassManagement management = FesaPluginConfigurator.getDefault().getFesaConfigurator().getClassManagement();
				// The class file's parent must be a folder, not a project root, or this cast fails
				// and the job ends with an error status.
				IFolder srcFolder = (IFolder)file.getParent();
				File sourceFolder = srcFolder.getLocation().toFile();
				// The XML is written back only after delivery succeeds; a failed delivery returns
				// an error status and leaves the editor and the file untouched.
				management.deliverFESAClass(fesaClass, cpu, sourceFolder);
				/* below works only in the context of the UI */
				if (FesaPluginConfigurator.getDefault().getCurrentFesaEditor() != null
						&& file.equals(((IFileEditorInput) FesaPluginConfigurator.getDefault().getCurrentFesaEditor().getEditorInput()).getFile())) {
					FesaPluginConfigurator.getDefault().getCurrentFesaEditor().flush(fesaClass.getXmlContent());
				} else {
					// No current Fesa Editor on the delivered file
					FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), file.getLocation().toFile());
				}
				monitor.done();
			} catch(FesaException e) {
				Status status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, Status.OK, e.getMessage(), e);
				monitor.done();
				return status;
			} catch (Exception e) {
				Status status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, Status.OK, e.getMessage(), e);
				monitor.done();
				return status;
			}
			// UI work must run on the display thread, so the success message is queued from this
			// worker thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// No shell may be active when the runnable runs.
					if (Display.getDefault().getActiveShell() != null) {
						Display.getDefault().getActiveShell().setCursor(null);
					}
		            FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.DELIVERED_SUCCESSFULLY));
				}
	        });
			return Status.OK_STATUS;
		}
	
    }
    
    private String cpu = null;
    
	public static String ID = "cern.fesa.plugin.wizards.deliverFESAClass";
    
    /**
     * Default constructor
     */
    public FesaDeliveryClassWizard() {
        fesaDocument = new FesaClass();
        extension = FesaConstants.CLASS_EXTENSION;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        // Without a selected file, the file selection page comes first.
        if (file == null) {
            // Add the selection page
            super.addPages();
        }
        cpuPage = new FesaSelectCPUWizardPage();
        addPage(cpuPage);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
    	try {
	        // Select the file to deliver
	        if (file == null && !super.performFinish()) {
	            return false;
	        }
	        // Convert the fesaDocument to FesaClass
	        FesaClass fesaDesign = null;
	        try {
	            // A cast failure throws ClassCastException, a RuntimeException, and is reported as
	            // an XML parsing error.
	            fesaDesign = (FesaClass)this.fesaDocument;
	        } catch (RuntimeException e) {
	            FesaException ex = new FesaException(FesaException.XML_PARSING_ERROR);
	            LOGGER.error(e.getMessage(), e);
	            FesaPluginUtils.showError(ex.getMessage());
	            return false;
	        }
	        // Select the CPU to deliver
	        String cpu = getCpu();
	        
	        // Launch the deliver job
	        DeliveryJob job = new DeliveryJob(fesaDesign, cpu, file);
	        // LONG priority keeps this lengthy delivery from delaying short interactive jobs.
	        job.setPriority(Job.LONG);
	        job.schedule();
	    }catch(RuntimeException e) {
	    	FesaException ex = new FesaException();
	    	LOGGER.error(e.getMessage(), e);
	        FesaPluginUtils.showError(ex.getMessage());
	        return false;
	    }
        // True closes the wizard once the job is scheduled; delivery failures are reported only
        // through the job's status.
        return true;
    }
    
    /**
     * A CPU set through setCpu takes precedence over the page choice.
     */
    public String getCpu() {
        if (cpu == null) {
            return cpuPage.getCPU();
        }
        return cpu;
    }
    public void setCpu(String cpu) {
        this.cpu = cpu;
    }
}
