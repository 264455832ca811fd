package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaClassEditor;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;

/**
 * This is a wizard to update the FESA version of a FESA Class design.    
 *
 */
public class FesaDesignUpdateVersionWizard extends Wizard implements INewWizard {

	private static final Logger LOGGER = Logger.getLogger(FesaDesignUpdateVersionWizard.class);

	public static String ID = "cern.fesa.plugin.wizards.fesaDesignUpdateVersion";

	private File file;
	/**
	 * Captured in init from the active editor and used in performFinish to check for unsaved
	 * changes and receive the updated class.
	 */
	FesaClassEditor editor;

	private FesaClass fesaClass;
	
	private String oldFesaVersion;

	private FesaVersionSelectionWizardPage fesaVersionPage;

	/**
	 * This method initializes all pages of this wizard. The pages can be client
	 * initiated or provided by the application
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	@Override
	public void addPages() {
		fesaVersionPage = new FesaVersionSelectionWizardPage();
		addPage(fesaVersionPage);
		fesaVersionPage.setTitle(
				FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_TITLE));
		fesaVersionPage.setDescription(
				FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_DESCRIPTION));
	}

	/**
	 * As the wizard is open, this method is called.
	 * The IStructuredSelection provides the currently selected item, here a single file.
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		Document doc;
		if (selection != null) {
			// the given selection will usually be a single selected file
			if (selection.getFirstElement() instanceof IFile) {
				try {
					this.file = ((IFile) selection.getFirstElement()).getLocation().toFile();
					doc = FesaUtils.extractDOM(file);
					fesaClass = new FesaClass(); 		
					// A non-empty problem list from setXmlContent rejects the document.
					if (fesaClass.setXmlContent(doc).isEmpty() == false) {
						throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
					}
					// Remembers the version found at open time for callers comparing it with the
					// new one.
					setOldFesaVersion(fesaClass.getFesaVersion());
				} catch (Exception e){	
					// Without a class, canFinish stays false.
					fesaClass = null;
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				}
				// The class editor of the selected file, if one is open, gets the new model.
				IEditorPart part = workbench.getActiveWorkbenchWindow().getActivePage().findEditor(
						new FileEditorInput((IFile) selection.getFirstElement()));
				editor = part instanceof FesaClassEditor ? (FesaClassEditor) part : null;
			}
		}
	}

	/**
	 * Defines when the Finish button is enabled.
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		boolean result = fesaClass != null;
		FesaPluginException ex;
		// An empty version selection disables Finish and shows FESA_VERSION_NOT_SPECIFIED.
		if (fesaVersionPage.getCurrentFesaVersion().isEmpty()) {
			result = false;
			ex = new FesaPluginException(FesaPluginException.FESA_VERSION_NOT_SPECIFIED);
			fesaVersionPage.setErrorMessage(ex.getMessage());
		} else {
			fesaVersionPage.setErrorMessage(null);
		}
		return result;
	}
	
	/**
	 * performFinish is called when the user click on Finish.<br>
	 * Writes the class design with the selected FESA version and hands it to the editor.
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish(){
		
		try { 
			// Aborts so unsaved edits in the editor are not overwritten by the file written below.
			if(editor != null && editor.isDirty()){
				// user must save changes before
				FesaConsoleView.getDefault().println(fesaClass.getName() + " contains unsaved changes.");
				MessageDialog.openConfirm(null, "Unsaved document", FesaPluginConfigurator.getMessage(FesaPluginConstants.UNSAVED_CHANGES));
				return false;
			}
			
			// Selecting the same version writes nothing; a message is printed and the wizard stays
			// open.
			if (!fesaClass.getFesaVersion().equals(fesaVersionPage.getCurrentFesaVersion())){
				// update FESA version in the dom
				fesaClass.setFesaVersion(fesaVersionPage.getCurrentFesaVersion());
				// reset schema to take the new version
				fesaClass.setSchema(null);
				// Syncs the model into the DOM so the written file carries the new version and
				// reset schema.
				fesaClass.flushContent(fesaClass.getXmlContent());
				// write changes to disk
				FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), this.file);
				if (editor != null) {
					editor.setTmpFesaModel(fesaClass);
				}

				IFile file = FesaPluginUtils.transformFile(this.file);
				// Tells the workspace that only this file changed on disk.
				file.refreshLocal(IResource.DEPTH_ZERO, null);

				FesaConsoleView.getDefault().println("FESA version update of  "+ fesaClass.getName() + " to version "+
						fesaVersionPage.getCurrentFesaVersion() + " successful.");

				// refresh external settings for project
				IProject iProject = FesaPluginUtils.retrieveProjectFromName(fesaClass.getName());
				
				FesaPluginUtils.updateExternalSettings(iProject, fesaVersionPage.getCurrentFesaVersion());
				
				return true;	
			}

			FesaConsoleView.getDefault().println(FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_SAME_VERSION));
			return false;	

		} catch (Exception e){
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			// Returns true after an error so the wizard closes once the message is shown.
			return true;
		}
	}

	/**
	 * @return the oldFesaVersion
	 */
	public String getOldFesaVersion() {
		return oldFesaVersion;
	}

	/**
	 * @param oldFesaVersion the oldFesaVersion to set
	 */
	public void setOldFesaVersion(String oldFesaVersion) {
		this.oldFesaVersion = oldFesaVersion;
	}
}
