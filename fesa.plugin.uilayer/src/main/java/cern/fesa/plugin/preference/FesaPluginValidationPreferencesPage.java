/*
 * Provides the workbench preference page for choosing the validation level from the labels in
 * ERROR_LEVELS. The store holds a one-based level while the combo uses zero-based indexes, so
 * createContents subtracts one and performOk adds it back. init must run before createContents,
 * which reads the store. performOk writes the level to the store, hands it to the running
 * FesaConfigurator and saves. Restore Defaults changes nothing on this page.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;
import cern.fesa.plugin.utils.FesaPluginUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * 
 * This class is the controller of the FESA preferences page for Validation
 * 
 * 
 */
public class FesaPluginValidationPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

	private static final Logger LOGGER = Logger.getLogger(FesaPluginValidationPreferencesPage.class);

	private ScopedPreferenceStore preferences;

	private Combo validationLevelCombo;

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite entryTable = new Composite(parent, SWT.NONE);
		// Create the layout for the widgets
		GridData data = new GridData(GridData.FILL_VERTICAL);
		entryTable.setLayoutData(data);
		GridLayout layout = new GridLayout();
		entryTable.setLayout(layout);

		Composite logComposite = new Composite(entryTable, SWT.NONE);
		GridLayout logLayout = new GridLayout();
		logLayout.numColumns = 2;
		logComposite.setLayout(logLayout);
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		logComposite.setLayoutData(data);

		Composite levelComposite = new Composite(entryTable, SWT.NONE);
		GridLayout levelLayout = new GridLayout();
		levelLayout.numColumns = 2;
		levelComposite.setLayout(levelLayout);
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		levelComposite.setLayoutData(data);

		Label level = new Label(levelComposite, SWT.NONE);
		level.setText("Set validation level");

		// With style SWT.NONE the combo also accepts typed text, but performOk reads only the
		// selection index.
		validationLevelCombo = new Combo(levelComposite, SWT.NONE);
		validationLevelCombo.setItems(FesaPluginConstants.ERROR_LEVELS);
		// Stored level 1 selects the first label and level 3 the third; SWT ignores an
		// out-of-range index, so a level of 0 leaves nothing selected.
		validationLevelCombo.select(preferences.getInt(FesaPluginConstants.ERROR_LEVEL) - 1);

		return entryTable;
	}

	@Override
	public void init(IWorkbench workbench) {
		preferences = (ScopedPreferenceStore) FesaPluginConfigurator.getDefault().getPreferenceStore();
	}

	/**
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
	}

	/**
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Stored the values text at the PreferenceStore
		int errorLevel = validationLevelCombo.getSelectionIndex() + 1;
		// Converts back to the one-based level, e.g. index 2 is stored as 3; with no selection the
		// index is -1 and the stored level is kept.
		if (errorLevel == 0) {
			errorLevel = preferences.getInt(FesaPluginConstants.ERROR_LEVEL);
		}
		preferences.setValue(FesaPluginConstants.ERROR_LEVEL, errorLevel);

		// Applied to the running configurator before saving, so a failed save still changes the
		// level for this session.
		FesaPluginConfigurator.getDefault().getFesaConfigurator().setValidationLevel(errorLevel);

		try {
			// An IOException is logged and shown, and the method still returns true.
			preferences.save();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			FesaPluginUtils.showError(e.getMessage());
		}

		return true;
	}
}
