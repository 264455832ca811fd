/*
 * Lab settings, read from the lab settings file (a properties file). Lists are comma-separated.
 * In values, ${name} is replaced when loading by the system property name (e.g. user.home) or by
 * fesa.core.resources (the core's own framework resources folder); other placeholders stay for
 * FesaUtils.replaceParameters.
 */
package cern.fesa.controllayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import cern.fesa.model.FesaException;

public class FesaLabConfigurator {

	private static final Logger LOGGER = Logger.getLogger(FesaLabConfigurator.class);

	static final String CORE_RESOURCES = "fesa.core.resources";

	private final Properties settings = new Properties();

	/**
	 * Null until load sets it to the first entry of getCpus; setCpu can change it until the next
	 * load.
	 */
	private String cpu;

	/**
	 * Empty until load fills it from the comma-separated fesaResources setting; setFesaResources
	 * replaces it until the next load.
	 */
	private String[] fesaResources = new String[0];

	/**
	 * Reads the settings file; coreResources is the value of ${fesa.core.resources}.
	 */
	void load(URL file, String coreResources) throws FesaException {
		// Clearing first means that on a reload, keys that were only in an earlier file do not
		// survive.
		settings.clear();
		try {
			InputStream in = file.openStream();
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			// Any read failure, including one on opening the stream, ends up here, named by the
			// file's URL.
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { file.toString() });
		}
		Map<String, String> variables = new HashMap<String, String>();
		for (String name : System.getProperties().stringPropertyNames()) {
			variables.put(name, System.getProperty(name));
		}
		// Put after the system properties, so this value wins if a system property has the same
		// name.
		variables.put(CORE_RESOURCES, coreResources);
		// One substitution pass at load time: "${user.home}/fesa" becomes the user's home folder
		// followed by /fesa. Values that were put in are not expanded again, and unknown
		// placeholders are left for later.
		for (String key : settings.stringPropertyNames()) {
			settings.setProperty(key, FesaUtils.replaceParameters(settings.getProperty(key), variables));
		}
		fesaResources = getList("fesaResources");
		// getCpus never returns an empty array, so index 0 exists.
		cpu = getCpus()[0];
	}

	/**
	 * Splits on commas, trims each item and drops blank ones: " a, ,b " gives [a, b]. A missing
	 * key gives an empty array.
	 */
	private String[] getList(String key) {
		List<String> values = new ArrayList<String>();
		for (String value : settings.getProperty(key, "").split(",")) {
			if (value.trim().length() > 0) {
				values.add(value.trim());
			}
		}
		return values.toArray(new String[values.size()]);
	}

	public String[] getCpus() {
		String[] cpus = getList("cpus");
		// With no cpus setting, the JVM's os.arch is the only entry.
		return cpus.length > 0 ? cpus : new String[] { System.getProperty("os.arch") };
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String[] getFesaResources() {
		return fesaResources;
	}

	public void setFesaResources(String[] fesaResources) {
		this.fesaResources = fesaResources;
	}

	public String getCdtToolchain() {
		return settings.getProperty("cdtToolchain");
	}

	public String getVideoHostURL() {
		return settings.getProperty("videoHostURL");
	}

	/**
	 * Looks up the key video.<title>, so each video title has its own property.
	 */
	public String getVideo(String title) {
		return settings.getProperty("video." + title);
	}

	public String getSVNrepoClass() {
		return settings.getProperty("svnRepoClass");
	}

	public String getSVNrepoDeployUnit() {
		return settings.getProperty("svnRepoDeployUnit");
	}

	public List<String> getSVNignoreDirectories() {
		return Arrays.asList(getList("svnIgnoreDirectories"));
	}

	public String getNavigatorPath() {
		return settings.getProperty("navigatorPath");
	}

	public String getInheritanceViewsDirectory() {
		return settings.getProperty("inheritanceViewsDirectory");
	}

	public String[] getDeliveryIncludesFWK() {
		return getList("deliveryIncludesFWK");
	}

	public List<String> getAdmins() {
		return Arrays.asList(getList("admins"));
	}

	/**
	 * null when the lab has no accelerators.
	 */
	public String[] getAccs() {
		String[] accs = getList("accs");
		return accs.length > 0 ? accs : null;
	}

	public String getDeployUnitDeliveryDirectory() {
		return settings.getProperty("deployUnitDeliveryDirectory");
	}

	/**
	 * Template (fesaRelease, cpu, fesaClassName, fesaClassVersion) of the folder a class is
	 * delivered into.
	 */
	public String getClassDeliveryDirectory() {
		return settings.getProperty("classDeliveryDirectory");
	}

	String[] getMakeTargets() {
		return getList("makeTargets");
	}
}
