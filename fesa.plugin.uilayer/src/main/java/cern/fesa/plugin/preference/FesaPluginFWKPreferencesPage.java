/*
 * Builds a grid-laid page for the target CPU and the auto-save delay and, for users in the lab
 * admin list, the XML resources directory and two framework flags. Both combos store list indices
 * rather than texts, so a stored value only means something against the same item list. performOk
 * writes the store, pushes the CPU and admin settings into the shared FesaConfigurator singleton,
 * starts or stops the plugin's save job, then always saves the store to disk. init must run before
 * createContents because the widgets read the store set there.
 */
package cern.fesa.plugin.preference;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * FESA Framework preference page.
 */
public class FesaPluginFWKPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {
    
    private static final Logger LOGGER = Logger.getLogger(FesaPluginFWKPreferencesPage.class);
    
    private ScopedPreferenceStore preferences;
    
    /**
     * Holds the lab's CPU names; the store keeps the selected index under CPU, not the name.
     */
    private Combo cpuCombo;
    private Text fesaResources; // XML resources location.
    private Button reloadButton; // option for resources reloading.
    /**
     * fesaResources, reloadButton and localCompileBt stay null for users not in the admin list.
     * performOk tests only fesaResources as the marker for all three.
     */
    private Button localCompileBt;
    /**
     * Items come from SAVE_DELAYS; the chosen index also picks the matching entry in
     * SAVE_DELAYS_MS.
     */
    private Combo saveDelays;

    @Override
    protected Control createContents(Composite parent) {
        Composite entryTable = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        entryTable.setLayoutData(data);
        GridLayout layout = new GridLayout();
        entryTable.setLayout(layout);
        
        Composite cpuComposite = new Composite(entryTable, SWT.NONE);
        GridLayout cpuLayout = new GridLayout();
        cpuLayout.numColumns = 2;
        cpuComposite.setLayout(cpuLayout);
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        cpuComposite.setLayoutData(data);
        
        Label cpuLabel = new Label(cpuComposite, SWT.NULL);
        cpuLabel.setText("CPU");
        cpuCombo = new Combo(cpuComposite, SWT.NONE);
        cpuCombo.setItems(FesaConfigurator.getInstance().getLabConfigurator().getCpus());
        // With no stored value, getInt falls back to the default or 0, so the first CPU is
        // selected.
        cpuCombo.select(preferences.getInt(FesaPluginConstants.CPU));
        
        // add the resources, reload and local compile settings only if user has admin rights.
        String userLogin = FesaConfigurator.getInstance().getUserLogin();
        // The login is looked up in the admin list with contains, so it must match an entry
        // exactly.
        if (FesaPluginConfigurator.getDefault().getFesaConfigurator().getLabConfigurator().getAdmins().contains(userLogin)) {
            Label text = new Label(entryTable, SWT.NULL);
            text.setText("Set XML Resources directory ");
            Composite resourcesComposite = new Composite(entryTable, SWT.NONE);
            GridLayout resourcesLayout = new GridLayout();
            resourcesLayout.numColumns = 2;
            resourcesComposite.setLayout(resourcesLayout);
            data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            resourcesComposite.setLayoutData(data);
            fesaResources = new Text(resourcesComposite, SWT.BORDER);
            // Shows the stored temporary resources path, which is an empty string if neither a
            // value nor a default is set.
            String resourcesPath = preferences.getString(FesaPluginConstants.FESA_TMP_RESOURCES); 
            fesaResources.setText(resourcesPath);
            data = new GridData(GridData.FILL_HORIZONTAL);
            fesaResources.setLayoutData(data);
            Button button = new Button(resourcesComposite, SWT.PUSH);
            button.setText("Browse...");
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    handleBrowse();
                }
            });
            reloadButton = new Button(entryTable, SWT.CHECK);
            reloadButton.setText("Reload XML Resources");
            reloadButton.setSelection(preferences.getBoolean(FesaPluginConstants.FESA_RELOAD_RESOURCES));
            
            localCompileBt = new Button(entryTable, SWT.CHECK);
            localCompileBt.setText("Use local Framework to compile");
            // This literal key must stay identical to the one performOk writes, since no shared
            // constant ties them together.
            localCompileBt.setSelection(preferences.getBoolean("IS_LOCAL_FRAMEWORK"));
        }
        
        Label save = new Label(entryTable, SWT.NULL);
        save.setText("Auto Save");
        saveDelays = new Combo(entryTable, SWT.NONE);
        saveDelays.setItems(FesaPluginConstants.SAVE_DELAYS);
        saveDelays.select(preferences.getInt(FesaPluginConstants.SAVE_DELAY));
        
        return entryTable;
    }

    @Override
    public void init(IWorkbench workbench) {
        this.preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
    }

    @Override
    protected void performDefaults() {
    }

    @Override
    public boolean performOk() {
        // getSelectionIndex returns -1 when nothing is selected, as for a typed text: the stored
        // CPU is then kept.
        int cpu = cpuCombo.getSelectionIndex();
        if (cpu < 0) {
            cpu = preferences.getInt(FesaPluginConstants.CPU);
        }
        preferences.setValue(FesaPluginConstants.CPU, cpu);
        // the admin settings only exist when their widgets were created
        if (fesaResources != null) {
            preferences.setValue(FesaPluginConstants.FESA_TMP_RESOURCES, fesaResources.getText());
            preferences.setValue(FesaPluginConstants.FESA_RELOAD_RESOURCES, reloadButton.getSelection());
            preferences.setValue("IS_LOCAL_FRAMEWORK", localCompileBt.getSelection());
        }
                
        FesaConfigurator config = FesaConfigurator.getInstance();
        // The CPU name passed on is the combo item at the index just stored. When the selection
        // fell back to the stored index, the item at that same position is used.
        config.getLabConfigurator().setCpu(cpuCombo.getItem(cpu));
        if (fesaResources != null) {
            // These setters change the running configuration immediately, independent of whether
            // the later disk save succeeds.
            config.setReload(reloadButton.getSelection());
            config.setLocalCompile(localCompileBt.getSelection());
            config.setLocalResources(fesaResources.getText());
        }
        
        // With no selection, as for a typed text, the stored delay is kept.
        int autoSaveIndex = saveDelays.getSelectionIndex();
        if (autoSaveIndex < 0) {
            autoSaveIndex = preferences.getInt(FesaPluginConstants.SAVE_DELAY);
        }
        preferences.setValue(FesaPluginConstants.SAVE_DELAY, autoSaveIndex);
        // Both constant arrays are read with the same index. An entry of 0 ms turns auto-saving
        // off through stopSaveJob; any other value is passed to startSaveJob as the delay.
        if(FesaPluginConstants.SAVE_DELAYS_MS[autoSaveIndex] != 0){
        	FesaPluginConfigurator.savejob.startSaveJob(FesaPluginConstants.SAVE_DELAYS_MS[autoSaveIndex]);
        }
        else{
        	FesaPluginConfigurator.savejob.stopSaveJob();
        }

		try {
			// Unlike the expert page, the store is saved on every OK. A failure is logged and
			// shown to the user, and returning false keeps the dialog open.
			preferences.save();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
			return false;
		}
		return true;
    }

    /**
     * Opens a DirectoryDialog to allow the user to select a directory.
     */
    private void handleBrowse() {
        // A cancelled dialog returns null, which leaves the typed path unchanged.
        DirectoryDialog fileDialog = new DirectoryDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        String directory = fileDialog.open();
        if (directory != null) {
            fesaResources.setText(directory);
        }
    }
}
