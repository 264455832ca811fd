/*
 * Opens the FesaNewInstanceWizard from an editor through the shared editor wizard flow.
 */
package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaNewInstanceWizard;

public class FesaNewInstanceAction extends FesaBaseEditorWizardAction {
	public FesaNewInstanceAction() {
		id = FesaNewInstanceWizard.ID;
	}

}
