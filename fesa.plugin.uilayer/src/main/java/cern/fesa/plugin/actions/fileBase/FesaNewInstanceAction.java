/*
 * Context-menu action on a deploy unit file. After FesaFileBaseAction has loaded the file into a
 * FesaDeployUnit without errors, it creates the FesaNewInstanceWizard from the new-wizard
 * registry, hands it the model and the file, and opens it in a dialog.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.wizard.New.FesaNewInstanceWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * <p>
 * Show a dialog with instance list where user should choose.
 * </p>
 */
public class FesaNewInstanceAction extends FesaFileBaseAction {
  {
    // Makes the base class read the selected file as a deploy unit.
    fesaDocument = new FesaDeployUnit();
  }

  /**
   * @throws FesaException
   *             if an error occur during action
   */
  @Override
  public void performAction() throws FesaException {
    FesaDeployUnit fesaDU = (FesaDeployUnit) fesaDocument;

    FesaNewInstanceWizard wizard = null;
    try {
      wizard = (FesaNewInstanceWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(FesaNewInstanceWizard.ID).createWizard();
    } catch (CoreException e) {
      // If the wizard cannot be created, the error is shown and no dialog opens.
      FesaPluginUtils.showError(e.getMessage());
      return;
    }
    wizard.setFesaDU(fesaDU);
    wizard.setFile(file.getLocation().toFile());
    wizard.init(PlatformUI.getWorkbench(), null);
    WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
    dialog.open();
  }

}
