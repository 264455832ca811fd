/*
 * Runs the shared editor wizard flow with FesaAddFECWizard.ID as its wizard.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaAddFECWizard;

public class FesaAddFECAction extends FesaBaseEditorWizardAction {
	public FesaAddFECAction() {
		id = FesaAddFECWizard.ID;
	}
}
