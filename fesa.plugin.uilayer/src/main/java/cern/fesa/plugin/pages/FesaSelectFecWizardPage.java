package cern.fesa.plugin.pages;

import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard page offering the FECs of a deploy unit in a read-only combo; the page is complete once
 * a FEC is selected.
 */
public class FesaSelectFecWizardPage extends WizardPage {

    private Combo fecCombo;
    private String[] fecNames = new String[0];

    public FesaSelectFecWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FEC_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FEC_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FEC_DESCRIPTION));
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        new Label(container, SWT.NONE).setText(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_FEC_TITLE));
        fecCombo = new Combo(container, SWT.READ_ONLY);
        fecCombo.setItems(fecNames);
        fecCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(fecCombo.getSelectionIndex() != -1);
            }
        });
        // A single FEC is preselected so the user can finish at once.
        if (fecNames.length == 1) {
            fecCombo.select(0);
            setPageComplete(true);
        }
        setControl(container);
    }

    public void setFecNames(String[] fecNames) {
        this.fecNames = (fecNames == null) ? new String[0] : fecNames;
    }

    /**
     * @return the FEC chosen, or an empty string when none is
     */
    public String getFecName() {
        return fecCombo.getText();
    }
}
