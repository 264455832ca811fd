/*
 * Updates the FESA version recorded in an instance document chosen in the workbench. init parses
 * the selected file into a FesaInstantiationClass, records its current version and looks for an
 * open instance editor on the same file. The single version page supplies the new version;
 * canFinish needs a loaded instance and a non-empty version. performFinish stops when that editor
 * has unsaved changes or the version is unchanged. Otherwise it stores the new version, clears the
 * schema, writes the XML back to the same file, gives the updated model to the editor and
 * refreshes the workspace resource.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaInstantiationEditor;
import cern.fesa.plugin.pages.FesaVersionSelectionWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;

public class FesaInstanceUpdateVersionWizard extends Wizard implements INewWizard {
	private static final Logger LOGGER = Logger.getLogger(FesaInstanceUpdateVersionWizard.class);
	public static String ID = "cern.fesa.plugin.wizards.fesaInstanceUpdateVersion";
	private File file;
	/**
	 * Open instance editor on the selected file, or null; set in init and used by performFinish
	 * both as the unsaved-changes guard and as the receiver of the updated model.
	 */
	FesaInstantiationEditor editor;
	private FesaInstantiationClass fesaInstance;
	/**
	 * Version read from the document in init, before any update; set and read only through the
	 * accessors below.
	 */
	private String oldFesaVersion;
	private FesaVersionSelectionWizardPage fesaVersionPage;

	/**
	 * The page's current version is what canFinish checks and what performFinish writes.
	 */
	public void addPages() {
		fesaVersionPage = new FesaVersionSelectionWizardPage();
		addPage(fesaVersionPage);
		fesaVersionPage.setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_TITLE));
		fesaVersionPage.setDescription(FesaPluginConfigurator
				.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_DESCRIPTION));
	}

	/**
	 * Only acts when the first selected element is a file; otherwise file, fesaInstance and editor
	 * stay null and canFinish stays false.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (selection != null && (selection.getFirstElement() instanceof IFile)) {
			try {
				this.file = ((IFile) selection.getFirstElement()).getLocation().toFile();
				Document doc = FesaUtils.extractDOM(this.file);
				this.fesaInstance = new FesaInstantiationClass();
				// A non-empty result from setXmlContent counts as document errors and goes to the
				// catch below, which clears the instance.
				if (!this.fesaInstance.setXmlContent(doc).isEmpty()) {
					throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
				}

				this.setOldFesaVersion(this.fesaInstance.getFesaVersion());
			} catch (Exception e) {
				// Without an instance, canFinish stays false.
				this.fesaInstance = null;
				LOGGER.error(e.getMessage(), e);
				FesaPluginUtils.showError(e.getMessage());
			}
			// The instance editor of the selected file, if one is open, gets the new model.
			IEditorPart part = workbench.getActiveWorkbenchWindow().getActivePage().findEditor(
					new FileEditorInput((IFile) selection.getFirstElement()));
			// The editor lookup runs even when parsing failed, so editor may be set while
			// fesaInstance is null.
			this.editor = part instanceof FesaInstantiationEditor ? (FesaInstantiationEditor) part : null;
		}
	}

	public boolean canFinish() {
		FesaPluginException ex;
		// Starts from whether an instance was loaded; an empty version then forces false, so both
		// conditions must hold.
		boolean result = this.fesaInstance != null;
		if (this.fesaVersionPage.getCurrentFesaVersion().isEmpty()) {
			result = false;
			ex = new FesaPluginException(FesaPluginException.FESA_VERSION_NOT_SPECIFIED);
			this.fesaVersionPage.setErrorMessage(ex.getMessage());
		} else {
			// The page error is cleared whenever a version is given, even if no instance was
			// loaded.
			this.fesaVersionPage.setErrorMessage(null);
		}

		return result;
	}

	public boolean performFinish() {
		try {
			// The dirty check comes first, so nothing is written while the editor holds unsaved
			// edits; returning false keeps the wizard open.
			if (this.editor != null && this.editor.isDirty()) {
				FesaConsoleView.getDefault().println("Instance document contains unsaved changes.");
				MessageDialog.openConfirm(null, "Unsaved document",
						FesaPluginConfigurator.getMessage(FesaPluginConstants.UNSAVED_CHANGES));
				return false;
			} else if (this.fesaInstance.getFesaVersion().equals(this.fesaVersionPage.getCurrentFesaVersion())) {
				FesaConsoleView.getDefault().println(
						FesaPluginConfigurator.getMessage(FesaPluginConstants.UPDATE_FESA_VERSION_SAME_VERSION));
				return false;
			} else {
				this.fesaInstance.setFesaVersion(this.fesaVersionPage.getCurrentFesaVersion());
				// making sure schema will be regenerated
				this.fesaInstance.setSchema(null);
				// The model's state is flushed into its XML document, and that same document is
				// written over the selected file.
				this.fesaInstance.flushContent(this.fesaInstance.getXmlContent());
				FesaUtils.writeXMLDocument(this.fesaInstance.getXmlContent(), this.file);
				if (this.editor != null) {
					this.editor.setTmpFesaModel(this.fesaInstance);
				}
				// Refresh depth zero updates only this file, so the workspace sees the change made
				// directly on disk.
				IFile file = FesaPluginUtils.transformFile(this.file);
				file.refreshLocal(IResource.DEPTH_ZERO, null);
				FesaConsoleView.getDefault().println(
						"FESA version update to version " + this.fesaVersionPage.getCurrentFesaVersion()
								+ " successful.");
				return true;
			}
		} catch (Exception e) {
			// Failures while updating are logged and shown to the user.
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}
		return true;
	}

	public String getOldFesaVersion() {
		return this.oldFesaVersion;
	}

	public void setOldFesaVersion(String oldFesaVersion) {
		this.oldFesaVersion = oldFesaVersion;
	}

}
