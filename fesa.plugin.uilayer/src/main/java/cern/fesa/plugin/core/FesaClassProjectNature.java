/*
 * Project nature whose configure step lays out the base folders of a FESA class in the project's
 * directory on disk, then refreshes the workspace. The platform calls setProject before configure.
 */
package cern.fesa.plugin.core;

import cern.fesa.plugin.utils.FolderStructureBuilderUtils;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature of FESA class projects (FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID). Adding it gives
 * the project the base folders of a class.
 */
public class FesaClassProjectNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		File folder = project.getLocation().toFile();
		FolderStructureBuilderUtils.createBaseClassStructure(folder.getParentFile(), folder.getName());
		// The folders are written outside the workspace API, so resources only see them after this
		// refresh.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Removing the nature leaves the folders in place.
	 */
	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
