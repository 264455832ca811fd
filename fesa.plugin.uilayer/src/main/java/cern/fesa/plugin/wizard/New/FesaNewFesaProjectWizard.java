package cern.fesa.plugin.wizard.New;

import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Base of the new FESA project wizards: the platform page creates the project from a name and a
 * location, then the subclass makes it a FESA project. A wizard with a help video shows it once
 * the project exists.
 */
public abstract class FesaNewFesaProjectWizard extends BasicNewProjectResourceWizard {

	private static final Logger LOGGER = Logger.getLogger(FesaNewFesaProjectWizard.class);

	/**
	 * Turns the newly created project into a FESA project.
	 * 
	 * @return true if the project could be set up
	 */
	protected abstract boolean createProject(IProject project) throws CoreException, IOException;

	@Override
	public boolean performFinish() {
		if (!super.performFinish()) {
			return false;
		}
		try {
			if (!createProject(getNewProject())) {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return false;
		}
		if (this instanceof IVideoHelp) {
			FesaPluginUtils.launchVideo(((IVideoHelp) this).getVideoFile());
		}
		return true;
	}
}
