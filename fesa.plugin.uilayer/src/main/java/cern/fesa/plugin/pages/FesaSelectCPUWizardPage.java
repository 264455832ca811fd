/*
 * Wizard page that lets the user pick one CPU from the list returned by the lab configurator and
 * hands the choice out through getCPU. createControl nests vertical row layouts holding a label
 * and a read-only combo, fills the combo, and completes the page at once only when exactly one CPU
 * exists, selecting it. Otherwise the page becomes complete when widgetSelected sees a selection.
 */
package cern.fesa.plugin.pages;

import cern.fesa.controllayer.FesaConfigurator;
import cern.fesa.plugin.core.FesaPluginConfigurator;
import cern.fesa.plugin.core.FesaPluginConstants;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FesaSelectCPUWizardPage extends WizardPage implements SelectionListener {

    private Combo cpuCombo;

    public FesaSelectCPUWizardPage() {
        super(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_CPU_TITLE));
        setTitle(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_CPU_TITLE));
        setDescription(FesaPluginConfigurator.getMessage(FesaPluginConstants.SELECT_CPU_DESCRIPTION));
    }

    /**
     * Initialize the CPU selection wizard page
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.VERTICAL);

        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        rowLayout.marginLeft = 50;
        rowLayout.marginRight = 50;
        rowLayout.marginTop = 20;
        rowLayout.marginBottom = 50;
        rowLayout.spacing = 20;

        container.setLayout(rowLayout);

        Composite cpuComposite = new Composite(container, SWT.NONE);
        rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;

        cpuComposite.setLayout(rowLayout);
        Label cpuLabel = new Label(cpuComposite, SWT.NONE);
        cpuLabel.setText("Select CPU");

        Composite composite = new Composite(cpuComposite, SWT.NONE);
        rowLayout = new RowLayout();
        rowLayout.marginLeft = 20;
        rowLayout.marginTop = 20;
        composite.setLayout(rowLayout);

        // READ_ONLY lets the user only choose listed items, never type a name, so a selection is
        // always one of the configured CPUs.
        cpuCombo = new Combo(composite, SWT.READ_ONLY);
        cpuCombo.addSelectionListener(this);
        RowData rowData = new RowData();
        rowData.width = 100;
        rowData.height = 20;
        cpuCombo.setLayoutData(rowData);
        cpuCombo.setItems(FesaConfigurator.getInstance().getLabConfigurator().getCpus());

        // With zero CPUs or several, the page stays incomplete until the user selects one; with
        // zero there is nothing to select.
        if (cpuCombo.getItemCount() == 1) {
            cpuCombo.select(0);
            setPageComplete(true);
        } else {
            setPageComplete(false);
        }
        setControl(container);
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    public void widgetSelected(SelectionEvent e) {
        // getSelectionIndex is -1 when nothing is selected, which keeps the page incomplete.
        if (cpuCombo.getItemCount() > 0 && cpuCombo.getSelectionIndex() != -1) {
            setPageComplete(true);
        } else {
            setPageComplete(false);
        }
    }

    /**
     * 
     * @return the CPU choosed.
     */
    public String getCPU() {
        // Reads the item at the selection index, so it expects a selection; the page is only
        // marked complete once one exists.
        return cpuCombo.getItem(cpuCombo.getSelectionIndex());
    }

}
