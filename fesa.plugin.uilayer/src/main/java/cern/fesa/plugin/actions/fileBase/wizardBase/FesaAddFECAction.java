/*
 * The inherited run opens FesaAddFECWizard on the current selection.
 */
package cern.fesa.plugin.actions.fileBase.wizardBase;

import cern.fesa.plugin.wizard.New.FesaAddFECWizard;

public class FesaAddFECAction extends FesaWizardBaseAction {

    public FesaAddFECAction() {
        this.id = FesaAddFECWizard.ID;
    }

}
