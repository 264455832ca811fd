/*
 * Sets the wizard ID so the inherited run opens FesaAddDeployUnitWizard on the selection.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.plugin.wizard.New.FesaAddDeployUnitWizard;

public class FesaAddDeployUnitAction extends FesaWizardBaseAction {

    public FesaAddDeployUnitAction() {
        this.id = FesaAddDeployUnitWizard.ID;
    }

}
