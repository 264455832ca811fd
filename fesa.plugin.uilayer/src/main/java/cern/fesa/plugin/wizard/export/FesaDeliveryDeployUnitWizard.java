/*
 * Delivers a FESA deploy unit file for a chosen CPU and, when the lab configures accelerators, an
 * accelerator, in a background job. init loads a selected file through the base class and checks
 * that its project is a deploy unit project. addPages reads the flag that check sets, so init must
 * run before it. performFinish loads the file from the file page when none was selected and
 * repeats the check. It then fills the lab's delivery directory template with the CPU and
 * accelerator and schedules DeliveryJob, which reports success on the console.
 */
package cern.fesa.plugin.wizard.export;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaDeployUnitManagement;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaNoWizardPage;
import cern.fesa.plugin.pages.FesaSelectACCWizardPage;
import cern.fesa.plugin.pages.FesaSelectCPUWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;

public class FesaDeliveryDeployUnitWizard extends FesaExportWizard {
	
    private static final Logger LOGGER = Logger.getLogger(FesaDeliveryDeployUnitWizard.class);
    /**
     * Shared by init, addPages and performFinish; only checkDeployUnitProject sets it, and
     * performFinish refuses to deliver while it is false.
     */
    private boolean isDeployUnitProject = false;
	protected IStructuredSelection selection;
    protected FesaSelectCPUWizardPage cpuPage;
    
