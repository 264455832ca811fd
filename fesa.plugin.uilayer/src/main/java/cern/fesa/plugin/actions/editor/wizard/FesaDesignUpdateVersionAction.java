package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaDesignUpdateVersionWizard;

/**
 * <p>
 * Design UpdateVersion action of FESA plugin.
 * </p>
 */
public class FesaDesignUpdateVersionAction extends FesaBaseEditorWizardAction {
  /**
   * <p>Constructor for FesaDesignUpdateVersionAction.</p>
   */
  public FesaDesignUpdateVersionAction() {
    super();
    // Version updates skip validation, as the file may not match the current schema yet.
    setByPassValidation(true);
    id = FesaDesignUpdateVersionWizard.ID;
  }

}
