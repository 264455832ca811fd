/*
 * Runs the shared editor wizard flow, from the editor, on the wizard identified by
 * FesaDeliveryDeployUnitWizard.ID.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.export.FesaDeliveryDeployUnitWizard;

/**
 * <p>FesaDeliverDeployUnitAction class.</p>
 */
public class FesaDeliverDeployUnitAction extends FesaBaseEditorWizardAction {
	public FesaDeliverDeployUnitAction() {
		id = FesaDeliveryDeployUnitWizard.ID;
	}

}
