/*
 * The Subversion operations on FESA projects, run with the svn command and the login of the
 * repository configurator. A project's URL is the repository URL followed by the project name.
 */
package cern.fesa.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.model.FesaException;

public class FesaRepositoryManagement implements IFesaRepositoryManagement {

	private static final Logger LOGGER = Logger.getLogger(FesaRepositoryManagement.class);

	private static final String ADMINISTRATIVE_DIRECTORY = ".svn";

	private static final String PROJECT_FILE = ".project";

	public FesaRepositoryManagement() {
	}

	/**
	 * Imports the project folder, ignored file names included, into a new URL.
	 */
	public void shareProjectIntoRepository(IProject project, String repositoryURL) throws FesaException {
		String url = getProjectURL(repositoryURL, project.getName());
		FesaRepositoryConfigurator repositoryConfigurator = FesaConfigurator.getInstance().getRepositoryConfigurator();
		if (SVNUtilities.checkProjectInRepository(url, repositoryConfigurator.getLogin(), repositoryConfigurator
				.getPassword())) {
			throw new FesaException("The project " + project.getName() + " is already in the repository: " + url);
		}
		LOGGER.info("Sharing project " + project.getName() + " into " + url);
		SVNUtilities.svn(null, "import", "--no-ignore", "-m", "Share project " + project.getName(), getDirectory(
				project).getAbsolutePath(), url);
	}

	/**
	 * Makes sure every file and folder of the project is in the repository, so that nothing is lost
	 * when the project is deleted with its content and checked out again: what was written into the
	 * project after it was shared is imported too.
	 */
	public void moveProjectInWorkspace(IProject project, String repositoryURL) throws FesaException {
		String url = getProjectURL(repositoryURL, project.getName());
		Set<String> shared = new HashSet<String>();
		for (String entry : SVNUtilities.svn(null, "list", "--depth", "infinity", url).split("\n")) {
			String path = entry.trim();
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			shared.add(path);
		}
		File directory = getDirectory(project);
		List<String> missing = new ArrayList<String>();
		listFiles(directory, "", missing);
		missing.removeAll(shared);
		List<String> imported = new ArrayList<String>();
		for (String path : missing) {
			if (!isInside(path, imported)) {
				LOGGER.info("Sharing " + path + ", written after " + project.getName() + " was shared");
				SVNUtilities.svn(null, "import", "--no-ignore", "-m", "Share " + project.getName() + "/" + path,
						new File(directory, path).getAbsolutePath(), url + "/" + path);
				imported.add(path);
			}
		}
		LOGGER.info("Project " + project.getName() + " is in the repository " + url);
	}

	/**
	 * Checks out into the workspace root folder.
	 */
	public boolean checkoutWorkingCopy(String projectName, String repositoryURL) throws FesaException {
		File target = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), projectName);
		String url = getProjectURL(repositoryURL, projectName);
		LOGGER.info("Checking out " + url + " into " + target);
		SVNUtilities.svn(null, "checkout", url, target.getAbsolutePath());
		boolean checkedOut = new File(target, PROJECT_FILE).isFile();
		if (!checkedOut) {
			LOGGER.error("No " + PROJECT_FILE + " in the working copy " + target);
		}
		return checkedOut;
	}

	/**
	 * The path is "project folder/pattern 1\npattern 2\n...": the folder is the parent of the
	 * first line.
	 */
	public void add2SVNIgnore(File projectAndIgnoreList) throws FesaException {
		String path = projectAndIgnoreList.getPath();
		int firstLineEnd = path.indexOf('\n');
		File firstLine = new File(firstLineEnd < 0 ? path : path.substring(0, firstLineEnd));
		File directory = firstLine.getParentFile();
		if (directory == null || !new File(directory, ADMINISTRATIVE_DIRECTORY).isDirectory()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { directory + File.separator
					+ ADMINISTRATIVE_DIRECTORY });
		}
		String patterns = firstLine.getName() + (firstLineEnd < 0 ? "" : path.substring(firstLineEnd));
		LOGGER.debug("svn:ignore of " + directory + ": " + patterns.replace('\n', ' '));
		SVNUtilities.svn(directory, "propset", "svn:ignore", patterns, ".");
	}

	/**
	 * Puts the files that are neither versioned nor ignored under version control, then commits.
	 */
	public void commitChanges2SVN(IProject project, String message) throws FesaException {
		File directory = getDirectory(project);
		SVNUtilities.svn(directory, "add", "--force", "--depth", "infinity", ".");
		LOGGER.info("Committing " + project.getName() + ": " + message);
		SVNUtilities.svn(directory, "commit", "-m", message, ".");
	}

	public void update2HeadRevision(IProject project) throws FesaException {
		LOGGER.info("Updating " + project.getName() + " to the head revision");
		SVNUtilities.svn(getDirectory(project), "update", "-r", "HEAD", ".");
	}

	private static String getProjectURL(String repositoryURL, String projectName) throws FesaException {
		if (repositoryURL == null || repositoryURL.trim().length() == 0) {
			throw new FesaException("No repository URL for " + projectName);
		}
		String url = repositoryURL.trim();
		return (url.endsWith("/") ? url : url + "/") + projectName;
	}

	private static File getDirectory(IProject project) throws FesaException {
		IPath location = project.getLocation();
		if (location == null || !location.toFile().isDirectory()) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { project.getName() });
		}
		return location.toFile();
	}

	private static boolean isInside(String path, List<String> folders) {
		for (String folder : folders) {
			if (path.startsWith(folder + "/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the relative paths (with '/') of the files and folders under directory, each folder before
	 * its content, without svn's administrative folders.
	 */
	private static void listFiles(File directory, String prefix, List<String> paths) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (ADMINISTRATIVE_DIRECTORY.equals(file.getName())) {
				continue;
			}
			paths.add(prefix + file.getName());
			if (file.isDirectory()) {
				listFiles(file, prefix + file.getName() + "/", paths);
			}
		}
	}
}
