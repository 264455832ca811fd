/*
 * Sets the wizard ID so the inherited run opens FesaCopyClassWizard on the selection.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.plugin.wizard.New.FesaCopyClassWizard;

public class FesaCopyClassAction extends FesaWizardBaseAction {

    public FesaCopyClassAction() {
        this.id = FesaCopyClassWizard.ID;
    }

}
