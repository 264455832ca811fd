/*
 * CDT set-up of FESA projects: makes the project a C++ project, switches it to the fast indexer
 * and re-indexes it. configureAndRunCPlusPlusIndexer does the whole sequence, include paths of the
 * FESA version first, for a project given by its folder; it is called from jobs.
 */
package cern.fesa.plugin.utils;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.IPDOMManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CppIndexerUtils {

	private static final Logger LOGGER = Logger.getLogger(CppIndexerUtils.class);

	/**
	 * Adds the C++ nature when the project lacks it.
	 */
	public static void configureCPPProjectSettings(IProject project) {
		try {
			if (!project.hasNature(CCProjectNature.CC_NATURE_ID)) {
				FesaPluginUtils.addCCProjectNature(project);
			}
		} catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void setFastIndexer(IProject project) {
		CCorePlugin.getIndexManager().setIndexerId(getCProject(project), IPDOMManager.ID_FAST_INDEXER);
	}

	public static void runCPlusPlusIndexer(IProject project) {
		CCorePlugin.getIndexManager().reindex(getCProject(project));
	}

	/**
	 * @param directory
	 *            the project folder; the project is looked up by the folder's name
	 * @param fesaVersion
	 *            the FESA version whose include paths the project gets
	 */
	public static void configureAndRunCPlusPlusIndexer(File directory, String fesaVersion) {
		IProject project = FesaPluginUtils.retrieveProjectFromName(directory.getName());
		if (project == null || !project.isAccessible()) {
			return;
		}
		try {
			FesaPluginUtils.addExternalSettings(project, fesaVersion);
		} catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
		}
		configureCPPProjectSettings(project);
		setFastIndexer(project);
		runCPlusPlusIndexer(project);
	}

	private static ICProject getCProject(IProject project) {
		return CoreModel.getDefault().getCModel().getCProject(project.getName());
	}
}
