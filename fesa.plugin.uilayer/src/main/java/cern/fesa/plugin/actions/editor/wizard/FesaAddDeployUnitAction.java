/*
 * Runs the shared editor wizard flow on the wizard identified by FesaAddDeployUnitWizard.ID.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaAddDeployUnitWizard;

public class FesaAddDeployUnitAction extends FesaBaseEditorWizardAction {
	public FesaAddDeployUnitAction() {
		id = FesaAddDeployUnitWizard.ID;
	}
}
