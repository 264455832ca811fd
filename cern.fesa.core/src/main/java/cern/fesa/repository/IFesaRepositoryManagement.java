/*
 * The Subversion operations on FESA projects: share a new project, check it out as a working copy,
 * set its ignore list, commit and update it.
 */
package cern.fesa.repository;

import java.io.File;

import org.eclipse.core.resources.IProject;

import cern.fesa.model.FesaException;

public interface IFesaRepositoryManagement {

	/**
	 * Imports the project folder into repositoryURL/project name.
	 */
	void shareProjectIntoRepository(IProject project, String repositoryURL) throws FesaException;

	/**
	 * Makes sure the shared content is in the repository before the project is deleted from the
	 * workspace together with its content.
	 */
	void moveProjectInWorkspace(IProject project, String repositoryURL) throws FesaException;

	/**
	 * Checks out repositoryURL/projectName into the workspace folder projectName; true when the
	 * working copy holds the project file.
	 */
	boolean checkoutWorkingCopy(String projectName, String repositoryURL) throws FesaException;

	/**
	 * Sets svn:ignore of a project folder. The argument is the project folder and the
	 * newline-separated ignore list in one path: project folder/list.
	 */
	void add2SVNIgnore(File projectAndIgnoreList) throws FesaException;

	/**
	 * Adds the new files that are not ignored and commits the working copy.
	 */
	void commitChanges2SVN(IProject project, String message) throws FesaException;

	/**
	 * Updates the working copy to the head revision.
	 */
	void update2HeadRevision(IProject project) throws FesaException;
}
