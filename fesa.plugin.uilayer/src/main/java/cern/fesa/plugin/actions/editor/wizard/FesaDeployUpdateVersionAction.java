package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaDeployUpdateVersionWizard;

/**
 * <p>
 * DeployUpdateVersion action of FESA plugin.
 * </p>
 */
public class FesaDeployUpdateVersionAction extends FesaBaseEditorWizardAction {
  /**
   * <p>Constructor for FesaDeployUpdateVersionAction.</p>
   */
  public FesaDeployUpdateVersionAction() {
    super();
    // Version updates skip validation, as the file may not match the current schema yet.
    setByPassValidation(true);
    id = FesaDeployUpdateVersionWizard.ID;
  }

}
