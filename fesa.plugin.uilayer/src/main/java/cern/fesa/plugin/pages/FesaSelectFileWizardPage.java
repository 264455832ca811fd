package cern.fesa.plugin.pages;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * Wizard page selecting the workspace file of the given types that an export wizard works on.
 */
public class FesaSelectFileWizardPage extends WizardExportResourcesPage {

    private List<String> fileTypes;

    public FesaSelectFileWizardPage(ArrayList<String> fileTypes, IStructuredSelection selection) {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECTION_FILE_TITLE), selection);
        this.fileTypes = fileTypes;
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECTION_FILE_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECTION_FILE_DESCRIPTION));
    }

    /**
     * The export wizards decide where the file goes, so there is no destination to enter.
     */
    @Override
    protected void createDestinationGroup(Composite parent) {
    }

    public void handleEvent(Event event) {
        updatePageCompletion();
    }

    @Override
    protected boolean hasExportableExtension(String resourceName) {
        for (String type : fileTypes) {
            if (type != null && resourceName.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the checked files of the given types
     */
    @Override
    public List<IResource> getSelectedResources() {
        List<IResource> files = new ArrayList<IResource>();
        for (Object resource : super.getSelectedResources()) {
            if (resource instanceof IFile && hasExportableExtension(((IFile) resource).getName())) {
                files.add((IFile) resource);
            }
        }
        return files;
    }
}
