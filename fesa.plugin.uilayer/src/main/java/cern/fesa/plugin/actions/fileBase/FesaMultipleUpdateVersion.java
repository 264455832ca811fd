package cern.fesa.plugin.actions.fileBase;

import cern.fesa.controllayer.FesaConstants;
import cern.fesa.controllayer.FesaUtils;
import cern.fesa.model.FesaClass;
import cern.fesa.model.FesaDeployUnit;
import cern.fesa.model.FesaDocumentError;
import cern.fesa.model.FesaException;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.wizard.New.FesaMultipleUpdateVersionWizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

/**
 * The {@link FesaMultipleUpdateVersion} class is used to update the version of the given projects at once.
 */
public class FesaMultipleUpdateVersion extends FesaProjectBaseAction {
    private static final Logger LOGGER = Logger.getLogger(FesaMultipleUpdateVersion.class);

    /** The {@link IProject} instances list to update */
    private List<IProject> projects = new ArrayList<IProject>();

    /** The {@link FesaClass} instances to use for the version update */
    private FesaClass fesaClass;

    /** The {@link FesaDeployUnit} instances to use for the version update */
    private FesaDeployUnit fesaDU;

    /**
     * Constructs a new {@link FesaMultipleUpdateVersion} instance.
     */
    public FesaMultipleUpdateVersion() {
    }

    /**
     * The chosen version is applied to every selected project once the dialog closes with Finish.
     */
    @Override
    public void performAction() {
	FesaMultipleUpdateVersionWizard wizard = null;
	try {
	    // Looked up in the new wizard registry, so the wizard has to be registered there under
	    // this id.
	    wizard = (FesaMultipleUpdateVersionWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
		    .findWizard(FesaMultipleUpdateVersionWizard.ID).createWizard();
	} catch (CoreException e) {
	    FesaPluginUtils.showError(e.getMessage());
	    return;
	}
	wizard.init(PlatformUI.getWorkbench(), null);
	WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wizard);
	// Here we open the wizard (in a dialog); nothing is updated when it is cancelled
	if (dialog.open() != WizardDialog.OK) {
	    return;
	}

	// Update all selected projects
	for (IProject prj : projects) {
	    try {
		// A deploy nature takes precedence; projects with neither nature are only refreshed.
		if (prj.hasNature(FesaPluginConstants.FESA_DEPLOYPROJECT_NATURE_ID)) {
		    updateDeployFesaVersion(prj, wizard.fesaVersion);
		} else if (prj.hasNature(FesaPluginConstants.FESA_CLASSPROJECT_NATURE_ID)) {
		    updateDesignFesaVersion(prj, wizard.fesaVersion);
		}

		prj.refreshLocal(IResource.DEPTH_INFINITE, null);
	    } catch (CoreException e) {
		LOGGER.error(e.getMessage(), e);
	    }
	}

    }

    /**
     * <p>
     * Update class design version.
     * </p>
     * 
     * @param prj
     *            the project
     * @param version
     *            the version
     */
    private void updateDesignFesaVersion(IProject prj, String version) {
	try {
	    // The design is expected at src/<project name><class extension>.
	    IFile file = prj.getFile(FesaConstants.FESA_SRC_DIRECTORY + File.separator + prj.getName() + FesaConstants.CLASS_EXTENSION);
	    File currentDesign = new File(file.getLocation().toString());
	    Document doc = FesaUtils.extractDOM(currentDesign);
	    fesaClass = new FesaClass();
	    List<FesaDocumentError> errors = fesaClass.setXmlContent(doc);
	    if (errors.isEmpty()) {
		fesaClass.setFesaVersion(version);
		// The schema is cleared along with the new version being set.
		fesaClass.setSchema(null);
		FesaUtils.writeXMLDocument(fesaClass.getXmlContent(), currentDesign);
		FesaPluginUtils.updateExternalSettings(prj, version);
	    } else {
		// Files with errors are left unchanged; the error is shown once for each project.
		throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
	    }
	} catch (Exception e) {
	    LOGGER.error(e.getMessage(), e);
	    FesaPluginUtils.showError(e.getMessage());
	}
    }

    /**
     * <p>
     * Update deploy unit version.
     * </p>
     * 
     * @param prj
     *            the project
     * @param version
     *            the version
     */
    private void updateDeployFesaVersion(IProject prj, String version) {
	try {

	    // The deploy unit is expected at src/<project name><deploy extension>.
	    IFile file = prj.getFile(FesaConstants.FESA_SRC_DIRECTORY + File.separator + prj.getName() + FesaConstants.DEPLOY_EXTENSION);
	    File currentDeployUnit = new File(file.getLocation().toString());
	    Document doc = FesaUtils.extractDOM(currentDeployUnit);
	    fesaDU = new FesaDeployUnit();
	    List<FesaDocumentError> errors = fesaDU.setXmlContent(doc);
	    if (errors.isEmpty()) {
		fesaDU.setFesaVersion(version);
		fesaDU.setSchema(null);
		FesaUtils.writeXMLDocument(fesaDU.getXmlContent(), currentDeployUnit);
		FesaPluginUtils.updateExternalSettings(prj, version);
	    } else {
		throw new FesaException(FesaException.FESA_DOCUMENT_CONTAIN_ERRORS);
	    }
	} catch (Exception e) {
	    LOGGER.error(e.getMessage(), e);
	    FesaPluginUtils.showError(e.getMessage());
	}
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public void selectionChanged(IAction action, ISelection selection) {
	// The list is rebuilt on every selection change; elements that are not projects are skipped.
	this.projects.clear();
	if (selection instanceof TreeSelection) {
	    List<StructuredSelection> sel = ((TreeSelection) selection).toList();
	    for (int i = 0; i < sel.size(); i++) {
		if (sel.get(i) instanceof IProject) {
		    Object curSel = sel.get(i);
		    projects.add((IProject) curSel);
		    // The last selected project also becomes the single project of the base class.
		    project = ((IProject) curSel);
		}
	    }
	}
    }
}
