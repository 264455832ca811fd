package cern.fesa.plugin.pages;

import cern.fesa.controllayer.FesaConfigurator;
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
 * Wizard page offering the lab's accelerators in a read-only combo; the page is complete only
 * once an accelerator is selected.
 */
public class FesaSelectACCWizardPage extends WizardPage {

    private Combo accCombo;

    public FesaSelectACCWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_ACC_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_ACC_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_ACC_DESCRIPTION));
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        new Label(container, SWT.NONE).setText(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_ACC_TITLE));
        accCombo = new Combo(container, SWT.READ_ONLY);
        accCombo.setItems(FesaConfigurator.getInstance().getLabConfigurator().getAccs());
        accCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(accCombo.getSelectionIndex() != -1);
            }
        });
        // A single accelerator is preselected so the user can move on without touching the combo.
        if (accCombo.getItemCount() == 1) {
            accCombo.select(0);
        }
        setPageComplete(accCombo.getSelectionIndex() != -1);
        setControl(container);
    }

    /**
     * @return the accelerator chosen, or an empty string when none is
     */
    public String getACC() {
        return accCombo.getText();
    }
}
