/*
 * Runs the shared editor wizard flow on the wizard identified by FesaDeliveryClassWizard.ID.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.export.FesaDeliveryClassWizard;

/**
 * <p>FesaDeliverClassAction class.</p>
 */
public class FesaDeliverClassAction extends FesaBaseEditorWizardAction {
	public FesaDeliverClassAction() {
		id = FesaDeliveryClassWizard.ID;
	}

}
