package cern.fesa.plugin.actions.editor;

import cern.fesa.model.FesaException;

/**
 * Implementation of an Eclipse action for bean generation. Currently it only
 * prints a message.
 */
public class FesaGenerateBeans extends FesaBaseEditorAction {

    /**
     * @see FesaBaseEditorAction#performAction()
     */
    @Override
    protected void performAction() throws FesaException {
        // Placeholder action. It only writes to standard output and creates no files.
        System.out.println("Generating beans...");
    }

}
