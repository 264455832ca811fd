package cern.fesa.plugin.utils;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.model.FesaClass;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * 
 * Utilities to find the paths of the FESA folders.
 * 
 */
public class GlobalPathSearchUtils {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(GlobalPathSearchUtils.class);

	private static final String UP = "..";

	/**
	 * Return the Absolute path of the Fesa root folder starting from a File.
	 * 
	 * @param currentFile
	 *            A File that must belong to the project
	 * @return the Absolute path of the root folder
	 */
	public static String getProjectFolderAbsolute(IFile currentFile) {
		File projectDirectory = currentFile.getProject().getLocation().toFile();
		return projectDirectory.toString();
	}

	/**
	 * Return the file of the Fesa root folder starting from a File.
	 * 
	 * @param currentFile
	 *            A File that must belong to the project
	 * @return the Fesa root folder
	 */
	public static File getProjectFolder(IFile currentFile) {
		return currentFile.getProject().getLocation().toFile();
	}

	/**
	 * Return the Absolute path of the docs folder starting from a File.
	 * 
	 * @param currentFile
	 *            A File that must belong to the project
	 * @return the Absolute path of the docs folder
	 */
	public static String getDocsFolderAbsolute(IFile currentFile, String className) {
		File projectDirectory = currentFile.getProject().getLocation().toFile();
		return projectDirectory.getAbsolutePath() + File.separator + className + File.separator
				+ FesaConstants.FESA_DOC_DIRECTORY;
	}

	/**
	 * Return the file of the docs folder starting from a File.
	 * 
	 * @param currentFile
	 *            A File that must belong to the project
	 * @return the docs folder
	 */
	public static File getDocsFolder(IFile currentFile, String className) {
		File projectDirectory = currentFile.getProject().getLocation().toFile();
		return new File(projectDirectory.getAbsolutePath() + File.separator + className + File.separator
				+ FesaConstants.FESA_DOC_DIRECTORY);
	}

	/**
	 * Return the ROOT Fesa deploy folder, two levels above the deploy unit file
	 * 
	 * @param deployUnit
	 *            A file deploy unit that must belong to the project
	 * @return the deploy folder
	 */
	public static File getDeployUnitFolder(IFile deployUnit) {
		// Two levels up from the deploy unit file, taken from its location on disk.
		return deployUnit.getParent().getParent().getLocation().toFile();
	}

	/**
	 * Return the Absolute path of the generated xml folder of a Fesa class starting from a File.
	 * 
	 * @param currentFile
	 *            A File that must belong to the project
	 * @return the Absolute path of the class xml folder
	 */
	public static String getClassXmlFolderAbsolute(IFile currentFile, String className) {
		// Starts from the parent of the project folder, i.e. the folder holding the projects, then
		// appends the class name.
		File projectDirectory = currentFile.getProject().getLocation().toFile().getParentFile();
		return projectDirectory.getAbsolutePath() + File.separator + className + File.separator
				+ FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_XML_DIRECTORY;
	}

	/**
	 * Return the Fesa deploy xml folder
	 * 
	 * @param fecFolder
	 *            The FEC folder inside the deploy unit
	 * @return the root deploy folder xml
	 */
	public static String getDeployXmlFolderFromFEC(IFolder fecFolder) {
		// Three levels above the FEC folder, as a workspace-relative full path rather than a file
		// system location.
		String deployDirectory = fecFolder.getParent().getParent().getParent().getFullPath().toString();
		return deployDirectory + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY;
	}

	/**
	 * Return the Fesa class folder
	 * 
	 * @param classDoc
	 *            The class doc file
	 * @return the class folder
	 */
	public static File getClassFolderFromClassDoc(IFile classDoc) {
		return classDoc.getLocation().toFile().getParentFile().getParentFile();
	}

	/**
	 * Return the relative Fesa XML folder seen from the design
	 * 
	 * @return the XML folder
	 */
	public static String getXmlFolderFromDesign() {
		// Relative path one level up from the design file's folder, e.g. "../" + generated + "/" +
		// xml.
		return UP + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
				+ FesaConstants.FESA_XML_DIRECTORY;
	}

	/**
	 * Obtain a class folder path from a className
	 * 
	 * @param currentFile
	 *            The current File obtained
	 * @param className
	 *            the name of the class
	 * @return the class folder path
	 */
	public static String getClassFolderFromClassName(IFile currentFile, String className) {
		// take the path until the workspace
		File workspaceRoot = getProjectFolder(currentFile).getParentFile();
		// list all the folders inside the workspace
		File[] listFiles = workspaceRoot.listFiles();
		// listFiles returns null when the folder holding the projects cannot be read; null is then
		// returned as when no class matches.
		if (listFiles != null) {
			for (File f : listFiles) {
				// if it's a folder I need to check if is a FESA class
				if (f.isDirectory()) {
					// if it's a FESA class take the reference to the Project
					try {
						// Only folders that are also workspace projects and FESA projects are
						// compared; any other folder is skipped.
						IProject p = FesaPluginUtils.getProjectFromWorkspace(f.getName());
						if (p != null && FesaPluginUtils.isFESAProject(p)) {
							// get the class of the FESA project
							// and compare it with the className
							FesaClass aClass = FesaPluginUtils.getProjectClass(p);
							// The first project whose class name matches exactly wins; later
							// matches are never looked at.
							if (aClass.getName().equals(className)) {
								// from the class obtain the path
								return p.getLocation().toString();
							}
						}
					} catch (Exception e) {
						// A failure on one folder is reported and the search goes on with the next
						// folder.
						LOGGER.error(e.getMessage(), e);
						FesaPluginUtils.showError(e.getMessage());
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Obtain a class XML folder path from a className
	 * 
	 * @param currentFile
	 *            The current File obtained
	 * @param className
	 *            the name of the class
	 * @return the XML folder path
	 */
	public static String getXmlFolderFromClassName(IFile currentFile, String className) {
		String path = getClassFolderFromClassName(currentFile, className);
		// A null path from the class search is passed on as null, not turned into a partial path.
		if (path != null) {
			return path + File.separator + FesaConstants.FESA_GENERATED_DIRECTORY + File.separator
					+ FesaConstants.FESA_XML_DIRECTORY;
		} else {
			return null;
		}
	}

	
	/**
	 * Return the Absolute path of the test folder starting from a deploy unit.
	 * 
	 * @param deployunit the selected deploy unit file
	 * @return the Absolute path of the test folder
	 */
	public static String getDeployUnitTestFolderAbsolute(File deployunit) {
		// The test folder sits beside the deploy unit file, in its parent folder.
		return deployunit.getParentFile().getAbsolutePath() + File.separator + FesaConstants.FESA_TEST_DIRECTORY;
	}	
}
