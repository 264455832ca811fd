package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaCopyClassWizard;

/**
 * <p>
 * Copy class action.
 * </p>
 */
public class FesaCopyClassAction extends FesaBaseEditorWizardAction {
  
  /**
   * <p>Constructor for FesaCopyClassAction.</p>
   */
  public FesaCopyClassAction() {
    // Only sets the wizard id that the base class opens.
    id = FesaCopyClassWizard.ID;
  }
}