    /* (non-Javadoc)
     * @see cern.fesa.plugin.wizard.export.FesaExportWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    	// The base class sets file only when the first selected element is an IFile that loads
    	// without errors; otherwise file stays null.
    	super.init(workbench, selection);
    	// Without a selected file, the deploy unit is chosen on the file page and checked on finish.
    	if (file == null) {
    		return;
    	}
    	checkDeployUnitProject();
    	if(!isDeployUnitProject) {
    		LOGGER.info("TEST directory");
    		// The flag stays false here, so addPages shows only the error page.
    		performCancel();
    	} else {
    		LOGGER.info("Deploy Project directory");
    	}
    }

    /**
     * Sets isDeployUnitProject from the project of the file to deliver.
     */
    private void checkDeployUnitProject() {
    	try {
			// On a CoreException the flag keeps its previous value, which is false unless an
			// earlier check set it.
			isDeployUnitProject = FesaPluginUtils.isDeployUnitProject(file.getProject());
		} catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
        	FesaPluginUtils.showError(new FesaException().getMessage());
		}
    }
    
	/**
     * This thread delivers the deployment unit in background. It avoids to freeze the user interface.
     */
    private class DeliveryJob extends Job {
    	private FesaDeployUnit fesaDeployUnit;
    	private String cpu;
    	private IFile file;
    	/**
    	 * Target directory, computed in performFinish from the lab's delivery directory template.
    	 */
    	private File deliveryDirectory;
    	
		public DeliveryJob(FesaDeployUnit fesaDeployUnit, String cpu, IFile file, File deliveryDirectory) {
			super("Delivering " + fesaDeployUnit.getDeployUnitName());
			this.fesaDeployUnit	= fesaDeployUnit;
			this.cpu 			= cpu;
			this.file 			= file;
			this.deliveryDirectory = deliveryDirectory;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public IStatus run(IProgressMonitor monitor) {
			monitor.beginTask("beginTask : Delivering FESA Deploy Unit", 0);
			try {
				IFesaDeployUnitManagement management = FesaPluginConfigurator.getDefault().getFesaConfigurator().getDeployUnitManagement();
				// A file placed directly in a project has a non-folder parent; that
				// ClassCastException is caught below and becomes an error status.
				IFolder srcFolder = (IFolder)file.getParent();
				File sourceFolder = srcFolder.getLocation().toFile();
				management.deliverFESADeployUnit(file.getProject().getName(), fesaDeployUnit,cpu,sourceFolder,deliveryDirectory);
				monitor.done();
			} catch(FesaException e) {
				// Both catch branches return an ERROR status carrying the exception and skip the
				// success message below.
				Status status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, Status.OK, e.getMessage(), e);
				monitor.done();
				return status;
			} catch (Exception e) {
				Status status = new Status(Status.ERROR, FesaPluginConfigurator.PLUGIN_ID, Status.OK, e.getMessage(), e);
				monitor.done();
				return status;
			}
			// The console is a UI view, so the success line is posted to the display thread
			// instead of being written from the job thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.DEPLOYUNIT_DELIVERED_SUCCESSFULLY));
				}
	        });
			return Status.OK_STATUS;
		}
	
    }
    
    /**
     * Stays null when the lab has no accelerators; getAcc then returns only a value given through
     * setAcc.
     */
    protected FesaSelectACCWizardPage accPage = null;
    protected FesaNoWizardPage errorPage;
    /**
     * Values given through setCpu or setAcc take precedence over the pages' choices.
     */
    private String cpu = null;
    private String acc = null;
    
	public static String ID = "cern.fesa.plugin.wizards.deliverFESADeployUnit";
    
    /**
     * Default constructor
     */
    public FesaDeliveryDeployUnitWizard() {
        fesaDocument	= new FesaDeployUnit();
        extension		= FesaConstants.DEPLOY_EXTENSION;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
    	
    	// Depends on init having run first; this flag is set there for a selected file.
    	if(file != null && !isDeployUnitProject ) {
    		// This page replaces all delivery pages; finishing it reaches performFinish with the
    		// flag false, which returns false.
    		errorPage = new FesaNoWizardPage(FesaPluginConstants.DEPLOYUNIT_ERROR_WIZARD);
    		addPage(errorPage);
    	} else {
	        if (file == null) {
	            // Add the selection page
	            super.addPages();
	        }
	        cpuPage = new FesaSelectCPUWizardPage();
	        addPage(cpuPage);
	        // The accelerator page is added only when the lab's accelerator list exists and its
	        // first entry is non-empty.
	        if(FesaConfigurator.getInstance().getLabConfigurator().getAccs() != null && !FesaConfigurator.getInstance().getLabConfigurator().getAccs()[0].isEmpty()) {
	        	accPage = new FesaSelectACCWizardPage();
	        	addPage(accPage);
	        }
    	}
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
    	
    	// Select the file to deliver, then check its project as init checks a selected one
    	if (file == null) {
    		// The base class loads the first resource chosen on the file page and returns false
    		// after showing any load error.
    		if (!super.performFinish()) {
    			return false;
    		}
    		checkDeployUnitProject();
    		if (!isDeployUnitProject) {
    			FesaPluginUtils.showError(FesaPluginConfigurator.getMessage(FesaPluginConstants.DEPLOYUNIT_ERROR_WIZARD));
    		}
    	}
    	// Also reached when the check done in init for a selected file failed.
    	if(!isDeployUnitProject) {
    		return false;
    	}
    	
    	try {
	        // Convert the fesaDocument to FesaDeployUnit
	        FesaDeployUnit fesaDeployUnit = null;
	        try {
	        	// The constructor stores a FesaDeployUnit here, so this cast fails only if
	        	// setFesaDocument replaced it with another model.
	        	fesaDeployUnit	= (FesaDeployUnit)this.fesaDocument;
	        } catch (RuntimeException e) {
	            FesaException ex = new FesaException(FesaException.XML_PARSING_ERROR);
	            LOGGER.error(e.getMessage(), e);
	            FesaPluginUtils.showError(ex.getMessage());
	            return false;
	        }
	        
	        // Select the CPU to deliver
	        String cpu = getCpu();
	        String acc = getAcc();
	      //get the delivery parameters
			HashMap<String, String> parameters = new HashMap<String, String>();
			// A null CPU or accelerator is left out, so no value is supplied for that key when the
			// path is filled.
			if(cpu != null) {
				parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, cpu);
			}
			if(acc != null) {
				parameters.put(FesaConstants.FESA_DELIVERY_ACCELERATOR, acc);
			}
			// replace them in the delivery directory path
			String path = FesaUtils.replaceParameters(FesaPluginConfigurator.getDefault().getFesaConfigurator().getLabConfigurator().
					getDeployUnitDeliveryDirectory(), parameters);
			File deliveryDirectory = new File(path);
	        // Launch the deliver job
	        DeliveryJob job = new DeliveryJob(fesaDeployUnit, cpu,file,deliveryDirectory);
	        // LONG priority lets shorter jobs be scheduled ahead of this delivery.
	        job.setPriority(Job.LONG);
	        job.schedule();
	    }catch(RuntimeException e) {
	    	FesaException ex = new FesaException();
	    	LOGGER.error(e.getMessage(), e);
	        FesaPluginUtils.showError(ex.getMessage());
	        return false;
	    }
        // The wizard closes once the job is scheduled, before delivery ends; later failures appear
        // only as the job's status.
        return true;
	}
    
	
	
    /**
     * Falls back to the CPU page's choice when setCpu was not called.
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
    
    public String getAcc() {
    	// Without an accelerator page and no value set, this returns null, so no accelerator goes
    	// into the path.
    	if ((acc == null) && (accPage != null)) {
    		return accPage.getACC();
    	}
    	return acc;
    }

    public void setAcc(String acc) {
    	this.acc = acc;
    }
}
