package cern.fesa.plugin.actions.fileBase;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaInstantiationClass;
import cern.fesa.plugin.core.FesaPluginException;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

/**
 * Validation here only resets the active shell's cursor.
 */
public class FesaValidateAction extends FesaFileBaseAction {

    /**
     * The model follows the kind of the selected file, so the base run validates it as such.
     */
    @Override
    public void run(IAction action) {
        if (file != null) {
            if (file.getName().endsWith(FesaConstants.DEPLOY_EXTENSION)) {
                fesaDocument = new FesaDeployUnit();
            } else if (file.getName().endsWith(FesaConstants.INSTANTIATE_EXTENSION)) {
                fesaDocument = new FesaInstantiationClass();
            } else {
                fesaDocument = new FesaClass();
            }
        }
        super.run(action);
    }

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
