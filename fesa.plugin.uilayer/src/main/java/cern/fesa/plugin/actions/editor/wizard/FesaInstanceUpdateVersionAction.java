package cern.fesa.plugin.actions.editor.wizard;

import cern.fesa.plugin.wizard.New.FesaInstanceUpdateVersionWizard;

/**
 * <p>
 * Instance UpdateVersion action of FESA plugin.
 * </p>
 */
public class FesaInstanceUpdateVersionAction extends FesaBaseEditorWizardAction {

  public FesaInstanceUpdateVersionAction() {
    super();
    // Version updates skip validation, as the file may not match the current schema yet.
    setByPassValidation(true);
    id = FesaInstanceUpdateVersionWizard.ID;
  }

}
