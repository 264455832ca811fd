/*
 * Converts the selected project through FesaPluginUtils.convertToDeployProject. Any failure is
 * written to the log and shown in an error dialog, so none of them reaches the workbench.
 */
package cern.fesa.plugin.actions.fileBase;

import cern.fesa.model.FesaException;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;

/**
 * <p>
 * Convert to deploy unit project action.
 * </p>
 */
public class FesaConvertToDeployUnitProjectAction extends FesaProjectBaseAction {
  private static final Logger LOGGER = Logger.getLogger(FesaConvertToDeployUnitProjectAction.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void performAction() {
    try {
      FesaPluginUtils.convertToDeployProject(project);
    } catch (RuntimeException e) {
      // For a runtime failure the log keeps the real message, while the dialog shows the message
      // of a new, empty FesaException.
      FesaException ex = new FesaException();
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(ex.getMessage());
    } catch (CoreException e) {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      FesaPluginUtils.showError(e.getMessage());
    }
  }

}
