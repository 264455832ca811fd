/*
 * Project wizard whose setup step converts the new project into a deploy-unit project and reports
 * success; the rest of the flow is inherited from FesaNewFesaProjectWizard.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class FesaNewDeployUnitProjectWizard extends FesaNewFesaProjectWizard {

	public static String ID = "cern.fesa.plugin.wizards.newDeployUnitProject";

	@Override
	protected boolean createProject(IProject project) throws CoreException, IOException   {
		
		FesaPluginUtils.convertToDeployProject(project);


	
		return true;
	}

	
	}
