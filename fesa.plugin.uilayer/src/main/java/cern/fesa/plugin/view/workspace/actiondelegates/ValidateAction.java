/*
 * Checks the FESA document selected in the workspace view, which can be a class design, a deploy
 * unit or an instantiation file. selectionChanged stores the first selected element as a FesaFile.
 * run then chooses a model by extension, parses the file into a DOM, loads it, and passes it to
 * setXmlContent, which returns the document errors. Any errors open the problems view and raise a
 * FesaException that run catches itself and shows to the user. All other failures are logged with
 * their real cause, while the user sees a generic FesaException message.
 */
package cern.fesa.plugin.view.workspace.actiondelegates;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.model.FesaModel;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.workspace.model.FesaFile;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ValidateAction implements IViewActionDelegate {

    private static final Logger LOGGER = Logger.getLogger(ValidateAction.class);

    /**
     * Set by selectionChanged; run does nothing while it is null.
     */
    FesaFile fesaFile = null;

    /**
     * Reassigned only when the extension matches one of the three sets; otherwise it keeps the
     * model from the previous run.
     */
    protected FesaModel fesaDocument = null;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {

        if (fesaFile != null) {
            // The sets are tested in order (class, deploy, instantiation), and the first set
            // containing the extension decides the model type.
            if (FesaConstants.CLASS_EXTENSION.contains(fesaFile.extension())) {
                fesaDocument = new FesaClass();
            } else if (FesaConstants.DEPLOY_EXTENSION.contains(fesaFile.extension())) {
                fesaDocument = new FesaDeployUnit();
            } else if(FesaConstants.INSTANTIATE_EXTENSION.contains(fesaFile.extension())){
                fesaDocument = new FesaInstantiationClass();
            }

            try {
                IFile file = fesaFile.getFileHandle();

                if (file != null) {

                    // Parse failures surface as SAXException, IOException or TransformerException
                    // and are handled by the catches below.
                    Document doc = FesaPluginUtils.extractDOM(file);
                    if (doc != null) {
                            fesaDocument.flushContent(doc);
                    }

                    if (fesaDocument != null) {
                        // The same DOM is handed to setXmlContent, whose returned list holds one
                        // entry per problem found in the document.
                        List<FesaDocumentError> errors = fesaDocument.setXmlContent(doc);
                        // For example, a list of two errors opens the problems view, logs the
                        // design as invalid and throws. The catch below then shows the
                        // FESA_DOCUMENT_CONTAIN_ERRORS message.
                        if (errors.size() > 0) 
                        {
                            FesaPluginUtils.showProblemsView();
                            LOGGER.info("Design of " + file.getName() + " is invalid.");
                            // The throw is caught by the FesaException handler in this same
                            // method, so it never propagates out of run.
                            throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
                        }
                        else
                        {
                            LOGGER.info("Design of " + file.getName() + " is valid.");
                        }
                    }
                }
            } catch (FesaException ex) {
                LOGGER.error(ex.getMessage(), ex);
                FesaPluginUtils.showError(ex.getMessage());
                
            } catch (RuntimeException ex) {
                // A FesaException built with no arguments supplies the message shown to the user,
                // while the actual exception goes only to the log. The three handlers below follow
                // the same pattern.
                FesaException e = new FesaException();
                LOGGER.error(ex.getMessage(), ex);
                FesaPluginUtils.showError(e.getMessage());
                
            } catch (TransformerException ex) {
                FesaException e = new FesaException();
                LOGGER.error(ex.getMessage(), ex);
                FesaPluginUtils.showError(e.getMessage());
                
            } catch (IOException ex) {
                FesaException e = new FesaException();
                LOGGER.error(ex.getMessage(), ex);
                FesaPluginUtils.showError(e.getMessage());
                
            } catch (SAXException ex) {
                FesaException e = new FesaException();
                LOGGER.error(ex.getMessage(), ex);
                FesaPluginUtils.showError(e.getMessage());
                
            }
            
        } 
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // An empty or unstructured selection keeps the previously stored file.
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object o = ss.getFirstElement();
            // Only the first selected element is used; any other node, such as a project, leaves
            // nothing to run on.
            fesaFile = o instanceof FesaFile ? (FesaFile) o : null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
     */
    public void init(IViewPart view) {

    }
}
