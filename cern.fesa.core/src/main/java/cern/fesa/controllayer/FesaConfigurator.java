/*
 * Configuration of the FESA core (one instance, getInstance()): the lab and repository settings,
 * the FESA versions found in the resource folders, the validation level, the XML vocabulary the
 * editors use and the management services.
 *
 * Resource folders are the local folder (setLocalResources) followed by the lab's
 * getFesaResources(). A FESA version is a sub-folder of one of them holding
 * schemas/class-design.xsd; when several hold the same version, the first one is used. The core's
 * own resources (resources/ in the bundle) are used in place when they are files, and otherwise
 * extracted once into the temporary folder.
 */
package cern.fesa.controllayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import cern.fesa.model.FesaException;
import cern.fesa.model.FesaModel;

public class FesaConfigurator {

	private static final Logger LOGGER = Logger.getLogger(FesaConfigurator.class);

	private static final String RESOURCES = "resources";

	private static final String LAB_SETTINGS = "lab.properties";

	/** Folder of the framework versions inside the core's resources */
	private static final String FRAMEWORK = "fesa";

	private static final String VERSION_MARKER = FesaModel.SCHEMA_DIRECTORY + "/class-design.xsd";

	private static final FesaConfigurator INSTANCE = new FesaConfigurator();

	private final FesaLabConfigurator labConfigurator = new FesaLabConfigurator();

	private final FesaRepositoryConfigurator repositoryConfigurator = new FesaRepositoryConfigurator();

	private final IFesaClassManagement classManagement = new FesaClassManagement();

	private final IFesaClassDocManagement classDocManagement = new FesaClassDocManagement();

	private final IFesaDeployUnitManagement deployUnitManagement = new FesaDeployUnitManagement();

	private final IFesaInstantiationManagement instantiationManagement = new FesaInstantiationManagement();

	private volatile int validationLevel = FesaConstants.ERROR_LEVEL;

	private volatile boolean reload;

	private volatile boolean localCompile;

	private volatile String localResources = "";

	private volatile String[] fesaVersions = new String[0];

	private FesaConfigurator() {
	}

