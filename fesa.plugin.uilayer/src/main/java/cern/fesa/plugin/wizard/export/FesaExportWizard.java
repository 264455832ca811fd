package cern.fesa.plugin.wizard.export;

import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.pages.FesaSelectFileWizardPage;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base for export wizards: a FESA model is filled from an XML file, taken from the workbench
 * selection in init or from a file page when the selection holds no file.
 */
public abstract class FesaExportWizard extends Wizard implements IExportWizard {
    private static final Logger LOGGER = Logger.getLogger(FesaExportWizard.class);

    // FESA document.
    protected FesaModel fesaDocument = null;
    protected IStructuredSelection selection;
    protected FesaSelectFileWizardPage selectionFilePage;
    protected IFile file = null;
    protected String extension;

	/* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        // The file page appears only when no file was given; it filters on extension.
        if (file == null) {
            ArrayList<String> types = new ArrayList<String>();
            types.add(extension);
            selectionFilePage = new FesaSelectFileWizardPage(types, selection);
            addPage(selectionFilePage);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        // Only the first selected resource is used, and it must be an IFile or the cast fails.
        List<IResource> resources = selectionFilePage.getSelectedResources();
        file = (IFile)resources.get(0);
        try {
            Document doc = FesaPluginUtils.extractDOM(file);
            // A non-empty error list means the XML was parsed but the document is invalid, so the
            // wizard stays open.
            List<FesaDocumentError> errors = fesaDocument.setXmlContent(doc);
            if (errors.isEmpty()) {
                return true;
            }
            FesaPluginUtils.showError(FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_DOCUMENT_CONTAINS_ERRORS));
            return false;
        } catch (FesaException e) {
        	LOGGER.error(e.getMessage(), e);
            FesaPluginUtils.showError(e.getMessage());
            return false;
		} catch (RuntimeException e) {
		    FesaException ex = new FesaException();
		    LOGGER.error(e.getMessage(), e);
		    FesaPluginUtils.showError(ex.getMessage());
			return false;
		} catch (TransformerException e) {
		    FesaException ex = new FesaException();
		    LOGGER.error(e.getMessage(), e);
		    FesaPluginUtils.showError(ex.getMessage());
			return false;
		} catch (IOException e) {
		    FesaException ex = new FesaException();
		    LOGGER.error(e.getMessage(), e);
		    FesaPluginUtils.showError(ex.getMessage());
			return false;
		} catch (SAXException e) {
		    FesaException ex = new FesaException();
		    LOGGER.error(e.getMessage(), e);
		    FesaPluginUtils.showError(ex.getMessage());
			return false;
		}
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.selection = selection;
        // Only a file as the first selected element is loaded; any other selection leaves file
        // null.
        if (this.selection != null && this.selection.getFirstElement() instanceof IFile) {
            file = (IFile)this.selection.getFirstElement();
            // Load the selected file into the fesaDocument
            try {
                Document doc = FesaPluginUtils.extractDOM(file);
                // Validation errors are turned into an exception so they are shown like load
                // failures; the file is then dropped, so the wizard asks for one.
                if (!fesaDocument.setXmlContent(doc).isEmpty() ) {
            		throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
            	}
            } catch(Exception e) {
            	file = null;
            	LOGGER.error(e.getMessage(), e);
                FesaPluginUtils.showError(e.getMessage());
            }
        }
    }

    public FesaModel getFesaDocument() {
        return fesaDocument;
    }

    public void setFesaDocument(FesaModel fesaDocument) {
        this.fesaDocument = fesaDocument;
    }

    public IFile getFile() {
        return file;
    }

    public void setFile(IFile file) {
        this.file = file;
    }
}
