/*
 * Feeds the FWK include paths into CDT project configurations. getSettings reads the CPU from the
 * lab configurator and the release from a static field. It substitutes both into each delivery
 * include template and returns a single external setting holding the resulting include entries.
 * The release must be set through setFesaRelease before CDT queries; while it is empty, no include
 * entries are produced.
 */
package cern.fesa.plugin.utils;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.controllayer.FesaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.cdt.core.settings.model.CExternalSetting;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CExternalSettingProvider;
import org.eclipse.core.resources.IProject;

/**
 * External project settings, i.e. the FWK include paths.
 * 
 * 
 */
public class ExternalProjectSettings extends CExternalSettingProvider {

	/** The id of this external project settings. */
	public static final String ID = "cern.fesa.plugin.utils.externalprojectsettings";

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ExternalProjectSettings.class);

	/** Fesa release. */
	private static String fesaRelease = "";

	/**
	 * Get the fesa release.
	 * 
	 * @return the fesa release
	 */
	public static String getFesaRelease() {
		return fesaRelease;
	}

	/**
	 * Set the fesa release.
	 * 
	 * @param fesaRelease
	 *            the fesa release.
	 */
	public static void setFesaRelease(String fesaRelease) {
		// The field is static, so one release applies to every project this provider is asked
		// about.
		ExternalProjectSettings.fesaRelease = fesaRelease;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.cdt.core.settings.model.CExternalSettingProvider#getSettings(org.eclipse.core.resources.IProject,
	 * org.eclipse.cdt.core.settings.model.ICConfigurationDescription)
	 */
	@Override
	public CExternalSetting[] getSettings(IProject project, ICConfigurationDescription cfg) {
		// Keys are the placeholder names that FesaUtils.replaceParameters substitutes into each
		// include template.
		Map<String, String> parameters = new HashMap<String, String>();
		FesaLabConfigurator labConfigurator = FesaConfigurator.getInstance().getLabConfigurator();
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_CPU, labConfigurator.getCpu());
		parameters.put(FesaConstants.FESA_DELIVERY_PATH_FESA_RELEASE, getFesaRelease());

		// FWK include paths
		String[] includePaths = labConfigurator.getDeliveryIncludesFWK();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("FWK path entries (" + includePaths.length + ")");
			LOGGER.debug(Arrays.asList(includePaths));
		}

		List<ICSettingEntry> pathEntries = new ArrayList<ICSettingEntry>();
		for (String s : includePaths) {
			String fwkIncludePath = FesaUtils.replaceParameters(s, parameters);
			// A template that resolves to an empty string is dropped, and with an empty release
			// every entry is dropped, giving a setting with zero include paths.
			if (!fwkIncludePath.isEmpty() && !getFesaRelease().isEmpty()) {
				// Flag 0 marks the entry with no special settings flags.
				pathEntries.add(new CIncludePathEntry(fwkIncludePath, 0));
				LOGGER.debug("Include path " + fwkIncludePath + " added to settings of project " + project.getName());
			}
		}

		// external setting
		ICSettingEntry[] settings = pathEntries.toArray(new ICSettingEntry[pathEntries.size()]);
		// The null arguments leave the setting unrestricted by language, content type or file
		// extension, so the include paths reach every source file of the configuration.
		return new CExternalSetting[] { new CExternalSetting(null, null, null, settings) };
	}
}
