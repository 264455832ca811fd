package cern.fesa.plugin.utils;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaRepositoryConfigurator;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.controllayer.IFesaClassManagement;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaClassTemplate;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.core.FesaPluginException;
import cern.fesa.plugin.editor.FesaClassEditor;
import cern.fesa.plugin.editor.FesaDeployUnitEditor;
import cern.fesa.plugin.editor.FesaInstantiationEditor;
import cern.fesa.plugin.view.FesaConsoleView;
import cern.fesa.plugin.view.FesaProblemsView;
import cern.fesa.repository.FesaRepositoryManagement;
import cern.fesa.repository.IFesaRepositoryManagement;
import cern.fesa.repository.SVNUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class FesaPluginUtils {

	private static final Logger LOGGER = Logger.getLogger(FesaPluginUtils.class);

	/**
	 * Extracts the DOM model from the file.
	 *
	 * @param file a xml file
	 * @return Document the DOM model
	 * @throws FesaException exception
	 * @throws SAXException e
	 * @throws IOException e
	 */
	public static Document extractDOM(IFile file) throws FesaException,
			SAXException, IOException {
		return FesaUtils.extractDOM(file.getLocation().toFile());
	}

	/**
	 * Show a message in a gui
	 *
	 * @param message message
	 */
	public static void showError(final String message) {
		try{
			// Null or empty messages show no dialog. SWT errors, such as a disposed display, are
			// swallowed.
			if(message != null && !message.isEmpty()){
				MessageDialog.openError(  PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Error", message);
			}
		}
		catch (SWTException ex){
			// ignore
		}
	}
	/**
	 * Show a message in a gui
	 *
	 * @param message message
	 */
	public static void showMessage(final String message) {
		if(message != null && !message.isEmpty()){
			// show message information
			MessageDialog.openInformation(PlatformUI.getWorkbench()
					.getDisplay().getActiveShell(), "Info", message);
		}
	}


	/**
	 *
	 * @param project project
	 * @return FesaClass
	 * @throws FesaException e
	 * @throws TransformerException e
	 * @throws IOException e
	 * @throws SAXException e
	 */
	public static FesaClass getProjectClass(IProject project)
			throws FesaException, TransformerException, IOException,
			SAXException {
		return FesaUtils.getClass(project.getLocation().toFile());
	}

	/**
	 * Validate whether the folder is the FESA Class folder.
	 *
	 * @param folder folder
	 * @return <code>true</code> whether it is a valid Fesa Class Folder
	 * @throws FesaPluginException fesa plugin exceptoin
	 * @throws FesaException fesa exception
	 */
	public static boolean validateClassFolder(IFolder folder)
			throws FesaPluginException, FesaException {
		// Only a folder that sits directly under a project is accepted. Null or deeper folders
		// throw.
		if (folder != null && folder.getParent() instanceof IProject) {
			return validateFESAProject((IProject) folder.getParent());
		} else {
			throw new FesaPluginException(
					FesaException.FESA_INVALID_CLASS_FOLDER);
		}
	}

	/**
	 * Validates the FESA Project, whether it is a valid FESA Project. If not it
	 * throws the exception[FesaPluginException]].
	 *
	 * @param project project
	 * @return <code>true</code> true whether is a valid fesa project
	 * @throws FesaException fesa exception
	 */
	public static boolean validateFESAProject(IProject project)
			throws FesaException {
		try {
			// A missing nature and a CoreException both end in the same invalid-project exception.
			// This method never returns false.
			if (project.getNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID) == null) {
				throw new FesaException(
						FesaPluginException.FESA_NOT_VALID_FESA_PROJECT,
						new String[] { project.getName() });
			}
			return true;
		}catch (CoreException e) {
			LOGGER.error(e.getMessage(), e);
			throw new FesaException(
					FesaPluginException.FESA_NOT_VALID_FESA_PROJECT,
					new String[] { project.getName() });
		}
	}

	/**
	 * Adds a new target for the container.
	 *
	 * @param container container
	 * @param targetName target name
	 * @throws CoreException fesa exceptoin
	 */
	public static void addTarget(IContainer container, String targetName) throws CoreException {
		IMakeTargetManager targetManager = MakeCorePlugin.getDefault()
				.getTargetManager();
		// The project is looked up by the container's name, so this works only when the container
		// is a top-level project or shares its name.
		IProject prj = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(container.getName());
		String[] id = targetManager.getTargetBuilders(prj);

		// Without a registered target builder, no target is created and nothing is reported.
		if (id != null && id.length > 0) {
			IMakeTarget target = targetManager.createTarget(prj, targetName,
					id[0]);
			target.setUseDefaultBuildCmd(false);

			// Set the build target
			target.setBuildAttribute(IMakeTarget.BUILD_TARGET, targetName);

			try {
				// A failure to add the target is swallowed, for example when it already exists.
				targetManager.addTarget(prj, target);
			} catch (CoreException e) {
				// ignore
			}
		}

	}

	/**
	 * Transforms a Java Directory into an IFolder.
	 * @param directory java directory
	 * @return IFolder workspace folder
	 */
	public static IFolder transformFolder(File directory) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath location = Path.fromOSString(directory.getAbsolutePath());
		// getFolder treats the absolute OS path as a workspace path, unlike transformFile, which
		// maps a filesystem location.
		return workspace.getRoot().getFolder(location);
	}

	/**
	 * Transforms a Java File into an IFile.
	 * @param file java File
	 * @return IFile workspace file
	 */
	public static IFile transformFile(File file) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IPath location = Path.fromOSString(file.getAbsolutePath());
		// This returns null when the location lies outside every workspace project.
		return workspace.getRoot().getFileForLocation(location);
	}

	/**
	 * Shows and focuses the problems view.
	 */
	public static void showProblemsView() {
		showView(FesaProblemsView.ID);
		focusView(FesaProblemsView.ID);
	}

	/**
	 * Show the view to the view stack.
	 *
	 * @param ID ID
	 */
	public static void showView(final String ID) {
		try {
			IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();

			if (activeWorkbenchWindow != null) {
				IWorkbenchPage activePage = activeWorkbenchWindow
						.getActivePage();
				// A view that is already open is left alone, neither activated nor re-shown.
				if ((activePage != null) && (activePage.findView(ID) == null)) {
					activePage.showView(ID, null,
							IWorkbenchPage.VIEW_VISIBLE);
				}
			}
		} catch (PartInitException partEx) {
			LOGGER.error(partEx.getMessage(),partEx);
		}
	}

    /**
     * Brings some view ID to front.
     *
     * @param ID
     *            ID
     */
	public static void focusView(final String ID) {
        try {
            IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

            if (activeWorkbenchWindow != null) {
                IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
                // A missing view is opened visible. An existing one is activated, bringing it to
                // the front.
                if ((activePage != null) && (activePage.findView(ID) == null)) {
                    activePage.showView(ID, null, IWorkbenchPage.VIEW_VISIBLE);
                } else if ((activePage != null) && (activePage.findView(ID) != null)) {
                    activePage.showView(ID, null, IWorkbenchPage.VIEW_ACTIVATE);
                }
            }
        } catch (PartInitException partEx) {
            LOGGER.error(partEx.getMessage(), partEx);
        }
    }

	/**
	 * Returns the view part with the following ID (the view must be visible).
	 *
	 * @param ID ID
	 * @return the view part with ID
	 */
	public static IViewPart getView(final String ID) {
		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		if (activeWorkbenchWindow != null) {
			IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
			if (activePage != null) {
				return activePage.findView(ID);
			}
		}
		return null;
	}

	/**
	 * Tries to retrieve the handle to a project from the String representation
	 * of its name.
	 *
	 * @param projectName
	 *            The name of the project to look for.
	 * @return The workspace handle of the project with that name,
	 *         <code>null</code> if the name is empty.
	 */
	public static IProject retrieveProjectFromName(final String projectName) {
		// A null name throws here. Only an empty name gives null.
		if (!projectName.isEmpty()) {
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			final IWorkspaceRoot root = workspace.getRoot();
			return root.getProject(projectName);
		} else {
			return null;
		}
	}

	/**
	 * Creates a CDT project with the specified natures.
	 *
	 * @param projectName
	 *            The name of the project to be created.
	 * @param natureID
	 *            The nature of the project to be created.
	 * @param fesaVersion
	 *            The FESA version used for the external settings.
	 * @return The created Project.
	 * @throws FesaException
	 *             if the project or its description cannot be created
	 */
	public static IProject createCDTFesaProject(final String projectName,
			final String natureID, String fesaVersion) throws FesaException {
		// retrieveProjectFromName returns null for an empty name, so an empty projectName fails on
		// the next line. A null name throws inside that call.
		final IProject newProjectHandle = retrieveProjectFromName(projectName);
		final IProjectDescription description = ResourcesPlugin.getWorkspace()
				.newProjectDescription(newProjectHandle.getName());
		IProject project = null;
		try {
			final String[] natures = description.getNatureIds();
			// The given nature is put first, ahead of any natures the fresh description already
			// has.
			final String[] newNatures = new String[natures.length + 1];
			newNatures[0] = natureID;
			System.arraycopy(natures, 0, newNatures, 1,
					natures.length);

			description.setNatureIds(newNatures);

			project = CCorePlugin.getDefault().createCDTProject(description,
					newProjectHandle, new NullProgressMonitor());
			CCProjectNature.addCCNature(project, null);
			final ICProjectDescriptionManager mngr = CoreModel.getDefault()
					.getProjectDescriptionManager();
			final ICProjectDescription des = mngr.createProjectDescription(
					project, false);
			final ManagedProject mProj = new ManagedProject(des);
			final IToolChain[] tcs = ManagedBuildManager.getRealToolChains();
			ToolChain tc = null;

			// The first real toolchain whose name contains the configured lab toolchain string is
			// used. The loop breaks, so later matches are ignored.
			for (int i = 0; i < tcs.length; i++) {
				if(tcs[i].getName().contains(FesaConfigurator.getInstance()
						.getLabConfigurator().getCdtToolchain())) {
					tc = (ToolChain) tcs[i];
					break;
				}
			}

			// Without a matching toolchain no configuration is created. The description is still
			// saved and external settings are still added.
			if (tc != null) {
				final Configuration cfg = new Configuration(mProj, tc,
						tc.getId(), tc.getBuilder().getName());
				final IBuilder bld = cfg.getEditableBuilder();
				// Managed build is turned off, so CDT will not generate makefiles for this
				// configuration.
				bld.setManagedBuildOn(false);

				CConfigurationData data = cfg.getConfigurationData();

				des.createConfiguration(
								ManagedBuildManager.CFG_DATA_PROVIDER_ID, data);
			} else {
				LOGGER.error(FesaPluginConfigurator.getMessage(FesaPluginConstants.LINUX_TOOLCHAIN_NOT_EXISTING));
			}

			// The CDT description must be stored before addExternalSettings, which reads it back
			// through CoreModel.
			mngr.setProjectDescription(project, des);

			addExternalSettings(project, fesaVersion);

		} catch (final OperationCanceledException e) {
			e.printStackTrace();
		} catch (final CoreException e) {
			throw new FesaException(e.getMessage());
		}
		return project;
	}

	/**
	 * Adds external settings to the project.
	 *
	 * @param project
	 *            project
	 * @throws CoreException e
	 */
	public static void addExternalSettings(final IProject project, String fesaVersion)
			throws  CoreException {
		LOGGER.debug("Add external settings for project: " + project.getName() + " with FESA version " + fesaVersion);
		final ICProjectDescriptionManager mngr = CoreModel.getDefault()
				.getProjectDescriptionManager();
		final ICProjectDescription des = CoreModel.getDefault()
				.getProjectDescription(project);
		// The release is set globally on ExternalProjectSettings before the providers are written,
		// so the values they supply use this version.
		ExternalProjectSettings.setFesaRelease(fesaVersion);
		final ICConfigurationDescription[] cfgDes = des.getConfigurations();
		for (int i = 0; i < cfgDes.length; i++) {
			String[] settingIds = cfgDes[i].getExternalSettingsProviderIds();
			int pos = -1;
			// The provider id is appended only when absent, so calling this again adds no
			// duplicates.
			for (int j = 0; j < settingIds.length; j++) {
				if (settingIds[j].equals(ExternalProjectSettings.ID)) {
					pos = j;
					break;
				}
			}
			if (pos == -1) {
				final String[] tmp = new String[settingIds.length + 1];
				System.arraycopy(settingIds, 0, tmp, 0, settingIds.length);
				tmp[tmp.length - 1] = ExternalProjectSettings.ID;
				settingIds = tmp;
			}
			cfgDes[i].setExternalSettingsProviderIds(settingIds);
			// CDT reads the settings again, so a provider already present gives those of this version.
			cfgDes[i].updateExternalSettingsProviders(settingIds);
		}
		mngr.setProjectDescription(project, des);
	}

	/**
	 * Updates the external settings of the project.
	 *
	 * @param project
	 *            project
	 * @throws CoreException e
	 */
	public static void updateExternalSettings(final IProject project, String fesaVersion)
			throws  CoreException {
		LOGGER.debug("Update external settings for project: " + project.getName() + ".");
		final ICProjectDescriptionManager mngr = CoreModel.getDefault()
				.getProjectDescriptionManager();
		final ICProjectDescription des = CoreModel.getDefault()
				.getProjectDescription(project);
		ExternalProjectSettings.setFesaRelease(fesaVersion);
		final ICConfigurationDescription[] cfgDes = des.getConfigurations();
		for (int i = 0; i < cfgDes.length; i++) {
			final String[] settingIds = cfgDes[i].getExternalSettingsProviderIds();
			// Only the providers the configuration already has are refreshed. Nothing is added
			// here, unlike addExternalSettings.
			cfgDes[i].updateExternalSettingsProviders(settingIds);
		}
		mngr.setProjectDescription(project, des);
	}

	/**
	 * Adds the CDT C++ nature to the project.
	 *
	 * @param project
	 *            The IProject reference of the project to be modified.
	 */
	public static void addCCProjectNature(final IProject project) {
		try {
			CProjectNature.addCNature(project, null);
			CCProjectNature.addCCNature(project, null);
		} catch (final CoreException e) {
			LOGGER.error(e.getMessage(),e);
		}
	}

	/**
	 * Creates a new Fesa Class project.
	 *
	 * @param project
	 *            The project to convert into a FESA class project.
	 * @param projectName
	 *            The name of the project.
	 * @param className
	 *            The name of the FESA class.
	 * @param fesaVersion
	 *            The FESA version.
	 * @param classTemplate
	 *            The template used to create the FESA class.
	 */
	public static void createFesaClassProject(final IProject project,
			final String projectName, final String className,
			String fesaVersion, final FesaClassTemplate classTemplate) {

		try {
			IFolder projectFolder = null;
			// Natures are added before the class model is built. A later failure leaves the
			// project converted but without a design file.
			convertToFesaClassProject(project);
			final IFesaClassManagement classManager = FesaPluginConfigurator
					.getDefault().getFesaConfigurator().getClassManagement();
			LOGGER.debug("Template selected "
					+ classTemplate.getPath() + File.separator + classTemplate.getFileName());

			final FesaConfigurator configurator = FesaPluginConfigurator.getDefault().getFesaConfigurator();
			// The configurator is set to the requested version before the class model is created.
			configurator.configure(fesaVersion);


			final File projectFile = project.getLocation().toFile();

			// create the class model and setting the XMl content to the file
			LOGGER.debug("Start creating the FESA class design for "
					+ className + " in " + projectName);

			// The numeric arguments 0, 1, 0 are passed as given to createNewClassModel.
			final FesaClass fesaClass = classManager.createNewClassModel(
					classTemplate, fesaVersion, className, 0, 1, 0);

			projectFolder = project.getFolder(className);

			final File designDirectory = FesaUtils
					.getDesignDirectory(project.getLocation().toFile());
			final File fesaClassFile = new File(designDirectory
					.getAbsolutePath()
					+ File.separator
					+ fesaClass.getName()
					+ FesaConstants.CLASS_EXTENSION);

			// creates the folder structure
			LOGGER.debug("Creating FESA class folder structure...");
			// The base structure is built in the project's parent directory under projectName, not
			// inside projectFile itself.
			FolderStructureBuilderUtils.createBaseClassStructure(
					projectFile.getParentFile(), projectName);

			LOGGER.debug("Class folder created for new FESA class "
					+ projectName);
			LOGGER.debug("Setting the contents to the design file "
					+ fesaClassFile.getName());
			FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), fesaClassFile);
			// Files were written through java.io, so a refresh is needed before the workspace sees
			// them.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);

			FesaConsoleView.getDefault().println(
					FesaPluginConfigurator
							.getMessage(FesaPluginConstants.CLASS_CREATED));
			// The folder named after the class is removed at the end. projectFolder is always
			// non-null at this point, since getFolder returns a handle.
			if (projectFolder != null) {
				try {
					projectFolder.delete(true, null);
				} catch (final CoreException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} catch (final CoreException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (final FesaException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (final IOException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (final RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (final TransformerFactoryConfigurationError e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		} catch (final TransformerException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}
	}

	/**
	 *
	 * @param project         classproject
	 * @param fesaClass        fesa class
	 */
	public static void openFESAClassFileInEditor(final IProject project,
			final FesaClass fesaClass) {
		try {
			IFile classFile = getClassFile(project, fesaClass);

			LOGGER.debug("Opening the editor for " + classFile.getName());
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();

			// get and initialize the fesa class editor
			FesaClassEditor editor = (FesaClassEditor) page.openEditor(
					new FileEditorInput(classFile), FesaClassEditor.ID);

			editor.setTmpFesaModel(fesaClass);
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		} catch (PartInitException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * This combines the following calls.<br>
	 * <br>
	 * getDeployUnitFile
	 * openEditor
	 * setTmpFesaModel
	 * printMessage
	 *
	 * @param project
	 *            original project
	 * @param deployUnit
	 *            initialized deploy unit
	 *
	 */
	public static void openFESADeployUnitFileInEditor(final IProject project,
			final FesaDeployUnit deployUnit) {
		try {
			IFile deployFile = getDeployUnitFile(project, deployUnit);
			LOGGER.debug("Opening the editor for " + deployFile.getName());
			IWorkbenchPage page = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();

			// get and initialize the fesa deploy unit editor
			FesaDeployUnitEditor editor = (FesaDeployUnitEditor) page
					.openEditor(new FileEditorInput(deployFile),
							FesaDeployUnitEditor.ID);

			editor.setTmpFesaModel(deployUnit);
			// setting the details in the console
			FesaConsoleView.getDefault().println(
					FesaPluginConfigurator
							.getMessage(FesaPluginConstants.DEPLOY_UNIT_CREATED));
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		} catch (PartInitException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Retrieves the FESA navigator view, showing it if it is not open yet.
	 *
	 * @return The navigator view, <code>NULL</code> if there is no active
	 *         page.
	 */
	public static CommonNavigator getNavigatorView() {
		CommonNavigator result = null;
		try {
			IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
			if (activeWorkbenchWindow != null) {
				IWorkbenchPage activePage = activeWorkbenchWindow
						.getActivePage();
				// The assignment inside the condition keeps an already open navigator. showView is
				// called only when none is found.
				if (activePage != null
						&& (result = (CommonNavigator) activePage
								.findView(FesaPluginConstants.FESA_NAVIGATOR_VIEW_ID)) == null) {
					result = (CommonNavigator) activePage
							.showView(
									FesaPluginConstants.FESA_NAVIGATOR_VIEW_ID,
									null, IWorkbenchPage.VIEW_VISIBLE);
				}
			}
		} catch (PartInitException partEx) {
			LOGGER.error(partEx.getMessage(),partEx);
		}
		return result;
	}

	/**
	 * Converts a CDT C++ Project to a FESA class project by adding the FESA
	 * class nature.
	 *
	 * @param project
	 *            The IProject reference of the project that needs to be
	 *            converted.
	 * @throws CoreException e
	 * @throws IOException e
	 */
	public static void convertToFesaClassProject(final IProject project)
			throws CoreException, IOException {

		// The description is cloned so the nature list can be changed without modifying the live
		// description. The cast relies on the concrete internal class.
		final ProjectDescription description = (ProjectDescription) project
				.getDescription();
		final ProjectDescription newDescription = (ProjectDescription) description
				.clone();
		final List<String> natures = new ArrayList<String>();
		for (String s : project.getDescription().getNatureIds()) {
			natures.add(s);
		}

		// The nature is appended without checking for it, so converting twice lists it twice.
		natures.add(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID);
		newDescription.setNatureIds(natures.toArray(new String[natures.size()]));
		project.setDescription(newDescription, null);

		addCCProjectNature(project);
	}

	/**
	 * @param project
	 *            project
	 * @throws CoreException e
	 * @throws IOException e
	 */
	public static void convertToDeployProject(final IProject project)
			throws CoreException, IOException {

		final ProjectDescription description = (ProjectDescription) project
				.getDescription();
		final ProjectDescription newDescription = (ProjectDescription) description
				.clone();
		final List<String> natures = new ArrayList<String>();
		for (String s : project.getDescription().getNatureIds()) {
			natures.add(s);
		}

		natures.add(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID);
		newDescription.setNatureIds(natures.toArray(new String[natures.size()]));
		project.setDescription(newDescription, null);

		addCCProjectNature(project);
	}

	/**
	 * Returns true in case the project is a valid FESA Project. This means the
	 * project corresponds to the following specifications: <br>
	 * <br>
	 *
	 * <ul>
	 * <li>The project name matches the FESA project name pattern.
	 *
	 * <li>The project have a fesaDeployUnit or fesaClass nature.
	 *
	 * </ul>
	 *
	 * @param project project
	 * @return true if project is a FESA project
	 * @throws CoreException e
	 */
	public static boolean isFESAProject(final IProject project)
			throws CoreException {
		final Pattern pattern = Pattern
				.compile(FesaPluginConstants.FESA_PROJECT_NAME_PATTERN);
		// Both the name pattern and one of the two natures are required. A correctly named project
		// without a nature is not a FESA project.
		if (pattern.matcher(project.getName()).matches()
				&& (project
						.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID) || project
						.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID))) {
			return true;
		}
		return false;
	}

	/**
	 * @param project           classproject
	 * @return true if project is deploy project
	 * @throws CoreException         fesa class exception
	 */
	public static boolean isDeployUnitProject(final IProject project)
			throws CoreException {
		final Pattern pattern = Pattern
				.compile(FesaPluginConstants.FESA_PROJECT_NAME_PATTERN);
		if (pattern.matcher(project.getName()).matches()
				&& project
						.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
			return true;
		}
		return false;
	}

	public static void closeInstanceEditors() {
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			for (IWorkbenchPage page : PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getPages()) {
				for (IEditorReference r : page.getEditorReferences()) {
					if (r.getId().equals(FesaInstantiationEditor.ID)) {
						// getEditor(false) avoids restoring editors that were never materialised.
						// The true flag prompts the user to save changes.
						page.closeEditor(r.getEditor(false), true);
					}
				}

			}
		} else {
			return;
		}

	}

	public static void closeOpenInstanceEditors() {
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			for (IWorkbenchPage page : PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getPages()) {
				for (IEditorReference r : page.getEditorReferences()) {
					if (r.getId().equals(FesaInstantiationEditor.ID)) {

						try {
							// The file input is read before closing, since the reference may no
							// longer provide it afterwards. Reopening gives a fresh editor on the
							// same file.
							IFile file = ((IFileEditorInput) r.getEditorInput()).getFile();
							page.closeEditor(r.getEditor(false), true);
							page.openEditor(new FileEditorInput(file), FesaInstantiationEditor.ID);
						} catch (PartInitException e) {
							LOGGER.error(e.getMessage(), e);
						}
					}
				}

			}
		} else {
			return;
		}

	}

	public static void closeClassEditors() {
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			for (IWorkbenchPage page : PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getPages()) {
				for (IEditorReference r : page.getEditorReferences()) {
					if (r.getId().equals(FesaClassEditor.ID)) {
						page.closeEditor(r.getEditor(false), true);
					}
				}

			}
		} else {
			return;
		}

	}

	public static String getPath(EObject object) {
		// Only element declarations contribute a segment, keyed by their alias name. The root
		// gives "/", so paths begin with "//", as in "//a/b".
		if (object.eContainer() != null) {
			String result = getPath(object.eContainer());

			if (object instanceof XSDElementDeclaration) {
				XSDElementDeclaration element = ((XSDElementDeclaration) object);
				return result + "/" + element.getAliasName();
			}
			return result;
		} else {
			return "/";
		}
	}

	/**
	 * This method takes an id of an extension that implements a workbench
	 * wizard and attempts to create and return an instance of that wizard.
	 *
	 * @param wizardID
	 *            String
	 * @return A new instance of the specified wizard. Returns null if an
	 *         instance could not be created.
	 * @throws CoreException
	 *             A core exception.
	 */
	public static IWorkbenchWizard openWizard(final String wizardID)
			throws CoreException {

		// The new, export and import registries are searched in that order. The first match wins.
		if (PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard(wizardID) != null) {
			return PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard(wizardID).createWizard();
		}

		if (PlatformUI.getWorkbench().getExportWizardRegistry()
				.findWizard(wizardID) != null) {
			return PlatformUI.getWorkbench().getExportWizardRegistry()
					.findWizard(wizardID).createWizard();
		}

		if (PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard(wizardID) != null) {
			return PlatformUI.getWorkbench().getImportWizardRegistry()
					.findWizard(wizardID).createWizard();
		}

		return null;
	}

	/**
	 * Launches a new video.
	 *
	 * @param titleName
	 *            titleName
	 * @return <code>true</code> whether it is able to show the video
	 */
	public static boolean launchVideo(String titleName  ) {
		try  {
			String url = FesaConfigurator.getInstance().getLabConfigurator().getVideoHostURL() +
					FesaConfigurator.getInstance().getLabConfigurator().getVideo(titleName);
			PlatformUI.getWorkbench().getBrowserSupport()
					.getExternalBrowser().openURL(new URL(url));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Returns the file of the FesaClass
	 *
	 * @param project classproject
	 * @param fesaClass class
	 * @return IFile
	 * @throws FesaException e
	 */
	public static IFile getClassFile(IProject project, FesaClass fesaClass)
			throws FesaException {
		File designFolder = FesaUtils.getDesignDirectory(project.getLocation()
				.toFile());
		File design = new File(designFolder.getAbsolutePath() + File.separator
				+ fesaClass.getName() + FesaConstants.CLASS_EXTENSION);
		return transformFile(design);
	}

	/**
	 * Returns the file of the FesaDeployUnit
	 *
	 * @param project deploy project
	 * @param fesaDeployUnit deploy unit
	 * @return IFile
	 * @throws FesaException e
	 */
	public static IFile getDeployUnitFile(IProject project,
			FesaDeployUnit fesaDeployUnit) throws FesaException {
		File designFolder = FesaUtils.getDesignDirectory(project.getLocation()
				.toFile());
		File design = new File(designFolder.getAbsolutePath() + File.separator
				+ fesaDeployUnit.getDeployUnitName() + FesaConstants.DEPLOY_EXTENSION);
		return transformFile(design);
	}

	/**
	 * Takes the given time in seconds and lets the current thread wait for this
	 * amount in milliseconds. To make this work, we need to manually execute
	 * the message loop used for events/display updates like redraws.
	 *
	 * @param waitTime
	 *            - the time to wait in seconds.
	 */
	public static void delay(final long waitTime) {
		// Display.getCurrent() is non-null only on the UI thread. Off that thread the method
		// returns at once without waiting.
		Display display = Display.getCurrent();
		// if we were called in the UI thread
		if (display != null) {
			// waitTime is in seconds and is scaled to milliseconds, so 2 gives a 2000 ms deadline.
			long endTime = System.currentTimeMillis() + waitTime * 1000; // stop
																			// time
			while (System.currentTimeMillis() < endTime) {
				// Pending events are dispatched while waiting so the UI keeps redrawing. The
				// thread sleeps only when the queue is empty, which avoids a busy loop.
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			display.update();
		}
	}

	/**
	 * Generates a include with the link to the xi namespace and a failing
	 * fallback.
	 *
	 * @param docTemp
	 *            The document template.
	 * @param hrefList
	 *            The path to the resources.
	 * @return Element that includes the URL and as consequence the payload.
	 */
	public static Element generateInclude(final Document docTemp,
			final List<String> hrefList) {
		Element fallback = null;
		Element lastFallback = null;
		Element xsiInclude = null;
		// The include chain is built from the last href backwards, so each fallback wraps the
		// include for the next href. With hrefs [a, b, c]: include(a) > fallback > include(b) >
		// fallback > include(c) > fallback with the text. When the list has one entry, include(a)
		// holds only the text fallback.
		Element fallbackLast;
		// An empty list returns null, not an element, so callers must check the result.
		if (hrefList.size() != 0) {
			fallbackLast = docTemp.createElement("xi:fallback");

			Text textFallBack = docTemp
					.createTextNode("Impossible to retrieve the scheduling view");
			fallbackLast.appendChild(textFallBack);
			lastFallback = fallbackLast;

			if (hrefList.size() > 1) {
				// The loop stops at index 1 because index 0 becomes the outermost include after
				// the loop.
				for (int i = hrefList.size() - 1; i > 0; i--) {

					fallback = docTemp.createElement("xi:fallback");
					Element includeFullPath = docTemp
							.createElement("xi:include");
					includeFullPath.setAttribute("xmlns:xi",
							"http://www.w3.org/2001/XInclude");
					includeFullPath.setAttribute("href", hrefList.get(i));

					// lastFallback is the previously built fallback, so appending it here nests
					// the chain one level deeper on each pass.
					includeFullPath.appendChild(lastFallback);
					fallback.appendChild(includeFullPath);
					lastFallback = fallback;
				}
			}
			xsiInclude = docTemp.createElement("xi:include");
			xsiInclude.setAttribute("xmlns:xi",
					"http://www.w3.org/2001/XInclude");
			xsiInclude.setAttribute("href", hrefList.get(0));

			xsiInclude.appendChild(lastFallback);
		}
		return xsiInclude;
	}

	public static IProject getProjectFromWorkspace(String projectName)
			throws CoreException {
		ResourcesPlugin.getPlugin();
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();

		for (IProject p : projects) {
			// Only open projects with the class nature match. Deploy projects are never returned.
			if ( p.isOpen() && p.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID) && p.getName().equals(projectName) ) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Function to open a Wizard Dialog in a non-blocking manner.
	 *
	 * @param wizard the wizard to show
	 * @return WizardDialog
	 */
	public static WizardDialog showDialogNonBlocking(
			final IWorkbenchWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench()
				.getDisplay().getActiveShell(), wizard);
		// With blocking off, open() returns at once and the caller owns the still-open dialog.
		dialog.setBlockOnOpen(false);

		dialog.open();
		return dialog;
	}

	public static FesaInstantiationEditor openInstanceEditor(IFile file)
			throws PartInitException {

		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();

		// get the fesa instantiation editor
		return (FesaInstantiationEditor) page
				.openEditor(
						new FileEditorInput(file),
						FesaInstantiationEditor.ID);
	}

	public static FesaClassEditor openClassEditor(IFile file)
			throws PartInitException {

		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();

		// get the fesa class editor
		return (FesaClassEditor) page.openEditor(
				new FileEditorInput(file), FesaClassEditor.ID);
	}

	/**
	 * Manually launches the CDT indexer for a given project.
	 *
	 * @param project
	 *            the project to reindex
	 */
	public static void launchCDTIndexer(final IProject project) {
		final IIndexManager indexMgr;
		ICProject cProject;

		if (project.isAccessible()) {

			indexMgr = CCorePlugin.getIndexManager();

			// Get the CDT C++ project handled by the CoreModel
			cProject = CoreModel.getDefault().getCModel()
					.getCProject(project.getName());

			// The reindex runs only when the project is already indexed and the indexer is idle.
			// Otherwise the request is dropped silently.
			if (indexMgr.isProjectIndexed(cProject)
					&& indexMgr.isIndexerIdle()) {
				indexMgr.reindex(cProject);
				LOGGER.debug("Launch C++-Indexer for project " + project.getName());
			}
		}
	}

	/**
	 * Refreshes the provided directory into the workspace.
	 *
	 * @param directory directory
	 * @throws FesaException e
	 */
	public static void refreshDirectory(final File directory)
			throws FesaException {

		// The directory name is taken as the project name. The directory's own path is not used.
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(directory.getName());

		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			LOGGER.debug("Refresh directory " + directory.getName());
		} catch (CoreException e) {
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Refreshes the Workspace.
	 */
	public static void refreshWorkspace() {
		try {
			ResourcesPlugin.getWorkspace().getRoot()
					.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			LOGGER.error(e.getMessage());
		}
	}

	public static void removeProjectFromWorkspace(final IProject project) {
		try {
			project.delete(true, null);
		} catch (CoreException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Imports an existing project into the workspace.
	 *
	 * @param projectPath path
	 * @return IProject
	 */
	public static IProject importExistingProject(final String projectPath) {
		IProject project = null;
		String projectFileLocation = projectPath + File.separator + ".project";
		File projectFile = new File(projectFileLocation);
		if (projectFile.exists()) {
			try {
				IProjectDescription description = ResourcesPlugin
						.getWorkspace().loadProjectDescription(
								new Path(projectFileLocation));
				project = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(description.getName());
				// create fails if a project of that name already exists. The error is logged and
				// the handle is still returned.
				project.create(description,
						null);
				project.open(null);
			} catch (CoreException e) {
				LOGGER.error(e.getMessage());
			}
		}
		return project;
	}

	/**
	 * Checks whether the given String is a project inside the Workspace.
	 *
	 * @param newProjectName name
	 * @return <code>true</code> if a project exists within the workspace
	 */
	public static boolean checkProjectsInWorkspace(final String newProjectName) {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (p.isOpen() && p.getName().equals(newProjectName)) {
				LOGGER.error(newProjectName + " already exists in workspace.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the FESA Project already exists in the repository.
	 *
	 * @param projectName path
	 * @return <code>true</code> if a project exists within the repository
	 */
	public static boolean checkProjectInRepository(final String projectName, final String natureID) {
		String repositoryURL = "";
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// This check is always true for a handle returned by getProject. A non-existing project
		// still gets a handle.
		if (!project.equals(null) ) {
			try {
				// The repository is chosen from the natureID argument, since the project may not exist
				// yet. When neither matches, repositoryURL stays "" and the lookup uses only the
				// separator and the name.
				if (natureID.equals(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
					repositoryURL = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoClass();
				} else if (natureID.equals(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
					repositoryURL = FesaConfigurator.getInstance().getLabConfigurator().getSVNrepoDeployUnit();
				}
				LOGGER.debug("Check whether project " + projectName + " exists in repository " + repositoryURL);

				// File.separator is used to join a repository URL, so the result depends on the
				// platform separator.
				return FesaPluginUtils.checkIfProjectExistsInRepository(repositoryURL + File.separator + projectName);
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether the FESA Project already exists in the repository.
	 *
	 * @param repositoryURL path
	 * @return <code>true</code> if a project exists within the repository
	 */
	public static boolean checkIfProjectExistsInRepository(
			final String repositoryURL) throws FesaException {

		FesaConfigurator configurator = FesaPluginConfigurator.getDefault().getFesaConfigurator();
		FesaRepositoryConfigurator fesaRepositoryConfigurator = configurator.getRepositoryConfigurator();
		String login = fesaRepositoryConfigurator.getLogin();
		String password = fesaRepositoryConfigurator.getPassword();
		// The configured password takes precedence. The secure store is read only when it is null
		// or empty.
		if (password == null || password.length() == 0) {

			// --------------------------------------------------------------------
			// Get the password from the secure preference store:
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			ISecurePreferences node = root.node(FesaPluginConfigurator.PLUGIN_ID);
			try {
				// The default "" ensures a missing key gives an empty password rather than null.
				password = node.get(
						FesaPluginConstants.REPOSITORY_PASSWORD, "");
			} catch (StorageException e) {
				LOGGER.error(e);
			}
		}

		// With no password from either source the repository is not queried and the project is
		// reported as absent.
		if (password != null && password.length() > 0) {
			try {
				return SVNUtilities.checkProjectInRepository(repositoryURL, login, password);
			} catch (FesaException e) {
				throw e;
			}
		}
		return false;
	}

	public static void configureSVNIgnoreSettings(IProject project) throws FesaException {
		LOGGER.debug("Configure SVN ignore settings for project " + project.getName() );
		IFesaRepositoryManagement fesaRepositoryManagement = new FesaRepositoryManagement();
		// The path assumes the project lives directly under the workspace root location.
		String path = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()
				+ File.separator + project.getName();
		List<String> ignoredDirectories = FesaConfigurator.getInstance().getLabConfigurator().getSVNignoreDirectories();
		String ignored = "";

		//Construct SVN:ignore settings for the given project
		if(!ignoredDirectories.isEmpty()) {
			for (String dir : ignoredDirectories) {
				ignored = ignored + dir;
				ignored = ignored + "\n";
			}
			ignored = ignored	+ "Makefile" + "\n";
			ignored = ignored	+ "Makefile.dep";
		}
		//Set SVN:ignore setting to the specified directories for the project
		if (!ignored.isEmpty()) {
			// The newline-separated ignore list is appended to the project path to form a single
			// File argument.
			fesaRepositoryManagement.add2SVNIgnore(new File(path + File.separator + ignored));
		}
	}

	/**
	 * Retrieves the FESA version from the xml document. The name of the project
	 * provides the filename and the extension from the FesaConstants class
	 *
	 * @param project
	 *            the project, to know from which project we need to look from
	 * @return The version of FESA as specified in the design file.
	 */
	public static String retrieveFesaVersionFromProject(final IProject project) {
		String fesaVersion = "";
		if (project.exists() && project.isAccessible()) {
			try {
				if (project
						.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {

					// The design file is expected at
					// <project>/<FESA_SRC_DIRECTORY>/<projectName><CLASS_EXTENSION>, so the class
					// name must equal the project name.
					String path = project.getLocation().toOSString()
							+ File.separator + FesaConstants.FESA_SRC_DIRECTORY
							+ File.separator + project.getName()
							+ FesaConstants.CLASS_EXTENSION;
					File designFile = new File(path);
					// The document is parsed before the existence check.
					// retrieveXMLDocumentFromFile returns null for a missing file, so the later
					// checks keep this from failing.
					Document doc = retrieveXMLDocumentFromFile(designFile);
					if (designFile.exists()) {
						String xpath = FesaConfigurator.getInstance()
								.getFesaVersionElement();
						if (doc != null) {
							Node node = XPathAPI.selectSingleNode(
									doc.getDocumentElement(), xpath);
							if (node != null) {
								fesaVersion = node.getTextContent();
							}
						}
					}
				} else if (project
						.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
					String path = project.getLocation().toOSString()
							+ File.separator + FesaConstants.FESA_SRC_DIRECTORY
							+ File.separator + project.getName()
							+ FesaConstants.DEPLOY_EXTENSION;
					File deployFile = new File(path);
					if (deployFile.exists()) {
						String xpath = FesaConfigurator.getInstance()
								.getDeployUnitFesaVersionElement();
						Document doc = retrieveXMLDocumentFromFile(deployFile);
						if (doc != null) {
							Node node = XPathAPI.selectSingleNode(
									doc.getDocumentElement(), xpath);
							if (node != null) {
								fesaVersion = node.getTextContent();
							}
						}
					}
				}
			} catch (CoreException e) {
				LOGGER.error(e.getMessage());
			} catch (TransformerException e) {
				LOGGER.error(e.getMessage());
			}
		}
		// An empty string means no version was found: the project is inaccessible, has neither
		// nature, the file is missing, or the XPath matched nothing.
		return fesaVersion;
	}

	/**
	 * Retrieve an XML document from a file in a DOM model.
	 *
	 * @param file
	 *            The File to be parsed. The file is supposed to refer to an XML
	 *            source.
	 * @return The retrieved XML document.
	 */
	public static Document retrieveXMLDocumentFromFile(final File file) {
		if (file.exists()) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			try {
				// Turning off external entities stops the parser from fetching or reading other
				// files referenced by the document. If a parser rejects these features, the error
				// is logged and parsing goes on with its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (final ParserConfigurationException e) {
				LOGGER.error(e.getMessage());
			}
			Document doc = null;
			try {
				final DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(file);
			} catch (final ParserConfigurationException e) {
				LOGGER.error(e.getMessage());
			} catch (final SAXException e) {
				LOGGER.error(e.getMessage());
			} catch (final IOException e) {
				LOGGER.error(e.getMessage());
			}
			// Null is returned both for a missing file and for any parse or configuration error.
			return doc;
		} else {
			return null;
		}
	}
}
