package cern.fesa.plugin.actions.editor;

import cern.fesa.model.FesaException;
import cern.fesa.model.FesaRollBackException;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.view.FesaConsoleView;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Abstract action to generate a new Eclipse action. 
 * 
 * @see {@link IEditorActionDelegate}
 */
public abstract class FesaBaseEditorAction implements IEditorActionDelegate {
    
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(FesaBaseEditorAction.class);

    /**
     * Current FESA editor.
     */
    protected FesaEditor currentEditor;
    
    /**
     * Boolean attribute which if set to true specifies that the validation check can be by passed.<br>
     * Usage: operation that don't need the document to be checked for errors 
     */
    private boolean byPassValidation;
    
    /**
     * @see IEditorActionDelegate#setActiveEditor(IAction, IEditorPart)
     */
    public void setActiveEditor(final IAction action, final IEditorPart targetEditor) {
        // The cast assumes every editor this delegate is bound to is a FesaEditor; any other
        // editor type fails here with a ClassCastException. A null target editor passes through
        // and makes run do nothing.
        currentEditor = (FesaEditor) targetEditor;
    }
    
    /**
     * Abstract method where the action implementation must be provided in subclasses.
     * 
     * @throws FesaException in case of exception
     */
    protected abstract void performAction() throws FesaException;
    
    /**
     * @see IEditorActionDelegate#run(IAction)
     */
    public void run(final IAction action) {
        // With no active editor the whole action is skipped, including the cursor change, so
        // nothing is left to restore.
        if (currentEditor != null) {
            FesaConsoleView.focusConsoleView();
            // The display's own cursors are shared and need no disposal.
            if (null != Display.getDefault().getActiveShell()) {
                Display.getDefault().getActiveShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_WAIT));
            }

            currentEditor.showBusy(true);
            try {
                // This cast requires a workspace file input; an editor opened on an external file
                // would fail before the busy state is cleared.
                IProject p = ((FileEditorInput) currentEditor.getEditorInput()).getFile().getProject();
                if (!FesaPluginUtils.isFESAProject(p)) {
                    throw new FesaException(FesaPluginException.FESA_NOT_VALID_FESA_PROJECT, new String[] { p.getName() });
                }
                
                boolean valid = currentEditor.checkValidDocument();
                
                // The document is still checked even when validation is bypassed, so any side
                // effects of the check always happen.
                if (isByPassValidation() == true) {
                    valid = true;
                }
                
                if (valid) {
                    performAction();
                } else {
                    // The cursor is reset before the exception so the wait cursor does not stay
                    // while the problems view is shown.
                    if (null != Display.getDefault().getActiveShell()) {
                        Display.getDefault().getActiveShell().setCursor(null);
                    }
                    FesaPluginUtils.showProblemsView();
                    throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
                }
            } catch (FesaPluginException e) {
                LOGGER.error(e);
                if (null != Display.getDefault().getActiveShell()) {
                    Display.getDefault().getActiveShell().setCursor(null);
                }
                FesaPluginUtils.showError(e.getMessage());
            } catch (CoreException e) {
                LOGGER.error(e);
                if (null != Display.getDefault().getActiveShell()) {
                    Display.getDefault().getActiveShell().setCursor(null);
                }
                FesaPluginUtils.showError(e.getMessage());
            } catch (FesaRollBackException e) {
                LOGGER.error(e);
                if (null != Display.getDefault().getActiveShell()) {
                    Display.getDefault().getActiveShell().setCursor(null);
                }
                FesaPluginUtils.showError(e.getMessage());
                //Roll-back to last version of XML document
                currentEditor.flush(e.getFesaDocument().getXmlContent());
            } catch (FesaException e) {
                LOGGER.error(e);
                if (null != Display.getDefault().getActiveShell()) {
                    Display.getDefault().getActiveShell().setCursor(null);
                }
                FesaPluginUtils.showError(e.getMessage());
            } finally {
                // This runs also when performAction throws a runtime exception. As in the catch
                // blocks, no shell is active right after an error dialog closes.
                if (null != Display.getDefault().getActiveShell()) {
                    Display.getDefault().getActiveShell().setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
                }
                currentEditor.showBusy(false);
            }
        }
    }
    
    /**
     * @see IEditorActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(final IAction action, final ISelection selection) {
    }
    
    /**
     * @return the byPassValidation
     */
    public boolean isByPassValidation() {
        return byPassValidation;
    }
    
    /**
     * @param flag the byPassValidation to set
     */
    public void setByPassValidation(final boolean flag) {
        byPassValidation = flag;
    }
}
