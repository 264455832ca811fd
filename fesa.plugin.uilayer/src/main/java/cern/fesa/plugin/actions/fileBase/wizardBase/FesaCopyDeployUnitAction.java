/*
 * Only picks the wizard: the inherited run opens FesaCopyDeployUnitWizard on the current
 * selection.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.plugin.wizard.New.FesaCopyDeployUnitWizard;

public class FesaCopyDeployUnitAction extends FesaWizardBaseAction {

    public FesaCopyDeployUnitAction() {
        this.id = FesaCopyDeployUnitWizard.ID;
    }

}
