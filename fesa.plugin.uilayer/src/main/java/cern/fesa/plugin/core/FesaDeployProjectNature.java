/*
 * Project nature whose configure step lays out the base folders of a deploy unit in the project's
 * own directory on disk. The platform calls setProject before configure.
 */
package cern.fesa.plugin.core;

import cern.fesa.plugin.utils.FolderStructureBuilderUtils;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature of FESA deploy-unit projects (FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID). Adding it gives
 * the project the base folders of a deploy unit.
 */
public class FesaDeployProjectNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		File folder = project.getLocation().toFile();
		FolderStructureBuilderUtils.createBaseDeployUnitStructure(folder.getParentFile(), folder.getName());
		// The folders are made through java.io, so the workspace has to be refreshed before its
		// resources see them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Removing the nature leaves the folders on disk.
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
