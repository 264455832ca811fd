package cern.fesa.plugin.actions.fileBase;

import cern.fesa.plugin.core.FesaPluginException;

import org.eclipse.swt.widgets.Display;

/**
 * Validation here only resets the active shell's cursor.
 */
public class FesaValidateAction extends FesaFileBaseAction {

    /*
     * (non-Javadoc)
     * 
     * @see
     * cern.fesa.plugin.actions.fileBase.FesaFileBaseAction#performAction()
     */
    @Override
    public void performAction() throws FesaPluginException {
        // reset the active shell to the default cursor
        Display.getDefault().getActiveShell().setCursor(null);
    }

}
