package cern.fesa.plugin.utils;

import cern.fesa.controllayer.FesaConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that offer some utils to the builder in the plugin for the Folder Structure
 * 
 * 
 */
public class FolderStructureBuilderUtils {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(FolderStructureBuilderUtils.class);

	/**
	 * Method that create the most basic structure of the class folder in case of an empty project
	 * 
	 * @param baseDirectory
	 *            The based folder structure
	 * @param className
	 *            The FESA class Name
	 */
	public static void createBaseClassStructure(File baseDirectory, String className) {
		List<String> folders = new ArrayList<String>();
		// The class folder is a direct child of baseDirectory, named after the class.
		File classDirectory = new File(baseDirectory.getAbsoluteFile() + File.separator + className);
		if (!classDirectory.exists()) {
			LOGGER.debug("Creating base directory " + classDirectory.getAbsolutePath());
			// mkdir creates one level only and its result is not checked, so a missing
			// baseDirectory makes the later folders fail silently.
			classDirectory.mkdir();
		}

		// Fills with the required Fesa folders
		folders.add(FesaConstants.FESA_SRC_DIRECTORY);
		folders.add(FesaConstants.FESA_DOC_DIRECTORY);

		// Creates the folders that do not exist yet
		File tmp = null;
		// The order matters: each parent comes before its children because mkdir does not create
		// missing parents.
		for (int i = 0; i < folders.size(); i++) {
			tmp = new File(classDirectory.getAbsoluteFile() + File.separator + folders.get(i));
			if (!tmp.exists()) {
				LOGGER.debug("Creating directory " + tmp.getAbsolutePath());
				tmp.mkdir();
			}
		}
	}

	/**
	 * Method that create the generated folder structure of the class folder
	 * 
	 * @param baseDirectory
	 *            The based folder structure
	 * @param className
	 *            The FESA class Name
	 */
	public static void createClassStructure(File baseDirectory, String className) {
		List<String> folders = new ArrayList<String>();
		File classDirectory = new File(baseDirectory.getAbsoluteFile() + File.separator + className);
		if (!classDirectory.exists()) {
			LOGGER.debug("Creating based directory " + classDirectory.getAbsolutePath());
			classDirectory.mkdir();
		}

		// Fills with the required Fesa folders
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY);
		// The generated folder is listed before its cpp and xml children so the single-level mkdir
		// calls succeed.
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_CPP_DIRECTORY);
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_XML_DIRECTORY);

		// Creates the folders that do not exist yet
		File tmp = null;
		for (int i = 0; i < folders.size(); i++) {
			tmp = new File(classDirectory.getAbsoluteFile() + File.separator + folders.get(i));
			if (!tmp.exists()) {
				LOGGER.debug("Creating directory " + tmp.getAbsolutePath());
				tmp.mkdir();
			}
		}
	}

	/**
	 * Method that create the most basic structure of the deploy unit folder
	 * 
	 * @param baseDirectory
	 *            The based folder structure
	 * @param deployUnitName
	 *            The FESA deploy unit Name
	 */
	public static void createBaseDeployUnitStructure(File baseDirectory, String deployUnitName) {
		List<String> folders = new ArrayList<String>();
		File deployDirectory = new File(baseDirectory.getAbsoluteFile() + File.separator + deployUnitName);
		if (!deployDirectory.exists()) {
			LOGGER.debug("Creating based directory " + deployDirectory.getAbsolutePath());
			deployDirectory.mkdir();
		}

		// Fills with the required Fesa folders
		folders.add(FesaConstants.FESA_SRC_DIRECTORY);
		// The src folder is listed first and then the deploy unit folder inside it, before the RT
		// and server subfolders.
		folders.add(FesaConstants.FESA_SRC_DIRECTORY + File.separator + deployUnitName);
		folders.add(FesaConstants.FESA_SRC_DIRECTORY + File.separator + deployUnitName + File.separator
				+ FesaConstants.FESA_RT_DIRECTORY);
		folders.add(FesaConstants.FESA_SRC_DIRECTORY + File.separator + deployUnitName + File.separator
				+ FesaConstants.FESA_SERVER_DIRECTORY);

		// Creates the folders that do not exist yet
		File tmp = null;
		for (int i = 0; i < folders.size(); i++) {
			// The paths are resolved under the deploy unit folder, giving for unit "U" the layout
			// U/src/U/... built one level at a time.
			tmp = new File(deployDirectory.getAbsoluteFile() + File.separator + folders.get(i));
			if (!tmp.exists()) {
				LOGGER.debug("Creating directory " + tmp.getAbsolutePath());
				tmp.mkdir();
			}
		}
	}

	/**
	 * Method that create the generated folder structure of the deploy unit folder
	 * 
	 * @param baseDirectory
	 *            The based folder structure
	 * @param deployUnitName
	 *            The FESA deploy unit Name
	 */
	public static void createDeployUnitStructure(File baseDirectory, String deployUnitName) {
		List<String> folders = new ArrayList<String>();
		File deployDirectory = new File(baseDirectory.getAbsoluteFile() + File.separator + deployUnitName);
		if (!deployDirectory.exists()) {
			LOGGER.debug("Creating based directory " + deployDirectory.getAbsolutePath());
			deployDirectory.mkdir();
		}

		// Fills with the required Fesa folders
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY);
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_CPP_DIRECTORY);
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_XML_DIRECTORY);
		// Every generated subpath depends on the one added just before it; reordering the list
		// leaves deeper folders uncreated.
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_CPP_DIRECTORY + File.separator
				+ deployUnitName);
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_CPP_DIRECTORY + File.separator
				+ deployUnitName + File.separator + FesaConstants.FESA_CODE_DIRECTORY);
		folders.add(FesaConstants.FESA_GENERATED_DIRECTORY + File.separator + FesaConstants.FESA_CPP_DIRECTORY + File.separator
				+ deployUnitName + File.separator + FesaConstants.FESA_CODE_DIRECTORY + File.separator
				+ FesaConstants.FESA_DEPLOY_MODE_DIRECTORY);

		// Creates the folders that do not exist yet
		File tmp = null;
		for (int i = 0; i < folders.size(); i++) {
			tmp = new File(deployDirectory.getAbsoluteFile() + File.separator + folders.get(i));
			if (!tmp.exists()) {
				LOGGER.debug("Creating directory " + tmp.getAbsolutePath());
				tmp.mkdir();
			}
		}
	}
}
