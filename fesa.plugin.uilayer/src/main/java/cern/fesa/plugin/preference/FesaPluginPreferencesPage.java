/*
 * Provides the top-level FESA plugin preference page, which only shows a descriptive label in a
 * grid-laid composite. init and performDefaults do nothing, and performOk returns the base class
 * result, so pressing OK here stores nothing.
 */
package cern.fesa.plugin.preference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class handle the creation of the global FESA plugin preferences page
 */
public class FesaPluginPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {

    @Override
    protected Control createContents(Composite parent) {
        Composite entryTable = new Composite(parent, SWT.NONE);
        // The composite fills horizontally, whereas the other preference pages in this package
        // fill vertically.
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        entryTable.setLayoutData(data);
        GridLayout layout = new GridLayout();
        entryTable.setLayout(layout);

        Label text = new Label(entryTable, SWT.NULL);
        text.setText("Preferences for the fesa plugin");
        return entryTable;
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void performDefaults() {
    }

    @Override
    public boolean performOk() {
        return super.performOk();
    }
}
