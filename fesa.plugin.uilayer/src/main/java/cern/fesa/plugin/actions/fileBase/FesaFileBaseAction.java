/*
 * Base for context-menu actions on a single workspace file. selectionChanged records the file, and
 * run parses it as XML, loads it into fesaDocument and calls the subclass's performAction only
 * when loading reports no errors. Subclasses create fesaDocument in an initializer, so its
 * concrete model type decides how the XML is read. When the document has errors, documentErrors
 * runs instead, and any failure is logged and shown in an error dialog.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.internal.resources.File;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class FesaFileBaseAction implements IObjectActionDelegate {

	private static final Logger LOGGER = Logger.getLogger(FesaFileBaseAction.class);
	/**
	 * Last file picked in a tree selection; while it is still null, run does nothing.
	 */
	protected File file;
	/**
	 * Model filled from the file on each run; subclasses must assign it, because run uses it with
	 * no null check.
	 */
	protected FesaModel fesaDocument;

	/**
	 * {@inheritDoc}
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * @throws FesaException
	 *             if an error occur during action
	 */
	public abstract void performAction() throws FesaException;

	/**
	 * {@inheritDoc}
	 */
	public void run(IAction action) {
		try {
			if (file != null) {
				Document doc = FesaPluginUtils.extractDOM(file);
				// setXmlContent both loads the model and returns its problems; only an empty list
				// reaches performAction.
				List<FesaDocumentError> errors = fesaDocument.setXmlContent(doc);
				if (errors.size() == 0) {
					performAction();
				} else {
					documentErrors(errors);
				}
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (RuntimeException e) {
			// Parse, I/O, transform and runtime failures all log the cause, but the dialog shows
			// the message of a new FesaException instead of the cause's own.
			FesaException ex = new FesaException();
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(ex.getMessage());
		} catch (TransformerException e) {
			FesaException ex = new FesaException();
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(ex.getMessage());
		} catch (IOException e) {
			FesaException ex = new FesaException();
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(ex.getMessage());
		} catch (SAXException e) {
			FesaException ex = new FesaException();
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(ex.getMessage());
		}
	}

	/**
	 * Runs instead of performAction when the document has errors: one generic message.
	 */
	protected void documentErrors(List<FesaDocumentError> errors) {
		FesaPluginUtils.showError(FesaPluginConfigurator.getMessage(FesaPluginConstants.FESA_DOCUMENT_CONTAINS_ERRORS));
	}

	/**
	 * {@inheritDoc}
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Only the first element of a tree selection is used; another kind of selection, or an
		// empty one, keeps the previous file.
		if (selection instanceof TreeSelection && !selection.isEmpty()) {
			StructuredSelection sel = new StructuredSelection(((TreeSelection) selection).getFirstElement());
			if (sel.getFirstElement() instanceof File) {
				this.file = (File) sel.getFirstElement();
			}
		}
	}

}
