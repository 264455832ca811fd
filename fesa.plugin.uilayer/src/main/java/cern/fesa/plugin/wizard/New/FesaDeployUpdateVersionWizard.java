package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaDeployUnitEditor;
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
 * Wizard that changes the FESA version recorded in the selected deploy unit file and writes it
 * back to disk.
 */
public class FesaDeployUpdateVersionWizard extends Wizard implements INewWizard {
	
	private static final Logger LOGGER = Logger.getLogger(FesaDeployUpdateVersionWizard.class);

	public static String ID = "cern.fesa.plugin.wizards.fesaDeployUpdateVersion";

	private File file;
	FesaDeployUnitEditor editor;
	

	private FesaDeployUnit fesaDU;
	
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
					fesaDU = new FesaDeployUnit(); 		
					// A non-empty problem list from setXmlContent rejects the document.
					if (fesaDU.setXmlContent(doc).isEmpty() == false) {
						throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
					}
					// The version read at open time is kept so callers can compare it with the
					// selected one.
					setOldFesaVersion(fesaDU.getFesaVersion());
				} catch (Exception e){	
					// Without a deploy unit, canFinish stays false.
					fesaDU = null;
					LOGGER.error(e.getMessage(), e);
					FesaPluginUtils.showError(e.getMessage());
				}
				// The deploy-unit editor of the selected file, if one is open, gets the new model.
				IEditorPart part = workbench.getActiveWorkbenchWindow().getActivePage().findEditor(
						new FileEditorInput((IFile) selection.getFirstElement()));
				editor = part instanceof FesaDeployUnitEditor ? (FesaDeployUnitEditor) part : null;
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
		boolean result = fesaDU != null;
		FesaPluginException ex;
		// An empty selection disables Finish and shows FESA_VERSION_NOT_SPECIFIED on the page.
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
	 * Writes the deploy unit with the selected FESA version and hands it to the editor.
	 * 
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish(){
		
		try { 
			// Writing over a file with unsaved editor changes would lose them, so the wizard stays
			// open until the user saves.
			if(editor != null && editor.isDirty()){
				// user must save changes before
				FesaConsoleView.getDefault().println(fesaDU.getDeployUnitName() + " contains unsaved changes.");
				MessageDialog.openConfirm(null, "Unsaved document", FesaPluginConfigurator.getMessage(FesaPluginConstants.UNSAVED_CHANGES));
				return false;
			}
			
			// Selecting the current version writes nothing; a message is printed and the wizard
			// stays open.
			if (!fesaDU.getFesaVersion().equals(fesaVersionPage.getCurrentFesaVersion())){
				// update FESA version in the dom
				fesaDU.setFesaVersion(fesaVersionPage.getCurrentFesaVersion());
				// reset schema to take the new version
				fesaDU.setSchema(null); 
				// Pushes the model state into the DOM before it is serialized to disk.
				fesaDU.flushContent(fesaDU.getXmlContent());
				// write changes to disk
				FesaUtils.writeXMLDocument(fesaDU.getXmlContent(), this.file);
				if (editor != null) {
					editor.setTmpFesaModel(fesaDU);
				}

				// refresh file
				IFile file = FesaPluginUtils.transformFile(this.file);
				// Only the file itself changed on disk, so a zero-depth refresh is enough.
				file.refreshLocal(IResource.DEPTH_ZERO, null);
				
				// refresh external settings for project
				IProject iProject = FesaPluginUtils.retrieveProjectFromName(fesaDU.getDeployUnitName());
				FesaPluginUtils.updateExternalSettings(iProject, fesaVersionPage.getCurrentFesaVersion());
				
				FesaConsoleView.getDefault().println("FESA version update of "+fesaDU.getDeployUnitName() + " to version "+
						fesaVersionPage.getCurrentFesaVersion() + " successful.");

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