	public static FesaConfigurator getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the lab settings and finds the FESA versions.
	 */
	public synchronized void initialize() throws FesaException {
		File resources = getCoreResources();
		try {
			labConfigurator.load(new File(resources, LAB_SETTINGS).toURI().toURL(), new File(resources, FRAMEWORK)
					.getAbsolutePath());
		} catch (MalformedURLException e) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { resources.getPath() });
		}
		initFesaVersions();
	}

	public boolean isReload() {
		return reload;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}

	/**
	 * Finds the FESA versions in the resource folders, those of the local folder first.
	 */
	public synchronized void initFesaVersions() {
		Set<String> versions = new LinkedHashSet<String>();
		for (File directory : getResourceDirectories()) {
			String[] names = directory.list();
			if (names != null) {
				Arrays.sort(names);
				for (String name : names) {
					if (new File(directory, name + File.separator + VERSION_MARKER).isFile()) {
						versions.add(name);
					}
				}
			}
		}
		LOGGER.debug("FESA versions " + versions);
		fesaVersions = versions.toArray(new String[versions.size()]);
	}

	/**
	 * The directory of a FESA version in the first resource folder holding it, null if none does.
	 */
	public File getVersionDirectory(String version) {
		if (version == null || version.length() == 0) {
			return null;
		}
		for (File directory : getResourceDirectories()) {
			File versionDirectory = new File(directory, version);
			if (new File(versionDirectory, VERSION_MARKER).isFile()) {
				return versionDirectory;
			}
		}
		return null;
	}

	/**
	 * The local folder first, then the lab's resource folders.
	 */
	List<File> getResourceDirectories() {
		Set<File> directories = new LinkedHashSet<File>();
		if (localResources != null && localResources.trim().length() > 0) {
			directories.add(new File(localResources.trim()).getAbsoluteFile());
		}
		for (String resource : labConfigurator.getFesaResources()) {
			directories.add(new File(resource).getAbsoluteFile());
		}
		return new ArrayList<File>(directories);
	}

	public void setLocalCompile(boolean localCompile) {
		this.localCompile = localCompile;
	}

	public void setLocalResources(String localResources) {
		this.localResources = localResources == null ? "" : localResources;
	}

	public int getValidationLevel() {
		return validationLevel;
	}

	public void setValidationLevel(int validationLevel) {
		this.validationLevel = validationLevel;
	}

	/**
	 * Checks that the resources of the FESA version are there before anything is created for it.
	 */
	public void configure(String fesaVersion) throws FesaException {
		if (getVersionDirectory(fesaVersion) == null) {
			throw new FesaException(FesaException.FESA_VERSION_UNKNOWN, new String[] { fesaVersion });
		}
		LOGGER.debug("Configured for FESA version " + fesaVersion + (localCompile ? " (local framework)" : ""));
	}

	public FesaRepositoryConfigurator getRepositoryConfigurator() {
		return repositoryConfigurator;
	}

	public FesaLabConfigurator getLabConfigurator() {
		return labConfigurator;
	}

	public IFesaClassManagement getClassManagement() {
		return classManagement;
	}

	public IFesaClassDocManagement getClassDocManagement() {
		return classDocManagement;
	}

	public IFesaDeployUnitManagement getDeployUnitManagement() {
		return deployUnitManagement;
	}

	public IFesaInstantiationManagement getInstantiationManagement() {
		return instantiationManagement;
	}

	/**
	 * A copy: callers sort it.
	 */
	public String[] getFesaVersions() {
		return fesaVersions.clone();
	}

	public String[] getMakeTargets() {
		return labConfigurator.getMakeTargets();
	}

	public String getUserLogin() {
		return System.getProperty("user.name");
	}

	/** XPath of the FESA version in a class design */
	public String getFesaVersionElement() {
		return "/class-design/information/fesa-version";
	}

	/** XPath of the FESA version in a deploy unit */
	public String getDeployUnitFesaVersionElement() {
		return "/deploy-unit/information/fesa-version";
	}

	/** XPath, in a class design, of the included inherited view of its parent class */
	public String getFesaInheritedViewPath() {
		return "/class-design/include/inherited-view";
	}

	/** XPath, from the root, of the element naming the parent class */
	public String getFesaInheritedPath() {
		return "inheritance";
	}

	/** XPath, from the root, of the element holding the includes */
	public String getFesaIncludePath() {
		return getFesaInclude();
	}

	public String getFesaInclude() {
		return "include";
	}

	public String getFesaInformation() {
		return "information";
	}

	public String getFesaSchedulingPrioOrderAttribute() {
		return "prio-order";
	}

	public String getDeployUnitPrioAttribute() {
		return "priority";
	}

	public String getFesaActionNameAttribute() {
		return "name";
	}

	public String getFesaSchedulingUnitElement() {
		return "scheduling-unit-ref";
	}

	public String getFesaSchedulingRefAttribute() {
		return "unit";
	}

	public String getClassPath() {
		return "class-path";
	}

	public String getClassNameRelativePath() {
		return "class-name";
	}

	/** Path, from the document, of the element holding one element per class */
	public String getFesaInstanceXpath() {
		return "instantiation/classes";
	}

	public String getFesaInstance() {
		return "device-instance";
	}

	public String getFesaNameAttribute() {
		return "name";
	}

	public String getFesaValueAttribute() {
		return "value";
	}

	public String getFesaAtNameAttribute() {
		return "[@" + getFesaNameAttribute() + "='";
	}

	public String getFesaXPathConfig() {
		return "configuration";
	}

	public String getInstantiationPrioAttribute() {
		return "prio";
	}

	/**
	 * The folder of the core's resources: in place when it is a folder, otherwise extracted from
	 * the bundle once into the temporary folder.
	 */
	private File getCoreResources() throws FesaException {
		URL url = FesaConfigurator.class.getResource("/" + RESOURCES + "/" + LAB_SETTINGS);
		if (url == null) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { LAB_SETTINGS });
		}
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).getParentFile();
			} catch (URISyntaxException e) {
				throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { url.toString() });
			}
		}
		Bundle bundle = FrameworkUtil.getBundle(FesaConfigurator.class);
		if (bundle == null) {
			throw new FesaException(FesaException.FESA_RESOURCE_NOT_FOUND, new String[] { url.toString() });
		}
		File target = new File(System.getProperty("java.io.tmpdir"), "fesa-core-" + System.getProperty("user.name")
				+ File.separator + bundle.getVersion() + "-" + bundle.getLastModified());
		File done = new File(target, ".extracted");
		if (!done.isFile()) {
			LOGGER.info("Extracting the core resources into " + target);
			try {
				Enumeration<URL> entries = bundle.findEntries(RESOURCES, "*", true);
				while (entries != null && entries.hasMoreElements()) {
					URL entry = entries.nextElement();
					String path = entry.getPath().substring(entry.getPath().indexOf(RESOURCES) + RESOURCES.length());
					File file = new File(target, path);
					if (path.endsWith("/")) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						copy(entry, file);
					}
				}
				done.createNewFile();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				throw new FesaException(FesaException.FESA_FILE_NOT_WRITTEN, new String[] { target.getPath() });
			}
		}
		return target;
	}

	private static void copy(URL from, File to) throws IOException {
		InputStream in = from.openStream();
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
