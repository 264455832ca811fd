/*
 * Project wizard whose setup step turns the new project into a FESA class project. It also
 * implements IVideoHelp: the video file name defaults to the first-class video constant, and the
 * setter can replace it.
 */
package cern.fesa.plugin.wizard.New;

import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class FesaNewFesaClassesProjectWizard extends FesaNewFesaProjectWizard implements IVideoHelp {

	public static String ID = "cern.fesa.plugin.wizards.newFesaClassProject";
	private String videoFile = FesaPluginConstants.FESAVIDEO_FIRST_CLASS;

	@Override
	protected boolean createProject(IProject project) throws CoreException, IOException {

		FesaPluginUtils.convertToFesaClassProject(project);
		return true;

	}

	@Override
	public String getVideoFile() {
		return videoFile;
	}

	@Override
	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;

	}

}
