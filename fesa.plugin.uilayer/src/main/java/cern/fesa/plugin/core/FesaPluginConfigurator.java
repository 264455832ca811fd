/*
 * Activates the FESA Eclipse UI plugin and keeps its shared instance. On start it sets up logging,
 * gets the FesaConfigurator service, copies preference values into it and into its lab and
 * repository configurators, and schedules the periodic save job. It also registers a post-build
 * listener that runs the CDT indexer on FESA projects. Preference values seed two system
 * properties, and the repository password comes from Eclipse secure storage. Other code reaches
 * the instance through getDefault, which is non-null only between start and stop, and reads the
 * configurator, messages, current editor and server name from it.
 */
package cern.fesa.plugin.core;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaLabConfigurator;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.job.FesaSaveJob;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.LoggingConfig;
import cern.fesa.plugin.utils.ServiceLocator;
import cern.fesa.repository.SVNUtilities;

import gsi.fesa.labcontrollayer.FesaLabConstants;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.springframework.beans.BeansException;

/**
 * FESA-Plugin Controller Entry point
 */
public class FesaPluginConfigurator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fesa.plugin.uilayer";
	private static final Logger LOGGER = Logger
			.getLogger(FesaPluginConfigurator.class);

	/**
	 * Holds the periodic save job, created anew on each start; it is scheduled only when the
	 * configured delay is non-zero.
	 */
	public static FesaSaveJob savejob = null;

	// The shared instance
	private static FesaPluginConfigurator plugin;

	/**
	 * Obtained from ServiceLocator in start; null until then, so getters used before activation
	 * see null.
	 */
	private FesaConfigurator fesaConfigurator;
	private FesaEditor currentFesaEditor;
	/**
	 * English message bundle loaded in the constructor; getMessage reads it through the shared
	 * instance.
	 */
	private ResourceBundle messages;
	/**
	 * Copied from the SERVER_NAME preference in initializePluginConfigurators; it is an empty
	 * string unless the user set one.
	 */
	private String serverName;

	/** Refreshes the CDT index of the FESA projects after each build, from start to stop. */
	private IResourceChangeListener buildListener;

	/**
	 * Default constructor
	 */
	public FesaPluginConfigurator() {
		// The exception bundle is handed to FesaException before any plugin code runs, so
		// exceptions raised during start can already resolve their texts; the locale is fixed to
		// English.
		ResourceBundle exc = ResourceBundle.getBundle(
				FesaPluginConstants.FESA_EXCEPTIONS, Locale.ENGLISH);
		FesaException.setBundle(exc);

		messages = ResourceBundle.getBundle(
				FesaPluginConstants.FESA_MESSAGES, Locale.ENGLISH);
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		// Set before super.start so that code called during start, including the getDefault lookup
		// further down, already finds this instance.
		plugin = this; // proceed the plugin initialization

		super.start(context);
		
		// init logging
		try {
			// used to retrieve logging properties and to save them for next
			// usage
			IPreferenceStore store = getPreferenceStore();
			setupLogging(store);

			// The order matters: the configurator must exist before initializePluginConfigurators
			// writes into it, and that method sets the reload flag that the isReload check below
			// reads.
			fesaConfigurator = ServiceLocator
					.getService(FesaConfigurator.class);
			// The transformer factory property is set before initialize so that any XSLT work done
			// there already uses the selected implementation.
			resetFactory();
			fesaConfigurator.initialize();
			initializePluginConfigurators();

			// init FESA versions
			if (fesaConfigurator.isReload()) {
				fesaConfigurator.initFesaVersions();
			}

			// init SAVE JOB
			savejob = new FesaSaveJob("SaveJob");
			// The stored SAVE_DELAY value is an index into SAVE_DELAYS_MS, not a delay itself; an
			// entry of 0 means no automatic saving is scheduled.
			if (FesaPluginConstants.SAVE_DELAYS_MS[store
					.getInt(FesaPluginConstants.SAVE_DELAY)] != 0)
				savejob.startSaveJob(FesaPluginConstants.SAVE_DELAYS_MS[store
						.getInt(FesaPluginConstants.SAVE_DELAY)]);

			// Called only after the repository login has been copied from preferences in
			// initializePluginConfigurators.
			SVNUtilities.createRepositoryLocations();

			// Add resourceChangeListener; stop removes it
			buildListener = new IResourceChangeListener() {

						@Override
						public void resourceChanged(IResourceChangeEvent event) {
							switch (event.getType()) {
							case IResourceChangeEvent.POST_BUILD: {
								// Events whose source is not an IProject are ignored.
								Object projectObject = event.getSource();
								if (projectObject instanceof IProject) {
									IProject ip = (IProject) projectObject;
									try {
										// Only projects with the deploy-unit or class nature are
										// re-indexed; a CoreException from hasNature is logged and
										// the build event is otherwise ignored.
										if (ip
												.hasNature(
														FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)
												|| ip
														.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
											FesaPluginUtils.launchCDTIndexer(ip);
										}
									} catch (CoreException e) {
										LOGGER.error(e.getMessage());
									}
								}
							}
							default:
								break;
							}
						}

					};
			ResourcesPlugin.getWorkspace().addResourceChangeListener(buildListener,
					IResourceChangeEvent.POST_BUILD);

			// Fills in the install group only when the preference is empty, so a value the user
			// chose is kept; the copy into the system property below depends on this running
			// first.
			if (store.getString(FesaLabConstants.FESA_INSTALL_GROUP_PREF)
					.isEmpty()) {
				store.setValue(FesaLabConstants.FESA_INSTALL_GROUP_PREF,
						FesaLabConstants.FESA_INSTALL_GROUP);
				LOGGER.debug(FesaLabConstants.FESA_INSTALL_GROUP_PREF
						+ " set in preferences to "
						+ FesaLabConstants.FESA_INSTALL_GROUP);
			}

			// Same rule as the install group: the built-in deliver command is used only while the
			// preference is empty.
			if (store.getString(
					FesaLabConstants.FESA_DELIVER_COMMAND_PREF).isEmpty()) {
					store.setValue(
							FesaLabConstants.FESA_DELIVER_COMMAND_PREF,
							FesaLabConstants.FESA_DELIVER_CMD);
					LOGGER.debug(FesaLabConstants.FESA_DELIVER_COMMAND_PREF
							+ " set in preferences to "
							+ FesaLabConstants.FESA_DELIVER_CMD);
			}

			// A system property that is already defined, for example one given on the JVM command
			// line, takes precedence over the preference and is left unchanged.
			if (System
					.getProperty(FesaLabConstants.FESA_INSTALL_GROUP_PREF) == null) {
				System.setProperty(
						FesaLabConstants.FESA_INSTALL_GROUP_PREF, store
								.getString(FesaLabConstants.FESA_INSTALL_GROUP_PREF));
				LOGGER.debug(FesaLabConstants.FESA_INSTALL_GROUP_PREF
						+ " set in environment variables to "
						+ store.getString(FesaLabConstants.FESA_INSTALL_GROUP_PREF));
			}
			
			if (System
					.getProperty(FesaLabConstants.FESA_DELIVER_COMMAND_PREF) == null) {
				System.setProperty(
						FesaLabConstants.FESA_DELIVER_COMMAND_PREF, store
								.getString(FesaLabConstants.FESA_DELIVER_COMMAND_PREF));
				LOGGER.debug(FesaLabConstants.FESA_DELIVER_COMMAND_PREF
						+ " set in environment variables to "
						+ store.getString(FesaLabConstants.FESA_DELIVER_COMMAND_PREF));
			}

			FesaRepositoryConfigurator fesaRepositoryConfigurator = FesaPluginConfigurator
					.getDefault().getFesaConfigurator()
					.getRepositoryConfigurator();
			String password = "";
			// The password is kept in Eclipse secure storage under a node named after the plugin
			// id. An empty result, whether the value is missing or could not be read, is treated
			// as not configured.
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			ISecurePreferences node = root.node(FesaPluginConfigurator.PLUGIN_ID);
			try {
				password = node.get(FesaPluginConstants.REPOSITORY_PASSWORD, "");
			} catch (StorageException e) {
				LOGGER.error(e);
			}

			if (!password.isEmpty()) {
				fesaRepositoryConfigurator.setPassword(password);
			} else {
				LOGGER.error("SVN password is not available. Please configure SVN preferences.");
			}
		} catch (BeansException e) {
			// Both branches show the message to the user and rethrow it, so the failure reaches
			// the caller of start.
			e.printStackTrace();
			FesaPluginUtils.showError(e.getMessage());
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			FesaPluginUtils.showError(e.getMessage());
			throw e;
		}

	}

	private void setupLogging(IPreferenceStore store)
			throws FactoryConfigurationError {
		// The log4j configuration file is loaded from the plugin bundle; LoggingConfig combines it
		// with the logging values kept in the preference store.
		URL url = getBundle().getResource(FesaPluginConstants.LOG4J_CONFIG_FILE);
		LoggingConfig logConf = ServiceLocator
				.getService(LoggingConfig.class);
		logConf.configure(url, store);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault returns null from this point on. The
		// listener is removed only if start got far enough to create it.
		plugin = null;
		if (buildListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(buildListener);
		}

		super.stop(context);
	}

	@Override
	protected void initializeDefaultPluginPreferences() {
		IPreferenceStore store = getPreferenceStore();

		// init logging property with default values
		LoggingConfig logConf = ServiceLocator
				.getService(LoggingConfig.class);
		// These defaults are what getPreferenceStore reports for keys the user never set; a CPU
		// default of 0 matches the fallback index used in initializePluginConfigurators.
		logConf.setDefaultLogConfig(store);

		store.setDefault(FesaPluginConstants.ERROR_LEVEL,
				FesaConstants.ERROR_LEVEL);

		store.setDefault(FesaPluginConstants.CPU, 0);
		store.setDefault(FesaPluginConstants.FESA_RELOAD_RESOURCES, false);
		store.setDefault(FesaPluginConstants.SERVER_NAME, "");
	}

	protected void initializePluginConfigurators() {
		IPreferenceStore store = getPreferenceStore();

		// obtaining error level
		int errorLevel = store.getInt(FesaPluginConstants.ERROR_LEVEL);

		// if no preferences were ever set take the defaults
		if (errorLevel == 0) {
			// A stored level of 0 is taken to mean that no level was ever chosen, and the store
			// default is used instead.
			errorLevel = store
					.getDefaultInt(FesaPluginConstants.ERROR_LEVEL);
		}

		fesaConfigurator.setValidationLevel(errorLevel);

		FesaRepositoryConfigurator fesaRepositoryConfigurator = fesaConfigurator
				.getRepositoryConfigurator();

		FesaLabConfigurator fesaLabConfigurator = fesaConfigurator
				.getLabConfigurator();

		// chosing cpu
		int cpuIndex = store.getInt(FesaPluginConstants.CPU);
		// An index beyond the configured CPU list falls back to the first entry; with 3 CPUs, a
		// stored index of 5 selects index 0.
		if (cpuIndex >= fesaLabConfigurator.getCpus().length)
			cpuIndex = 0;
		String cpu = fesaLabConfigurator.getCpus()[cpuIndex];
		fesaLabConfigurator.setCpu(cpu);

		// chosing repository user login
		String repoLogin = store
				.getString(FesaPluginConstants.REPOSITORY_LOGIN);
		fesaRepositoryConfigurator.setLogin(repoLogin);
		fesaRepositoryConfigurator.setShareAutomatically(store
				.getBoolean(FesaPluginConstants.REPOSITORY_SHAREAUTOMATICALLY));

		// choosing additionnal resources paths
		String resDir = store.getString(FesaPluginConstants.FESA_TMP_RESOURCES);
		LOGGER.trace("Local resources directory " + resDir);
		// A non-empty local directory is put in front of the configured resource paths; for
		// example, "/tmp/res" with existing [a, b] gives [/tmp/res, a, b]. If the directory is
		// empty, the list stays unchanged.
		if (!resDir.isEmpty()) {
			List<String> tmpRes = new ArrayList<String>();
			tmpRes.add(resDir);

			for (String resource : fesaLabConfigurator.getFesaResources()) {
				tmpRes.add(resource);
				LOGGER.trace("Adding resources directory " + resource);
			}

			fesaLabConfigurator.setFesaResources(tmpRes
					.toArray(new String[tmpRes.size()]));
		}

		// set reload parameter
		boolean reload = store
				.getBoolean(FesaPluginConstants.FESA_RELOAD_RESOURCES);
		fesaConfigurator.setReload(reload);

		// The key is a literal string instead of a FesaPluginConstants entry, so it must match the
		// key used wherever this preference is written.
		boolean localFwk = store.getBoolean("IS_LOCAL_FRAMEWORK");
		fesaConfigurator.setLocalCompile(localFwk);

		fesaConfigurator
				.setLocalResources(store
						.getString(FesaPluginConstants.FESA_TMP_RESOURCES));

		// set server name
		serverName = store.getString(FesaPluginConstants.SERVER_NAME);
		
		// EXPERT MODE
		FesaLabConstants.FESA_DONTGENERATE  = store.getBoolean(FesaPluginConstants.EXPERT_DONTGENERATE_SOUCRES);
		// These expert switches write static fields that are shared across the whole process, so
		// they affect every later generation, compilation and repository check, not only this
		// configurator.
		FesaLabConstants.FESA_DONTCOMPILE = store.getBoolean(FesaPluginConstants.EXPERT_DONTCOMPILE_SOURCES);
		FesaLabConstants.FESA_DONTCHECKREPOSITORY = store.getBoolean(FesaPluginConstants.EXPERT_DONTCHECKREPOSITORY);
		FesaConstants.FESA_ALLOW_BROKEN_CLASS_TEMPLATES = store.getBoolean(FesaPluginConstants.EXPERT_ALLOWBROKENCLASSTEMPLATES);
	}

	/**
	 * Reloads the repository password from secure storage into the repository configurator. Unlike
	 * start, it also passes an empty stored value on, and a storage failure is shown to the user
	 * as well as logged.
	 */
	public void setPassword() {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences node = root.node(PLUGIN_ID);
		String password = "";
		FesaRepositoryConfigurator fesaRepositoryConfigurator = fesaConfigurator
				.getRepositoryConfigurator();
		try {
			password = node.get(FesaPluginConstants.REPOSITORY_PASSWORD, "");
			fesaRepositoryConfigurator.setPassword(password);
		} catch (StorageException e) {
			LOGGER.error(e);
			FesaPluginUtils.showError(e.getMessage());
		}
	}

	public static FesaPluginConfigurator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(FesaPluginConfigurator.PLUGIN_ID, path);
	}

	public static String getMessage(String key) {
		// Relies on the shared instance, so it can only be called while the plugin is started. An
		// empty message falls back to "Unexpected error".
		if (FesaPluginConfigurator.getDefault().getMessages() != null) {
			String msg = FesaPluginConfigurator.getDefault().getMessages()
					.getString(key);
			if (msg != null && !msg.equals("")) {
				return msg;
			}
		}
		return "Unexpected error";
	}

	public void resetFactory() {
		// Setting this JAXP system property makes TransformerFactory.newInstance create the JDK's
		// internal XSLTC implementation for the whole process.
		System.setProperty("javax.xml.transform.TransformerFactory",
				"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
	}

	public FesaConfigurator getFesaConfigurator() {
		return fesaConfigurator;
	}

	public void setFesaConfigurator(FesaConfigurator fesaConfigurator) {
		this.fesaConfigurator = fesaConfigurator;
	}

	public ResourceBundle getMessages() {
		return messages;
	}

	public void setMessages(ResourceBundle messages) {
		this.messages = messages;
	}

	public FesaEditor getCurrentFesaEditor() {
		return currentFesaEditor;
	}

	/**
	 * Call it as: 
	 * FesaPluginConfigurator.getDefault().setCurrentFesaEditor(fesaEditor);
	 * 
	 * @param currentFesaEditor
	 */
	public void setCurrentFesaEditor(FesaEditor currentFesaEditor) {
		// Only stores the reference; nothing in this class reads it apart from
		// getCurrentFesaEditor.
		this.currentFesaEditor = currentFesaEditor;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

}
