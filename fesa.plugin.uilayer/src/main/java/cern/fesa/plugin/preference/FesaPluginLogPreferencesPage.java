/*
 * Lets the user pick a log directory and a log level, reading both current values from the
 * LoggingConfig service rather than from the preference store. On OK the same service receives the
 * new directory and level together with the plugin store. The store is then saved to disk, and
 * only after a successful save is the user asked to restart Eclipse. init must run first, since
 * performOk uses the store it fetches.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;
import cern.fesa.plugin.utils.LoggingConfig;
import cern.fesa.plugin.utils.ServiceLocator;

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
 * This class handle the creation of the logger FESA plugin's preferences page
 */
public class FesaPluginLogPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {
    
    private static final Logger LOGGER = Logger.getLogger(FesaPluginLogPreferencesPage.class);

    /**
     * Only used in performOk, where it is handed to LoggingConfig and then saved; createContents
     * never reads it.
     */
    private ScopedPreferenceStore preferences;
    private Text logText;
    private Combo logLevel;

    @Override
    protected Control createContents(Composite parent) {
        Composite entryTable = new Composite(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        entryTable.setLayoutData(data);
        GridLayout layout = new GridLayout();
        entryTable.setLayout(layout);

        Label text = new Label(entryTable, SWT.NULL);
        text.setText("Set log directory ");
        Composite logComposite = new Composite(entryTable, SWT.NONE);
        GridLayout logLayout = new GridLayout();
        logLayout.numColumns = 2;
        logComposite.setLayout(logLayout);
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        logComposite.setLayoutData(data);
        logText = new Text(logComposite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        logText.setLayoutData(data);
        Button button = new Button(logComposite, SWT.PUSH);
        button.setText("Browse...");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleBrowse();
            }
        });
        
        Composite levelComposite = new Composite(entryTable, SWT.NONE);
        GridLayout levelLayout = new GridLayout();
        levelLayout.numColumns = 2;
        levelComposite.setLayout(levelLayout);
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        levelComposite.setLayoutData(data);
        Label level = new Label(levelComposite, SWT.NULL);
        level.setText("Log level");
        logLevel = new Combo(levelComposite, SWT.NONE);
        // The service is looked up here and again in performOk rather than kept in a field. The
        // directory text is filled only here, after logText exists.
        LoggingConfig logConf = ServiceLocator.getService(LoggingConfig.class);
        logText.setText(logConf.getLogDirectory());
        logLevel.setItems(logConf.getLevelsAsString());
        // The combo lists level names in the service's order, so the index selected here, and the
        // one sent back on OK, refer to that same list.
        logLevel.select(logConf.getLevelIndex());
        return entryTable;
    }

    @Override
    public void init(IWorkbench workbench) {
        preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
    }

    @Override
    protected void performDefaults() {
    }

    @Override
    public boolean performOk() {
        LoggingConfig logConf = ServiceLocator.getService(LoggingConfig.class);
        // Both setters receive the store, which is saved right after they return.
        logConf.setLogDirectory(logText.getText(), preferences);
        // The level goes back as a list index, matching the order given by getLevelsAsString.
        logConf.setLogLevel(logLevel.getSelectionIndex(), preferences);

        try {
            preferences.save();
        } catch (IOException e) {
            FesaPluginUtils.showError(e.getMessage());
            LOGGER.error(e);
            // Returning false keeps the dialog open and skips the restart prompt.
            return false;
        }
        
        // ask the user to restart Eclipse.
        FesaPluginUtils.showMessage(FesaPluginConfigurator.getMessage(FesaPluginConstants.RESTART_ECLIPSE));
        return true;
    }

    /**
     * Opens a DirectoryDialog to allow the user to select a directory.
     */
    private void handleBrowse() {
        // Cancelling yields null, so the current directory text is kept.
        DirectoryDialog fileDialog = new DirectoryDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
        String directory = fileDialog.open();
        if (directory != null) {
            logText.setText(directory);
        }
    }
}
