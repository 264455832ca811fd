package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaCopyDeployUnitWizard;

/**
 * <p>
 * Copy deploy unit action.
 * </p>
 */
public class FesaCopyDeployUnitAction extends FesaBaseEditorWizardAction {
  
  /**
   * <p>Constructor for FesaCopyDeployUnitAction.</p>
   */
  public FesaCopyDeployUnitAction() {
    // Only sets the wizard id that the base class opens.
    id = FesaCopyDeployUnitWizard.ID;
  }
}
